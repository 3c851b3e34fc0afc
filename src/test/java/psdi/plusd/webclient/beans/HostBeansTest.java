/*
 * Exercises the work zone app, the work zone lookup on labor and the labor craft table through one
 * console Script per test, then checks the saved values with SQL queries. Each test starts from
 * data(): two ORG1 work zones, NORTH and SOUTH, one labor record, and two craft rates for it,
 * ELECT and MECH.
 */
package psdi.plusd.webclient.beans;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import console.Script;

/** The work zone app, the work zone lookup and the craft table, through the console's session. */
public class HostBeansTest
{
	/**
	 * JUnit 4 makes a new instance for each test method, so each test gets its own session.
	 */
	private final Script script = new Script();

	@Before
	public void data()
	{
		// Deleting first clears rows an earlier test may have saved, such as a changed description
		// or a deleted craft row.
		script.run("sql delete from WORKZONE", "sql delete from LABOR", "sql delete from LABORCRAFTRATE",
				"sql insert into WORKZONE (WORKZONEID, WORKZONE, DESCRIPTION, ORGID) values (1, 'NORTH', 'North zone', 'ORG1'), (2, 'SOUTH', 'South zone', 'ORG1')",
				"sql insert into LABOR (LABORID, LABORCODE, ORGID) values (10, 'JONES', 'ORG1')",
				"sql insert into LABORCRAFTRATE (LABORCRAFTRATEID, LABORCODE, CRAFT, ORGID) values (20, 'JONES', 'ELECT', 'ORG1'), (21, 'JONES', 'MECH', 'ORG1')");
	}

	@Test
	public void workZoneChangeIsSaved()
	{
		// Row 1 is picked in the unfiltered list before the description filter, and the query
		// checks that the edit lands on NORTH.
		String out = script.run("open workzone", "row results_showlist 1", "qbe results_showlist description zone", "set workzone description Northern zone",
				"event workzone SAVE", "query select description from WORKZONE where workzone = 'NORTH'");
		assertTrue(out, out.contains("row DESCRIPTION=Northern zone"));
	}

	@Test
	public void workZoneLookupFillsTheField()
	{
		String out = script.run("open labor", "row results_showlist 0", "event main_workzone lookup", "show workzone workzone",
				"row workzone 1", "event workzone selectrecord", "event labor SAVE", "query select workzone from LABOR");
		// Row 1 of the lookup is SOUTH, and selecting it fills the labor's WORKZONE, as the query
		// after SAVE shows.
		assertTrue(out, out.contains("dialog opened workzone") && out.contains("row 1 workzone=SOUTH"));
		assertTrue(out, out.contains("row WORKZONE=SOUTH"));
	}

	@Test
	public void craftRowIsDeletedOnlyOnYes()
	{
		String out = script.run("open labor", "row results_showlist 0", "row labor_crafts_table 1",
				"event labor_crafts_table toggledeleterow", "reply 16", "event labor SAVE", "query select count(*) n from LABORCRAFTRATE");
		// Reply 16 declines the delete question, so both craft rows remain after SAVE.
		assertTrue(out, out.contains("question deletecontinue system#deletecontinue") && out.contains("row N=2"));
		// Reply 8 accepts; MECH, the second craft row, is gone after SAVE, and ELECT is kept.
		out = script.run("row labor_crafts_table 1", "event labor_crafts_table toggledeleterow", "reply 8", "event labor SAVE",
				"query select craft from LABORCRAFTRATE");
		assertTrue(out, out.contains("row CRAFT=ELECT"));
		assertFalse(out, out.contains("row CRAFT=MECH"));
	}
}
