/*
 * Drives the receipts application through a console script session and checks the transcript that
 * each run returns. Before each test the setup clears purchase orders and material receipts, adds
 * a partly received PO1 and a fully received PO2, and opens the application. Each test then picks
 * a list row, fires events and reads back fields or database rows. The upload tests load a
 * one-record rotating-item XML file through the receipt-file dialog.
 */
package psdi.plusd.webclient.beans.receipts;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;

import console.Script;

/** The receipts app's refresh and the rotating-item receipt file load, through the console's session. */
public class PlusDReceiptsTest
{
	private final Script script = new Script();

	@Before
	public void data()
	{
		script.run("sql delete from PO", "sql delete from MATRECTRANS",
				"sql insert into PO (POID, PONUM, RECEIPTS, SITEID) values (1, 'PO1', 'PARTIAL', 'SITE1')",
				"sql insert into PO (POID, PONUM, RECEIPTS, SITEID) values (2, 'PO2', 'COMPLETE', 'SITE1')", "open receipts");
	}

	/**
	 * Writes a temporary XML file with one receipt for the given PO and rotating asset M9, and
	 * returns its path. A test can pass the selected PO or a different one.
	 */
	private String file(String ponum) throws Exception
	{
		Path file = Files.createTempFile("rec", ".xml");
		Files.write(file, ("<PLUSDMXRCVROTITM><MATRECTRANS><PONUM>" + ponum + "</PONUM><ROTASSETNUM>M9</ROTASSETNUM></MATRECTRANS></PLUSDMXRCVROTITM>").getBytes());
		return file.toString();
	}

	@Test
	public void refreshRequeriesTheReceipts()
	{
		// PO2 is selected, and the receipt row is inserted straight into the database. Only the
		// REFRESH event can bring M4 into the table, and PONUM still reading PO2 shows that the
		// record is kept.
		String out = script.run("row results_showlist 1", "show main_matreceiptstable rotassetnum",
				"sql insert into MATRECTRANS (MATRECTRANSID, PONUM, ITEMNUM, QUANTITY, ROTASSETNUM, SITEID) values (4, 'PO2', 'MTR', 1, 'M4', 'SITE1')", "event receipts REFRESH", "show main_matreceiptstable rotassetnum",
				"field receipts PONUM");
		assertTrue(out, out.contains("row 0 rotassetnum=M4") && out.contains("field PONUM=PO2"));
	}

	@Test
	public void meterFileIsPreviewedThenLoaded() throws Exception
	{
		// With ispreview Y the load opens the preview dialog, which reports success. After loading
		// from that dialog, a second run with ispreview N reports the file processed to the queue,
		// and the query finds the PO1 receipt with asset M9.
		String out = script.run("row results_showlist 0", "upload " + file("PO1"), "dialog plusdrecmeters", "set plusdrecmeters_sec_2a filetype XML",
				"set plusdrecmeters_sec_2a ispreview Y", "event plusdrecmeters_load loadData", "show plusdpreviewresultrec warningmsg",
				"event plusdpreviewresultrec load", "dialog plusdrecmeters", "set plusdrecmeters_sec_2a ispreview N", "event plusdrecmeters_load loadData",
				"query select ponum, rotassetnum from MATRECTRANS");
		assertTrue(out, out.contains("dialog opened plusdpreviewresultrec") && out.contains("warningmsg=iface#preview_successful"));
		assertTrue(out, out.contains("message iface#successfully_processed_to_q") && out.contains("row PONUM=PO1 ROTASSETNUM=M9"));
	}

	@Test
	public void receivedPoAndFileOfAnotherPoAreRefused() throws Exception
	{
		// The dialog is refused on the fully received PO2. A file naming PO9, loaded while PO1 is
		// selected, fails and writes nothing, so the count stays 0.
		String out = script.run("row results_showlist 1", "dialog plusdrecmeters", "row results_showlist 0", "upload " + file("PO9"),
				"dialog plusdrecmeters", "set plusdrecmeters_sec_2a filetype XML", "event plusdrecmeters_load loadData", "query select count(*) n from MATRECTRANS");
		assertTrue(out, out.contains("message receipts#plusdallpartsreceived") && out.contains("message iface#fileimport_process_error"));
		assertTrue(out, out.contains("row N=0"));
		// An upload with no path fails with the general import error.
		out = script.run("upload", "dialog plusdrecmeters", "set plusdrecmeters_sec_2a filetype XML", "event plusdrecmeters_load loadData");
		assertTrue(out, out.contains("message iface#import_process_error"));
	}
}
