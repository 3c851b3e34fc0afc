/*
 * Imports meter change rows from an uploaded .xls workbook into a temporary import table, and
 * later applies them. importdata calls readExcel, which finds columns by the header texts in the
 * second sheet row and reads data from the third row on. Each row is checked against length
 * limits, the action type, existing ASSET records and a date pattern, and its errors are
 * collected. The rows go to the import set's AMIImportListByExcel, and the success and failure
 * counts kept in fields decide whether refresh may run execImpAMI_Change, once per import.
 * RecordImpHist writes the import table out to an .xls history file.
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
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;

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

public class TpcAMIImportBean extends DataBean {
	MXLogger myLogger = MXLoggerFactory.getLogger("maximo.sql.LOCATION.LOCATIONS");
	
	//Excel Columns HeaderWords string 
	final static String DATA_COLUMN_KEY_STR = "dataColumnKey";
	/**
	 * Header texts searched for in the header row; setReadExcelColNum records the column index of
	 * each one found, and those texts become the keys of every row's value table.
	 */
	static String[] EXCEL_COL_NAME_ZH_ASSET = { 
			"電號", "電表表號","更新電表表號","移除電表表號","異動別","設備異動時間"
	};
	
	//save import column num
	private HashMap<String, HashMap<String, Integer>> ColumnNm;

	int ImpField = 0;
	/**
	 * Rows with and without a validation error in the last read; a failCnt above zero makes
	 * refresh refuse to apply the import.
	 */
	int succCnt = 0;
	int failCnt = 0;
	/**
	 * Maximum length per header text; a longer value gets an error from VaildCellData and is cut
	 * to this length before it is stored.
	 */
	private static final HashMap<String, Integer> m_clnLengthHM = new HashMap<String, Integer>();

	static {
		m_clnLengthHM.put("電號", 11);
		m_clnLengthHM.put("電表表號", 11);
		m_clnLengthHM.put("更新電表表號", 11);
		m_clnLengthHM.put("移除電表表號", 11);
	}

	UserInfo ui;
	MXServer server;
	/**
	 * Set by importdata and cleared once refresh applies the rows, so the apply step runs once per
	 * import.
	 */
	boolean b_exeuRealImp = true;

	protected void initialize() throws MXException, RemoteException {
		super.initialize();

		server = MXServer.getMXServer();
		ui = server.getSystemUserInfo();

		// Every later asset lookup and the history file use this system user info, so its language
		// is fixed here.
		ui.setLangCode("ZHT");

	}

	public int execute(MboSetRemote mboset) throws MXException, RemoteException {
		return 1;
	}

	public int importdata() throws MXException, RemoteException {
		b_exeuRealImp = true;
	
		 
			// Excel File Data Read 
		try {
		// Counters are reset when runLongOp returns true; the read and load below run only once
		// hasLongOpCompleted reports true.
		if (clientSession.runLongOp(this, "importdata")) {
				succCnt = 0;
				failCnt = 0;
			}
			if (clientSession.hasLongOpCompleted())
			{
				MboSetRemote ImpTmpSet = app.getDataBean("ami_dummyimportline_table").getMboSet();
				Hashtable<String, Hashtable<String, String>> ReadedData = readExcel();
	
				myLogger.debug("ReadData==>" + ReadedData);
	
				if (ImpTmpSet != null) {
					if (!ImpTmpSet.isEmpty()) {
						// Old rows are deleted and saved before the new load, so the temporary
						// table holds only rows from this file.
						ImpTmpSet.deleteAll();
						ImpTmpSet.save();
						app.getDataBean("ami_dummyimportline_table").refreshTable();
						app.getDataBean("ami_dummyimportline_table").fireStructureChangedEvent();
	
					}
					((CustAssetImpSet) ImpTmpSet).AMIImportListByExcel(ReadedData);
				}
				// The status message carries the rows read and the two counters, and is added only
				// if loading left no warnings; 5 rows with 1 error give 5, 4, 1.
				boolean containsWarnings = ImpTmpSet.hasWarnings();
				if (containsWarnings == false) {
					Object[] param = new Object[] { ReadedData.size(), succCnt, failCnt };
					clientSession.addWarning(new MXApplicationException("CustomMsg", "uploadstatus", param));
				}
				app.getDataBean("ami_dummyimportline_table").refreshTable();
				app.getDataBean("ami_dummyimportline_table").fireStructureChangedEvent();
				System.out.println("********** importdata end==>");
			}
		} catch (IOException e) {
			throw new MXSystemException("system", "error", e);
		} 
		return 1;
	}

	/**
	 * Returns one value table per data row, keyed by the row index as text (the third sheet row is
	 * "2"). Each maps header text to cell text, plus an ERROR entry of numbered messages. Any
	 * failure inside is rethrown as an MXSystemException, and the asset set is closed in every
	 * case.
	 */
	private Hashtable<String, Hashtable<String, String>> readExcel() throws IOException, MXException, RemoteException {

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
	
			HSSFRow row;
	
			// One ASSET set serves every lookup; each check sets a new where clause and calls
			// reset to requery.
			mboSet = (AssetSet) MXServer.getMXServer().getMboSet("ASSET", ui);
	
			// Index 1 is the header row, so data starts at index 2; reading stops at the first
			// missing row or the first empty "電號" cell, so rows after a gap are ignored.
			for (int i = 2; i <= sheet.getLastRowNum(); i++) {
	
				row = sheet.getRow(i);
	
				Hashtable<String, String> cellValue = new Hashtable<String, String>();
	
				if (row == null
						|| StringUtil.isEmpty(getCellValueAsString(row.getCell(ColumnNm.get(DATA_COLUMN_KEY_STR).get("電號"))))) {
					break;
				}
	
				for (String Key : ColumnNm.get(DATA_COLUMN_KEY_STR).keySet()) {
	
					String nowcellValue = "";
	
					if (row.getCell(ColumnNm.get(DATA_COLUMN_KEY_STR).get(Key)) == null) {
						nowcellValue = "";
					} else if (row.getCell(ColumnNm.get(DATA_COLUMN_KEY_STR).get(Key)).getCellType() == Cell.CELL_TYPE_NUMERIC
							&& HSSFDateUtil.isCellDateFormatted(row.getCell(ColumnNm.get(DATA_COLUMN_KEY_STR).get(Key)))) {
						// A date typed as a real Excel date is written in the form the date check
						// below accepts.
						nowcellValue = new SimpleDateFormat("yyyy/MM/dd H:mm:ss").format(row.getCell(ColumnNm.get(DATA_COLUMN_KEY_STR).get(Key)).getDateCellValue());
					} else {
	
						// Type 1 is the string cell type, so a numeric meter number is read back
						// as text.
						row.getCell(ColumnNm.get(DATA_COLUMN_KEY_STR).get(Key)).setCellType(1);
	
						nowcellValue = getCellValueAsString(row.getCell(ColumnNm.get(DATA_COLUMN_KEY_STR).get(Key)));
	
					}
			
					// Validation sees the full value, so an over-long value is both reported and
					// then cut: a 13-character meter number gets a length error and is stored as
					// its first 11 characters.
					cellValue = VaildCellData(Key, nowcellValue, cellValue);
					// 字串長度問題
	
					if (m_clnLengthHM.get(Key) != null && !StringUtil.isEmpty(nowcellValue)) {
						if (nowcellValue.length() > m_clnLengthHM.get(Key)) {
							nowcellValue = nowcellValue.substring(0, m_clnLengthHM.get(Key));
						}
					}
					cellValue.put(Key, nowcellValue);
	
				}
	
				// Column-check errors come first; the action checks below append to them, so one
				// row can gather several numbered messages.
				errorMsg = StringUtil.emptyStr(cellValue.get("ERROR"));
	
				// The stored cell text is not upper-cased, so the action must be NEW, UPDATE or
				// REMOVE in capitals to pass.
				if (cellValue.get("異動別").equals("UPDATE")) {
					if (StringUtil.emptyStr(cellValue.get("更新電表表號")).equals("")) {
						errorMsg = writeErr(errorMsg, "更新電表表號空白!");
						cellValue.put("ERROR", errorMsg);
					}
				} else if (cellValue.get("異動別").equals("REMOVE")) {
					if (StringUtil.emptyStr(cellValue.get("移除電表表號")).equals("")) {
						errorMsg = writeErr(errorMsg, "移除電表表號空白!");
						cellValue.put("ERROR", errorMsg);
					}
					else if (!cellValue.get("移除電表表號").equals(cellValue.get("電表表號"))) {
						errorMsg = writeErr(errorMsg, "原表號與移除表號不一致!");						
						cellValue.put("ERROR", errorMsg);																		
					} 
	
					// REMOVE, like UPDATE below, needs an asset whose ASSETNUM and LOCATION match
					// the meter and "電號", ignoring case.
					mboSet.setWhere(
							"UPPER(ASSETNUM) = UPPER('" + escapeSql(cellValue.get("電表表號")) + "')"+ " AND " 
					                     + "UPPER(LOCATION) = UPPER('" + escapeSql(cellValue.get("電號")) + "')");
					mboSet.reset();
					if (mboSet.isEmpty()) {
						errorMsg = writeErr(errorMsg, "電表電號資料不存在!!");
						cellValue.put("ERROR", errorMsg);
					}
				}
	
				if (cellValue.get("異動別").equals("NEW")) {
					// NEW must not reuse any existing asset number, whatever its location.
					mboSet.setWhere("UPPER(ASSETNUM) = UPPER('" + escapeSql(cellValue.get("電表表號")) + "')");
					mboSet.reset();
					if (!mboSet.isEmpty()) {
						errorMsg = writeErr(errorMsg, "表號已存在!!");
						cellValue.put("ERROR", errorMsg);
					}
				} 
				else if (cellValue.get("異動別").equals("UPDATE")) {
					mboSet.setWhere(
							"UPPER(ASSETNUM) = UPPER('" + escapeSql(cellValue.get("電表表號")) + "')"+ " AND " 
					                     + "UPPER(LOCATION) = UPPER('" + escapeSql(cellValue.get("電號")) + "')");
					mboSet.reset();
					if (mboSet.isEmpty()) {
						errorMsg = writeErr(errorMsg, "電表電號資料不存在!!");						
						cellValue.put("ERROR", errorMsg);
					}
				} 
				
				if (!cellValue.get("異動別").equals("NEW") && !cellValue.get("異動別").equals("UPDATE")&& !cellValue.get("異動別").equals("REMOVE")) {
					errorMsg = writeErr(errorMsg, "請輸入NEW,UPDATE或是REMOVE");
					cellValue.put("ERROR", errorMsg);
				} 
				// This accepts yyyy, month, day, then H:mm:ss, with -, /, . or \ between date
				// parts. February has 28 days, and 29 in a leap year.
				String dateRegex=	"^(\\d{4}[\\-/\\.\\\\](((0?[13578]|1[02])[\\-/\\.\\\\](0?[1-9]|[12][0-9]|3[01]))|((0?[469]|11)[\\-/\\.\\\\](0?[1-9]|[12][0-9]|30))|(0?2[\\-/\\.\\\\](0?[1-9]|[1][0-9]|2[0-8])))" +
						"|(\\d{2}(0[48]|[2468][048]|[13579][26])|([02468][048]|[13579][26])00)[\\-/\\.\\\\]0?2[\\-/\\.\\\\]29) " + 
						"([01]?[0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9]$";
				Pattern p = Pattern.compile(dateRegex); 
				// The pattern is anchored at both ends, so find needs the whole cell text to
				// match; date-typed cells were already formatted to pass.
				if(!p.matcher(cellValue.get("設備異動時間")).find()){
					errorMsg = writeErr(errorMsg, "日期格式不正確!!");
					cellValue.put("ERROR", errorMsg);
				}
				
				
				
				
				// 錯誤訊息處理
	
				if (cellValue.containsKey("ERROR")) {
					// A row counts as failed if any message was gathered, otherwise as a success;
					// the error text is cut only when the length table has an ERROR entry.
					if (!StringUtil.isEmpty(cellValue.get("ERROR"))) {
						failCnt++;
						if (m_clnLengthHM.get("ERROR") != null) {
							if (cellValue.get("ERROR").length() > m_clnLengthHM.get("ERROR")) {
								errorMsg = cellValue.get("ERROR");
								errorMsg = errorMsg.substring(0, m_clnLengthHM.get("ERROR"));
								cellValue.put("ERROR", errorMsg);
							}
	
						}
	
					} else {
						succCnt++;
					}
	
				}
	
				// 如果是空行就不匯入
	
				if (!cellValue.get("異動別").equals("")) {
	
					// Rows with an empty action are counted above but not returned, so the
					// returned count can be lower than succCnt plus failCnt.
					ExcelValue.put(String.valueOf(i), cellValue);
	
				}
	
				errorMsg = "";
	
			}
	
			btIn.close();
	
			return ExcelValue;
	
		} catch (Exception e) {
	
			throw new MXSystemException("iface", "ioerror", e);
	
		} finally {
			if (mboSet != null)
				mboSet.close();
		}
	
	}

	// Doubles single quotes so a cell value can be embedded in an SQL string literal
	private static String escapeSql(String value) {
		if (value == null)
			return null;
		// For example A'B becomes A''B, which SQL reads back as the original text.
		return value.replace("'", "''");
	}

	/**
	 * Appends a numbered message after a 。 separator, numbering by how many parts the current text
	 * splits into: with no prior message, "X" gives "1.X", and then "Y" gives "1.X。2.Y".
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
		return false;
	}



	/**
	 * Checks one value against its column's length limit and adds any message to the row's ERROR
	 * entry, which it always writes, even when empty. The value is upper-cased only for this
	 * check; the caller stores its own copy. The location check fires only for a column named
	 * LOCATION.
	 */
	private Hashtable<String, String> VaildCellData(String colNM, String colValue, Hashtable<String, String> cellValue)
			throws RemoteException, MXException {

		colValue = colValue.toUpperCase();
		String errorMsg = "";
		if (cellValue.containsKey("ERROR")) {
			errorMsg = cellValue.get("ERROR");
		}

		if (m_clnLengthHM.get(colNM) != null) {
			if (isOverLength(colValue, m_clnLengthHM.get(colNM))) {
				errorMsg = writeErr(errorMsg, colNM + "長度超過" + m_clnLengthHM.get(colNM));
			}
		}
		// 電號驗證
		if ("LOCATION".equalsIgnoreCase(colNM) && StringUtil.isEmpty(colValue)) {
			errorMsg = writeErr(errorMsg, colNM + ":" + colValue + "不存在位置TABLE中");
		}
		cellValue.put("ERROR", errorMsg);

		return cellValue;
	}

	public void init() throws RemoteException, MXException {

	}

	/**
	 * Turns a cell into text by its type. Numbers, including cached formula results, drop their
	 * fraction, so 12345.9 gives "12345"; date-formatted numbers give dd/MM/yyyy; booleans give
	 * true or false; blank gives empty text. A null cell, an error cell, or a formula whose cached
	 * result is neither number nor string gives null.
	 */
	public static String getCellValueAsString(Cell cell) {
		String strCellValue = null;
		if (cell != null) {
			switch (cell.getCellType()) {
			case Cell.CELL_TYPE_STRING:
				strCellValue = cell.toString();
				break;
			case Cell.CELL_TYPE_NUMERIC:
				if (HSSFDateUtil.isCellDateFormatted(cell)) {
	
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
	
					strCellValue = dateFormat.format(cell.getDateCellValue());
	
				} else {
	
					Double value = cell.getNumericCellValue();
	
					Long longValue = value.longValue();
	
					strCellValue = longValue.toString();
	
				}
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
				default:
					break;
				}
				break;
			case Cell.CELL_TYPE_BLANK:
				strCellValue = "";
				break;
			case Cell.CELL_TYPE_BOOLEAN:
				strCellValue = new Boolean(cell.getBooleanCellValue()).toString();
				break;
			default:
				break;
			}
		}
		return strCellValue;
	}

	/**
	 * Builds the map from header text to column index out of the second sheet row. For each
	 * expected header it scans columns left to right and keeps the first match, ignoring case. The
	 * stored key is the cell's own text, and headers not found get no entry. Throws nosheetdata
	 * when the first sheet is absent.
	 */
	private void setReadExcelColNum(HSSFWorkbook wb) throws IOException, MXSystemException, MXException {

		ColumnNm = new HashMap<String, HashMap<String, Integer>>();

		HSSFSheet mainSht = wb.getSheetAt(0);
	
		if (mainSht == null) // check if first sheet missing
		{
	
			Object[] params = { 0 };
	
			throw new MXApplicationException("CustomMsg", "nosheetdata", params);
		}

		HSSFRow row = mainSht.getRow(1);

		// Excel column count in the header row
		int totalCln = row.getPhysicalNumberOfCells();

		HashMap<String, Integer> columnIndexes = new HashMap<String, Integer>();

			for (int j = 0; j < EXCEL_COL_NAME_ZH_ASSET.length; j++) 
				for (int i = 0; i < totalCln; i++) {
					if (row.getCell(i).toString().equalsIgnoreCase(EXCEL_COL_NAME_ZH_ASSET[j])) {
						columnIndexes.put(row.getCell(i).toString(), i);
						break;
					}
				}
			

		ColumnNm.put(DATA_COLUMN_KEY_STR, columnIndexes);

		if (myLogger.isDebugEnabled()) {
			myLogger.debug("CustPersonImpBean SetReadExcelColNum ColumnNm===>" + columnIndexes.size());
		}

	}

	/**
	 * Writes the temporary import table to an .xls file named asset_record_ plus a timestamp at
	 * the root of drive C:, passing the login user name and the time of day. The time shown uses a
	 * 12-hour clock with AM or PM. The file name uses a 24-hour stamp with underscores, since
	 * Windows allows no colons in file names.
	 */
	public void RecordImpHist() throws MXException, RemoteException, Exception {

		Date date = new Date();
		String strDateFormat = "hh:mm:ss a";
		DateFormat dateFormat = new SimpleDateFormat(strDateFormat);
		String formattedDate = dateFormat.format(date);

		ExpAssetRecord ei = new ExpAssetRecord();
		// The first ExpAssetRecord only supplies the temp path passed to the constructor of the
		// second, which does the writing.
		File fTemp = ei.getTempFile();

		ExpAssetRecord eixls = new ExpAssetRecord(fTemp.getAbsolutePath());

		MboSetRemote TmpImpSet = app.getDataBean("ami_dummyimportline_table").getMboSet();

		strDateFormat = "yyyy-MM-dd HH_mm_ss";
		dateFormat = new SimpleDateFormat(strDateFormat);
		String savefiletime = dateFormat.format(date);

		eixls.writeToExcel(TmpImpSet, "C:\\" + "asset_record_" + savefiletime + ".xls", ui.getLoginUserName(),
				formattedDate);
	}

	/**
	 * Applies the loaded rows once per import, refusing if the last read had any failed row, if
	 * the flag is already cleared, or if the table is empty. execImpAMI_Change returns the error
	 * count, and the status message gives total, applied and failed rows: 10 rows with 2 errors
	 * give 10, 8, 2.
	 */
	public int refresh() throws MXException, RemoteException, Exception {

		MboSetRemote TmpImpSet = app.getDataBean("ami_dummyimportline_table").getMboSet();
		if (failCnt > 0) {
			throw new MXApplicationException("CustomMsg", "uploaddataerr");
		}

		if (b_exeuRealImp == true) {
			if (!TmpImpSet.isEmpty()) {
				myLogger.debug("Start");
				int errorCnt = ((CustAssetImpSet) TmpImpSet).execImpAMI_Change();

				boolean containsWarnings = TmpImpSet.hasWarnings();

				if (containsWarnings == false) {
					Object[] param = new Object[] { TmpImpSet.count(), (TmpImpSet.count() - errorCnt), errorCnt };
					clientSession.addWarning(new MXApplicationException("CustomMsg", "importstatus", param));
				}
				app.getDataBean("ami_dummyimportline_table").refreshTable();
				app.getDataBean("ami_dummyimportline_table").fireStructureChangedEvent();
				// Clearing the flag makes another call fail with alreadyexecuteimp until
				// importdata runs again.
				b_exeuRealImp = false;
				this.refreshTable();
				return 1;

			} else {
				throw new MXApplicationException("CustomMsg", "norownoimp");
			}

		} else {
			throw new MXApplicationException("CustomMsg", "alreadyexecuteimp");
		}

	}

}
