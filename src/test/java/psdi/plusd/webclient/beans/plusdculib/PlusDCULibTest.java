/*
 * Drives the CU library application, where each CU name has numbered versions in PLUSDCU, a
 * control row naming its active and pending version, child CUs in PLUSDCUDETAIL, and material,
 * labour and status history rows. data() clears these tables, sets CUEVRSNCTRLLVL to 1 and seeds
 * ARM and BOLT. open() then starts the application afresh on one chosen list row before running a
 * test's steps. The tests cover new, duplicated, deleted and activated versions, refusals while a
 * version is in use, and the classification, tree, item and search dialogs.
 */
package psdi.plusd.webclient.beans.plusdculib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import console.Script;

/**
 * The CU library app through the console's session: ARM 1 is active and pins the inactive BOLT 1;
 * BOLT 2 is active and BOLT 3 pending on update set U1.
 */
public class PlusDCULibTest
{
	/**
	 * Column order for every CU insert: id, name, version, status, update set, level, class, item
	 * set, organisation.
	 */
	private static final String CU = "sql insert into PLUSDCU (PLUSDCUID, CUNAME, CUVERSION, STATUS, CUUPDATESET, CULEVELNUM, CLASSSTRUCTUREID, ITEMSETID, ORGID) values ";
	/**
	 * A detail row pins a child version through CHILDCUVERSION; VERSION is left null in every
	 * seeded row.
	 */
	private static final String DETAIL = "sql insert into PLUSDCUDETAIL (PLUSDCUDETAILID, PARENTCUNAME, PARENTCUVERSION, CHILDCUNAME, CHILDCUVERSION, VERSION, ORGID) values ";

	/**
	 * ANCHOR sorts before ARM, which shifts ARM to list row 1 in the tests that add it.
	 */
	private static final String[] ANCHOR = { CU + "(6, 'ANCHOR', 1, 'ACTIVE', null, 1, 'C9', 'SETA', 'ORG1')",
			"sql insert into PLUSDCUCONTROL (PLUSDCUCONTROLID, CUNAME, ACTIVEVERSION, PENDINGVERSION, ORGID) values (13, 'ANCHOR', 1, null, 'ORG1')" };

	private final Script script = new Script();

	@Before
	public void data()
	{
		// ARM 1 is active at level 2 with class C1, one child detail on BOLT 1, one WASHER
		// material and one LINEMAN labour row. BOLT's control row names 2 as active and 3 as
		// pending, matching its versions' statuses. That makes four PLUSDCU rows and two
		// PLUSDCUSTATUS rows, the counts the delete tests check against.
		script.run("sql delete from PLUSDCU", "sql delete from PLUSDCUCONTROL", "sql delete from PLUSDCUDETAIL", "sql delete from PLUSDCUMATERIAL",
				"sql delete from PLUSDCULABOR", "sql delete from PLUSDCUSTATUS", "sql delete from PLUSDSTNDETAIL", "sql delete from CONTRACTLINE",
				"sql update MAXVARS set VARVALUE = '1' where VARNAME = 'CUEVRSNCTRLLVL'",
				CU + "(1, 'ARM', 1, 'ACTIVE', null, 2, 'C1', 'SETA', 'ORG1')",
				CU + "(2, 'BOLT', 1, 'INACTIVE', null, 1, 'C2', 'SETA', 'ORG1')",
				CU + "(3, 'BOLT', 2, 'ACTIVE', null, 1, 'C2', 'SETA', 'ORG1')",
				CU + "(4, 'BOLT', 3, 'PENDING', 'U1', 1, 'C2', 'SETA', 'ORG1')",
				"sql insert into PLUSDCUCONTROL (PLUSDCUCONTROLID, CUNAME, ACTIVEVERSION, PENDINGVERSION, ORGID) values (11, 'ARM', 1, null, 'ORG1')",
				"sql insert into PLUSDCUCONTROL (PLUSDCUCONTROLID, CUNAME, ACTIVEVERSION, PENDINGVERSION, ORGID) values (12, 'BOLT', 2, 3, 'ORG1')",
				DETAIL + "(21, 'ARM', 1, 'BOLT', 1, null, 'ORG1')",
				"sql insert into PLUSDCUMATERIAL (PLUSDCUMATERIALID, CUNAME, CUVERSION, ITEMNUM, ORGID) values (31, 'ARM', 1, 'WASHER', 'ORG1')",
				"sql insert into PLUSDCULABOR (PLUSDCULABORID, CUNAME, CUVERSION, CRAFT, ORGID) values (32, 'ARM', 1, 'LINEMAN', 'ORG1')",
				"sql insert into PLUSDCUSTATUS (PLUSDCUSTATUSID, CUNAME, CUVERSION, STATUS) values (41, 'ARM', 1, 'ACTIVE')",
				"sql insert into PLUSDCUSTATUS (PLUSDCUSTATUSID, CUNAME, CUVERSION, STATUS) values (42, 'BOLT', 3, 'PENDING')");
	}

	private String open(String where, String... lines)
	{
		// Each call opens plusdculib again and makes current the row matching the where clause, so
		// every step list starts from a fresh list.
		script.run("open plusdculib", "row results_showlist where " + where);
		return script.run(lines);
	}

	@Test
	public void newVersionIsPendingAndOneAboveTheHighest()
	{
		// ANCHOR is list row 0, ARM row 1
		script.run(ANCHOR);
		// ARM's highest version is 1, so the new one is 2: it is PENDING and keeps class C1. Only
		// ARM's control row records it as pending, and the list then holds just that new version.
		// A second NEWVERSION is refused because version 2 is already pending.
		String out = open("cuname = 'ARM'", "event plusdculib NEWVERSION", "query select cuversion, status, classstructureid from PLUSDCU where cuname = 'ARM' and cuversion = 2",
				"query select cuname, pendingversion from PLUSDCUCONTROL where cuname like 'A%' order by 1", "show results_showlist cuname cuversion", "event plusdculib NEWVERSION");
		assertTrue(out, out.contains("row CUVERSION=2 STATUS=PENDING CLASSSTRUCTUREID=C1") && out.contains("row CUNAME=ANCHOR PENDINGVERSION=null\nrow CUNAME=ARM PENDINGVERSION=2"));
		assertTrue(out, out.contains("row 0 cuname=ARM cuversion=2\n") && !out.contains("row 1 "));
		assertTrue(out, out.contains("message plusdculib#alreadypendingversion [2]"));
	}

	@Test
	public void noVersionWithoutVersionControl()
	{
		// The level is set to 0 only after ARM is opened, and both NEWVERSION and DUPVERSION must
		// be refused for ARM. The exact line sequence ties one message to each event, in order,
		// and ARM keeps its single version.
		String out = open("cuname = 'ARM'", "sql update MAXVARS set VARVALUE = '0' where VARNAME = 'CUEVRSNCTRLLVL'", "event plusdculib NEWVERSION",
				"event plusdculib DUPVERSION", "query select count(*) n from PLUSDCU where cuname = 'ARM'");
		assertTrue(out, out.contains("message plusdculib#noversioncontrol [ARM]\nresult 1\n> event plusdculib DUPVERSION\nmessage plusdculib#noversioncontrol [ARM]"));
		assertTrue(out, out.contains("row N=1"));
	}

	@Test
	public void dupVersionCopiesTheChildRows()
	{
		// at level 4 the copy pins the inactive child's active version and records its pending one; ANCHOR is list row 0
		script.run(ANCHOR);
		// At level 4 the copy of ARM is version 2, PENDING. Its detail on the inactive BOLT 1
		// becomes child version 2 (BOLT's active one) with VERSION 3 (BOLT's pending one).
		// Material and labour are copied, and ARM's control row gets pending version 2.
		String out = open("cuname = 'ARM'", "sql update MAXVARS set VARVALUE = '4' where VARNAME = 'CUEVRSNCTRLLVL'", "event plusdculib DUPVERSION",
				"query select status from PLUSDCU where cuname = 'ARM' and cuversion = 2",
				"query select childcuname, childcuversion, version from PLUSDCUDETAIL where parentcuversion = 2",
				"query select itemnum from PLUSDCUMATERIAL where cuversion = 2", "query select craft from PLUSDCULABOR where cuversion = 2",
				"query select pendingversion from PLUSDCUCONTROL where cuname = 'ARM'");
		assertTrue(out, out.contains("message system#duprecord") && out.contains("row STATUS=PENDING"));
		assertTrue(out, out.contains("row CHILDCUNAME=BOLT CHILDCUVERSION=2 VERSION=3"));
		assertTrue(out, out.contains("row ITEMNUM=WASHER") && out.contains("row CRAFT=LINEMAN") && out.contains("row PENDINGVERSION=2"));
	}

	@Test
	public void noDuplicateWhileAnInactiveChildHasNoVersionLeft()
	{
		// With BOLT's control row holding neither an active nor a pending version, ARM cannot be
		// duplicated and keeps its one row.
		String out = open("cuname = 'ARM'", "sql update PLUSDCUCONTROL set ACTIVEVERSION = null, PENDINGVERSION = null where CUNAME = 'BOLT'",
				"event plusdculib DUPVERSION", "query select count(*) n from PLUSDCU where cuname = 'ARM'");
		assertTrue(out, out.contains("message plusdculib#noduplicate [BOLT]") && out.contains("row N=1"));
	}

	@Test
	public void delVersionDeletesOnlyOnYes()
	{
		// A reply of 16 to the delete question keeps all four PLUSDCU rows. A reply of 8 deletes
		// BOLT 3, clears BOLT's pending version while 2 stays active, and removes BOLT 3's status
		// row, leaving one.
		String out = open("cuname = 'BOLT' and cuversion = 3", "event plusdculib DELVERSION", "reply 16", "query select count(*) n from PLUSDCU");
		assertTrue(out, out.contains("question deletecontinue system#deletecontinue") && out.contains("row N=4"));
		out = script.run("event plusdculib DELVERSION", "reply 8", "query select cuversion from PLUSDCU where cuname = 'BOLT'",
				"query select activeversion, pendingversion from PLUSDCUCONTROL where cuname = 'BOLT'", "query select count(*) n from PLUSDCUSTATUS");
		assertTrue(out, out.contains("message system#deleterecord") && out.contains("row CUVERSION=2") && !out.contains("row CUVERSION=3"));
		assertTrue(out, out.contains("row ACTIVEVERSION=2 PENDINGVERSION=null") && out.contains("row N=1"));
	}

	@Test
	public void delVersionRefusedWhileInUse()
	{
		// BOLT 1 is a child of ARM 1, so its delete cites CU Detail on another CU.
		String out = open("cuname = 'BOLT' and cuversion = 1", "event plusdculib DELVERSION");
		assertTrue(out, out.contains("message plusdculib#delete [BOLT, CU Detail on another CU]"));
		// The station detail inserted on BOLT 3 blocks its delete in the same way.
		out = script.run("sql insert into PLUSDSTNDETAIL (PLUSDSTNDETAILID, CUNAME, CUVERSION) values (51, 'BOLT', 3)",
				"row results_showlist where cuname = 'BOLT' and cuversion = 3", "event plusdculib DELVERSION");
		assertTrue(out, out.contains("message plusdculib#delete [BOLT, Station Detail]"));
		// ARM, referenced by a contract line, first raises the activever question and is then
		// refused for POLINE references. After SAVE, its version, material and active version are
		// all still there.
		out = script.run("sql insert into CONTRACTLINE (CONTRACTLINEID, CONTRACTNUM, PLUSDCUNAME, ORGID) values (52, 'C100', 'ARM', 'ORG1')", "row results_showlist where cuname = 'ARM'",
				"event plusdculib DELVERSION", "reply 8", "event plusdculib SAVE", "query select count(*) n from PLUSDCU where cuname = 'ARM'",
				"query select count(*) m from PLUSDCUMATERIAL where cuname = 'ARM'", "query select activeversion from PLUSDCUCONTROL where cuname = 'ARM'");
		assertTrue(out, out.contains("question activever plusdculib#activever") && out.contains("message plusdculib#delete [ARM, POLINE reference(s)]"));
		assertTrue(out, out.contains("row N=1") && out.contains("row M=1") && out.contains("row ACTIVEVERSION=1"));
	}

	@Test
	public void activeSetActivatesTheUpdateSet()
	{
		// ARM 2, pending on U1 too, pins BOLT 3; the retired ARM 1 has a floating BOLT
		String out = open("cuname = 'BOLT' and cuversion = 3", CU + "(5, 'ARM', 2, 'PENDING', 'U1', 2, null, 'SETA', 'ORG1')",
				DETAIL + "(22, 'ARM', 2, 'BOLT', 3, null, 'ORG1')", "sql update PLUSDCUDETAIL set CHILDCUVERSION = null where PLUSDCUDETAILID = 21",
				"event plusdculib ACTIVESET", "query select cuname, cuversion, status, historyflag from PLUSDCU where cuversion > 1 order by cuname, cuversion",
				"query select parentcuversion, childcuversion from PLUSDCUDETAIL order by 1", "query select cuname, cuversion, status from PLUSDCUSTATUS where plusdcustatusid > 100 order by 1, 2",
				"query select cuname, activeversion, pendingversion from PLUSDCUCONTROL order by 1");
		// Activating BOLT 3 activates its whole update set U1: ARM 2 and BOLT 3 become ACTIVE, and
		// BOLT 2 becomes INACTIVE with its history flag set.
		assertTrue(out, out.contains("row CUNAME=ARM CUVERSION=2 STATUS=ACTIVE HISTORYFLAG=0\nrow CUNAME=BOLT CUVERSION=2 STATUS=INACTIVE HISTORYFLAG=1\n"
				+ "row CUNAME=BOLT CUVERSION=3 STATUS=ACTIVE HISTORYFLAG=0"));
		// ARM 1's floating child is pinned to BOLT 2, the version active before the switch, while
		// ARM 2's pin on BOLT 3 is cleared.
		assertTrue(out, out.contains("row PARENTCUVERSION=1 CHILDCUVERSION=2\nrow PARENTCUVERSION=2 CHILDCUVERSION=null"));
		// Ids above 100 pick out the status rows the activation added, leaving out the two seeded
		// ones. ARM 1 is recorded INACTIVE even though only ARM 2 was in U1.
		assertTrue(out, out.contains("row CUNAME=ARM CUVERSION=1 STATUS=INACTIVE\nrow CUNAME=ARM CUVERSION=2 STATUS=ACTIVE\n"
				+ "row CUNAME=BOLT CUVERSION=2 STATUS=INACTIVE\nrow CUNAME=BOLT CUVERSION=3 STATUS=ACTIVE"));
		// Both control rows end with the new active version and no pending one.
		assertTrue(out, out.contains("row CUNAME=ARM ACTIVEVERSION=2 PENDINGVERSION=null\nrow CUNAME=BOLT ACTIVEVERSION=3 PENDINGVERSION=null"));
	}

	@Test
	public void activeSetRefused()
	{
		// With every detail pinned to BOLT 2, activating BOLT 3 is refused with inactivateparent
		// naming BOLT 3, ARM 1 and U1, and BOLT 3 stays PENDING.
		String out = open("cuname = 'BOLT' and cuversion = 3", "sql update PLUSDCUDETAIL set CHILDCUVERSION = 2", "event plusdculib ACTIVESET",
				"query select status from PLUSDCU where plusdcuid = 4");
		assertTrue(out, out.contains("message plusdculib#inactivateparent [BOLT, 3, ARM, 1, U1]") && out.contains("row STATUS=PENDING"));
		// BOLT 3 moves to update set U2 while a new ARM 2, still in U1, pins it. Activating ARM 2
		// is then refused with updateseterror for ARM and U1.
		script.run("sql update PLUSDCU set CUUPDATESET = 'U2' where plusdcuid = 4", CU + "(5, 'ARM', 2, 'PENDING', 'U1', 2, null, 'SETA', 'ORG1')",
				DETAIL + "(22, 'ARM', 2, 'BOLT', 3, null, 'ORG1')");
		out = open("cuname = 'ARM' and cuversion = 2", "event plusdculib ACTIVESET");
		assertTrue(out, out.contains("message plusdculib#updateseterror [ARM, U1]"));
	}

	@Test
	public void deleteRemovesTheWholeCU()
	{
		// ARM gets a pending version 2. DELETE asks activecu, and a reply of 16 keeps both ARM
		// versions.
		String out = open("cuname = 'ARM'", CU + "(5, 'ARM', 2, 'PENDING', null, 2, null, 'SETA', 'ORG1')", "event plusdculib DELETE", "reply 16",
				"query select count(*) n from PLUSDCU where cuname = 'ARM'");
		assertTrue(out, out.contains("question activecu plusdculib#activecu") && out.contains("row N=2"));
		// Reply 8 removes every ARM version along with its control row, status row and materials;
		// WASHER was the only material, so the count drops to 0.
		out = script.run("event plusdculib DELETE", "reply 8", "query select count(*) n from PLUSDCU where cuname = 'ARM'",
				"query select cuname from PLUSDCUCONTROL", "query select cuname from PLUSDCUSTATUS", "query select count(*) m from PLUSDCUMATERIAL");
		assertTrue(out, out.contains("message system#deleterecord") && out.contains("row N=0") && out.contains("row M=0"));
		assertFalse(out, out.contains("row CUNAME=ARM"));
	}

	@Test
	public void deleteRefusedWhileInUse()
	{
		// With every detail pinned to BOLT 2, its delete is refused with nodeleteactive naming
		// version 2 and ARM.
		String out = open("cuname = 'BOLT' and cuversion = 2", "sql update PLUSDCUDETAIL set CHILDCUVERSION = 2", "event plusdculib DELETE");
		assertTrue(out, out.contains("message plusdculib#nodeleteactive [2, ARM]"));
		// ARM, referenced by a contract line, is refused for CONTRACTLINE references even after
		// the reply, and its row stays.
		out = open("cuname = 'ARM'", "sql insert into CONTRACTLINE (CONTRACTLINEID, CONTRACTNUM, PLUSDCUNAME, ORGID) values (52, 'C100', 'ARM', 'ORG1')", "event plusdculib DELETE", "reply 8",
				"query select count(*) n from PLUSDCU where cuname = 'ARM'");
		assertTrue(out, out.contains("message plusdculib#delete [ARM, CONTRACTLINE reference(s)]") && out.contains("row N=1"));
	}

	@Test
	public void associateClassificationOnlyForAVersionInUse()
	{
		// ARM 1 is active and opens associateClassification, while the inactive BOLT 1 gets
		// noclassinactive instead.
		String out = open("cuname = 'ARM'", "event plusdculib associateClassification", "event associateClassification dialogclose",
				"row results_showlist where cuname = 'BOLT' and cuversion = 1", "event plusdculib associateClassification");
		assertTrue(out, out.contains("dialog opened associateClassification") && out.contains("message plusdculib#noclassinactive"));
	}

	@Test
	public void treeNodeShowsItsCUInTheDrilldown()
	{
		// Tree node 3 must show BOLT in the drilldown, and node 1 must show ARM.
		String out = script.run("open plusdculib", "event cutree selectnode 3", "show drilldown cuname", "event cutree selectnode 1", "show drilldown cuname");
		assertTrue(out, out.contains("row 0 cuname=BOLT") && out.contains("row 0 cuname=ARM"));
	}

	@Test
	public void configureItemListsTheItemSetOfTheCU()
	{
		// ARM's item set is SETA, so configitem must offer WASHER from SETA but not NUT from SETB.
		String out = open("cuname = 'ARM'", "sql insert into ITEM (ITEMID, ITEMNUM, ITEMSETID) values (61, 'WASHER', 'SETA')",
				"sql insert into ITEM (ITEMID, ITEMNUM, ITEMSETID) values (62, 'NUT', 'SETB')", "dialog configitem", "show configitem itemnum");
		assertTrue(out, out.contains("row 0 itemnum=WASHER") && !out.contains("itemnum=NUT"));
	}

	@Test
	public void classificationSearchListsTheCUsOfTheClass()
	{
		// Picking class C1 in the search dialog must leave only ARM, the CU of class C1, on the
		// list. The exact line sequence also checks that the dialog closed just before the list
		// was shown.
		String out = script.run("sql insert into CLASSSTRUCTURE (CLASSSTRUCTUREUID, CLASSSTRUCTUREID) values (71, 'C1')",
				"sql insert into CLASSSTRUCTURE (CLASSSTRUCTUREUID, CLASSSTRUCTUREID) values (72, 'C2')", "open plusdculib",
				"event results_searchcucls searchcucls", "row searchcucls where classstructureid = 'C1'", "event searchcucls dialogok", "show results_showlist cuname");
		assertTrue(out, out.contains("dialog closed searchcucls\nresult 1\n> show results_showlist cuname\nrow 0 cuname=ARM\n") && !out.contains("cuname=BOLT"));
	}
}
