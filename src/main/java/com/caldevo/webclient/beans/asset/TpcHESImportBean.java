/*
 * Imports an uploaded .xls sheet of meter rows into the hes_dummyimportline_table import table in
 * two steps. importdata has readExcel find four header columns, check each data row against the
 * ASSET table and collect per-row error text and success and failure counts, then clears the table
 * and passes the rows to CustAssetImpSet.HESImportListByExcel. refresh then runs execImpHES_Change
 * on the loaded rows. The counters and b_exeuRealImp are instance state shared by these calls, so
 * refresh relies on importdata having run first.
 */
package com.caldevo.webclient.beans.asset;

import com.caldevo.app.asset.AssetSet;
import com.caldevo.app.util.ExpAssetRecord;
import com.caldevo.app.util.StringUtil;
import com.caldevo.app.virtual.CustAssetImpSet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;

import psdi.mbo.DBShortcut;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.UploadFile;

public class TpcHESImportBean extends DataBean {
	MXLogger myLogger = MXLoggerFactory.getLogger("maximo.sql.LOCATION.LOCATIONS");
	static final String DATA_COLUMN_KEY_STR = "dataColumnKey";
	/**
	 * Header texts searched for in row 0 of the first sheet; the row checks in readExcel read
	 * cells by these exact keys.
	 */
	static String[] EXCEL_COL_NAME_ZH_ASSET = { "電號", "電表表號", "HES代號", "異動別" };
	/**
	 * Single entry under DATA_COLUMN_KEY_STR mapping each header text found to its column index;
	 * rebuilt by setReadExcelColNum on every read.
	 */
	private HashMap<String, HashMap<String, Integer>> ColumnNm;
	/**
	 * Row counts from the latest readExcel, shown in the upload status message; refresh refuses to
	 * run while failCnt is above zero.
	 */
	int succCnt = 0;
	int failCnt = 0;
	/**
	 * Maximum lengths per column: longer values get an error from VaildCellData and are cut to
	 * this length before storing, e.g. a 12-character "電號" is kept as its first 11 characters.
	 */
	private static final HashMap<String, Integer> m_clnLengthHM = new HashMap<String, Integer>() {
		{
			put("電號", 11);
			put("電表表號", 11);
		}
	};

	UserInfo ui;
	MXServer server;
	/**
	 * Set by importdata and cleared after refresh runs the import, so a second refresh without a
	 * new upload fails with alreadyexecuteimp.
	 */
	boolean b_exeuRealImp = true;

	/**
	 * Keeps the system user's info with language ZHT; readExcel queries ASSET as this user and
	 * RecordImpHist writes its login name.
	 */
	protected void initialize() throws MXException, RemoteException {
		super.initialize();
		server = MXServer.getMXServer();
		ui = server.getSystemUserInfo();
		ui.setLangCode("ZHT");
	}

	public int execute(MboSetRemote mboset) throws MXException, RemoteException {
		return 1;
	}

	public int importdata() throws MXException, RemoteException {
		b_exeuRealImp = true;
		try {
			// The counters are reset only when runLongOp returns true, and the reading below runs
			// only once hasLongOpCompleted reports true.
			if (clientSession.runLongOp(this, "importdata")) {
				succCnt = 0;
				failCnt = 0;
			}

			if (clientSession.hasLongOpCompleted()) {

				MboSetRemote ImpTmpSet = app.getDataBean("hes_dummyimportline_table").getMboSet();
				Hashtable<String, Hashtable<String, String>> ReadedData = readExcel();
				myLogger.debug("ReadData==>" + ReadedData);

				if (ImpTmpSet != null) {
					// Rows from an earlier upload are deleted and saved away first so only this
					// file's rows reach the table.
					if (!ImpTmpSet.isEmpty()) {
						ImpTmpSet.deleteAll();
						ImpTmpSet.save();
						app.getDataBean("hes_dummyimportline_table").refreshTable();
						app.getDataBean("hes_dummyimportline_table").fireStructureChangedEvent();
					}
					((CustAssetImpSet) ImpTmpSet).HESImportListByExcel(ReadedData);
				}

				// The status message lists total rows, successes and failures, and is added only
				// when the set holds no warnings of its own.
				boolean containsWarnings = ImpTmpSet.hasWarnings();
				if (!containsWarnings) {
					Object[] param = new Object[] { ReadedData.size(), succCnt, failCnt };
					MXApplicationException warningMsg = new MXApplicationException("CustomMsg", "uploadstatus", param);
					clientSession.addWarning(warningMsg);
				}

				app.getDataBean("hes_dummyimportline_table").refreshTable();
				app.getDataBean("hes_dummyimportline_table").fireStructureChangedEvent();
				System.out.println("********** importdata end==>");
			} // clientSession.hasLongOpCompleted()

		} catch (IOException e) {
			throw new MXSystemException("system", "error", e);

		}

		return 1;
	}

	// Doubles single quotes so a value can be placed inside an SQL string literal
	private static String escapeSqlLiteral(String value) {
		return value.replace("'", "''");
	}

	/**
	 * Reads rows from index 1 on (row 0 is the header) into a table keyed by row index as text;
	 * each row maps column header to value plus an "ERROR" entry. Any exception, including the
	 * nosheetdata error, is rethrown as an iface ioerror system exception, and the ASSET set is
	 * closed in every case.
	 */
	private Hashtable<String, Hashtable<String, String>> readExcel() throws IOException, MXException, RemoteException {

		DBShortcut dbs = null;
		AssetSet mboSet = null;

		try {
			UploadFile file = (UploadFile) app.get("importfile");

			byte[] fileBytes = file.getFileOutputStream().toByteArray();

			ByteArrayInputStream btIn = new ByteArrayInputStream(fileBytes);
			POIFSFileSystem fs = new POIFSFileSystem(btIn);
			HSSFWorkbook wb = new HSSFWorkbook(fs);
			String errorMsg = "";
			init();
			setReadExcelColNum(wb);

			Hashtable<String, Hashtable<String, String>> ExcelValue = new Hashtable<String, Hashtable<String, String>>();

			HSSFSheet sheet = wb.getSheetAt(0);
			mboSet = (AssetSet) MXServer.getMXServer().getMboSet("ASSET", ui);

			for (int i = 1; i < sheet.getPhysicalNumberOfRows(); i++) {
				HSSFRow row = sheet.getRow(i);
				Hashtable<String, String> cellValue = new Hashtable<String, String>();

				// Reading stops at the first missing row or the first row whose "電號" cell is
				// empty, so rows after a gap are never read.
				if (row == null
						|| StringUtil.isEmpty(getCellValueAsString(
								row.getCell(ColumnNm.get(DATA_COLUMN_KEY_STR).get("電號").intValue()))))
					break;

				for (String Key : ColumnNm.get(DATA_COLUMN_KEY_STR).keySet()) {
					String nowcellValue = "";
					// Forcing the cell to text makes a numeric value arrive through the text
					// branch of getCellValueAsString.
					if (row.getCell(ColumnNm.get(DATA_COLUMN_KEY_STR).get(Key).intValue()) != null) {
						row.getCell(ColumnNm.get(DATA_COLUMN_KEY_STR).get(Key).intValue())
								.setCellType(Cell.CELL_TYPE_STRING);
						nowcellValue = getCellValueAsString(
								row.getCell(ColumnNm.get(DATA_COLUMN_KEY_STR).get(Key).intValue()));
					}
					// Validation sees the full value; truncation to the length limit happens only
					// afterwards, and the stored value keeps its original case.
					cellValue = VaildCellData(Key, nowcellValue, cellValue, dbs);
					if (m_clnLengthHM.get(Key) != null) {
						if (!StringUtil.isEmpty(nowcellValue)
								&& nowcellValue.length() > m_clnLengthHM.get(Key).intValue())
							nowcellValue = nowcellValue.substring(0, m_clnLengthHM.get(Key).intValue());
					}
					cellValue.put(Key, nowcellValue);

				}
				errorMsg = StringUtil.emptyStr(cellValue.get("ERROR"));

					
				// For NEW and UPDATE a blank "HES代號" is an error, and the "電號" and "電表表號" pair
				// must match an ASSET row, compared case-insensitively.
				if (cellValue.get("異動別").equals("UPDATE") || cellValue.get("異動別").equals("NEW")) {
					if (StringUtil.emptyStr(cellValue.get("HES代號")).equals("")) {
						errorMsg = writeErr(errorMsg,"HES代號空白!");
						cellValue.put("ERROR", errorMsg);
					}
					
					if (cellValue.get("異動別").equals("NEW")||cellValue.get("異動別").equals("UPDATE")) {
						mboSet.setWhere("UPPER(LOCATION) = UPPER('"+ escapeSqlLiteral(StringUtil.emptyStr(cellValue.get("電號")))+"')"
						+" AND UPPER(ASSETNUM) = UPPER('"+ escapeSqlLiteral(StringUtil.emptyStr(cellValue.get("電表表號")))+"')");
						mboSet.reset();
						if (mboSet.isEmpty()) {
							errorMsg = writeErr(errorMsg,"無符合電號及表號資料 請確認!!!");
							cellValue.put("ERROR", errorMsg);
						} else {
							// A second query on the same pair narrows to assets that already have
							// a ZZ_HES_CODE: NEW must find none, UPDATE must find at least one.
							mboSet.setWhere("UPPER(LOCATION) = UPPER('"+ escapeSqlLiteral(StringUtil.emptyStr(cellValue.get("電號")))+"')"
									+" AND UPPER(ASSETNUM) = UPPER('"+ escapeSqlLiteral(StringUtil.emptyStr(cellValue.get("電表表號")))+"')"
									+" AND ZZ_HES_CODE IS NOT NULL ");
									
									
							
							mboSet.reset();

							if (cellValue.get("異動別").equals("NEW")) {
								if (!mboSet.isEmpty()) {
									errorMsg = writeErr(errorMsg,"此筆HES資料已存在 請確認!!");
									cellValue.put("ERROR", errorMsg);
								}
							}else {
										// 判斷update 的資料是否存在
										if (mboSet.isEmpty()) {
										errorMsg = writeErr(errorMsg,"此筆HES資料尚未建立 請確認!!");
										cellValue.put("ERROR", errorMsg);
									}
								}
								
							}
						
					}
				}
				
				
				
					
				// The change type is compared case-sensitively as stored, so "new" is flagged here
				// as an error.
				if (cellValue.get("異動別").equals("NEW")||cellValue.get("異動別").equals("UPDATE")) {
					
				}else {
					errorMsg = writeErr(errorMsg,"請輸入NEW 或  UPDATE");
					cellValue.put("ERROR", errorMsg);
				}
				

				// A non-empty ERROR counts the row as failed and an empty one as succeeded.
				if (cellValue.containsKey("ERROR")) {
					if (!StringUtil.isEmpty(cellValue.get("ERROR"))) {
						failCnt++;
						if (m_clnLengthHM.get("ERROR") != null) {
							if (cellValue.get("ERROR").length() > m_clnLengthHM.get("ERROR").intValue()) {
								errorMsg = cellValue.get("ERROR");
								errorMsg = errorMsg.substring(0, m_clnLengthHM.get("ERROR").intValue());
								cellValue.put("ERROR", errorMsg);
							}
						}
					} else {
						succCnt++;
					}
				}

				ExcelValue.put(String.valueOf(i), cellValue);
			}// for rows
			btIn.close();
			return ExcelValue;

		} catch (Exception e) {
			throw new MXSystemException("iface", "ioerror", e);
		} finally {
			if (mboSet != null)
				mboSet.close();
		}

	}

	/**
	 * Numbers messages by counting the 。-separated parts already present, e.g. "" plus A gives
	 * "1.A", then adding B gives "1.A。2.B".
	 */
	private String writeErr(String errorMsg, String newErr) {
		int startIndex = 1;
		if (!StringUtil.isEmpty(errorMsg)) {
			String[] errorAttr = errorMsg.split("。");
			if (errorAttr.length > 0) {
				int newIndex = errorAttr.length + 1;
				return errorMsg + "。" + newIndex + "." + newErr;
			} else {
				return startIndex + "." + newErr;
			}
		} else {
			return startIndex + "." + newErr;
		}
	}

	private boolean isOverLength(String colValue, int colLength) {
		if (colValue.length() > colLength)
			return true;
		else
			return false;

	}

	/**
	 * Checks the upper-cased value against m_clnLengthHM, appending an error such as "電號長度超過11"
	 * for a 12-character value. It always writes the ERROR key, even when empty, so every
	 * processed row has one.
	 */
	private Hashtable<String, String> VaildCellData(String colNM, String colValue,
			Hashtable<String, String> cellValue, DBShortcut dbs) throws RemoteException, MXException {
		colValue = colValue.toUpperCase();
		String errorMsg = "";

		if (cellValue.containsKey("ERROR"))
			errorMsg = cellValue.get("ERROR");

		if (m_clnLengthHM.get(colNM) != null) {
			if (isOverLength(colValue, m_clnLengthHM.get(colNM).intValue()))
				errorMsg = writeErr(errorMsg, colNM + "長度超過" + m_clnLengthHM.get(colNM));
		}

		if ("LOCATION".equalsIgnoreCase(colNM)) {
			if (StringUtil.isEmpty(colValue)) {
				errorMsg = writeErr(errorMsg, colNM + ":" + colValue + "不存在位置TABLE中");
			}
		}

		cellValue.put("ERROR", errorMsg);
		return cellValue;
	}

	public void init() throws RemoteException, MXException {
	}

	/**
	 * Returns null for a null cell, for a formula whose cached result is neither numeric nor text,
	 * and for any other cell type not listed.
	 */
	public static String getCellValueAsString(Cell cell) {
		String strCellValue = null;
		if (cell != null) {

			switch (cell.getCellType()) {
			case Cell.CELL_TYPE_NUMERIC:
				if (HSSFDateUtil.isCellDateFormatted(cell)) {
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
					strCellValue = dateFormat.format(cell.getDateCellValue());
				} else {

					// Numbers are cut to a whole value, not rounded, e.g. 12.7 becomes "12".
					Double value = cell.getNumericCellValue();
					Long longValue = value.longValue();
					strCellValue = longValue.toString();
				}
				break;

			case Cell.CELL_TYPE_STRING:
				// Text is kept as it is, dots and all.
				strCellValue = cell.toString();
				break;

			case Cell.CELL_TYPE_FORMULA:
				switch (cell.getCachedFormulaResultType()) {
				case Cell.CELL_TYPE_NUMERIC:
					Double value = cell.getNumericCellValue();
					Long longValue = value.longValue();
					strCellValue = longValue.toString();
					break;

				case Cell.CELL_TYPE_STRING:
					strCellValue = cell.getStringCellValue();
					break;
				}
				break;

			case Cell.CELL_TYPE_BLANK:
				strCellValue = "";
				break;

			case Cell.CELL_TYPE_BOOLEAN:
				strCellValue = new Boolean(cell.getBooleanCellValue()).toString();
				break;

			}
		}
		return strCellValue;
	}

	/**
	 * Matches each expected header against row 0 and keeps the first column that matches; a header
	 * not found is simply left out of the map.
	 */
	private void setReadExcelColNum(HSSFWorkbook wb) throws IOException, MXSystemException, MXException {
		this.ColumnNm = new HashMap<String, HashMap<String, Integer>>();

		HSSFSheet mainSht = wb.getSheetAt(0);

		if (mainSht == null) {
			Object[] params = { Integer.valueOf(0) };
			throw new MXApplicationException("CustomMsg", "nosheetdata", params);
		}
		HSSFRow row = mainSht.getRow(0);

		int totalCln = row.getPhysicalNumberOfCells();
		HashMap<String, Integer> columnIndexes = new HashMap<String, Integer>();

		for (int j = 0; j < EXCEL_COL_NAME_ZH_ASSET.length; j++) {
			for (int i = 0; i < totalCln; i++) {
				if (row.getCell(i).toString().equalsIgnoreCase(EXCEL_COL_NAME_ZH_ASSET[j])) {
					columnIndexes.put(row.getCell(i).toString(), Integer.valueOf(i));
					break;
				}
			}

		}// row gets

		this.ColumnNm.put(DATA_COLUMN_KEY_STR, columnIndexes);
		if (myLogger.isDebugEnabled()) {
			myLogger.debug("CustPersonImpBean SetReadExcelColNum ColumnNm===>" + columnIndexes.size());
		}

	}

	/**
	 * Writes the current import table rows to an .xls file whose name carries the current time in
	 * yyyy-MM-dd HH_mm_ss form, passing the 12-hour time and the login user name to
	 * ExpAssetRecord.writeToExcel.
	 */
	public void RecordImpHist() throws MXException, RemoteException, Exception {
		// Get current time
		java.util.Date date = new java.util.Date();

		// Formatted Time
		String strDateFormat = "hh:mm:ss a";
		DateFormat dateFormat = new SimpleDateFormat(strDateFormat);
		String formattedDate = dateFormat.format(date);

		// 取出檔案
		ExpAssetRecord ei = new ExpAssetRecord();
		File fTemp = ei.getTempFile();
		ExpAssetRecord eixls = new ExpAssetRecord(fTemp.getAbsolutePath());
		MboSetRemote TmpImpSet = app.getDataBean("hes_dummyimportline_table").getMboSet();

		strDateFormat = "yyyy-MM-dd HH_mm_ss";
		dateFormat = new SimpleDateFormat(strDateFormat);
		String savefiletime = dateFormat.format(date);
		eixls.writeToExcel(TmpImpSet, "C:\\asset_record_" + savefiletime + ".xls", ui.getLoginUserName(), formattedDate);

	}

	/**
	 * Runs the real change on the loaded rows once per upload, and only when the last readExcel
	 * found no failed rows and the table is not empty.
	 */
	public int refresh() throws MXException, RemoteException, Exception {
		MboSetRemote TmpImpSet = app.getDataBean("hes_dummyimportline_table").getMboSet();
		if (failCnt > 0)
			throw new MXApplicationException("CustomMsg", "uploaddataerr");
		if (b_exeuRealImp) {
			if (!TmpImpSet.isEmpty()) {
				myLogger.debug("Start");
				int errorCnt = ((CustAssetImpSet) TmpImpSet).execImpHES_Change();

				boolean containsWarnings = TmpImpSet.hasWarnings();
				if (!containsWarnings) {
					// Status arguments are total, succeeded and failed, e.g. 10 rows with errorCnt
					// 2 gives 10, 8, 2.
					Object[] param = new Object[] { TmpImpSet.count(), TmpImpSet.count() - errorCnt, errorCnt };
					MXApplicationException warningMsg = new MXApplicationException("CustomMsg", "importstatus", param);
					clientSession.addWarning(warningMsg);
				}
				app.getDataBean("hes_dummyimportline_table").refreshTable();
				app.getDataBean("hes_dummyimportline_table").fireStructureChangedEvent();
				b_exeuRealImp = false;
			} else
				throw new MXApplicationException("CustomMsg", "norownoimp");

			refreshTable();
		} else
			throw new MXApplicationException("CustomMsg", "alreadyexecuteimp");
		return 1;
	}
}
