/*
 * Drives the feature class app from the data in plussmngr.sql, which data() loads before opening
 * the app for each test. The tests cover deleting a feature class, saving one, and picking one
 * through the lookup on a map's service layer. The map context is put into the session directly,
 * so a test can see that a save removes it.
 */
package psdi.pluss.webclient.beans.plussgisad;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import console.Script;
import psdi.pluss.gis.util.GISSessionController;

/** The feature class app, and the lookup of feature classes. */
public class FeatureClassTest
{
	private final Script script = new Script();

	@Before
	public void data()
	{
		script.run("sqlfile src/test/resources/plussmngr.sql", "open plussgisad");
	}

	@Test
	public void deleteRefusedWhileALayerShowsIt()
	{
		String out = script.run("row results_showlist where objectname = 'VALVE'", "event plussgisad DELETE", "reply 2");
		// The refusal must be followed later by another deleteid question, so its first position
		// differs from the last one.
		assertTrue(out, out.indexOf("question deleteid plussgisad#gisad_cannot_delete_object [VALVE, CITY]") != out.lastIndexOf("question deleteid"));
		// The first reply leaves PIPE in place, so its delete is asked again; after the second
		// delete PIPE is gone and VALVE remains.
		out = script.run("row results_showlist where objectname = 'PIPE'", "event plussgisad DELETE", "reply 4", "event plussgisad DELETE", "reply 2",
				"query select OBJECTNAME from MAXOBJECTCFG where OBJECTNAME in ('PIPE', 'VALVE')");
		assertTrue(out, out.contains("question deletecontinueid pluss#confirm_delete") && out.contains("row OBJECTNAME=VALVE") && !out.contains("=PIPE"));
	}

	@Test
	public void saveAsALongOperationDropsTheMapContext()
	{
		// The context is placed before the save so that its removal afterwards can be checked.
		GISSessionController.setAttribute(script.getSession().getHttpSession(), GISSessionController.SessionKeys.MAP_CONTEXT, "context");
		String out = script.run("row results_showlist 0", "set plussgisad DESCRIPTION Hydrant points", "event plussgisad SAVE",
				"query select DESCRIPTION from MAXOBJECTCFG where OBJECTNAME = 'HYDRANT'");
		assertTrue(out, out.contains("long operation save completed") && out.contains("row DESCRIPTION=Hydrant points"));
		assertTrue(GISSessionController.getAttribute(script.getSession().getHttpSession(), GISSessionController.SessionKeys.MAP_CONTEXT) == null);
	}

	@Test
	public void lookupListsUserDefinedObjectsWithASpatialRelationship()
	{
		// Only VALVE appears in the lookup, and picking it fills the layer's OBJECTNAME. Once its
		// SPATIAL_VALVE relationship is deleted, the lookup opens with no rows.
		String out = script.run("open plussmngr", "row results_showlist 0", "row mapservices 0", "row servicelayers 0", "event servicelayers_objectname lookup",
				"show featurelookup OBJECTNAME", "row featurelookup 0", "event featurelookup selectrecord", "field servicelayers OBJECTNAME");
		assertTrue(out, out.contains("row 0 OBJECTNAME=VALVE\n") && !out.contains("row 1") && out.contains("field OBJECTNAME=VALVE"));
		out = script.run("sql delete from MAXRELATIONSHIP where NAME = 'SPATIAL_VALVE'", "event servicelayers_objectname lookup", "show featurelookup OBJECTNAME");
		assertTrue(out, out.contains("dialog opened featurelookup") && !out.contains("row 0"));
	}
}
