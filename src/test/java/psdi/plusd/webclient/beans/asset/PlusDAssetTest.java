/*
 * Exercises the meter asset application by sending text commands to one console Script session and
 * checking the transcript it returns. The sql and query commands touch the database; open, row,
 * select, set, event, dialog, upload and reply act on the screens; show and field print what a
 * table or field holds. data() runs before every test: it resets the tables, seeds two meters in
 * sampling group G1, a plain asset and a group with template T1, then opens plusdasset, so every
 * test starts on that list.
 */
package psdi.plusd.webclient.beans.asset;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;

import console.Script;

/** The meter asset app, its tables, file loads, sampling and work order dialogs, through the console's session. */
public class PlusDAssetTest
{
	/**
	 * JUnit 4 makes a new instance for each test method, so each test drives its own Script,
	 * prepared afresh by data().
	 */
	private final Script script = new Script();

	@Before
	public void data()
	{
		// The deletes run first so leftover rows cannot add to the counts the tests assert. M1 and
		// M2 share item MTR, meter type ELEC, group G1 and site with the meter group, while PUMP
		// has none of these set and the tests expect it off every meter list. Template T1 gets two
		// child rows: threshold 5 with sample size 1, and threshold 50 with sample size 3. The app
		// is opened last so its list is built from these rows.
		script.run("sql delete from ASSET", "sql delete from WORKORDER", "sql delete from WPMATERIAL", "sql delete from PLUSDSAMPLEHISTORY",
				"sql insert into ASSET (ASSETID, ASSETNUM, LOCATION, ITEMNUM, PLUSDMETERTYPE, PLUSDSAMPLINGGROUP, SITEID) values (1, 'M1', 'L1', 'MTR', 'ELEC', 'G1', 'SITE1')",
				"sql insert into ASSET (ASSETID, ASSETNUM, LOCATION, ITEMNUM, PLUSDMETERTYPE, PLUSDSAMPLINGGROUP, SITEID) values (2, 'M2', 'L1', 'MTR', 'ELEC', 'G1', 'SITE1')",
				"sql insert into ASSET (ASSETID, ASSETNUM, SITEID) values (3, 'PUMP', 'SITE1')",
				"sql insert into PLUSDMETERGROUP (PLUSDMETERGROUPID, SAMPLINGGROUP, TEMPLATENAME, PLUSDMETERTYPE, ITEMNUM, SITEID) values (10, 'G1', 'T1', 'ELEC', 'MTR', 'SITE1')",
				"sql insert into PLUSDMETERTEMPLATE (PLUSDMETERTEMPLATEID, TEMPLATENAME, LINEAR) values (11, 'T1', 0)", "sql insert into PLUSDCHILDMTEMPLATE (PLUSDCHILDMTEMPLATEID, TEMPLATENAME, THRESHOLD, SAMPLESIZE) values (12, 'T1', 5, 1)",
				"sql insert into PLUSDCHILDMTEMPLATE (PLUSDCHILDMTEMPLATEID, TEMPLATENAME, THRESHOLD, SAMPLESIZE) values (13, 'T1', 50, 3)", "open plusdasset");
	}

	@Test
	public void listShowsOnlyMeterAssets()
	{
		String out = script.run("show results_showlist assetnum");
		assertTrue(out, out.contains("assetnum=M1") && out.contains("assetnum=M2"));
		assertFalse(out, out.contains("PUMP"));
	}

	@Test
	public void loadedTestResultsAreAppliedOnce()
	{
		// The unapplied PASS row (APPLIED 0) belongs to M1, list row 0. The first UPDTESTRSL
		// applies it and SAVE stores the change. The second finds nothing left to apply, so both
		// messages must appear, and the query must read PASS back from M1's ASSET row.
		String out = script.run("sql insert into PLUSDELECTEST (PLUSDELECTESTID, ASSETNUM, TESTDATE, RESULT, APPLIED, SITEID) values (20, 'M1', '2024-01-05', 'PASS', 0, 'SITE1')", "row results_showlist 0",
				"event plusdasset UPDTESTRSL", "event plusdasset SAVE", "event plusdasset UPDTESTRSL", "query select plusdtestresult from ASSET where assetnum = 'M1'");
		assertTrue(out, out.contains("message plusdasset#updatetestresults") && out.contains("message plusdasset#notestresultrecords"));
		assertTrue(out, out.contains("row PLUSDTESTRESULT=PASS"));
	}

	@Test
	public void refreshRequeriesTheMeterTables()
	{
		// The first show fills gasmeterin before the FAIL flow test exists. Only after REFRESH can
		// the second show print row 0 with result FAIL.
		String out = script.run("row results_showlist 0", "show gasmeterin result", "sql insert into PLUSDFLOWTEST (PLUSDFLOWTESTID, ASSETNUM, TESTTYPE, TESTDATE, RESULT, APPLIED, SITEID) values (21, 'M1', 'IN', '2024-01-05', 'FAIL', 0, 'SITE1')",
				"event plusdasset REFRESH", "show gasmeterin result");
		assertTrue(out, out.contains("row 0 result=FAIL"));
	}

	@Test
	public void selectedMetersAreDeletedAfterConfirmation()
	{
		// The first DELMETERS runs with nothing selected and must be refused with
		// table_noselectedrows. Row 1 (M2) is then made current, the list tab reopened and row 0
		// (M1) selected. After the reply to the delete question, M1 is gone, M2 stays, and the
		// current record shows M2.
		String out = script.run("sql insert into ASSET (ASSETID, ASSETNUM, ITEMNUM, PLUSDMETERTYPE, SITEID) values (4, 'M3', 'MTR', 'ELEC', 'SITE1')",
				"event plusdasset DELMETERS", "row results_showlist 1", "event plusdasset changetab list", "select results_showlist 0", "event plusdasset DELMETERS", "reply 8",
				"query select assetnum from ASSET", "field plusdasset assetnum");
		assertTrue(out, out.contains("message jspmessages#table_noselectedrows") && out.contains("question plusddeletecontinue system#deletecontinue"));
		assertTrue(out, out.contains("row ASSETNUM=M2") && !out.contains("row ASSETNUM=M1") && out.contains("field assetnum=M2"));
	}

	@Test
	public void testFileIsPreviewedThenLoaded() throws Exception
	{
		Path file = Files.createTempFile("elec", ".csv");
		Files.write(file, "ASSETNUM,TESTDATE,RESULT\nM2,2024-02-01,PASS\n".getBytes());
		// The first pass sets ispreview Y, so loadData opens plusdpreviewresultselec with
		// preview_successful as its warning, and that dialog's load event closes it. The second
		// pass, with ispreview N, reports successfully_processed_to_q. The single upload serves
		// both dialog openings, and the query must then find the file's M2 row in PLUSDELECTEST.
		String out = script.run("row results_showlist 0", "upload " + file, "dialog plusdloadelec", "set plusdloadelec_sec_2a ispreview Y",
				"event plusdloadelec_load loadData", "show plusdpreviewresultselec warningmsg", "event plusdpreviewresultselec load",
				"dialog plusdloadelec", "set plusdloadelec_sec_2a ispreview N", "event plusdloadelec_load loadData", "query select assetnum from PLUSDELECTEST");
		assertTrue(out, out.contains("dialog opened plusdpreviewresultselec") && out.contains("warningmsg=iface#preview_successful"));
		assertTrue(out, out.contains("dialog closed plusdpreviewresultselec") && out.contains("message iface#successfully_processed_to_q"));
		assertTrue(out, out.contains("row ASSETNUM=M2"));
	}

	@Test
	public void badTestFileReportsTheImportError() throws Exception
	{
		Path file = Files.createTempFile("gas", ".csv");
		// The file has no RESULT column and a date that cannot be parsed. loadData must report
		// fileimport_process_error and leave PLUSDFLOWTEST with no rows.
		Files.write(file, "ASSETNUM,TESTDATE\nM2,someday\n".getBytes());
		String out = script.run("row results_showlist 0", "upload " + file, "dialog plusdloadgas", "event plusdloadgas_load loadData",
				"query select count(*) n from PLUSDFLOWTEST");
		assertTrue(out, out.contains("message iface#fileimport_process_error") && out.contains("row N=0"));
	}

	@Test
	public void meterTableListsOnlyDefinedMeters()
	{
		// M1 has ASSETMETER rows for KWH and GONE, but only KWH is defined in METER, and
		// main_meters must list only KWH.
		String out = script.run("sql insert into METER (METERID, METERNAME, METERTYPE) values (30, 'KWH', 'GAUGE')", "sql insert into ASSETMETER (ASSETMETERID, ASSETNUM, METERNAME, SITEID) values (31, 'M1', 'KWH', 'SITE1')",
				"sql insert into ASSETMETER (ASSETMETERID, ASSETNUM, METERNAME, SITEID) values (32, 'M1', 'GONE', 'SITE1')", "row results_showlist 0", "show main_meters metername");
		assertTrue(out, out.contains("metername=KWH") && !out.contains("metername=GONE"));
	}

	@Test
	public void samplingGroupsAreRecomputed() throws Exception
	{
		// Sampling runs twice on a cleared PLUSDSAMPLINGGROUP. The first run is in the foreground
		// and is counted right away as N. The second sets npbackground Y, closes the dialog and
		// leaves the work to another thread. Both counts expect 2, with M1 and M2 back in G1. The
		// distinct aliases n and b keep the two result lines apart in the transcript.
		String out = script.run("sql update ASSET set PLUSDSAMPLINGGROUP = null", "dialog plusddefsamp", "event plusddefsamp sample",
				"query select count(*) n from ASSET where plusdsamplinggroup = 'G1'", "sql update ASSET set PLUSDSAMPLINGGROUP = null",
				"set plusdsampg_sec2 npbackground Y", "event plusddefsamp sample");
		assertTrue(out, out.contains("row N=2") && out.contains("dialog closed plusddefsamp"));
		// the background run is done when its thread ends
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			// getAllStackTraces is a snapshot of live threads; a run that has already ended is not
			// in it, and the loop then waits for nothing.
			if (thread.getName().equals("PLUSDSAMPLINGGROUPS"))
			{
				// join without a timeout blocks until that thread ends.
				thread.join();
			}
		}
		out = script.run("query select count(*) b from ASSET where plusdsamplinggroup = 'G1'");
		assertTrue(out, out.contains("row B=2"));
	}

	@Test
	public void samplingRunMakesWorkOrdersAfterConfirmation()
	{
		// The question's arguments are matched only up to "[1, G1,". After the reply there must be
		// one work order and one history row with status WOCREATED.
		String out = script.run("dialog plusdgensampwo", "event plusdgensampwo generateSamplingWO", "reply 2",
				"query select count(*) n from WORKORDER", "query select count(*) h from PLUSDSAMPLEHISTORY where status = 'WOCREATED'");
		assertTrue(out, out.contains("question GenerateSamplingWO plusdasset#gensamplingwoinfo [1, G1,"));
		assertTrue(out, out.contains("dialog closed plusdgensampwo") && out.contains("row N=1") && out.contains("row H=1"));
	}

	@Test
	public void samplingRunChecksScheduleAndSampleSize()
	{
		// A SCHEDULED history row for G1 already exists, so the run first asks
		// jobalreadyscheduled. With npsamplesizeadjust set to 2, the transcript must also carry
		// invalidsamplesize.
		String out = script.run("sql insert into PLUSDSAMPLEHISTORY (PLUSDSAMPLEHISTORYID, SAMPLINGGROUP, SAMPLEDATE, STATUS, SITEID) values (40, 'G1', '2030-01-01', 'SCHEDULED', 'SITE1')",
				"dialog plusdgensampwo", "set plusdgensampwo npsamplesizeadjust 2", "event plusdgensampwo generateSamplingWO", "reply 8");
		assertTrue(out, out.contains("question jobalreadyscheduled plusdasset#jobalreadyscheduled [G1,"));
		assertTrue(out, out.contains("message plusdasset#invalidsamplesize"));
	}

	@Test
	public void selectMoreAssetsKeepsTheMeterFilter()
	{
		// clearqbe clears the dialog's query fields, yet M2 is still listed and PUMP is not, so
		// the meter restriction survives the clear.
		String out = script.run("dialog selectmoreassets", "event selectmoreassets clearqbe", "show selectmoreassets assetnum");
		assertTrue(out, out.contains("assetnum=M2") && !out.contains("PUMP"));
	}

	@Test
	public void workOrderDropsTheMeterUnlessReplaced()
	{
		// Job plan MCHG has one MTR line drawn from STORE1. The first createwo leaves the replace
		// flag unset; the second sets plusdnpreplacemeter Y. The counts are cumulative: N=0 then
		// M=1 means only the second run wrote material, and W=2 means both made a work order on
		// M1.
		String out = script.run("sql insert into JOBMATERIAL (JOBMATERIALID, JPNUM, ITEMNUM, ITEMQTY, LOCATION, ORGID) values (50, 'MCHG', 'MTR', 1, 'STORE1', 'ORG1')", "row results_showlist 0",
				"dialog createwo", "set createwo jpnum MCHG", "event createwo dialogok", "query select count(*) n from WPMATERIAL",
				"dialog createwo", "set createwo plusdnpreplacemeter Y", "set createwo jpnum MCHG", "event createwo dialogok",
				"query select count(*) m from WPMATERIAL", "query select count(*) w from WORKORDER where assetnum = 'M1'");
		assertTrue(out, out.contains("row N=0") && out.contains("row M=1") && out.contains("row W=2"));
	}

	@Test
	public void workOrderNeedsTheStoreroom()
	{
		// This job material has no LOCATION, so a work order that replaces the meter must report
		// StoreRoomNeeded.
		String out = script.run("sql insert into JOBMATERIAL (JOBMATERIALID, JPNUM, ITEMNUM, ITEMQTY, ORGID) values (51, 'NOSTORE', 'MTR', 1, 'ORG1')", "row results_showlist 0",
				"dialog createwo", "set createwo plusdnpreplacemeter Y", "set createwo jpnum NOSTORE", "event createwo dialogok");
		assertTrue(out, out.contains("message PLUSDWORKORDER#StoreRoomNeeded"));
	}
}
