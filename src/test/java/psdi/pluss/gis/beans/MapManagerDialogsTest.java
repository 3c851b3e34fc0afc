/*
 * Checks the map manager's dialogs through a console script session on data loaded from
 * plussmngr.sql. Before each test the first map, its first service and its first service layer are
 * selected. The layer and service pickers are filled from the map's web map, and confirming them
 * must add only the rows the map lacks. The attribute dialog refuses unsuitable GIS object names
 * and layer ids before building a GIS object. The relationships dialog saves one row for each
 * entry kept.
 */
package psdi.pluss.gis.beans;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import console.Script;

/** The dialogs of the map manager: layers, web map services and layer attributes from the map server, a layer's relationships. */
public class MapManagerDialogsTest
{
	private final Script script = new Script();

	@Before
	public void openMap()
	{
		script.run("sqlfile src/test/resources/plussmngr.sql", "open plussmngr", "row results_showlist 0", "row mapservices 0", "row servicelayers 0");
	}

	@Test
	public void layersOfTheServiceThatTheWebMapShows()
	{
		String out = script.run("event mapservices selectlayers", "show selectlayers LAYERID LAYERNAME");
		// Only Valves is offered and there is no second row, so the picker shows just what the web
		// map shows.
		assertTrue(out, out.contains("row 0 LAYERID=0 LAYERNAME=Valves\n") && !out.contains("row 1"));
	}

	@Test
	public void pickedLayersBecomeLayersOfTheService()
	{
		// a map without a web map: every layer of its service is offered; the service has Valves already
		String out = script.run("sql insert into MAPMANAGER (MAPMANAGERID, MAPNAME) values (20, 'TOWN')",
				"sql insert into PLUSSMAPSERVICE (PLUSSMAPSERVICEID, MAPNAME, SERVICENAME, URL) values (21, 'TOWN', 'Water', 'http://mapserver/arcgis/rest/services/Water/MapServer')",
				"sql insert into PLUSSMAPSERVICELAYER (PLUSSMAPSERVICELAYERID, MAPNAME, SERVICENAME, ID, LAYERNAME) values (22, 'TOWN', 'Water', 0, 'Valves')",
				"open plussmngr", "row results_showlist where mapname = 'TOWN'", "row mapservices 0", "event mapservices selectlayers", "select selectlayers 0 1",
				"event selectlayers dialogok", "event plussmngr SAVE", "query select ID, LAYERNAME from PLUSSMAPSERVICELAYER where MAPNAME = 'TOWN' order by ID");
		// Picking both rows keeps a single Valves row and adds Hydrants with ID 1. The endsWith
		// check rules out a second Valves row.
		assertTrue(out, out.endsWith("row ID=0 LAYERNAME=Valves\nrow ID=1 LAYERNAME=Hydrants\n"));
	}

	@Test
	public void servicesOfTheWebMap()
	{
		String out = script.run("event plussmngr mapServiceWebMap", "show mapServiceWebMap SERVICENAME SERVICEORDER TRANSPARENCY VISIBLE");
		// Water and Roads come back in web map order with their transparency and visibility, and
		// nothing else is listed.
		assertTrue(out, out.contains("row 0 SERVICENAME=Water SERVICEORDER=0 TRANSPARENCY=25 VISIBLE=Y\nrow 1 SERVICENAME=Roads SERVICEORDER=1 TRANSPARENCY=0 VISIBLE=N\n")
				&& !out.contains("row 2"));
		// a layer without opacity is fully opaque
		out = script.run("sql insert into MAPSERVERWEBMAP (WEBMAPID, LAYERINDEX, URL, VISIBILITY) values ('W3', 0, 'http://mapserver/arcgis/rest/services/Water/MapServer/0', 1)",
				"set plussmngr WEBMAPID W3", "event plussmngr mapServiceWebMap", "show mapServiceWebMap SERVICENAME TRANSPARENCY");
		// The service name is taken from a layer URL even when it ends in a layer index. The
		// single web map layer yields one row.
		assertTrue(out, out.contains("row 0 SERVICENAME=Water TRANSPARENCY=0\n") && !out.contains("row 1"));
		out = script.run("set plussmngr WEBMAPID W2", "event plussmngr mapServiceWebMap", "set plussmngr OAUTHAUTHENABLED Y",
				"set plussmngr OAUTHTOKEN wrong", "event plussmngr mapServiceWebMap", "set plussmngr WEBMAPENABLED N", "event plussmngr mapServiceWebMap");
		// Across the three attempts on W2, the token-required, invalid-token and not-enabled
		// messages all appear, and no dialog opens.
		assertTrue(out, out.contains("message plussmap#tokenRequired") && out.contains("message plussmap#invalidToken")
				&& out.contains("message plussmap#webMapNotEnabled") && !out.contains("dialog opened"));
	}

	@Test
	public void pickedWebMapServicesBecomeServicesOfTheMap()
	{
		// the map has Water already (by URL)
		String out = script.run("event plussmngr mapServiceWebMap", "select mapServiceWebMap 0 1", "event mapServiceWebMap dialogok",
				"show mapservices MAPNAME SERVICENAME SERVICEORDER TRANSPARENCY VISIBLE");
		// Picking both rows adds only Roads, keeping its order, transparency and visibility. Water
		// is the row the map already had, so two rows remain.
		assertTrue(out, out.contains("row 0 MAPNAME=CITY SERVICENAME=Roads SERVICEORDER=1 TRANSPARENCY=0 VISIBLE=N\nrow 1 MAPNAME=CITY SERVICENAME=Water")
				&& !out.contains("row 2"));
	}

	@Test
	public void attributesOfTheLayer()
	{
		String out = script.run("event mapservices showlayerattributes", "show showlayerattributes ATTRIBUTENAME ATTRIBUTETYPE");
		// the object id field and ROWSTAMP are not offered
		assertTrue(out, out.contains("row 0 ATTRIBUTENAME=VALVETYPE ATTRIBUTETYPE=esriFieldTypeString (selected)\n") && !out.contains("row 1"));
		out = script.run("event showlayerattributes dialogclose", "set servicelayers GISOBJECTNAME VALVE", "event mapservices showlayerattributes",
				"set servicelayers GISOBJECTNAME", "event mapservices showlayerattributes", "set servicelayers GISOBJECTNAME VALVEGIS",
				"set servicelayers ID 1", "event mapservices showlayerattributes", "set servicelayers ID 9", "event mapservices showlayerattributes");
		// The four retries use an existing object name, a blank name and two layer ids. Each ends
		// in a different refusal, and none opens the dialog.
		assertTrue(out, out.contains("plussgis#gis_object_exists") && out.contains("plussgis#missing_gis_param")
				&& out.contains("plussgis#noFeatureObjDataExists") && out.contains("plussgis#featureLinkDoesNotExists") && !out.contains("dialog opened"));
	}

	@Test
	public void pickedAttributesMakeTheGisObject()
	{
		// Confirming creates VALVEPOINT, so the second open is refused because the object exists.
		// The string field becomes an ALN attribute, and the object is listed in plussgisad.
		String out = script.run("set servicelayers GISOBJECTNAME VALVEPOINT", "event mapservices showlayerattributes", "event showlayerattributes dialogok",
				"event mapservices showlayerattributes", "query select ATTRIBUTENAME, MAXTYPE from MAXATTRIBUTE where OBJECTNAME = 'VALVEPOINT'",
				"open plussgisad", "show results_showlist OBJECTNAME");
		assertTrue(out, out.contains("message plussgis#gis_object_exists") && out.contains("row ATTRIBUTENAME=VALVETYPE MAXTYPE=ALN\n")
				&& out.contains("OBJECTNAME=VALVEPOINT\n"));
	}

	@Test
	public void relationshipRowsOfTheGisObject()
	{
		// Two rows are added and the second is deleted at once, so only the named row should reach
		// the table. Having no null RELATIONNAME proves that the deleted blank row was not saved.
		String out = script.run("dialog layerrelations", "event layerrelations addrow", "event layerrelations addrow", "event layerrelations instantdelete 1",
				"set layerrelations RELATIONNAME VALVEASSET", "event layerrelations dialogok", "event plussmngr SAVE",
				"query select GISOBJECTNAME, PARENTOBJNAME, RELATIONNAME from PLUSSGISRELATION");
		assertTrue(out, out.contains("row GISOBJECTNAME=VALVE PARENTOBJNAME=ASSET RELATIONNAME=VALVEASSET") && !out.contains("RELATIONNAME=null"));
		// a GIS object of no JSONOBJECTMAP row: its relationships get no parent object
		out = script.run("sql insert into PLUSSMAPSERVICELAYER (PLUSSMAPSERVICELAYERID, MAPNAME, SERVICENAME, ID, LAYERNAME, OBJECTNAME) values (30, 'CITY', 'Water', 1, 'Hydrants', 'HYDRANT')",
				"open plussmngr", "row results_showlist 0", "row mapservices 0", "row servicelayers where objectname = 'HYDRANT'", "dialog layerrelations",
				"event layerrelations addrow", "set layerrelations RELATIONNAME HYDRANTASSET", "event layerrelations dialogok", "event plussmngr SAVE",
				"query select GISOBJECTNAME, PARENTOBJNAME, RELATIONNAME from PLUSSGISRELATION where GISOBJECTNAME = 'HYDRANT'");
		// The dialog still closes normally for such an object.
		assertTrue(out, out.contains("dialog closed layerrelations") && out.endsWith("row GISOBJECTNAME=HYDRANT PARENTOBJNAME=null RELATIONNAME=HYDRANTASSET\n"));
	}
}
