/*
 * Plays the go-to-map dialogs of the asset app through the console Script, whose run call takes
 * commands in order and returns one transcript that the assertions search for expected fragments.
 * Every test loads gismap.sql first and then chains all its steps in a single run, so the selected
 * row, the open dialog and any pending question carry from one command to the next. The flows are
 * a location lookup and an asset-number list filter fed by rows picked on the map, linking P200 to
 * a drawn or a picked ELECPOLE feature with the replace and delete questions answered by replies,
 * and a second replace that deletes the feature linked by the first.
 */
package psdi.pluss.webclient.system.beans;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import console.Script;

/** Go to Map: from a field as a lookup, as a list filter, and from the feature class field for editing. */
public class PlusSGoToMapDialogBeanTest
{
	/**
	 * JUnit makes a new test object for every test method, so each test gets its own Script
	 * instance.
	 */
	private final Script script = new Script();

	/**
	 * Runs before every test, so each one reloads gismap.sql; the two tests that need P200 to
	 * carry the ELECPOLE feature class set it themselves with an sql command at the start of their
	 * run.
	 */
	@Before
	public void data()
	{
		script.run("sqlfile src/test/resources/gismap.sql");
	}

	@Test
	public void lookupAndFilterTakeTheRowsPickedOnTheMap()
	{
		// Row 0 only opens the location dialog to show its current LOCATION; row 2 is the one that
		// gets a location picked on the map with KEY=SUB1. The filter part then passes two asset
		// numbers as one KEY joined by the literal {separator} token, and the list is expected to
		// keep just those two assets.
		String out = script.run("open asset", "row results_showlist 0", "event main_location gotolocation_dialog", "show gotolocation_dialog LOCATION",
				"row results_showlist 2", "set asset LOCATION", "event main_location gotolocation_dialog",
				"event gotolocation lookupResults KEY=SUB1 FILTERATTR=MXLOCATION", "event gotolocation_dialog dialogok",
				"show results_showlist LOCATION", "event results_assetnum_filter gotomap_dialog", "show gotomap_dialog ASSETNUM",
				"event gotomap lookupResults KEY=P100{separator}P300 FILTERATTR=MXASSETNUM", "event gotomap_dialog dialogok", "show results_showlist ASSETNUM");
		// In lookup mode the dialog shows the row's own location, SUB1 for row 0, and after
		// dialogok row 2 carries the picked SUB1.
		assertTrue(out, out.contains("> show gotolocation_dialog LOCATION\nrow 0 LOCATION=SUB1\n") && out.contains("row 2 LOCATION=SUB1"));
		// Opened from the filter, the dialog is expected to list no rows: the transcript line
		// right after the show command is already the next command.
		assertTrue(out, out.contains("> show gotomap_dialog ASSETNUM\n> event") && out.contains("row 0 ASSETNUM=P100\nrow 1 ASSETNUM=P300\n"));
	}

	@Test
	public void featureClassFieldLinksADrawnThenAPickedFeature()
	{
		// Each dialogok that replaces an existing link is followed by two replies, one for each of
		// the two questions checked below. The order is: draw a point and save, pick feature 2 and
		// then draw again with a second reply that differs from the first, pick feature 2 once
		// more with two equal replies, and last import a KML file from the location app.
		String out = script.run("sql update ASSET set PLUSSFEATURECLASS = 'ELECPOLE' where ASSETNUM = 'P200'", "open asset", "row results_showlist 1",
				"event main_plussfeatureclass gotomap_dialog", "show gotomap_dialog ASSETNUM",
				"event gotomap storeGeometry geometryData={\"x\":5,\"y\":6,\"spatialReference\":{\"wkid\":4326}} geometryInfo={\"type\":\"point\"}",
				"event gotomap_dialog dialogok", "event asset SAVE", "query select objectid, shape from ELECPOLE where mxassetnum = 'P200'",
				"event main_plussfeatureclass gotomap_dialog", "event gotomap storeGeometry geometryData={} geometryInfo={&quot;type&quot;:&quot;feature&quot;,&quot;objectId&quot;:&quot;2&quot;}",
				"event gotomap_dialog dialogok", "reply 8", "reply 4", "event main_plussfeatureclass gotomap_dialog",
				"event gotomap storeGeometry geometryData={\"x\":5,\"y\":6} geometryInfo={\"type\":\"point\"}", "event gotomap_dialog dialogok", "reply 8", "reply 4",
				"event asset SAVE", "query select objectid from ELECPOLE where mxassetnum = 'P200' or objectid > 3",
				"event main_plussfeatureclass gotomap_dialog", "event gotomap storeGeometry geometryData={} geometryInfo={&quot;type&quot;:&quot;feature&quot;,&quot;objectId&quot;:&quot;2&quot;}",
				"event gotomap_dialog dialogok", "reply 8", "reply 8", "query select objectid from ELECPOLE where mxassetnum = 'P200'",
				"open location", "event main_plussfeatureclass gotomap_dialog", "event gotomap importmapfile componentId=gotomap gisMode=lookup",
				"upload src/test/resources/gismap.kml", "event importmapfile dialogok");
		// Opened from the feature class field, the dialog shows the current asset, so row 1 of the
		// list is P200.
		assertTrue(out, out.contains("> show gotomap_dialog ASSETNUM\nrow 0 ASSETNUM=P200\n>"));
		// The point drawn at x=5, y=6 in WKID 4326 (degrees) is stored as feature 3 in WKID
		// 102100, Web Mercator: x = 6378137 × 5 × π / 180 ≈ 556597.45 and y = 6378137 × ln(tan(45°
		// + 3°)) ≈ 669141.06.
		assertTrue(out, out.contains("row OBJECTID=3 SHAPE={\"x\":556597.4539663679,\"y\":669141.0570442454,\"spatialReference\":{\"wkid\":102100}}"));
		// Cancel to deleting the old feature keeps the link, whether the new feature was picked or drawn
		assertTrue(out, out.contains("where mxassetnum = 'P200' or objectid > 3\nrow OBJECTID=3\n>"));
		// Replacing a link asks two questions, one on the replacement itself and one on deleting
		// the feature linked before.
		assertTrue(out, out.contains("question replace_confirm_value plussmap#replace_entity_link_confirm")
				&& out.contains("question delete_previous_linked plussmap#confirm_previous_linked_deletion"));
		// No SAVE runs between the last pick and this query, so once the dialog closes with result
		// 1 the link of feature 2 to P200 is already in the database.
		assertTrue(out, out.contains("reply 8\ndialog closed gotomap_dialog\nresult 1\n> query select objectid from ELECPOLE where mxassetnum = 'P200'\nrow OBJECTID=2\n>"));
		// Importing the uploaded KML file closes the import dialog and sends a gisJsonCommand
		// request to the page.
		assertTrue(out, out.contains("dialog closed importmapfile\nrequest gisJsonCommand = {\"params\":{\"jsmd\""));
	}

	@Test
	public void aSecondReplaceActsOnTheFeatureLinkedByTheFirst()
	{
		// The first pick of feature 2 gets no reply, so no question is expected there; the drawn
		// point that follows replaces that link with two equal replies, and the asset is saved.
		String out = script.run("sql update ASSET set PLUSSFEATURECLASS = 'ELECPOLE' where ASSETNUM = 'P200'", "open asset", "row results_showlist 1",
				"event main_plussfeatureclass gotomap_dialog", "event gotomap storeGeometry geometryData={} geometryInfo={&quot;type&quot;:&quot;feature&quot;,&quot;objectId&quot;:&quot;2&quot;}",
				"event gotomap_dialog dialogok", "event main_plussfeatureclass gotomap_dialog",
				"event gotomap storeGeometry geometryData={\"x\":5,\"y\":6} geometryInfo={\"type\":\"point\"}", "event gotomap_dialog dialogok",
				"reply 8", "reply 8", "event asset SAVE", "query select objectid from ELECPOLE where mxassetnum = 'P200' or objectid = 2");
		// The query asks for object id 2 whatever it is linked to, so ending with OBJECTID=3 alone
		// means feature 2, linked by the first pick, was deleted and the drawn feature 3 now
		// carries P200.
		assertTrue(out, out.endsWith("where mxassetnum = 'P200' or objectid = 2\nrow OBJECTID=3\n"));
	}
}
