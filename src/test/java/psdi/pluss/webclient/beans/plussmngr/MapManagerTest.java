/*
 * Drives the map manager app from plussmngr.sql. openMap leaves the first map, its first service
 * and that service's first layer current. Changes become lasting only through SAVE, after which a
 * query reads the tables back. The full extent dialog reads the user's last location from the
 * mxmap session attribute, which one test replaces to reach the error path.
 */
package psdi.pluss.webclient.beans.plussmngr;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import console.Script;

/** The map manager app: saving a map, deleting its services and layers, its full extent, the configuration check. */
public class MapManagerTest
{
	private final Script script = new Script();

	@Before
	public void openMap()
	{
		script.run("sqlfile src/test/resources/plussmngr.sql", "open plussmngr", "row results_showlist 0", "row mapservices 0", "row servicelayers 0");
	}

	@Test
	public void saveDropsTheToolsKeptForTheMapsSites()
	{
		// The save removes persistence row 5 and keeps row 6.
		String out = script.run("event plussmngr SAVE", "query select PLUSSTOOLPERSISTENCEID from PLUSSTOOLPERSISTENCE");
		assertTrue(out, out.contains("row PLUSSTOOLPERSISTENCEID=6") && !out.contains("=5"));
	}

	@Test
	public void deleteAServiceOrALayerOnlyOnOk()
	{
		// The layer's delete asks confirm_delete, and the service's delete asks
		// confirm_delete_child because the layer is under it.
		String out = script.run("event servicelayers toggledeleterow", "reply 4", "event mapservices toggledeleterow");
		assertTrue(out, out.contains("question deletecontinueid pluss#confirm_delete\n") && out.contains("question deletecontinueid pluss#confirm_delete_child"));
		// After the last reply and a save, the service and its layer are both gone, so the two
		// counts add up to 0.
		out = script.run("reply 2", "event plussmngr SAVE", "query select (select count(*) from PLUSSMAPSERVICE) + (select count(*) from PLUSSMAPSERVICELAYER) n");
		assertTrue(out, out.contains("row N=0"));
	}

	@Test
	public void fullExtentFromTheUsersLastLocation()
	{
		// Latitude 40.5 goes to Y, longitude -74.25 to X, and level 12 to the zoom level.
		String out = script.run("dialog fullextent", "event fullextent userlocation lat=40.5 lng=-74.25 level=12", "event fullextent dialogok",
				"field plussmngr PLUSSFULLEXTX", "field plussmngr PLUSSFULLEXTY", "field plussmngr PLUSSFULLEXTZOOMLVL");
		assertTrue(out, out.contains("=-74.25\n") && out.contains("=40.5\n") && out.contains("=12\n") && out.contains("dialog closed fullextent"));
		// A last location holding cut-off JSON makes the dialog's OK end in the unknown error.
		HashMap<String, Object> mxmap = new HashMap<String, Object>();
		mxmap.put("lastUserLocation", "{\"lat\":");
		script.getSession().getHttpSession().setAttribute("mxmap", mxmap);
		out = script.run("dialog fullextent", "event fullextent dialogok");
		assertTrue(out, out.contains("message system#unknownerror"));
	}

	@Test
	public void checkConfigShowsEveryMessage()
	{
		// The check writes its messages one after another into STATUS and ends with the error
		// count, here 1, for the VALVE feature class.
		String out = script.run("dialog checkconfig", "event checkconfig_status startCheckConfig", "field checkconfig_status STATUS");
		assertTrue(out, out.contains("Map service Water: 2 layers") && out.contains("Error: Feature class VALVE is not an object")
				&& out.contains("The check is done: 1 errors"));
		// Pointing the service at another address makes the check report the server's answer for
		// it.
		out = script.run("sql update PLUSSMAPSERVICE set URL = 'http://mapserver/arcgis/rest/services/Gas/MapServer'", "open plussmngr",
				"dialog checkconfig", "event checkconfig_status startCheckConfig", "field checkconfig_status STATUS");
		assertTrue(out, out.contains("Error: Map service Water (http://mapserver/arcgis/rest/services/Gas/MapServer) answers: Service not found"));
	}
}
