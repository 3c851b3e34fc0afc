/*
 * Drives the map tab of the asset and location apps through a console Script. Each test sends the
 * events the map page would send, then matches the returned text against expected JSON fragments,
 * messages and query rows. Every test starts from the rows loaded by gismap.sql in data(). Each
 * script.run call plays its commands in order, so a later event sees the current row, dialog and
 * session that the earlier ones left. The checks are substring matches, so the key order they
 * spell out is part of what is tested.
 */
package psdi.pluss.webclient.beans.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import console.Script;

/** The map tab of the asset and location apps, the map page's calls played by the console. */
public class GISDataBeanTest
{
	/**
	 * JUnit builds a new instance for each test, so every test gets its own script and session,
	 * and nothing carries over between tests.
	 */
	private final Script script = new Script();

	/**
	 * Runs before every test, so each one starts from the same data loaded from gismap.sql.
	 */
	@Before
	public void data()
	{
		script.run("sqlfile src/test/resources/gismap.sql");
	}

	@Test
	public void mapConfigurationFromTheUsersMap()
	{
		// The returned text holds every command, echoed after "> ", followed by its result; only
		// the configuration part is checked below.
		String out = script.run("open asset", "row results_showlist 0", "event map_asset getMapConfiguration");
		// The layer key joins the service name and layer id with a bar, Electric and 0 here. It is
		// followed by the two key attributes that match a feature to an asset.
		assertTrue(out, out.contains("\"Electric|0\":{\"keyAttrs\":[\"MXASSETNUM\",\"MXSITEID\"],\"maximoObject\":\"ASSET\""));
		assertTrue(out, out.contains("\"visibleLayers\":[\"all\"]") && out.contains("\"gisMode\":\"maptab\"") && out.contains("\"mapName\":\"CITY\""));
		// the link tool by sig option; no edit tool, no geocoder
		assertTrue(out, out.contains("LinkerTools") && !out.contains("EditingTools") && !out.contains("GeocodingTools"));
		// The location app is checked without picking a row, and its visible layers are listed by
		// id instead of as all.
		out = script.run("open location", "event map_location getMapConfiguration");
		assertTrue(out, out.contains("\"visibleLayers\":[1]") && out.contains("\"currentBeanMbo\":\"LOCATIONS\""));
		// the edit tool of the feature class field, by the layer's option of the location app
		out = script.run("sql insert into APPLICATIONAUTH (APP, OPTIONNAME) values ('location', 'PLUSSEDIT')", "open location", "row results_showlist 0",
				"event main_plussfeatureclass gotomap_dialog", "event gotomap getMapConfiguration");
		// The APPLICATIONAUTH row inserted here stays for the rest of this test, so the later
		// location checks also run with the PLUSSEDIT grant.
		assertTrue(out, out.contains("\"mapServiceId\":\"Electric\""));
		// With no rows left in PLUSSMAPSITES, no map is found, and the configuration request
		// answers with the no_map message instead of JSON.
		out = script.run("sql delete from PLUSSMAPSITES", "open location", "event map_location getMapConfiguration");
		assertTrue(out, out.contains("message pluss#no_map"));
	}

	@Test
	public void mapTipOfTheLayerLinkedByTheFirstSpatialRelationship()
	{
		// Row 90 ties a map tip called Asset details to ASSET on map CITY. The expected fragment
		// is escaped twice because the tip list arrives as a JSON string inside the configuration
		// JSON.
		String out = script.run("sql insert into PLUSSMAPTIPCFG (PLUSSMAPTIPCFGID, MAPNAME, MXOBJECTNAME, MENUITEMNAME, DIALOGID, PLUSSDIALOGID) values (90, 'CITY', 'ASSET', 'Asset details', 'asset_dlg', 'plussmaptipasset')",
				"open asset", "event map_asset getMapConfiguration");
		assertTrue(out, out.contains("\\\"linked\\\":[{\\\"name\\\":\\\"Asset details\\\",\\\"mxObjectName\\\":\\\"ASSET\\\""));
	}

	@Test
	public void movingToARecordShowsItOnTheMap()
	{
		// P400 is added with no location, so the fourth row shows the case where nothing can be
		// placed; rows 0 to 3 are visited in turn after the record size is asked for.
		String out = script.run("sql insert into ASSET (ASSETID, ASSETNUM, SITEID, ORGID) values (13, 'P400', 'SITE1', 'ORG1')",
				"open asset", "row results_showlist 0", "event map_asset getMaxRecordSize", "row results_showlist 1", "row results_showlist 2", "row results_showlist 3");
		// Moving to P100 sends its two key values as match attributes, and getMaxRecordSize
		// answers 1000.
		assertTrue(out, out.contains("\"matchAttributes\":{\"MXSITEID\":\"SITE1\",\"MXASSETNUM\":\"P100\"}") && out.contains("result 1000"));
		// P200 through its location's feature, P300 through its location's coordinates
		assertTrue(out, out.contains("\"autolocateFeatureNum\":\"1\",\"isAutolocate\":true"));
		assertTrue(out, out.contains("\"x\":\"-71.1\",\"y\":\"42.3\"") && out.contains("\"operation\":\"showCurrentXY\""));
		// P400 has no location: the map clears the record and says so
		assertTrue(out, out.contains("\"MessageKey\":\"no_autolocate_curr_assetid\""));
		// The import is made on the second location row; it first clears what the map shows and
		// then draws the file.
		out = script.run("open location", "row results_showlist 1", "event map_location importmapfile componentId=map_location gisMode=maptab",
				"upload src/test/resources/gismap.kml", "event importmapfile dialogok");
		assertTrue(out, out.contains("{\"params\":[],\"operation\":\"clearCurrentlyShown\"}") && out.contains("\"operation\":\"drawJSMDCommand\""));
	}

	@Test
	public void clickedFeatureMakesItsRecordCurrentAndShowsRelated() throws Exception
	{
		// setAsCurrent and showRelated name a feature by parallel FIELDS and VALUES lists, split
		// on the separator. The last two events point at P999, which has no asset record.
		String out = script.run("open asset", "row results_showlist 2",
				"event map_asset setAsCurrent SERVICE=Electric LAYER=0 FIELDS=MXASSETNUM{separator}MXSITEID VALUES=P100{separator}SITE1",
				"event map_asset showRelated SERVICE=Electric LAYER=1 FIELDS=MXLOCATION{separator}MXSITEID VALUES=SUB1{separator}SITE1 LABEL=Sub1",
				"event map_asset autolocateSetAsCurrent autolocatedData={\"maximoFields\":[\"ASSETNUM\"],\"maximoValues\":[\"P200\"],\"maximoEntity\":\"ASSET\"}",
				"event map_asset setAsCurrent SERVICE=Electric LAYER=0 FIELDS=MXASSETNUM{separator}MXSITEID VALUES=P999{separator}SITE1",
				"event map_asset autolocateSetAsCurrent autolocatedData={\"maximoFields\":[\"ASSETNUM\"],\"maximoValues\":[\"P999\"],\"maximoEntity\":\"ASSET\"}");
		// The layer address is JSON with escaped slashes, which is why each slash carries a
		// backslash in the expected text.
		assertTrue(out, out.contains("\"MXASSETNUM\":\"P100\"},\"layers\":[\"http:\\/\\/mapserver\\/arcgis\\/rest\\/services\\/Electric\\/MapServer\\/0\"]"));
		// The related query pairs each field with its value and joins the pairs with AND, in the
		// order the FIELDS list gives.
		assertTrue(out, out.contains("\"query\":\"(MXASSETNUM = 'P100' AND MXSITEID = 'SITE1')\""));
		assertTrue(out, out.contains("\"autolocateLabelConfig\":{\"text\":\"P200\"}"));
		// a feature of no record leaves the current record as it is
		assertFalse(out, out.contains("\nerror "));
		// The asset with id 10 leads to location id 20; asking for its work orders gives the no_wo
		// message naming P100.
		out = script.run("open asset", "event map_asset showRelatedRecords ACTION=PlusSAsset.Location UNIQUEID=10",
				"event map_asset showRelatedRecords ACTION=PlusSAsset.WO UNIQUEID=10");
		assertTrue(out, out.contains("\"IdHolder\":\"20\"") && out.contains("message plussgis#no_wo_related_to_asset [P100]"));
		out = script.run("open location", "event map_location showRelatedRecords ACTION=PlusSLOC.Asset UNIQUEID=20");
		// Two assets sit at location 20, and either order of their ids is accepted.
		assertTrue(out, out.contains("\"IdHolder\":\"10,11\"") || out.contains("\"IdHolder\":\"11,10\""));
	}

	@Test
	public void linkAndUnlinkTheCurrentRecord()
	{
		// With the second row current, feature 2 is linked and takes P200, and a second link from
		// the same record is refused as already_linked. With the third row current, feature 99 is
		// not found, and unlinking feature 1 leaves P100 without a feature class.
		String out = script.run("open asset", "row results_showlist 1", "event map_asset linkIt OBJECTID=2 LAYERID=0 MAPSERVICENAME=Electric",
				"event map_asset linkIt OBJECTID=1 LAYERID=0 MAPSERVICENAME=Electric", "query select mxassetnum from ELECPOLE where objectid = 2",
				"row results_showlist 2", "event map_asset linkIt OBJECTID=99 LAYERID=0 MAPSERVICENAME=Electric",
				"event map_asset unLinkIt OBJECTID=1 LAYERID=0 MAPSERVICENAME=Electric", "query select assetnum from ASSET where plussfeatureclass is null");
		assertTrue(out, out.contains("row MXASSETNUM=P200") && out.contains("message plussgis#already_linked [ASSET, P200]"));
		assertTrue(out, out.contains("message plussgis#no_linkable_entity_found [ASSET, 99]"));
		assertTrue(out, out.contains("\"MessageKey\":\"link_removed\"") && out.contains("row ASSETNUM=P100"));
		// a feature holding no asset's key, or an empty one, unlinks nothing
		out = script.run("sql insert into ELECPOLE (OBJECTID, MXASSETNUM, MXSITEID) values (3, 'P999', 'SITE1')",
				"sql update ELECPOLE set MXASSETNUM = null, MXSITEID = null where OBJECTID = 2", "sql update ASSET set PLUSSFEATURECLASS = 'ELECPOLE'",
				"open asset", "event map_asset unLinkIt OBJECTID=3 LAYERID=0 MAPSERVICENAME=Electric", "event map_asset unLinkIt OBJECTID=2 LAYERID=0 MAPSERVICENAME=Electric",
				"query select count(*) linked from ASSET where plussfeatureclass = 'ELECPOLE'",
				"sql delete from ELECPOLE", "open asset", "event map_asset unLinkIt OBJECTID=2 LAYERID=0 MAPSERVICENAME=Electric");
		// split with limit -1 keeps trailing empty pieces, so it gives one piece more than the
		// number of matches; 4 pieces means exactly three failed_to_delink messages.
		assertTrue(out, out.split("message plussgis#failed_to_delink", -1).length == 4 && out.contains("row LINKED=3"));
	}

	@Test
	public void linkAfterAFailedLink()
	{
		// The failed link to feature 99 must not stop the next one, so feature 2 then takes the
		// third row's asset, P300.
		String out = script.run("open asset", "row results_showlist 2", "event map_asset linkIt OBJECTID=99 LAYERID=0 MAPSERVICENAME=Electric",
				"event map_asset linkIt OBJECTID=2 LAYERID=0 MAPSERVICENAME=Electric", "query select mxassetnum from ELECPOLE where objectid = 2");
		assertTrue(out, out.contains("row MXASSETNUM=P300"));
	}

	@Test
	public void listToAndFromTheMap()
	{
		// The first update replaces the list with P100, found by its map key. The second merges
		// P300, found by autolocate. The third names ASSETNO, a field the asset object lacks. The
		// last sends an empty list.
		String out = script.run("open asset", "event map_asset processGetMXListAction",
				"event map_asset processUpdateMXListAction replaceListItems=true resultList={\"resultList\":[{\"AUTOLOCATE\":\"false\",\"LAYERID\":0,"
						+ "\"MAPSERVICENAME\":\"Electric\",\"KEY1NAME\":\"MXASSETNUM\",\"KEY1VALUE\":\"P100\",\"KEY2NAME\":\"MXSITEID\",\"KEY2VALUE\":\"SITE1\"}]}",
				"show results_showlist ASSETNUM",
				"event map_asset processUpdateMXListAction replaceListItems=false resultList={\"resultList\":[{\"AUTOLOCATE\":\"true\",\"MAXIMOFIELDS\":[\"ASSETNUM\"],\"MAXIMOVALUES\":[\"P300\"]}]}",
				"show results_showlist ASSETNUM",
				"event map_asset processUpdateMXListAction replaceListItems=false resultList={\"resultList\":[{\"AUTOLOCATE\":\"true\",\"MAXIMOFIELDS\":[\"ASSETNO\"],\"MAXIMOVALUES\":[\"P200\"]}]}",
				"show results_showlist ASSETNUM", "event map_asset processUpdateMXListAction replaceListItems=false resultList={\"resultList\":[]}");
		assertTrue(out, out.contains("\"operation\":\"AddListToResultsCommand\"") && out.contains("\"autolocateLabelConfig\":{\"text\":\"P300\"}"));
		// The expected text includes the echoed commands, so it also pins that the update moved to
		// the results tab and answered 1 before the list was shown.
		assertTrue(out, out.contains("tab results\nresult 1\n> show results_showlist ASSETNUM\nrow 0 ASSETNUM=P100\n>"));
		assertTrue(out, out.contains("row 0 ASSETNUM=P100\nrow 1 ASSETNUM=P300") && out.contains("no_results_to_merge_found"));
		// a field the object does not have is refused and the list stays
		assertTrue(out, out.contains("message system#unknownerror\nresult 1\n> show results_showlist ASSETNUM\nrow 0 ASSETNUM=P100\nrow 1 ASSETNUM=P300\n>"));
		// Opening the map from the select more assets filter and preparing a region query sends
		// the current record's keys as the query's input QBE.
		out = script.run("open asset", "row results_showlist 0", "dialog selectmoreassets", "event selectmoreassets_filter gotomap_dialog",
				"event gotomap prepareQueryRegion");
		assertTrue(out, out.contains("\"inputQbe\":{\"MXSITEID\":\"SITE1\",\"MXASSETNUM\":\"P100\"}") && out.contains("\"operation\":\"queryRegion\""));
	}

	@Test
	public void extentMessagesContextAndMapTipDialogs()
	{
		// The extent is passed HTML escaped and comes back in the configuration as a JSON string.
		String out = script.run("open asset", "event map_asset saveLastExtent LAST_EXTENT={&quot;xmin&quot;:1}", "event map_asset getMapConfiguration",
				"event map_asset gisMxMessage ErrorGroup=plussgis ErrorMessage=link_removed ErrorMessageParameters=A{separator}B",
				"event map_asset gisException", "event map_asset saveMapContext value={&quot;a&quot;:1}");
		assertTrue(out, out.contains("\"initialExtent\":\"{\\\"xmin\\\":1}\"") && out.contains("message plussgis#link_removed [A, B]"));
		// gisException is expected to report the generic unknown error.
		assertTrue(out, out.contains("message system#unknownerror"));
		// Template for opening a map tip dialog on feature 1 of layer 0 for P100; format fills in
		// the dialog id.
		String tip = "event map_asset loadDialogCustom DIALOGID=%s MBONAME=ASSET LAYERID=0 MAPSERVICEID=Electric "
				+ "MBOATTRSNAMES=\"OBJECTID\",\"MXASSETNUM\",\"MXSITEID\" MBOATTRSVALUES=\"1\",\"P100\",\"SITE1\"";
		// The first open comes before the PLUSSMAPTIP grant and is refused. The second one shows
		// P100. The licensed dialog is refused for lack of a license and never opens.
		out = script.run(String.format(tip, "plussmaptipasset"), "sql insert into APPLICATIONAUTH (APP, OPTIONNAME) values ('asset', 'PLUSSMAPTIP')",
				String.format(tip, "plussmaptipasset"), "show plussmaptipasset ASSETNUM", String.format(tip, "plussmaptiplicensed"));
		assertTrue(out, out.contains("message plussgis#no_access_for_dialog") && out.contains("row 0 ASSETNUM=P100"));
		assertTrue(out, out.contains("message system#nolicenseforaction"));
		assertFalse(out, out.contains("dialog opened plussmaptiplicensed"));
	}

	@Test
	public void licensedDialogIsRefusedWhenOpenedDirectly()
	{
		// Opening the licensed dialog directly is refused as well, so no bean exists for the set
		// command that follows.
		String out = script.run("open asset", "dialog plussmaptiplicensed", "set plussmaptiplicensed DESCRIPTION x");
		assertTrue(out, out.contains("message system#nolicenseforaction") && out.contains("no bean plussmaptiplicensed"));
		assertFalse(out, out.contains("dialog opened plussmaptiplicensed"));
	}
}
