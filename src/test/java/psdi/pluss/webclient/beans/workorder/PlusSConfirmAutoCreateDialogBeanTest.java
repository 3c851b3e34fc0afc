/*
 * Drives the autocreate dialog of the work order and service request apps, which adds a point
 * feature for each record and places it by the asset, location or children it is linked to. data()
 * points autocreate at WOPOINT and SRPOINT with LABEL as the label field. It loads W1 and W3 on
 * assets, W2 on a location, W4 as the parent of W5 and W6, and S1 on SUB1. Each test picks
 * records, confirms the dialog and reads the new features and feature classes back.
 */
package psdi.pluss.webclient.beans.workorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import console.Script;

/** Autocreate: a point feature for each work order or service request placed by what it is linked to. */
public class PlusSConfirmAutoCreateDialogBeanTest
{
	private final Script script = new Script();

	@Before
	public void data()
	{
		// Work orders, work order points and service requests are cleared first, so the later
		// queries see only the rows added here.
		script.run("sqlfile src/test/resources/gismap.sql",
				"sql update MAPMANAGER set PLUSSAUTOCREATEWOFC = 'WOPOINT', PLUSSAUTOCREATESRFC = 'SRPOINT', AUTOCREATEWOLABEL = 'LABEL', AUTOCREATESRLABEL = 'LABEL'",
				"sql delete from WORKORDER", "sql delete from WOPOINT", "sql delete from SR",
				"sql insert into WORKORDER (WORKORDERID, WONUM, ASSETNUM, LOCATION, PARENT, HASCHILDREN, SITEID, ORGID) values (50, 'W1', 'P100', null, null, 0, 'SITE1', 'ORG1'), "
						+ "(51, 'W2', null, 'YARD', null, 0, 'SITE1', 'ORG1'), (52, 'W3', 'P200', null, null, 0, 'SITE1', 'ORG1'), (53, 'W4', null, null, null, 1, 'SITE1', 'ORG1'), "
						+ "(54, 'W5', 'P100', null, 'W4', 0, 'SITE1', 'ORG1'), (55, 'W6', null, 'SUB1', 'W4', 0, 'SITE1', 'ORG1')",
				"sql insert into SR (TICKETUID, TICKETID, LOCATION, SITEID, ORGID) values (60, 'S1', 'SUB1', 'SITE1', 'ORG1')");
	}

	@Test
	public void listTabPlacesTheSelectedWorkOrdersAtTheirAssetLocationOrChildren()
	{
		// Rows 0, 1 and 3 are W1, W2 and W4, so the dialog's label counts three records.
		String out = script.run("open wotrack", "select results_showlist 0 1 3", "dialog plussautocreate");
		assertEquals("jspmessages#ConfirmListAction [3]", script.getSession().getCurrentApp().findControl("PLUSSACREA_1_text").getProperty("label"));
		// W4 has no asset or location and is placed from its children. Its point 6.25, 11.25 is
		// the mean of W5's asset point 10, 20 and the point 2.5, 2.5 of W6's location SUB1.
		out = script.run("event plussautocreate dialogok", "query select MXWONUM, LABEL, SHAPE from WOPOINT order by 1", "query select count(*) from WORKORDER where PLUSSFEATURECLASS = 'WOPOINT'");
		assertTrue(out, out.contains("long operation execute completed\ndialog closed plussautocreate"));
		// Only the three placed work orders get WOPOINT as their feature class, so the count is 3.
		assertTrue(out, out.contains("row MXWONUM=W1 LABEL=M(W1) SHAPE={\"x\":10.0,\"y\":20.0}\nrow MXWONUM=W2 LABEL=M(W2) SHAPE={\"x\":-71.1,\"y\":42.3}\n"
				+ "row MXWONUM=W4 LABEL=M(W4) SHAPE={\"x\":6.25,\"y\":11.25}\n") && out.contains("row COUNT(*)=3"));
	}

	@Test
	public void mainTabPlacesTheServiceRequestAndRefusesWhatItCannotPlace()
	{
		// S1 takes SUB1's point. W3 on P200 is refused from the list and again from the main tab,
		// and W7 is refused too. With no feature class configured, the message has no parameters.
		String out = script.run("open sr", "row results_showlist 0", "dialog plussautocreate", "event plussautocreate dialogok", "query select MXTICKETID, LABEL, SHAPE from SRPOINT",
				"open wotrack", "select results_showlist 2", "dialog plussautocreate", "event plussautocreate dialogok", "row results_showlist 2", "event plussautocreate dialogok",
				"sql insert into ASSET (ASSETID, ASSETNUM, PLUSSFEATURECLASS, SITEID, ORGID) values (13, 'P400', 'ELECPOLE', 'SITE1', 'ORG1')",
				"sql insert into WORKORDER (WORKORDERID, WONUM, ASSETNUM, HASCHILDREN, SITEID, ORGID) values (56, 'W7', 'P400', 0, 'SITE1', 'ORG1')",
				"open wotrack", "row results_showlist where wonum = 'W7'", "dialog plussautocreate", "event plussautocreate dialogok",
				"sql update MAPMANAGER set PLUSSAUTOCREATEWOFC = null", "row results_showlist 0", "event plussautocreate dialogok");
		assertTrue(out, out.contains("row MXTICKETID=S1 LABEL=S1 SHAPE={\"x\":2.5,\"y\":2.5}"));
		assertTrue(out, out.contains("message plussgis#autocreate_nofeats_placed_workorderid [W3]") && out.contains("message plussgis#autocreate_nofeature_found_workorderid [W3]"));
		// W7's pole is named as its asset's feature class but has no feature
		assertTrue(out, out.contains("message plussgis#autocreate_nofeature_found_workorderid [W7]"));
		assertTrue(out, out.contains("message plussgis#autocreate_no_config_fclass_workorderid []"));
	}

	@Test
	public void featureServiceLayerStoresTheNewFeatureUnderTheIdItGives()
	{
		// WOFEATURE is kept by the feature service, whose layer 2 holds its features in WOPOINT; so is
		// POLEFEATURE, the feature class of W1's pole P100, on layer 0 (ELECPOLE).
		String out = script.run("sql insert into PLUSSMAPSERVICELAYER (PLUSSMAPSERVICELAYERID, MAPNAME, SERVICENAME, ID, OBJECTNAME) values (7, 'CITY', 'Electric', 0, 'POLEFEATURE')",
				"sql insert into MAXOBJECT (OBJECTNAME, CLASSNAME, UNIQUECOLUMNNAME, PERSISTENT) values ('POLEFEATURE', 'com.ibm.tivoli.maximo.fdmbo.arcgis.ArcGISMboSet', 'OBJECTID', 0)",
				"sql insert into MAXATTRIBUTE (OBJECTNAME, ATTRIBUTENAME, MAXTYPE, PRIMARYKEYCOLSEQ) values ('POLEFEATURE', 'OBJECTID', 'INTEGER', null), ('POLEFEATURE', 'MXASSETNUM', 'ALN', null), ('POLEFEATURE', 'MXSITEID', 'ALN', null)",
				"sql insert into MAXRELATIONSHIP (NAME, PARENT, CHILD, WHERECLAUSE) values ('SPATIAL_POLEFEATURE', 'ASSET', 'POLEFEATURE', 'mxassetnum = :assetnum and mxsiteid = :siteid')",
				"sql update ASSET set PLUSSFEATURECLASS = 'POLEFEATURE' where ASSETNUM = 'P100'",
				"sql insert into MAPSERVERLAYER (SERVICENAME, LAYERID, LAYERNAME, GEOMETRYTYPE, FEATURETABLE, WKID) values ('Electric', 2, 'Work orders', 'esriGeometryPoint', 'WOPOINT', 102100)",
				"sql insert into PLUSSMAPSERVICELAYER (PLUSSMAPSERVICELAYERID, MAPNAME, SERVICENAME, ID, OBJECTNAME) values (6, 'CITY', 'Electric', 2, 'WOFEATURE')",
				"sql insert into MAXOBJECT (OBJECTNAME, CLASSNAME, UNIQUECOLUMNNAME, PERSISTENT) values ('WOFEATURE', 'com.ibm.tivoli.maximo.fdmbo.arcgis.ArcGISMboSet', 'OBJECTID', 0)",
				"sql insert into MAXATTRIBUTE (OBJECTNAME, ATTRIBUTENAME, MAXTYPE, PRIMARYKEYCOLSEQ) values ('WOFEATURE', 'OBJECTID', 'INTEGER', null), ('WOFEATURE', 'MXWONUM', 'ALN', null), ('WOFEATURE', 'MXSITEID', 'ALN', null), ('WOFEATURE', 'LABEL', 'ALN', null)",
				"sql insert into MAXRELATIONSHIP (NAME, PARENT, CHILD, WHERECLAUSE) values ('SPATIAL_WOFEATURE', 'WORKORDER', 'WOFEATURE', 'mxwonum = :wonum and mxsiteid = :siteid')",
				"sql update MAPMANAGER set PLUSSAUTOCREATEWOFC = 'WOFEATURE', PLUSSAUTOCREATEWOLABEL = 'LABEL'", "sql insert into WOPOINT (OBJECTID) values (7)",
				"open wotrack", "row results_showlist 0", "dialog plussautocreate", "event plussautocreate dialogok",
				"query select OBJECTID, MXWONUM, MXSITEID, LABEL, SHAPE from WOPOINT where OBJECTID > 7", "query select PLUSSFEATURECLASS from WORKORDER where WONUM = 'W1'");
		// The new feature gets OBJECTID 8, one past the existing 7, and W1 is stored with
		// WOFEATURE as its feature class.
		assertTrue(out, out.contains("row OBJECTID=8 MXWONUM=W1 MXSITEID=SITE1 LABEL=M(W1) SHAPE={\"x\":10.0,\"y\":20.0}") && out.contains("row PLUSSFEATURECLASS=WOFEATURE"));
	}

	@Test
	public void aSiteWithNoMapIsRefusedAndOneMappedOnlyByTheHostsMapSitesGetsItsFeatures()
	{
		// With no rows in PLUSSMAPSITES, SITE1 has no map, and the work order is refused with an
		// empty parameter list.
		String out = script.run("sql delete from PLUSSMAPSITES", "open wotrack", "row results_showlist 0", "dialog plussautocreate", "event plussautocreate dialogok");
		assertTrue(out, out.contains("message plussgis#autocreate_no_config_fclass_workorderid []"));
		// Mapping CITY to SITE1 in MAPSITES alone is enough for the same open dialog to place W1.
		out = script.run("sql insert into MAPSITES (MAPSITESID, MAPNAME, SITEID) values (1, 'CITY', 'SITE1')",
				"event plussautocreate dialogok", "query select MXWONUM from WOPOINT");
		assertTrue(out, out.contains("dialog closed plussautocreate") && out.contains("row MXWONUM=W1"));
	}
}
