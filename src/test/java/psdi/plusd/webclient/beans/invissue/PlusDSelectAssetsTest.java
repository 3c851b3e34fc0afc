/*
 * Opens inventory usage IU1 and the plusdselectassets dialog on its first line before each test,
 * with five rotating MTR assets at STORE1 to choose from. The tests check which assets the dialog
 * offers and that the chosen ones end up as INVUSELINESPLIT rows for IU1.
 */
package psdi.plusd.webclient.beans.invissue;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import console.Script;

/** Rotating assets added as split lines of an inventory use line, through the console's session. */
public class PlusDSelectAssetsTest
{
	private final Script script = new Script();

	@Before
	public void data()
	{
		// Column order shared by the asset inserts below; each appends only its values.
		String asset = "sql insert into ASSET (ASSETID, ASSETNUM, STATUS, PARENT, ITEMNUM, ITEMSETID, LOCATION, SITEID) values ";
		// A3 is SCRAPPED, A4 has parent A1, and A5 is already the rotating asset of a split on
		// staged usage IU2. The tests expect only A1 and A2 to be offered.
		script.run("sql delete from ASSET", "sql delete from ITEM", "sql delete from INVUSE", "sql delete from INVUSELINE", "sql delete from INVUSELINESPLIT",
				"sql insert into ITEM (ITEMID, ITEMNUM, ITEMSETID) values (1, 'MTR', 'SET1')",
				"sql insert into INVUSE (INVUSEID, INVUSENUM, STATUS, RECEIPTS, SITEID) values (2, 'IU1', 'ENTERED', 'NONE', 'SITE1')",
				"sql insert into INVUSE (INVUSEID, INVUSENUM, STATUS, RECEIPTS, SITEID) values (3, 'IU2', 'STAGED', 'NONE', 'SITE1')",
				"sql insert into INVUSELINE (INVUSELINEID, INVUSENUM, INVUSELINENUM, ITEMNUM, ITEMSETID, FROMSTORELOC, SITEID) values (4, 'IU1', 1, 'MTR', 'SET1', 'STORE1', 'SITE1')",
				"sql insert into INVUSELINESPLIT (INVUSELINESPLITID, INVUSENUM, INVUSELINENUM, ITEMNUM, ITEMSETID, FROMSTORELOC, ROTASSETNUM, SITEID) values (5, 'IU2', 1, 'MTR', 'SET1', 'STORE1', 'A5', 'SITE1')",
				asset + "(11, 'A1', 'OPERATING', null, 'MTR', 'SET1', 'STORE1', 'SITE1')", asset + "(12, 'A2', 'OPERATING', null, 'MTR', 'SET1', 'STORE1', 'SITE1')",
				asset + "(13, 'A3', 'SCRAPPED', null, 'MTR', 'SET1', 'STORE1', 'SITE1')", asset + "(14, 'A4', 'OPERATING', 'A1', 'MTR', 'SET1', 'STORE1', 'SITE1')",
				asset + "(15, 'A5', 'OPERATING', null, 'MTR', 'SET1', 'STORE1', 'SITE1')", "open invuse", "row results_showlist 0", "dialog plusdselectassets");
	}

	@Test
	public void selectedAssetsBecomeSplitLines()
	{
		// A1 is row 0 and A2 row 1. Selecting only row 1 and saving must give a split with A2 from
		// STORE1 and none with A1.
		String out = script.run("show plusdselectassets assetnum", "select plusdselectassets 1", "event plusdselectassets dialogok", "event invuse SAVE",
				"query select rotassetnum, fromstoreloc from INVUSELINESPLIT where invusenum = 'IU1'");
		assertTrue(out, out.contains("row 1 assetnum=A2") && !out.contains("assetnum=A3") && !out.contains("assetnum=A4") && !out.contains("assetnum=A5"));
		assertTrue(out, out.contains("row ROTASSETNUM=A2 FROMSTORELOC=STORE1") && !out.contains("ROTASSETNUM=A1"));
	}

	@Test
	public void allListedAssetsAreAddedAfterTheQuestion()
	{
		// addAll asks with the count 2, the number of assets offered. After the reply, both A1 and
		// A2 appear in splitteduselinesRot without any row having been selected.
		String out = script.run("event plusdselectassets addAll", "reply 2", "show splitteduselinesRot rotassetnum");
		assertTrue(out, out.contains("question addAllToIssueOrTransfer inventory#plusdaddallrecinfo [2]") && out.contains("dialog closed plusdselectassets"));
		assertTrue(out, out.contains("rotassetnum=A1") && out.contains("rotassetnum=A2"));
	}

	@Test
	public void addAllStopsAtTheFetchLimit()
	{
		// system_range yields 1 to 5000, adding assets B1 to B5000 with ids 1001 to 6000, all of
		// the same item, store and status as A1. That makes 5002 matching assets, and addAll must
		// report tomanyresults with 5000.
		String out = script.run("sql insert into ASSET (ASSETID, ASSETNUM, STATUS, ITEMNUM, ITEMSETID, LOCATION, SITEID) select 1000 + x, 'B' || x, 'OPERATING', 'MTR', 'SET1', 'STORE1', 'SITE1' from system_range(1, 5000)",
				"event plusdselectassets addAll", "reply 2");
		assertTrue(out, out.contains("message jspmessages#tomanyresults [5000]"));
	}
}
