/*
 * Drives the predecessor and successor dialogs of task 20 in job plan JP1, then reads back the
 * JPTASKRELATION pairs and the PLUSDPREDTASKS and PLUSDSUCCTASKS columns of JOBTASK. data() makes
 * task 20 the current row of main_jpop_table, which every dialog works on. twice() runs a dialog
 * with a changed selection and saves, then reruns it unchanged and saves again, comparing the two
 * query results.
 */
package psdi.plusd.webclient.beans.jobplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import console.Script;

/**
 * The predecessor and successor dialogs of a job plan task, through the console's session. Job
 * plan JP1 has tasks 10, 20, 30, 40 (of nested plan JP9) and prerequisite 5; task 30 follows 20,
 * and 20 follows 10.
 */
public class JobPlanBeansTest
{
	/**
	 * The fixed order makes the printed pairs comparable between passes. Its echoed text also
	 * marks where the query results start in a transcript.
	 */
	private static final String RELATIONS = "query select jptask, predjptask from JPTASKRELATION order by jptask, predjptask";
	/**
	 * The ids show whether a relation row was kept or deleted and inserted again, which the pairs
	 * alone cannot.
	 */
	private static final String IDS = "query select jptaskrelationid from JPTASKRELATION order by jptaskrelationid";

	private final Script script = new Script();

	@Before
	public void data()
	{
		String task = "sql insert into JOBTASK (JOBTASKID, JPNUM, JPTASK, NESTEDJPNUM, PLUSDPREREQ, ORGID) values ";
		script.run("sql delete from JOBPLAN", "sql delete from JOBTASK", "sql delete from JPTASKRELATION",
				"sql insert into JOBPLAN (JOBPLANID, JPNUM, DESCRIPTION, ORGID) values (1, 'JP1', 'Pole change', 'ORG1')", task + "(2, 'JP1', 10, null, 0, 'ORG1')",
				task + "(3, 'JP1', 20, null, 0, 'ORG1')", task + "(4, 'JP1', 30, null, 0, 'ORG1')", task + "(5, 'JP1', 40, 'JP9', 0, 'ORG1')",
				task + "(6, 'JP1', 5, null, 1, 'ORG1')", "sql insert into JPTASKRELATION (JPTASKRELATIONID, JPNUM, JPTASK, PREDJPTASK, ORGID) values (7, 'JP1', 30, 20, 'ORG1')",
				"sql insert into JPTASKRELATION (JPTASKRELATIONID, JPNUM, JPTASK, PREDJPTASK, ORGID) values (8, 'JP1', 20, 10, 'ORG1')", "open jobplan", "row results_showlist 0",
				"row main_jpop_table where jptask = 20");
	}

	/**
	 * Runs a dialog on task 20 twice, first with the selection changed, then unchanged; the second
	 * leaves the relation rows as they were.
	 */
	private String twice(String button, String dialog, String ok, String... change)
	{
		String open = "event " + button + " " + dialog;
		// The dialog's listing is kept so callers can check which tasks it offers and which start
		// selected.
		String out = script.run(open, "show " + dialog + " jptask");
		script.run(change);
		String first = script.run("event " + dialog + " " + ok, "event jobplan SAVE", RELATIONS, IDS);
		String second = script.run(open, "event " + dialog + " " + ok, "event jobplan SAVE", RELATIONS, IDS);
		// Cutting each transcript at its RELATIONS echo compares only the two query results, since
		// the commands before them differ between the passes.
		assertEquals(first.substring(first.indexOf(RELATIONS)), second.substring(second.indexOf(RELATIONS)));
		return out + first + script.run("query select plusdpredtasks, plusdsucctasks from JOBTASK where jptask = 20");
	}

	@Test
	public void predecessorsOfATask()
	{
		// Only tasks 5 and 10 are offered, with 10 selected as 20's current predecessor; 20
		// itself, its successor 30 and nested task 40 are left out. Moving the selection to 5
		// replaces pair 20-10 with 20-5 and leaves 30-20.
		String out = twice("main_jpop_pred", "plusdjppred", "selectPredecessorTasks", "unselect plusdjppred 1", "select plusdjppred 0");
		assertTrue(out, out.contains("row 0 jptask=5\nrow 1 jptask=10 (selected)\n> "));
		assertTrue(out, out.contains("row JPTASK=20 PREDJPTASK=5\nrow JPTASK=30 PREDJPTASK=20\n> "));
		assertTrue(out, out.contains("row PLUSDPREDTASKS=5 PLUSDSUCCTASKS=null"));
	}

	@Test
	public void successorsOfATask()
	{
		// Here the dialog offers 5 and 30, with 30 selected. Moving the selection makes 5 a
		// successor of 20, so pair 5-20 replaces 30-20 while 20-10 stays.
		String out = twice("main_jpop_succ", "plusdjpsucc", "setSuccessorTasks", "unselect plusdjpsucc 1", "select plusdjpsucc 0");
		assertTrue(out, out.contains("row 0 jptask=5\nrow 1 jptask=30 (selected)\n> "));
		assertTrue(out, out.contains("row JPTASK=5 PREDJPTASK=20\nrow JPTASK=20 PREDJPTASK=10\n> "));
		assertTrue(out, out.contains("row PLUSDPREDTASKS=null PLUSDSUCCTASKS=5"));
	}

	/** Each dialog run twice before SAVE: the task's relation is removed, then picked again, and stays the same row. */
	@Test
	public void relationRemovedAndPickedAgainBeforeSave()
	{
		// Each relation is unselected in one unsaved dialog run and selected again in the next.
		// After the single SAVE, the pairs and the ids 7 and 8 must be exactly the seeded ones.
		String out = script.run("event main_jpop_pred plusdjppred", "unselect plusdjppred 1", "event plusdjppred selectPredecessorTasks",
				"event main_jpop_pred plusdjppred", "select plusdjppred 1", "event plusdjppred selectPredecessorTasks",
				"event main_jpop_succ plusdjpsucc", "unselect plusdjpsucc 1", "event plusdjpsucc setSuccessorTasks",
				"event main_jpop_succ plusdjpsucc", "select plusdjpsucc 1", "event plusdjpsucc setSuccessorTasks", "event jobplan SAVE", RELATIONS, IDS);
		// trim() drops trailing whitespace, so endsWith checks that the id query's rows close the
		// transcript.
		assertTrue(out, out.trim().endsWith(RELATIONS + "\nrow JPTASK=20 PREDJPTASK=10\nrow JPTASK=30 PREDJPTASK=20\n> " + IDS + "\nrow JPTASKRELATIONID=7\nrow JPTASKRELATIONID=8"));
	}
}
