/*
 * Exercises the task predecessor and successor dialogs of the work order and activity
 * applications, the CU estimate check and prerequisite task creation, through a console script
 * session. Before each test the setup rebuilds work order 1000 with its tasks and two task
 * relations. The dialog tests select task 20, change a dialog's selection, confirm and save. They
 * then compare the WOTASKRELATION rows and the PLUSDPREDTASKS and PLUSDSUCCTASKS fields of work
 * order 1002. Expected listings end with the console prompt, so an extra row would fail the match.
 */
package psdi.plusd.webclient.beans.workorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import console.Script;

/**
 * The task predecessor and successor dialogs of the work order and activity apps, the CU estimate
 * check and the prerequisite task rows, through the console's session. Work order 1000 has tasks
 * 10, 20, 30 and prerequisite 5; task 20 follows 30 and precedes 10.
 */
public class WorkorderBeansTest
{
	/**
	 * Lists every relation in task and predecessor order. The tests also search for this query
	 * text in the transcript to cut off everything before its output.
	 */
	private static final String RELATIONS = "query select taskid, predtaskid from WOTASKRELATION order by taskid, predtaskid";

	private final Script script = new Script();

	@Before
	public void data()
	{
		// Shared column prefix for the task rows. Task 5 is the only one inserted with PLUSDPREREQ
		// 1.
		String task = "sql insert into WORKORDER (WORKORDERID, WONUM, PARENT, ISTASK, TASKID, PLUSDPREREQ, SITEID, ORGID) values ";
		script.run("sql delete from WORKORDER", "sql delete from WOTASKRELATION", "sql delete from PLUSDESTCONTROL",
				"sql insert into WORKORDER (WORKORDERID, WONUM, ISTASK, SITEID, ORGID) values (1, '1000', 0, 'SITE1', 'ORG1')",
				task + "(2, '1001', '1000', 1, 10, 0, 'SITE1', 'ORG1')", task + "(3, '1002', '1000', 1, 20, 0, 'SITE1', 'ORG1')",
				task + "(4, '1003', '1000', 1, 30, 0, 'SITE1', 'ORG1')", task + "(5, '1004', '1000', 1, 5, 1, 'SITE1', 'ORG1')",
				"sql insert into WOTASKRELATION (WOTASKRELATIONID, WONUM, TASKID, PREDWONUM, PREDREFWONUM, PREDTASKID, SITEID, ORGID) values (6, '1002', 20, '1000', '1003', 30, 'SITE1', 'ORG1')",
				"sql insert into WOTASKRELATION (WOTASKRELATIONID, WONUM, TASKID, PREDWONUM, PREDREFWONUM, PREDTASKID, SITEID, ORGID) values (7, '1001', 10, '1000', '1002', 20, 'SITE1', 'ORG1')");
	}

	/**
	 * Runs a dialog on task 20 twice, first with the selection changed, then unchanged; both leave
	 * the same relations.
	 */
	private String twice(String app, String button, String dialog, String ok, String... change)
	{
		String open = "event " + button + " " + dialog;
		// Captures the candidate list before any change, so callers can check which tasks are
		// offered and which start selected.
		String out = script.run(open, "show " + dialog + " taskid");
		script.run(change);
		String first = script.run("event " + dialog + " " + ok, "event " + app + " SAVE", RELATIONS);
		String second = script.run(open, "event " + dialog + " " + ok, "event " + app + " SAVE", RELATIONS);
		// Only the text from the relations query onwards is compared. Confirming the unchanged
		// selection must therefore leave exactly the relations that the change produced.
		assertEquals(first.substring(first.indexOf(RELATIONS)), second.substring(second.indexOf(RELATIONS)));
		// Work order 1002 is task 20, and its two summary fields are appended for the callers'
		// checks.
		return out + first + script.run("query select plusdpredtasks, plusdsucctasks from WORKORDER where wonum = '1002'");
	}

	@Test
	public void predecessorsOfATask()
	{
		script.run("open wotrack", "row results_showlist 0", "row plans_tasks_table where taskid = 20");
		// The dialog offers 5 and 30 but not 10, which is already a successor. Swapping 30 for 5
		// replaces relation 20-30 with 20-5, while 10-20 stays and PLUSDPREDTASKS is just 5.
		String out = twice("wotrack", "plans_tasks_pred", "plusdwopred", "selectPredWos", "unselect plusdwopred 1", "select plusdwopred 0");
		assertTrue(out, out.contains("row 0 taskid=5\nrow 1 taskid=30 (selected)\n> "));
		assertTrue(out, out.contains("row TASKID=10 PREDTASKID=20\nrow TASKID=20 PREDTASKID=5\n> "));
		assertTrue(out, out.contains("row PLUSDPREDTASKS=5 PLUSDSUCCTASKS=null"));
	}

	@Test
	public void successorsOfATask()
	{
		script.run("open wotrack", "row results_showlist 0", "row plans_tasks_table where taskid = 20");
		// The successor candidates are 10, already selected, and 5. Adding 5 gives relations 5-20
		// and 10-20 and the summary 10,5, and task 20 keeps its predecessor 30.
		String out = twice("wotrack", "plans_tasks_succ", "plusdwosucc", "selectSuccWos", "select plusdwosucc 1");
		assertTrue(out, out.contains("row 0 taskid=10 (selected)\nrow 1 taskid=5\n> "));
		assertTrue(out, out.contains("row TASKID=5 PREDTASKID=20\nrow TASKID=10 PREDTASKID=20\nrow TASKID=20 PREDTASKID=30\n> "));
		assertTrue(out, out.contains("row PLUSDPREDTASKS=null PLUSDSUCCTASKS=10,5"));
	}

	@Test
	public void predecessorsOfAnActivity()
	{
		script.run("open activity", "row results_showlist where taskid = 20");
		String out = twice("activity", "main_pred", "plusdactpred", "selectPredWos", "unselect plusdactpred 1", "select plusdactpred 0");
		assertTrue(out, out.contains("row 0 taskid=5\nrow 1 taskid=30 (selected)\n> "));
		assertTrue(out, out.contains("row TASKID=10 PREDTASKID=20\nrow TASKID=20 PREDTASKID=5\n> "));
		assertTrue(out, out.contains("row PLUSDPREDTASKS=5 PLUSDSUCCTASKS=null"));
	}

	@Test
	public void successorsOfAnActivity()
	{
		script.run("open activity", "row results_showlist where taskid = 20");
		// Here successor 10 is dropped and 5 is added, so only 5-20 remains beside 20-30.
		String out = twice("activity", "main_succ", "plusdactsucc", "selectSuccWos", "unselect plusdactsucc 0", "select plusdactsucc 1");
		assertTrue(out, out.contains("row 0 taskid=10 (selected)\nrow 1 taskid=5\n> "));
		assertTrue(out, out.contains("row TASKID=5 PREDTASKID=20\nrow TASKID=20 PREDTASKID=30\n> "));
		assertTrue(out, out.contains("row PLUSDPREDTASKS=null PLUSDSUCCTASKS=5"));
	}

	/**
	 * Each successor dialog on task 20 run twice before SAVE: successor 10 is removed, shown unselected
	 * on reopening, picked again, and stays.
	 */
	@Test
	public void successorRemovedAndPickedAgainBeforeSave()
	{
		// Row 0 shows no selected marker after reopening, so the removal is held in the session
		// before SAVE. The endsWith check proves that the saved relations equal the starting pair,
		// with no duplicate 10-20.
		String out = script.run("open wotrack", "row results_showlist 0", "row plans_tasks_table where taskid = 20", "event plans_tasks_succ plusdwosucc",
				"unselect plusdwosucc 0", "event plusdwosucc selectSuccWos", "event plans_tasks_succ plusdwosucc", "show plusdwosucc taskid",
				"select plusdwosucc 0", "event plusdwosucc selectSuccWos", "event wotrack SAVE", RELATIONS);
		assertTrue(out, out.contains("row 0 taskid=10\nrow 1 taskid=5\n> "));
		assertTrue(out, out.trim().endsWith(RELATIONS + "\nrow TASKID=10 PREDTASKID=20\nrow TASKID=20 PREDTASKID=30"));
		out = script.run("open activity", "row results_showlist where taskid = 20", "event main_succ plusdactsucc", "unselect plusdactsucc 0",
				"event plusdactsucc selectSuccWos", "event main_succ plusdactsucc", "show plusdactsucc taskid", "select plusdactsucc 0",
				"event plusdactsucc selectSuccWos", "event activity SAVE", RELATIONS);
		assertTrue(out, out.contains("row 0 taskid=10\nrow 1 taskid=5\n> "));
		assertTrue(out, out.trim().endsWith(RELATIONS + "\nrow TASKID=10 PREDTASKID=20\nrow TASKID=20 PREDTASKID=30"));
	}

	@Test
	public void cuEstimateCheckNeedsARequest()
	{
		// Without a PLUSDESTCONTROL row whose MASTERWONUM is 1000, the event shows a message
		// naming the work order. Once such a row exists, the transcript ends with result 2.
		String out = script.run("open wotrack", "row results_showlist 0", "event wotrack PLUSDVWCUE");
		assertTrue(out, out.contains("message plusdwo#noestimaterequest [1000]"));
		out = script.run("sql insert into PLUSDESTCONTROL (PLUSDESTCONTROLID, REQUESTNUM, MASTERWONUM, SITEID, ORGID) values (8, 'R1', '1000', 'SITE1', 'ORG1')",
				"open wotrack", "row results_showlist 0", "event wotrack PLUSDVWCUE");
		assertTrue(out, out.endsWith("result 2\n"));
	}

	@Test
	public void taskAddedFromThePrerequisiteTableIsAPrerequisite()
	{
		// Adding through the prerequisite table and then the task table numbers the new tasks 40
		// and 50, after the highest existing task 30. Only the first gets PLUSDPREREQ 1.
		String out = script.run("open wotrack", "row results_showlist 0", "event plans_prereq_table addrow", "event plans_tasks_table addrow",
				"event wotrack SAVE", "query select taskid, plusdprereq from WORKORDER where parent = '1000' and taskid > 30 order by taskid");
		assertTrue(out, out.contains("row TASKID=40 PLUSDPREREQ=1\nrow TASKID=50 PLUSDPREREQ=0\n"));
	}
}
