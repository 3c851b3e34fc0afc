/*
 * Drives the map control map_sr of the service request app by sending its named events with JSON
 * values through the console Script, then searches the transcript for the control's JSON
 * responses, the messages it raised and the rows of later queries. Before every test dispatch.sql
 * is loaded and the sr app opened, so each test starts on the list with the same data and picks a
 * record with a row command when the event needs one. The constants are feature attribute objects
 * as the map sends them: layerName, layerId and layerGroup name the layer, and the MX attributes
 * hold the keys of the record the feature is linked to.
 */
package psdi.webclient.controls.gis;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import console.Script;

/** The map control of the service requests app: the map page's events played by the console. */
public class SpatialDispatcherManagerTest
{
	/**
	 * Feature 1 of the Requests layer (id 1, group Service), linked by ticket and site to SR1 at
	 * SITE1.
	 */
	private static final String POINT1 = "{\"OBJECTID\":1,\"MXTICKETID\":\"SR1\",\"MXSITEID\":\"SITE1\",\"layerName\":\"Requests\",\"layerId\":\"1\",\"layerGroup\":\"Service\"}";
	/**
	 * Feature 2 of the same layer with null keys, so it is linked to no record.
	 */
	private static final String POINT2 = "{\"OBJECTID\":2,\"MXTICKETID\":null,\"MXSITEID\":null,\"layerName\":\"Requests\",\"layerId\":\"1\",\"layerGroup\":\"Service\"}";
	/**
	 * Lights features (layer 0, no group) link to a record by location only: this one to L100, the
	 * next to L200.
	 */
	private static final String LIGHT1 = "{\"OBJECTID\":1,\"MXLOCATION\":\"L100\",\"layerName\":\"Lights\",\"layerId\":\"0\",\"layerGroup\":null}";
	private static final String LIGHT2 = "{\"OBJECTID\":2,\"MXLOCATION\":\"L200\",\"layerName\":\"Lights\",\"layerId\":\"0\",\"layerGroup\":null}";
	/**
	 * The layer keys without braces, spliced into the JSON of createNewSDEMbo and updateSDEMbo
	 * beside their other fields.
	 */
	private static final String LAYER = "\"layerName\":\"Requests\",\"layerId\":\"1\",\"layerGroup\":\"Service\"";
	/**
	 * Query prefix that needs a quoted ticket id appended, as in SR + "'SR2'".
	 */
	private static final String SR = "query select ticketid, location, plussisgis, plussfeatureclass from SR where ticketid = ";

	private final Script script = new Script();

	@Before
	public void data()
	{
		script.run("sqlfile src/test/resources/dispatch.sql", "open sr");
	}

	@Test
	public void clickedFeaturesTellTheirLinkedRecord()
	{
		// The second event carries two features at once, and the third names a layer that is not
		// configured.
		String out = script.run("event map_sr isFeatureLinked {\"features\":[{\"attributes\":" + POINT1 + "}]}",
				"event map_sr isFeatureLinked {\"features\":[{\"attributes\":" + LIGHT1 + "},{\"attributes\":" + POINT2 + "}]}",
				"event map_sr isFeatureLinked {\"features\":[{\"attributes\":{\"layerName\":\"Nope\",\"layerId\":\"9\"}}]}");
		// A single linked feature answers with the id of its SR record, TICKETUID 11 here.
		assertTrue(out, out.contains("\"isLinked\":\"true\",\"maximoObjectIdName\":\"TICKETUID\",\"mboName\":\"SR\",\"maximoObjectIdValue\":11}"));
		// With several features the answer is keyed by object id, layer name and layer id run
		// together: LIGHT1 (1, Lights, 0) gives 1Lights0, and POINT2 gives 2Requests1.
		assertTrue(out, out.contains("\"1Lights0\":{\"result\":\"success\",\"isLinked\":\"true\"") && out.contains("\"maximoObjectIdValue\":13}"));
		assertTrue(out, out.contains("\"2Requests1\":{\"result\":\"success\",\"isLinked\":\"false\""));
		// The unknown layer gets a bare fail with no message keys.
		assertTrue(out, out.contains("response {\"result\":\"fail\"}"));
	}

	@Test
	public void recordIsLinkedToAFreeFeatureThenToOneOfTheGIS()
	{
		// Row 1 is the record SR2. POINT1 is already linked to SR1, so checking it is refused;
		// POINT2 is free and is then linked.
		String out = script.run("row results_showlist 1", "event map_sr checkFeatureToLink {\"attributes\":" + POINT1 + "}",
				"event map_sr checkFeatureToLink {\"attributes\":" + POINT2 + "}", "event map_sr linkfeatureToMaximo {\"attributes\":" + POINT2 + "}",
				"query select mxticketid, mxsiteid from SRPOINT where objectid = 2", SR + "'SR2'");
		// The refusal names SRPOINT, the feature class behind the Requests layer, and the record
		// the feature already holds.
		assertTrue(out, out.contains("\"msgParams0\":\"SRPOINT\",\"msgParams1\":\"SR1\",\"msgGroup\":\"plussgis\",\"msgKey\":\"feature_already_linked\""));
		assertTrue(out, out.contains("response {\"result\":\"success\"}") && out.contains("\"currentFeatureClass\":\"SRPOINT\""));
		// No sr SAVE runs before these queries, so the link event itself writes the feature's keys
		// and the record's PLUSSISGIS and PLUSSFEATURECLASS to the database.
		assertTrue(out, out.contains("row MXTICKETID=SR2 MXSITEID=SITE1") && out.contains("PLUSSISGIS=1 PLUSSFEATURECLASS=SRPOINT"));
		// the light's location comes into the record, the point it was linked to is freed
		out = script.run("event map_sr linkfeatureToMaximo {\"attributes\":" + LIGHT2 + ",\"unlinkFirst\":true,\"currentFeatureClass\":\"SRPOINT\","
				+ "\"currentWhereClauses\":\"mxticketid\\u0020=\\u0020:ticketid\\u0020and\\u0020mxsiteid\\u0020=\\u0020:siteid\"}",
				"query select mxticketid from SRPOINT where objectid = 2", SR + "'SR2'");
		assertTrue(out, out.contains("row MXTICKETID=null") && out.contains("LOCATION=L200 PLUSSISGIS=1 PLUSSFEATURECLASS=STREETLIGHT"));
	}

	@Test
	public void recordThatCannotBeSavedIsNotReportedAsLinked()
	{
		// a description longer than its column (100) makes the record's save fail in the database
		String out = script.run("row results_showlist 1", "set sr DESCRIPTION " + "x".repeat(101),
				"event map_sr checkFeatureToLink {\"attributes\":" + POINT2 + "}", "event map_sr linkfeatureToMaximo {\"attributes\":" + POINT2 + "}");
		// Both the check and the link must fail: the first and last positions of the fail response
		// differ only when it occurs at least twice, and no success may appear at all.
		assertTrue(out, !out.contains("\"result\":\"success\"") && out.indexOf("response {\"result\":\"fail\"}") != out.lastIndexOf("response {\"result\":\"fail\"}"));
	}

	@Test
	public void unlinkedFeatureAndRecordAreCleared()
	{
		// POINT1 is linked to SR1 and LIGHT1 to SR3 by its location L100; the sr SAVE comes after
		// both unlinks.
		String out = script.run("event map_sr unlinkFeature {\"attributes\":" + POINT1 + "}", "event map_sr unlinkFeature {\"attributes\":" + LIGHT1 + "}", "event sr SAVE",
				"query select mxticketid from SRPOINT where objectid = 1", SR + "'SR1'", SR + "'SR3'");
		// The unlink response counts the GIS attributes to clear as the string 2, and feature 1
		// ends with a null MXTICKETID.
		assertTrue(out, out.contains("\"gisAttributesToUpdateSize\":\"2\"") && out.contains("row MXTICKETID=null"));
		assertTrue(out, out.contains("TICKETID=SR1 LOCATION=null PLUSSISGIS=0 PLUSSFEATURECLASS=null"));
		// The location L100 by which SR3 was linked to the light is cleared along with the GIS
		// flag and feature class.
		assertTrue(out, out.contains("TICKETID=SR3 LOCATION=null PLUSSISGIS=0 PLUSSFEATURECLASS=null"));
	}

	@Test
	public void drawnGeometryMakesANewFeature()
	{
		// The geometry is a JSON string inside the JSON, its quotes written as &quot; entities, at
		// longitude -71.1 and latitude 42.3 in WKID 4326.
		String out = script.run("event map_sr createNewSDEMbo {" + LAYER + ",\"editingObjectGeometryData\":\"{&quot;x&quot;:-71.1,&quot;y&quot;:42.3,"
				+ "&quot;spatialReference&quot;:{&quot;wkid&quot;:4326}}\",\"editingObjectGeometryInfo\":\"{}\",\"geometryService\":\"http://mapserver/arcgis/rest/services/Utilities/GeometryServer\"}",
				"query select shape from SRPOINT where objectid = 3");
		// The new feature gets object id 3 and is stored in Web Mercator (WKID 102100): x =
		// 6378137 × (−71.1 × π / 180) ≈ −7914815.79.
		assertTrue(out, out.contains("{\"result\":\"success\",\"objectId\":\"3\"}") && out.contains("\"x\":-7914815.79") && out.contains("{\"wkid\":102100}"));
	}

	@Test
	public void layerNotConfiguredIsRefused()
	{
		// The same unconfigured layer, Nope with id 9, is used for all three events.
		String nope = "{\"attributes\":{\"OBJECTID\":1,\"layerName\":\"Nope\",\"layerId\":\"9\",\"layerGroup\":null}}";
		String out = script.run("event map_sr checkFeatureToLink " + nope, "event map_sr linkfeatureToMaximo " + nope,
				"event map_sr createNewSDEMbo {\"layerName\":\"Nope\",\"layerId\":\"9\"}");
		String fail = "response {\"result\":\"fail\",\"msgGroup\":\"system\",\"msgKey\":\"unknownerror\"}";
		// The unknownerror fail must occur at least twice among the three answers, and a
		// system#noobject message must appear as well.
		assertTrue(out, out.indexOf(fail) != out.lastIndexOf(fail) && out.contains("message system#noobject"));
	}

	@Test
	public void featureAttributesAreUpdated()
	{
		// Counts the open database sessions; it runs again at the end to show that the updates
		// give their connections back.
		String sessions = "query select count(*) sessions from information_schema.sessions";
		// updateArray is a bracketed text of NAME=value pairs, not JSON: the date is given in
		// epoch milliseconds, the priority as a decimal, the remark with a quote in it, and the
		// second update sends a priority that is not a number.
		String out = script.run(sessions, "event map_sr updateSDEMbo {" + LAYER + ",\"objectId\":\"1\",\"updateArray\":\"[REPORTDATE=1700049600000,PRIORITY=2.5,REMARKS=O'Neil]\"}",
				"event map_sr updateSDEMbo {" + LAYER + ",\"objectId\":\"1\",\"updateArray\":\"[PRIORITY=high]\"}",
				"query select reportdate, priority, remarks from SRPOINT where objectid = 1",
				"event map_sr updateSDEMbo {" + LAYER + ",\"objectId\":\"1\",\"updateArray\":\"[PRIORITY=,REMARKS=]\"}",
				"query select priority, remarks from SRPOINT where objectid = 1", sessions);
		// Only the start of the stored date is checked; the priority reads back with two decimals,
		// 2.50, and the quote in the remark is kept.
		assertTrue(out, out.contains("response {\"result\":\"success\"}") && out.contains("row REPORTDATE=2023-11-1") && out.contains("PRIORITY=2.50 REMARKS=O'Neil"));
		// The non-numeric priority answers fail and raises system#unknownerror.
		assertTrue(out, out.contains("response {\"result\":\"fail\"}\nmessage system#unknownerror"));
		// the cleared fields are emptied, and each update gives its database connection back
		assertTrue(out, out.contains("row PRIORITY=null REMARKS=null"));
		// Takes the first session count line of the transcript up to its line end; the transcript
		// must end with the same line, so the count after the three updates equals the count
		// before.
		String before = out.substring(out.indexOf("row SESSIONS="), out.indexOf("\n", out.indexOf("row SESSIONS=")));
		assertTrue(out, out.endsWith(before + "\n"));
	}

	@Test
	public void featuresAreDeletedFromTheDatabaseAndTheFeatureService()
	{
		// The third delete, of STREETLIGHT object 9, is the one expected to fail.
		String out = script.run("event map_sr deleteSDEMbo {\"featureClass\":\"SRPOINT\",\"objectId\":\"2\"}",
				"event map_sr deleteGISFeature {\"featureClass\":\"STREETLIGHT\",\"objectId\":\"2\"}",
				"event map_sr deleteGISFeature {\"featureClass\":\"STREETLIGHT\",\"objectId\":\"9\"}",
				"query select count(*) n from SRPOINT where objectid = 2", "query select count(*) n from STREETLIGHT");
		// Feature 2 is gone from SRPOINT, and one STREETLIGHT row is left after light 2 is
		// deleted.
		assertTrue(out, out.contains("row N=0") && out.contains("row N=1") && out.contains("response {\"result\":\"fail\"}"));
	}

	@Test
	public void sketchesAreKeptWithTheRecord()
	{
		// The first load runs before any row is picked. The inserted sketch 50 belongs to record
		// 12, and the sketch saved on row 1 also ends with RECORDNUM 12, so both belong to that
		// record.
		String out = script.run("event map_sr loadSketchFromMaximo", "sql insert into PLUSSSKETCH (PLUSSSKETCHID, RECORDTYPE, RECORDNUM, SKETCHLIST, CREATEDBY, SITEID) values (50, 'SR', 12, '[]', 'ADMIN1', 'SITE1')",
				"row results_showlist 1", "event map_sr saveSketchToMaximo {\"arrayToBeSaved\":[{\"type\":\"line\"}]}", "event map_sr loadSketchFromMaximo",
				"event map_sr deleteSketchFromMaximo {\"sketchToBeDeleted\":50}", "query select recordnum, sketchlist from PLUSSSKETCH");
		// With no record picked the load answers noMboAttached; saving on row 1 answers success
		// with isNew false.
		assertTrue(out, out.contains("{\"result\":\"noMboAttached\"}") && out.contains("{\"result\":\"success\",\"isNew\":\"false\"}"));
		// Loading gives the sketch ids ending with 50 and their JSON in the same order: the saved
		// line sketch first, then the inserted empty list.
		assertTrue(out, out.contains(",50],\"sketchJSON\":[[{\"type\":\"line\"}],[]]}"));
		// After sketch 50 is deleted only the saved sketch is left.
		assertTrue(out, out.endsWith("row RECORDNUM=12 SKETCHLIST=[{\"type\":\"line\"}]\n"));
	}

	@Test
	public void toolsAreKeptPerUserAndAppForTheMapsSites()
	{
		// Tools are saved on row 1, loaded there again and then loaded on row 3, all for the same
		// user and app.
		String out = script.run("row results_showlist 1", "event map_sr saveToolsConfiguration {\"toolsJson\":{\"measure\":true}}",
				"event map_sr loadToolsConfiguration", "row results_showlist 3", "event map_sr loadToolsConfiguration",
				"query select userid, appname, toolsconfig from PLUSSTOOLPERSISTENCE");
		// The record on row 3 finds no configuration, although user and app are unchanged.
		assertTrue(out, out.contains("{\"result\":\"hasToolsConfiguration\",\"toolsJson\":{\"measure\":true}}") && out.contains("{\"result\":\"noToolsConfiguration\"}"));
		// The stored TOOLSCONFIG wraps the tools together with the list of sites they were saved
		// for.
		assertTrue(out, out.contains("USERID=ADMIN1 APPNAME=sr TOOLSCONFIG={\"SITELIST\":[\"SITE1\",\"SITE2\"],\"TOOLSCONFIG\":{\"measure\":true}}"));
	}

	@Test
	public void listShowsTheRecordsPickedOnTheMap()
	{
		// Keeps only the records whose TICKETID is among the values; afterwards loading a sketch
		// answers noMboAttached, and a field name the object lacks ends in system#unknownerror.
		String out = script.run("row results_showlist 1", "event map_sr updateApplicationList {\"maximoFieldName\":\"TICKETID\",\"maximoFieldValues\":[\"SR1\",\"SR3\"]}",
				"show results_showlist TICKETID", "event map_sr loadSketchFromMaximo",
				"event map_sr updateApplicationList {\"maximoFieldName\":\"NOSUCH\",\"maximoFieldValues\":[\"SR1\"]}");
		assertTrue(out, out.contains("row 0 TICKETID=SR1\nrow 1 TICKETID=SR3\n>") && out.contains("noMboAttached"));
		assertTrue(out, out.contains("message system#unknownerror"));
	}

	@Test
	public void linkedRecordsOfTheListAreQueriedOnTheMap()
	{
		// Builds one map query per linked record of the list: the feature's key attributes set to
		// the record's values, on the layer the record is linked to.
		String out = script.run("event map_sr getArcGISQueryAttributesFromListTabLinkedMbos");
		// SR1 is found by ticket and site on Requests layer 1.
		assertTrue(out, out.contains("{\"whereClause\":\"(MXTICKETID='SR1' AND MXSITEID='SITE1')\",\"layerId\":\"1\",\"listTabAttributeValue\":\"SR1\",\"layerName\":\"Requests\",\"layerGroup\":\"Service\""));
		// SR3 is found on Lights layer 0 by its location L100 alone.
		assertTrue(out, out.contains("{\"whereClause\":\"(MXLOCATION='L100')\",\"layerId\":\"0\",\"listTabAttributeValue\":\"SR3\""));
		// The slashes of the map service URL come out as \/, as json-simple escapes them.
		assertTrue(out, out.contains("\"url\":\"http:\\/\\/mapserver\\/arcgis\\/rest\\/services\\/Streets\\/MapServer\"") && out.contains("\"listTabAttributeName\":\"TICKETID\""));
		// a key with a quote is doubled in the map's query
		out = script.run("sql update SR set location = 'O''HARE' where ticketid = 'SR3'", "open sr", "event map_sr getArcGISQueryAttributesFromListTabLinkedMbos");
		// The sql update stores O'HARE through the SQL doubled quote, and the sr app is opened
		// again so the list reads the new location before the query is built.
		assertTrue(out, out.contains("{\"whereClause\":\"(MXLOCATION='O''HARE')\""));
	}
}
