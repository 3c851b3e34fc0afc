/*
 * Drives the asset app through a console Script session to check its exports and its four
 * spreadsheet imports end to end against the database. Each test starts from the data set by
 * data(): one location E0002 and two assets, M-100 at E0002 with ZZ_CN CN-1, and M-200 with no
 * location, ZZ_CN CN-2 and HES code H0. Sheets are built in memory with HSSF, written to a
 * temporary file and handed to the app as an upload line. Exported sheets are found through the
 * saved line the console prints and read back row by row. Assertions match substrings of the
 * printed output.
 */
package com.caldevo.webclient.beans.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import console.Script;

/** The customer's asset app: the exports and the four imports from .xls sheets, through the console. */
public class CustAssetTest {
	/**
	 * Header rows of the meter, HES and AMI sheets, written as the first sheet row with cells
	 * split at |, like the data rows.
	 */
	private static final String METERS = "電號|表號|契約種類|段別|已移除註記|電表型式|編輯狀態|完整表號|種類";
	private static final String HES = "電號|電表表號|HES代號|異動別";
	/**
	 * The AMI import sheets put a one-cell title row "AMI" before this header, the same layout the
	 * AMI export writes.
	 */
	private static final String AMI = "電號|電表表號|更新電表表號|移除電表表號|異動別|設備異動時間";

	/**
	 * TemporaryFolder gives each test a fresh folder for the upload files and removes it
	 * afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit 4 makes a new instance for each test method, so each test gets its own console
	 * session.
	 */
	private final Script script = new Script();

	@Before
	public void data() {
		// Deleting before inserting keeps ids 1, 10 and 11 from colliding with rows an earlier
		// test saved; the last line leaves the asset app open for the test's events.
		script.run("sql delete from ASSET", "sql delete from LOCATIONS", "sql delete from ZZ_ASSETIMP", "sql delete from ZZ_ASSETIMPORTHISTORY",
				"sql insert into LOCATIONS (LOCATIONSID, LOCATION, SITEID) values (1, 'E0002', 'SITE1')",
				"sql insert into ASSET (ASSETID, ASSETNUM, LOCATION, ZZ_CN, SITEID) values (10, 'M-100', 'E0002', 'CN-1', 'SITE1')",
				"sql insert into ASSET (ASSETID, ASSETNUM, ZZ_CN, ZZ_HES_CODE, SITEID) values (11, 'M-200', 'CN-2', 'H0', 'SITE1')", "open asset");
	}

	/** An .xls upload: one row per line, cells split at |. */
	private String xls(String... rows) throws Exception {
		return upload(workbook(rows));
	}

	/** A workbook of one sheet: one row per line, cells split at |, no row for null. */
	private static HSSFWorkbook workbook(String... rows) {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet();
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] == null) {
				continue;
			}
			// The -1 limit keeps trailing empty cells, so "E0002|M-100||" gives four cells, the
			// last two blank, rather than two.
			String[] cells = rows[i].split("\\|", -1);
			// The row index follows the array index, so a null entry leaves a gap: workbook("a",
			// null, "b") has rows 0 and 2 only.
			HSSFRow row = sheet.createRow(i);
			for (int j = 0; j < cells.length; j++) {
				// Every cell is written as text, numbers and dates included; date() replaces a
				// cell where a real date cell is needed.
				row.createCell(j).setCellValue(cells[j]);
			}
		}
		return wb;
	}

	/** Makes a cell of the first sheet a date cell shown in the format. */
	private static void date(HSSFWorkbook wb, int row, int column, Date date, String format) {
		HSSFCellStyle style = wb.createCellStyle();
		// The format is added to the workbook's format table; the cell then holds a numeric date
		// value shown through that format.
		style.setDataFormat(wb.createDataFormat().getFormat(format));
		// createCell on a column that already has a cell replaces it, so the text cell from
		// workbook() is overwritten; the row must already exist, or getRow returns null.
		HSSFCell cell = wb.getSheetAt(0).getRow(row).createCell(column);
		cell.setCellValue(date);
		cell.setCellStyle(style);
	}

	/** The workbook as the user's upload. */
	private String upload(HSSFWorkbook wb) throws Exception {
		File file = folder.newFile();
		try (OutputStream out = new FileOutputStream(file)) {
			wb.write(out);
		}
		// The returned text is a console line, to be passed to script.run with the other lines.
		return "upload " + file;
	}

	/** The rows of the first sheet of a workbook, cells joined with |. */
	private static String rows(File file) throws Exception {
		StringBuilder text = new StringBuilder();
		HSSFSheet sheet = new HSSFWorkbook(new FileInputStream(file)).getSheetAt(0);
		for (int i = 0; i <= sheet.getLastRowNum(); i++) {
			// A missing row still adds a newline, so gaps show as empty lines; every cell, the
			// last included, is followed by |, and a cell that was never created prints as null.
			for (int j = 0; sheet.getRow(i) != null && j < sheet.getRow(i).getLastCellNum(); j++) {
				text.append(sheet.getRow(i).getCell(j)).append('|');
			}
			text.append('\n');
		}
		return text.toString();
	}

	/** What the page the app opened returned. */
	private static String saved(String out) throws Exception {
		// Takes the file path after "saved " to the end of that line, since . does not cross a
		// newline; with several saves in one run, the first one counts.
		Matcher m = Pattern.compile("saved (.*)").matcher(out);
		// Fails with the whole output as the message when the run saved no export.
		assertTrue(out, m.find());
		return rows(new File(m.group(1)));
	}

	@Test
	public void exportsTheFilteredAssetsAfterYes() throws Exception {
		// With no filter on the list yet, the export is refused with the expselect message.
		String out = script.run("event asset EXPASSET");
		assertTrue(out, out.contains("message CustomMsg#expselect"));
		// Filtering ASSETNUM on M- matches both assets; reply 8 answers the question with yes, as
		// in the later replies, while 16 answers no.
		out = script.run("qbe results_showlist ASSETNUM M-", "event asset EXPASSET", "reply 8");
		// The question reports 2 rows, the size of the filtered list.
		assertTrue(out, out.contains("question deletecontinueid2 CustomMsg#cancelorwaitrev [是否匯出匯出初始資料 筆數  2"));
		assertTrue(out, out.contains("/webclient/utility/ExpAsset.jsp?searchStr="));
		String sheet = saved(out);
		// M-100 is followed by its location E0002; M-200 has none.
		assertTrue(sheet, sheet.contains("M-100|E0002|") && sheet.contains("M-200|"));
		// Of the 2 filtered assets, EXPJP2 counts 1, and the sheet at 671 holds only M-100, the
		// asset with a location.
		out = script.run("event asset EXPJP2", "reply 8");
		assertTrue(out, out.contains("[是否匯出AMI異動資料 筆數  1"));
		// A title row, the header, then one row with the location first, the asset second and four
		// empty cells.
		assertEquals("AMI異動資料|\n電號|電表表號|更新電表表號|移除電表表號|異動別|設備異動時間|\nE0002|M-100|||||\n", saved(out));
		// Reply 16 declines, and no url line is printed, so nothing is exported.
		out = script.run("event asset EXPJP3", "reply 16");
		assertFalse(out, out.contains("url"));
		// Filtered to M-200 alone, which has no location, EXPJP3 reports that there is no data.
		out = script.run("qbe results_showlist ASSETNUM =M-200", "event asset EXPJP3");
		assertTrue(out, out.contains("question deletecontinueid2 CustomMsg#exportnodata"));
		// M-300 is placed at E0003, which has no LOCATIONS row; it is made the current row before
		// exporting, and the questions at 678 and 681 are worded for a single record instead of
		// the counted form at 670.
		out = script.run("sql insert into ASSET (ASSETID, ASSETNUM, LOCATION, SITEID) values (12, 'M-300', 'E0003', 'SITE1')",
				"qbe results_showlist ASSETNUM M-", "row results_showlist where assetnum = 'M-300'", "event asset EXPJP3", "reply 8");
		assertTrue(out, out.contains("[是否匯出此筆HES異動資料"));
		// The HES sheet has no title row, unlike the AMI sheet.
		assertEquals("電號|電表表號|HES代號|異動別|\nE0003|M-300|||\n", saved(out));
		out = script.run("event asset EXPJP2", "reply 8");
		assertTrue(out, out.contains("[是否匯出此筆AMI異動資料"));
		assertEquals("AMI異動資料|\n電號|電表表號|更新電表表號|移除電表表號|異動別|設備異動時間|\nE0003|M-300|||||\n", saved(out));
	}

	@Test
	public void importsTheDatesOfTheMatchingAssets() throws Exception {
		// Two text rows come before the data; the data row's fifth cell cn-1 matches M-100's ZZ_CN
		// CN-1 despite the case, and its sixth cell holds the date.
		String out = script.run("dialog custassetimport", xls("t", "t", "||||cn-1|2024/01/28"), "event custassetimport importdata",
				"query select zz_pd, zz_etd, zz_eta from ASSET where assetnum = 'M-100'");
		assertTrue(out, out.contains("dialog closed custassetimport\nmessage CustomMsg#importsuccess"));
		// From one date, 2024-01-28, the import sets ZZ_PD to it, ZZ_ETD five days later (02-02)
		// and ZZ_ETA ten days later (02-07).
		assertTrue(out, out.contains("row ZZ_PD=2024-01-28 00:00:00 ZZ_ETD=2024-02-02 00:00:00 ZZ_ETA=2024-02-07 00:00:00"));
	}

	@Test
	public void importsDateCellsAndTheRowsAfterABlankRow() throws Exception {
		// Row 3 is null, so a blank row sits between the two data rows, and the data after it must
		// still be read.
		HSSFWorkbook wb = workbook("t", "t", "||||cn-1|", null, "||||cn-2|2024/03/01");
		// Turns row 2, cell 5 into a real date cell for 2024-01-28, since GregorianCalendar months
		// start at 0, so the import must read date cells as well as text.
		date(wb, 2, 5, new GregorianCalendar(2024, 0, 28).getTime(), "yyyy/mm/dd");
		String out = script.run("dialog custassetimport", upload(wb), "event custassetimport importdata",
				"query select assetnum, zz_pd, zz_eta from ASSET order by assetnum");
		assertTrue(out, out.contains("message CustomMsg#importsuccess"));
		assertTrue(out, out.contains("row ASSETNUM=M-100 ZZ_PD=2024-01-28 00:00:00 ZZ_ETA=2024-02-07 00:00:00"));
		// cn-2 matches M-200, and the text date 2024/03/01 gives ZZ_ETA ten days on, 2024-03-11.
		assertTrue(out, out.contains("row ASSETNUM=M-200 ZZ_PD=2024-03-01 00:00:00 ZZ_ETA=2024-03-11 00:00:00"));
	}

	@Test
	public void importsMetersAndRecordsThem() throws Exception {
		// The first row adds a meter with operation A under the new location E0001, and the second
		// updates M-100 under E0002 with operation U.
		String out = script.run("dialog tpcassetimport", xls(METERS, "E0001|M01|11|01|N|A1|A|FULL001|HOUSE", "E0002|M02|12|02|N|A2|U|M-100|"),
				"event tpcassetimport importdata", "event tpcassetimport refresh", "show dummyimportline_table IMPSTATUS",
				"query select assetnum, location, zz_contract_kind, zz_metertype from ASSET order by assetnum",
				"query select location, type from LOCATIONS where location = 'E0001'", "query select oper_type, comp_meter_num from ZZ_ASSETIMPORTHISTORY");
		// The three numbers count rows, passes and failures: 2 rows, 2 passed, none failed; one
		// bad row gives [1, 0, 1] at 735.
		assertTrue(out, out.contains("message CustomMsg#uploadstatus [2, 2, 0]") && out.contains("message CustomMsg#importstatus [2, 2, 0]"));
		assertTrue(out, out.contains("row 0 IMPSTATUS=成功\nrow 1 IMPSTATUS=成功"));
		// The new asset takes its number from the eighth cell, FULL001, not the second, M01; M-100
		// takes contract kind 12 and meter type A2 from its row.
		assertTrue(out, out.contains("row ASSETNUM=FULL001 LOCATION=E0001 ZZ_CONTRACT_KIND=11 ZZ_METERTYPE=A1\nrow ASSETNUM=M-100 LOCATION=E0002 ZZ_CONTRACT_KIND=12 ZZ_METERTYPE=A2"));
		// The new location gets TYPE HOUSE from the ninth cell, and the history table records the
		// add with the full meter number.
		assertTrue(out, out.contains("row LOCATION=E0001 TYPE=HOUSE") && out.contains("row OPER_TYPE=A COMP_METER_NUM=FULL001"));
		// the record workbook, named for the server's C: drive, lands in the working folder here
		File[] records = new File(".").listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith("C:\\asset_record_");
			}
		});
		// Sorted newest first by lastModified, so records[0] is the file this run wrote.
		java.util.Arrays.sort(records, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		// The record row repeats the sheet row and adds the status as one more cell after the
		// ninth.
		assertTrue(rows(records[0]).contains("E0001|M01|11|01|N|A1|A|FULL001|HOUSE|成功|"));
		records[0].delete();
		// A second refresh after the import has run gives the already-executed message, not the
		// status counts.
		out = script.run("event tpcassetimport refresh");
		assertTrue(out, out.contains("message CustomMsg#alreadyexecuteimp"));
	}

	@Test
	public void meterImportRefusesBadOrEmptySheets() throws Exception {
		// The first cell has 12 characters and the third has 3; both length errors come back in
		// one ERROR text, numbered 1 and 2.
		String out = script.run("dialog tpcassetimport", xls(METERS, "E00020000000|M02|123|02|N|A2|D|M-100|"), "event tpcassetimport importdata",
				"show dummyimportline_table ERROR", "event tpcassetimport refresh");
		assertTrue(out, out.contains("[1, 0, 1]") && out.contains("row 0 ERROR=1.電號長度超過11。2.契約種類長度超過2"));
		// A refresh after an upload with errors shows the upload-data-error message.
		assertTrue(out, out.contains("message CustomMsg#uploaddataerr"));
		// A header-only sheet uploaded in the same session gives [0, 0, 0] and the no-rows
		// message.
		out = script.run(xls(METERS), "event tpcassetimport importdata", "event tpcassetimport refresh");
		assertTrue(out, out.contains("[0, 0, 0]") && out.contains("message CustomMsg#norownoimp"));
	}

	@Test
	public void importsHesCodes() throws Exception {
		// The NEW row for E0002 and M-100 sets M-100's ZZ_HES_CODE to H1.
		String out = script.run("dialog tpchesimport", xls(HES, "E0002|M-100|H1|NEW"), "event tpchesimport importdata", "event tpchesimport refresh",
				"query select zz_hes_code from ASSET where assetnum = 'M-100'");
		assertTrue(out, out.contains("[1, 1, 0]") && out.contains("message CustomMsg#importstatus [1, 1, 0]") && out.contains("row ZZ_HES_CODE=H1"));
		// A later UPDATE row for the same meter replaces the code; H1.5 is kept as text, as
		// written.
		out = script.run(xls(HES, "E0002|M-100|H1.5|UPDATE"), "event tpchesimport importdata", "event tpchesimport refresh",
				"query select zz_hes_code from ASSET where assetnum = 'M-100'");
		assertTrue(out, out.contains("message CustomMsg#importstatus [1, 1, 0]") && out.contains("row ZZ_HES_CODE=H1.5"));
	}

	@Test
	public void appliesRowsThatDifferInCase() throws Exception {
		// Location E1003 is added so that the AMI row's lower-case e1003 has an existing location
		// to match.
		String out = script.run("sql insert into LOCATIONS (LOCATIONSID, LOCATION, SITEID) values (3, 'E1003', 'SITE1')", "dialog tpcassetimport",
				xls(METERS, "e0002|M03|11|01|N|A1|A|FULL003|", "E0002|M02|12|02|N|A2|U|m-100|", "e1001|M04|11|01|N|A1|A|Mtr-130|"),
				"event tpcassetimport importdata", "event tpcassetimport refresh", "dialog tpchesimport", xls(HES, "e0002|m-100|H1|NEW"),
				"event tpchesimport importdata", "event tpchesimport refresh", "dialog tpcamiimport", xls("AMI", AMI, "e1003|mtr-140|||NEW|2024-03-01 08:00:00"),
				"event tpcamiimport importdata", "event tpcamiimport refresh", "query select count(*) n from LOCATIONS",
				"query select zz_contract_kind, zz_hes_code from ASSET where assetnum = 'M-100'",
				"query select a.assetnum from ASSET a join LOCATIONS l on l.location = a.location order by a.assetnum");
		assertTrue(out, out.contains("message CustomMsg#importstatus [3, 3, 0]") && out.contains("message CustomMsg#importstatus [1, 1, 0]"));
		// Three LOCATIONS rows, E0002, E1003 and the new E1001, so neither e0002 nor e1003 made a
		// lower-case copy; M-100 took contract kind 12 from the m-100 row and H1 from the
		// lower-case HES row.
		assertTrue(out, out.contains("row N=3") && out.contains("row ZZ_CONTRACT_KIND=12 ZZ_HES_CODE=H1"));
		// New asset numbers are stored in upper case (Mtr-130 becomes MTR-130, mtr-140 becomes
		// MTR-140); M-200 is absent because it has no location to join.
		assertTrue(out, out.contains("row ASSETNUM=FULL003\nrow ASSETNUM=M-100\nrow ASSETNUM=MTR-130\nrow ASSETNUM=MTR-140\n"));
	}

	@Test
	public void anEmptyTrailingRowEndsTheRead() throws Exception {
		// Each sheet ends with a row of empty cells, one per header column; all three imports must
		// still count exactly one row.
		String out = script.run("dialog tpcassetimport", xls(METERS, "E0001|M01|11|01|N|A1|A|FULL001|HOUSE", "||||||||"), "event tpcassetimport importdata",
				"event tpcassetimport refresh", "dialog tpchesimport", xls(HES, "E0002|M-100|H1|NEW", "|||"), "event tpchesimport importdata",
				"event tpchesimport refresh", "dialog tpcamiimport", xls("AMI", AMI, "E0003|N-1|||NEW|2024-03-01 08:00:00", "|||||"),
				"event tpcamiimport importdata", "event tpcamiimport refresh");
		// Splitting on the message and subtracting one counts how often it appears, so each count
		// message must appear three times, once per import.
		assertEquals(out, 3, out.split("message CustomMsg#uploadstatus \\[1, 1, 0\\]", -1).length - 1);
		assertEquals(out, 3, out.split("message CustomMsg#importstatus \\[1, 1, 0\\]", -1).length - 1);
	}

	@Test
	public void hesRowsAreChecked() throws Exception {
		// Row 0 is an UPDATE on M-100, whose HES code is empty in this test's data; row 1 is a NEW
		// with a blank code; row 2 has the operation "new" in lower case and the unknown location
		// E0009.
		String out = script.run("dialog tpchesimport", xls(HES, "E0002|M-100|H1|UPDATE", "E0002|M-100||NEW", "E0009|M-100|H1|new"),
				"event tpchesimport importdata", "show hes_dummyimportline_table ERROR");
		assertTrue(out, out.contains("[3, 0, 3]") && out.contains("row 0 ERROR=1.此筆HES資料尚未建立 請確認!!"));
		assertTrue(out, out.contains("row 1 ERROR=1.HES代號空白!") && out.contains("row 2 ERROR=1.請輸入NEW 或  UPDATE"));
	}

	@Test
	public void importsAmiMeterChanges() throws Exception {
		// The dates come in several text forms (slashes, dashes, dots, one-digit month and day),
		// and row 6, left blank, becomes a real date cell for 2024-03-03 10:15, since month 2 is
		// March.
		HSSFWorkbook wb = workbook("AMI", AMI, "E0002|M-100|N-2||UPDATE|2024/03/02 9:30:00", "E0003|N-1|||NEW|2024-03-01 08:00:00",
				"E0004|N-3|||NEW|2024/2/29 9:30:00", "E0005|N-4|||NEW|2024.4.5 9:30:00", "E0006|N-5|||NEW|");
		date(wb, 6, 5, new GregorianCalendar(2024, 2, 3, 10, 15).getTime(), "yyyy/mm/dd h:mm:ss");
		String out = script.run("dialog tpcamiimport", upload(wb), "event tpcamiimport importdata", "event tpcamiimport refresh",
				"query select assetnum, location, zz_removemark, zz_changedate from ASSET order by assetnum");
		assertTrue(out, out.contains("[5, 5, 0]") && out.contains("message CustomMsg#importstatus [5, 5, 0]"));
		// 2024/2/29 is accepted, 2024 being a leap year.
		assertTrue(out, out.contains("row ASSETNUM=N-3 LOCATION=E0004 ZZ_REMOVEMARK=null ZZ_CHANGEDATE=2024-02-29 09:30:00"));
		assertTrue(out, out.contains("row ASSETNUM=N-4 LOCATION=E0005 ZZ_REMOVEMARK=null ZZ_CHANGEDATE=2024-04-05 09:30:00"));
		assertTrue(out, out.contains("row ASSETNUM=N-5 LOCATION=E0006 ZZ_REMOVEMARK=null ZZ_CHANGEDATE=2024-03-03 10:15:00"));
		// The UPDATE row with N-2 as the new meter marks M-100 removed, takes it off its location,
		// and at 796 creates N-2 at E0002 with the same change date.
		assertTrue(out, out.contains("row ASSETNUM=M-100 LOCATION=null ZZ_REMOVEMARK=Y ZZ_CHANGEDATE=2024-03-02 09:30:00"));
		assertTrue(out, out.contains("row ASSETNUM=N-1 LOCATION=E0003 ZZ_REMOVEMARK=null ZZ_CHANGEDATE=2024-03-01 08:00:00"));
		assertTrue(out, out.contains("row ASSETNUM=N-2 LOCATION=E0002 ZZ_REMOVEMARK=null ZZ_CHANGEDATE=2024-03-02 09:30:00"));
	}

	@Test
	public void amiRowsAreChecked() throws Exception {
		// Row 0 is an UPDATE with no new meter and the impossible date 2024/02/30, two errors in
		// one text; row 1 is a REMOVE naming M-200 on M-100's line; row 2 is a NEW for M-100,
		// which already exists.
		String out = script.run("dialog tpcamiimport", xls("AMI", AMI, "E0002|M-100|||UPDATE|2024/02/30 9:30:00", "E0002|M-100||M-200|REMOVE|2024/03/02 9:30:00",
				"E0002|M-100|||NEW|2024/03/02 9:30:00"), "event tpcamiimport importdata", "show ami_dummyimportline_table ERROR", "event tpcamiimport refresh");
		assertTrue(out, out.contains("[3, 0, 3]") && out.contains("row 0 ERROR=1.更新電表表號空白!。2.日期格式不正確!!"));
		assertTrue(out, out.contains("row 1 ERROR=1.原表號與移除表號不一致!") && out.contains("row 2 ERROR=1.表號已存在!!"));
		assertTrue(out, out.contains("message CustomMsg#uploaddataerr"));
	}
}
