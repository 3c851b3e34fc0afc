/*
 * Drives the CU estimation application on data loaded from plusdcuest.sql, with request R1 opened
 * from list row 0 before each test. The tests cover the list and version header, navigation,
 * saving, filter propagation, acceptance, estimation, quoting, station and version duplication,
 * status changes and copying estimate details to a work order. Each test checks its transcript
 * with has(). The background estimation finishes on another thread, so its test waits for a record
 * on the "mail" logger rather than reading the transcript.
 */
package psdi.plusd.webclient.beans.plusdcuest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Test;

import console.Script;

/** The CU estimation app through the console's session: request R1 is open on its main tab. */
public class PlusDCUEstimationTest
{
	/** The e-mails sent (the host stand-in logs them here); held so that the logger and its handler stay. */
	private static final Logger MAIL = Logger.getLogger("mail");

	private final Script script = new Script();

	@Before
	public void data()
	{
		script.run("sqlfile src/test/resources/plusdcuest.sql", "open plusdcuest", "row results_showlist 0");
	}

	/**
	 * Each expected line is asserted separately, so a failure names the missing line before
	 * printing the whole transcript.
	 */
	private static void has(String out, String... lines)
	{
		for (String line : lines)
		{
			assertTrue(line + " in\n" + out, out.contains(line));
		}
	}

	@Test
	public void listHidesHistoryAndHeaderShowsVersion()
	{
		// The list holds R1 and R2 but never R0. Selecting version row 1 shows Other design in the
		// header. NEXT moves on and the header reads Only design, and PREVIOUS returns to R1.
		String out = script.run("show results_showlist requestnum", "field plusdcuest NPESTVERSION", "row main_estreq_defparam_table 1",
				"field plusdcuest NPESTVERDESCRIPTION", "event plusdcuest NEXT", "field plusdcuest NPESTVERDESCRIPTION", "event plusdcuest PREVIOUS",
				"field plusdcuest REQUESTNUM");
		has(out, "row 0 requestnum=R1", "row 1 requestnum=R2", "field NPESTVERSION=1", "field NPESTVERDESCRIPTION=Other design",
				"field NPESTVERDESCRIPTION=Only design", "field REQUESTNUM=R1");
		assertFalse(out, out.contains("R0"));
	}

	@Test
	public void nextAndPreviousStayAtTheEndsOfTheList()
	{
		// PREVIOUS on the first request keeps R1, and NEXT on the last one, list row 1, keeps R2.
		String out = script.run("event plusdcuest PREVIOUS", "field plusdcuest REQUESTNUM", "row results_showlist 1", "event plusdcuest NEXT",
				"field plusdcuest REQUESTNUM");
		has(out, "field REQUESTNUM=R1", "field REQUESTNUM=R2");
	}

	@Test
	public void saveKeepsTheVersionRow()
	{
		// After SAVE the version table still has version 2 current, and its new description is
		// stored in PLUSDESTVERSION.
		String out = script.run("row main_estreq_defparam_table 1", "set main_estreq_defparam_table description Pole line", "event plusdcuest SAVE",
				"field main_estreq_defparam_table ESTVERSION", "query select description from PLUSDESTVERSION where estversion = 2");
		has(out, "field ESTVERSION=2", "row DESCRIPTION=Pole line");
	}

	@Test
	public void propagateAfterYes()
	{
		// Version 1 gets task type UG before propagatefilters. The transcript must carry the
		// propagateFilters question and a noparamvalue message for S1's VOLT parameter. The
		// database must end with UG on version 1's station details and 250 in the SPAN parameter.
		String out = script.run("sql update PLUSDESTVERSION set tasktype = 'UG' where estversion = 1", "event plusdcuest propagatefilters", "reply 8",
				"event plusdcuest propagatestationfilters", "reply 16", "row stnparamtable 0", "set stnparamtable paramvalue 250",
				"event plusdcuest propagatestnparamfilters", "reply 8", "query select tasktype from PLUSDSTNDETAIL where estversion = 1",
				"query select paramvalue from PLUSDSTNPARAM where paramname = 'SPAN'");
		has(out, "question propagateFilters plusdcuest#propagateFilters", "message plusdcuest#noparamvalue [S1, VOLT]", "row TASKTYPE=UG",
				"row PARAMVALUE=250");
	}

	@Test
	public void acceptAsksAboutInactiveCUs()
	{
		// With version 2 ESTIMATED and selected, acceptance asks NonActiveCUsFound with argument
		// 2. After the reply it must report accepted, and PLUSDESTCONTROL must record 2 as the
		// accepted version.
		String out = script.run("sql update PLUSDESTVERSION set status = 'ESTIMATED' where estversion = 2", "row main_estreq_defparam_table 1",
				"event plusdcuest peformAcceptance", "reply 8", "query select acceptedversion from PLUSDESTCONTROL where requestnum = 'R1'");
		has(out, "question NonActiveCUsFound plusdcuest#NonActiveCUsFound [2]", "message plusdcuest#accepted", "row ACCEPTEDVERSION=2");
	}

	@Test
	public void acceptInTheBackground()
	{
		// Acceptance with runbackground Y has left version 1 ACCEPTED by the time the query runs,
		// and a second ACCEPTCU finds no version left to accept.
		String out = script.run("event plusdcuest ACCEPTCU", "set perform_estimation_acceptance runbackground Y",
				"event perform_estimation_acceptance dialogok", "query select estversion, status from PLUSDESTVERSION where requestnum = 'R1'",
				"event plusdcuest ACCEPTCU");
		has(out, "dialog opened perform_estimation_acceptance", "row ESTVERSION=1 STATUS=ACCEPTED", "message plusdcuest#noEstimateVersionToAccept");
	}

	@Test
	public void acceptFromThePickList()
	{
		// Version 2 is made QUOTED, so ACCEPTCU offers a pick list. Selecting its row 1 asks about
		// inactive CUs, accepts version 2 and closes the dialog.
		String out = script.run("sql update PLUSDESTVERSION set status = 'QUOTED' where estversion = 2", "event plusdcuest ACCEPTCU",
				"event acceptance_versions selectrecord 1", "reply 8", "query select estversion, status from PLUSDESTVERSION where requestnum = 'R1'");
		has(out, "question NonActiveCUsFound", "message plusdcuest#accepted", "dialog closed perform_estimation_acceptance",
				"row ESTVERSION=2 STATUS=ACCEPTED");
	}

	@Test
	public void estimateInTheForeground()
	{
		// Version 1's estimate gives a material line of quantity 2 costing 1000.00 and a labour
		// line of quantity 8 costing 400.00. The version total is therefore 1000 + 400 = 1400,
		// with status ESTIMATED. Once that version is accepted, ESTIMATECU is refused with
		// cannotestimate for version 1, ACCEPTED.
		String out = script.run("event plusdcuest ESTIMATECU", "event performCUEstimation performCUEstimation",
				"query select recordtype, quantity, linecost from PLUSDESTDETAIL", "query select status, totalcost from PLUSDESTVERSION where plusdestversionid = 20",
				"event plusdcuest peformAcceptance", "event plusdcuest ESTIMATECU");
		has(out, "dialog opened performCUEstimation", "message plusdcuest#taskTypeWarning [Overhead]", "row RECORDTYPE=MTL QUANTITY=2.00 LINECOST=1000.00",
				"row RECORDTYPE=LBR QUANTITY=8.00 LINECOST=400.00", "row STATUS=ESTIMATED TOTALCOST=1400.00", "message plusdcuest#cannotestimate [1, ACCEPTED]");
	}

	@Test
	public void estimateInTheBackground() throws InterruptedException
	{
		// The handler runs on whichever thread logs the e-mail, and the blocking queue lets this
		// thread wait for that record within a bound.
		final BlockingQueue<String> mail = new LinkedBlockingQueue<String>();
		MAIL.addHandler(new Handler()
		{
			public void publish(LogRecord record)
			{
				mail.add(record.getMessage());
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		});
		// Version 2's station details are pointed at CU POLE before a background estimate. The
		// estimate must close the dialog and report that it runs in the background.
		String out = script.run("row main_estreq_defparam_table 1", "sql update PLUSDSTNDETAIL set cuname = 'POLE' where estversion = 2",
				"event plusdcuest ESTIMATECU", "set performCUEstimation runbackground Y", "event performCUEstimation performCUEstimation");
		has(out, "message plusdcuest#performEstimationInBackground", "dialog closed performCUEstimation");
		// the run's last act is its e-mail, sent once all it did is saved: wait for it, within a bound
		String sent = mail.poll(60, TimeUnit.SECONDS);
		// poll returns null after 60 seconds, which String.valueOf turns into the text "null" for
		// the failure message. The record must end with request R1 and version 2.
		assertTrue(String.valueOf(sent), sent != null && sent.endsWith("plusdcuest#EstCompleteSuccess R1 2"));
		// Queried only after the e-mail arrived, so version 2's ESTIMATED status and 700.00 total
		// reflect the finished run.
		has(script.run("query select status, totalcost from PLUSDESTVERSION where estversion = 2"), "row STATUS=ESTIMATED TOTALCOST=700.00");
	}

	@Test
	public void quoteOnlyAnEstimatedVersion()
	{
		// Version 2 cannot be quoted in its seeded state, but version 1 can. Its quote records
		// ADMIN1 as the quoter, and version 1 becomes QUOTED.
		String out = script.run("row main_estreq_defparam_table 1", "event plusdcuest QUOTE", "row main_estreq_defparam_table 0", "event plusdcuest QUOTE",
				"query select estversion, quotedby from PLUSDESTQUOTE", "query select status from PLUSDESTVERSION where estversion = 1");
		has(out, "message plusdcuest#cannotquote", "message plusdcuest#quoted", "row ESTVERSION=1 QUOTEDBY=ADMIN1", "row STATUS=QUOTED");
	}

	@Test
	public void quoteOfASecondVersionRecordsItsOwnCost()
	{
		// Versions 1 and 2 get different totals, 2145 and 495, so the two PLUSDESTQUOTE rows show
		// whether each quote took its own version's cost.
		String out = script.run("sql update PLUSDESTVERSION set totalcost = 2145 where plusdestversionid = 20",
				"sql update PLUSDESTVERSION set status = 'ESTIMATED', totalcost = 495 where plusdestversionid = 21", "event plusdcuest QUOTE",
				"row main_estreq_defparam_table 1", "event plusdcuest QUOTE", "query select estversion, totalcost from PLUSDESTQUOTE order by estversion");
		has(out, "row ESTVERSION=1 TOTALCOST=2145.00", "row ESTVERSION=2 TOTALCOST=495.00");
	}

	@Test
	public void renameAndDuplicate()
	{
		// The rename message names version 1 and station S1, which then becomes S1A; its duplicate
		// is S1A-1, and both have a SPAN row after SAVE. The request lookup of dupversn lists R0,
		// which the main list hides. Duplicating the version picked at versionlookup row 1 gives
		// version 3 the description Other design, and DUPLICATE then reports saveafterdup.
		String out = script.run("event plusdcuest RENAMESTN", "set stations_stations_stationsstations_table station S1A", "event plusdcuest DUPSTN",
				"event plusdcuest SAVE", "query select station from PLUSDSTNPARAM where paramname = 'SPAN' order by plusdstnparamid", "dialog dupversn",
				"event dupversn_nprequestnum lookup", "show requestlookup requestnum", "event dupversn_npestversion lookup", "row versionlookup 1",
				"event versionlookup selectrecord", "event dupversn DUPVERSION", "query select description from PLUSDESTVERSION where estversion = 3",
				"event plusdcuest DUPLICATE");
		has(out, "message plusdcuest#renamestation [1, S1]", "row STATION=S1A", "row STATION=S1A-1", "requestnum=R0", "message system#duprecord",
				"dialog closed dupversn", "row DESCRIPTION=Other design", "message plusdcuest#saveafterdup");
	}

	@Test
	public void stationTableSavesAndAsks()
	{
		// A new version row is added before the station. The station addrow raises cueMustBeSaved,
		// and after the reply the new station S9 is stored under version 3. Editing that version's
		// description and calling checkAlreadySaved asks saveBeforeGoToNextTab with the tab names.
		String out = script.run("event main_estreq_defparam_table addrow", "event stations_stations_stationsstations_table addrow", "reply 8",
				"set stations_stations_stationsstations_table station S9", "query select estversion, station from PLUSDSTATION where estversion = 3",
				"set main_estreq_defparam_table description New", "event stations_stations_stationsstations_table checkAlreadySaved");
		has(out, "question cueMustBeSaved plusdcuest#cueMustBeSaved", "row ESTVERSION=3 STATION=S9",
				"question saveBeforeGoToNextTab plusdcuest#saveBeforeGoToNextTab [Estimate Request, Compatible Units, Estimate Request]");
	}

	@Test
	public void stationIsAddedToTheSelectedVersion()
	{
		// With version row 1 current, the new station must be stored under version 2, the version
		// the table still shows.
		String out = script.run("row main_estreq_defparam_table 1", "event stations_stations_stationsstations_table addrow",
				"set stations_stations_stationsstations_table station S9", "query select estversion from PLUSDSTATION where station = 'S9'",
				"field main_estreq_defparam_table ESTVERSION");
		has(out, "row ESTVERSION=2", "field ESTVERSION=2");
	}

	@Test
	public void changeStatus()
	{
		// CLOSE is accepted and saved, and QUOTE is then refused with invalidrequeststatus for
		// CLOSE.
		String out = script.run("dialog status", "set status status CLOSE", "event status dialogok", "event plusdcuest QUOTE",
				"query select status from PLUSDESTCONTROL where requestnum = 'R1'");
		has(out, "message workorder#StatusChangeSuccess", "message plusdcuest#invalidrequeststatus [CLOSE]", "row STATUS=CLOSE");
	}

	@Test
	public void changeStatusRefusesAValueThatIsNoRequestStatus()
	{
		// FINISHED is rejected with invalidstatus, and even the SAVE that follows leaves the
		// stored status WAPPR.
		String out = script.run("dialog status", "set status status FINISHED", "event status dialogok", "event plusdcuest SAVE",
				"query select status from PLUSDESTCONTROL where requestnum = 'R1'");
		has(out, "message system#invalidstatus [FINISHED]", "row STATUS=WAPPR");
		assertFalse(out, out.contains("StatusChangeSuccess"));
	}

	@Test
	public void changeStatusShowsAFailedSave()
	{
		// the description is longer than its column, so the save that carries the new status fails
		String out = script.run("set plusdcuest description " + "Street light replacement ".repeat(5), "dialog status", "set status status CLOSE",
				"event status dialogok", "query select status from PLUSDESTCONTROL where requestnum = 'R1'");
		// The 25-character phrase repeated five times gives a 125-character description. The
		// transcript must carry system#sql, and the status must stay WAPPR.
		has(out, "message system#sql", "row STATUS=WAPPR");
		assertFalse(out, out.contains("StatusChangeSuccess"));
	}

	@Test
	public void copyToWorkOrder()
	{
		// After the estimate runs, the labour line loses its craft and version 1 is marked
		// accepted. Rows 0 and 1 of viewhist_details are then copied. The material line must reach
		// WPMATERIAL of WO1-10 with process code 1 and no error. The labour line must get process
		// code 0, error flag 1 and noresource for LBR, POLE, so the copy reports
		// copyToWOWithErrors.
		String out = script.run("event plusdcuest ESTIMATECU", "event performCUEstimation performCUEstimation",
				"sql update PLUSDESTDETAIL set craft = null where recordtype = 'LBR'", "sql update PLUSDESTCONTROL set acceptedversion = 1",
				"dialog viewhist", "select viewhist_details 0 1", "event viewhist_details copytoworkorder",
				"query select wonum, itemnum, linecost from WPMATERIAL", "query select recordtype, processcode, errorflag, errormessage from PLUSDESTDETAIL");
		has(out, "message plusdcuest#copyToWOWithErrors", "row WONUM=WO1-10 ITEMNUM=POLE40 LINECOST=1000.00",
				"row RECORDTYPE=MTL PROCESSCODE=1 ERRORFLAG=0 ERRORMESSAGE=null",
				"row RECORDTYPE=LBR PROCESSCODE=0 ERRORFLAG=1 ERRORMESSAGE=plusdcuest#noresource [LBR, POLE]");
	}
}
