/*
 * Drives the dialog that turns the assets or locations picked in the list into work orders or
 * service requests, starting from the gismap.sql data. Each test selects rows, opens
 * plusspss_dialog, fires one create event and answers the confirmation. The new record's app then
 * opens, and its list and tables are read back.
 */
package psdi.pluss.webclient.beans.plusspss;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import console.Script;

/** Work orders and service requests made from the assets and locations picked on the map. */
public class PlusSConfirmSelectionDialogBeanTest
{
	private final Script script = new Script();

	@Before
	public void data()
	{
		script.run("sqlfile src/test/resources/gismap.sql");
	}

	@Test
	public void oneWorkOrderForAllTheSelectedAssetsOpensInWorkOrders()
	{
		// Rows 0 and 2 are selected, and their assets become the multi-asset lines of one work
		// order, read back in asset order.
		String out = script.run("open asset", "select results_showlist 0 2", "dialog plusspss_dialog", "event plusspss_dialog createWoWithAllFeatures", "reply 8",
				"show results_showlist ASSETNUM", "query select m.ASSETNUM, m.LOCATION from MULTIASSETLOCCI m join WORKORDER w on m.RECORDKEY = w.WONUM order by 1");
		assertTrue(out, out.contains("question pss_confirm_value plussgis#pss_confirm_creation [plusspss#pss_wo_record, plusspss#pss_wo_app]"));
		// The new work order's own ASSETNUM is empty; its assets are only on the multi-asset
		// lines.
		assertTrue(out, out.contains("app wotrack\nresult 1\n> show results_showlist ASSETNUM\nrow 0 ASSETNUM=\n>"));
		assertTrue(out, out.contains("row ASSETNUM=P100 LOCATION=SUB1\nrow ASSETNUM=P300 LOCATION=YARD\n"));
	}

	@Test
	public void serviceRequestForTheCurrentLocation()
	{
		// The second location row, YARD, becomes the service request's location.
		String out = script.run("open location", "row results_showlist 1", "dialog plusspss_dialog", "event plusspss_dialog createSR", "reply 8",
				"show results_showlist LOCATION");
		assertTrue(out, out.contains("[plusspss#pss_sr_record, plusspss#pss_sr_app]") && out.contains("app sr\nresult 1\n> show results_showlist LOCATION\nrow 0 LOCATION=YARD\n"));
	}

	@Test
	public void aWorkOrderForEachFeatureThenAParentWithAChildEach()
	{
		// createWoForEachFeature makes one work order per selected asset, and createMasterWo then
		// makes a parent with a child for each, so P200 and P300 end up with four work orders in
		// all.
		String out = script.run("open asset", "select results_showlist 1 2", "dialog plusspss_dialog", "event plusspss_dialog createWoForEachFeature", "reply 16",
				"event plusspss_dialog createMasterWo", "reply 8", "show results_showlist HASCHILDREN",
				"query select c.ASSETNUM, p.PARENTCHGSSTATUS from WORKORDER c join WORKORDER p on c.PARENT = p.WONUM order by 1", "query select count(*) from WORKORDER where ASSETNUM in ('P200', 'P300')");
		// The parent's creation runs as a long operation and completes before its confirmation is
		// asked.
		assertTrue(out, out.contains("> reply 16\nresult 1\n> event plusspss_dialog createMasterWo\nlong operation createMasterWo completed\nquestion pss_confirm_value"));
		assertTrue(out, out.contains("app wotrack\nresult 1\n> show results_showlist HASCHILDREN\nrow 0 HASCHILDREN=Y\n>"));
		assertTrue(out, out.contains("row ASSETNUM=P200 PARENTCHGSSTATUS=1\nrow ASSETNUM=P300 PARENTCHGSSTATUS=1\n") && out.contains("row COUNT(*)=4"));
	}

	@Test
	public void refusesAnEmptyListOrTooManyRowsAndCancelCloses()
	{
		// system_range(1000, 1200) gives 201 numbers, so createSR on the full list is refused with
		// 200 as the limit. After every asset is deleted, createWoForEachFeature finds nothing
		// selected.
		String out = script.run("sql insert into ASSET (ASSETID, ASSETNUM, SITEID) select X, 'A' || X, 'SITE1' from system_range(1000, 1200)", "open asset",
				"dialog plusspss_dialog", "event plusspss_dialog createSR", "sql delete from ASSET", "open asset", "dialog plusspss_dialog",
				"event plusspss_dialog createWoForEachFeature", "event plusspss_dialog cancelDialog");
		assertTrue(out, out.contains("message jspmessages#tomanyresults [200]") && out.contains("message plussgis#no_records_selected"));
		assertTrue(out, out.contains("dialog closed plusspss_dialog"));
	}
}
