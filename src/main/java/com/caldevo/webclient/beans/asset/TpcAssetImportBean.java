/*
 * Imports meter and asset rows from an uploaded .xls file in two steps. In the first step,
 * importdata runs as a long operation. readExcel finds the header columns, then validates and
 * truncates each cell, counting rows with and without errors in succCnt and failCnt. The rows then
 * go into the "dummyimportline_table" staging set through CustAssetImpSet.NewImportListByExcel, so
 * the user can review them. In the second step, refresh runs execImpLoc on the staging set, writes
 * an .xls record and copies successful rows into ZZ_ASSETIMPORTHISTORY. refresh depends on the
 * counters and on b_exeuRealImp, which importdata sets first. LocationsImp and AssetImp apply
 * A/U/D edit codes directly to LOCATIONS and ASSET.
 */
package com.caldevo.webclient.beans.asset;

import com.caldevo.app.asset.Asset;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;

import psdi.app.location.LocationSet;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueData;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.UploadFile;

public class TpcAssetImportBean extends DataBean {
	MXLogger myLogger = MXLoggerFactory.getLogger("maximo.sql.LOCATION.LOCATIONS");
	static final String DATA_COLUMN_KEY_STR = "dataColumnKey";
	/**
	 * Header texts that setReadExcelColNum looks for in row 0 of the first sheet; a header missing
	 * from the sheet simply produces no key in the row maps.
	 */
	static String[] EXCEL_COL_NAME_ZH_ASSET = { "電號", "表號", "契約種類", "段別", "已移除註記", "電表型式", "編輯狀態", "完整表號", "種類" };
	static String[] EXCEL_COL_NAME_ZH_LOCATIONS = { "電號", "種類", "區域", "編輯狀態" };
	/**
	 * The outer key is always DATA_COLUMN_KEY_STR; the inner map goes from header text to
	 * zero-based column index. It is rebuilt on every readExcel call.
	 */
	private HashMap<String, HashMap<String, Integer>> ColumnNm;
	List<String> ExcelColumn = null;
	/**
	 * Both counters are reset when runLongOp returns true, incremented once per row in readExcel,
	 * and refresh refuses to import while failCnt is above zero.
	 */
	int succCnt = 0;
	int failCnt = 0;

	/**
	 * Maximum length per header, used twice: VaildCellData records an error for longer values, and
	 * readExcel then truncates the stored value. Headers without an entry, such as 編輯狀態 and 完整表號,
	 * are neither checked nor cut.
	 */
	private static final HashMap<String, Integer> m_clnLengthHM = new HashMap<>();
	static {
		m_clnLengthHM.put("電號", 11);
		m_clnLengthHM.put("表號", 9);
		m_clnLengthHM.put("契約種類", 2);
		m_clnLengthHM.put("段別", 2);
		m_clnLengthHM.put("已移除註記", 1);
		m_clnLengthHM.put("電表型式", 2);
		m_clnLengthHM.put("種類", 16);
		m_clnLengthHM.put("區域", 8);
	}
	UserInfo ui;
	MXServer server;
	/**
	 * importdata sets this to true and refresh clears it after importing, so each upload can be
	 * imported through refresh at most once.
	 */
	boolean b_exeuRealImp = true;

	/*
	 * @see psdi.webclient.system.beans.DataBean#initialize() 初始化
	 */
	@Override
	protected void initialize() throws MXException, RemoteException {
		super.initialize();
		server = MXServer.getMXServer();
		// AssetImp and RecordImpHist rely on this system UserInfo, so initialize must have run
		// before either is called.
		ui = server.getSystemUserInfo();
		ui.setLangCode("ZHT");

	}
	/**
	 * 位置檔維護
	 *
	 */
	public int LocationsImp(Hashtable<String, Hashtable<String, String>> ReadedData)
            throws RemoteException, MXException {
		// Rows come in Hashtable key order, not sheet order; each row map needs "電號" and "編輯狀態"
		// entries.
		for (String key : ReadedData.keySet()) {
			Hashtable<String, String> map = ReadedData.get(key);
			String LOC_Tmp = map.get("電號").toString();
			// A new LOCATIONS set is opened for each row and closed at the end of the loop body.
			LocationSet locationsSet = (LocationSet) MXServer.getMXServer().getMboSet("LOCATIONS",
					clientSession.getUserInfo());
			// quotes are doubled so the value stays a SQL literal
			locationsSet.setWhere("UPPER(LOCATION) = UPPER('" + LOC_Tmp.replace("'", "''") + "')");
			myLogger.debug("assetSet where ==>UPPER(LOCATION) = UPPER('" + LOC_Tmp + "')");
			myLogger.debug("locationsSet count==>" + locationsSet.count());
			String Import_Edit = map.get("編輯狀態");
			// The codes are matched case-sensitively, and any code other than "A", "D" or "U"
			// leaves the row untouched.
			if (Import_Edit.equals("A")) {
				// A row is added only when no location matches case-insensitively; an existing
				// match makes "A" do nothing.
				if (locationsSet.isEmpty()) {
					try {
						MboRemote newLocation = locationsSet.add();
						// These flags skip access checks, field validation and actions, so TYPE
						// and SITEID are stored exactly as read.
						newLocation.setValue("LOCATION", LOC_Tmp, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
						newLocation.setValue("TYPE", map.get("種類"), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
						newLocation.setValue("SITEID", map.get("區域"), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
						locationsSet.save();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				if (Import_Edit.equals("D")) {
					if (!locationsSet.isEmpty()) {
						MboRemote location = null;
						int i = 0;
						// getMbo returns null past the last row, which ends the loop; every match
						// is marked for deletion and then saved together.
						while ((location = locationsSet.getMbo(i)) != null) {
							location.delete();
							i++;
						}
						locationsSet.save();
					}
				} else if (Import_Edit.equals("U")) {
					if (!locationsSet.isEmpty()) {
						// Only the first matching location is updated.
						MboRemote Upd_locations = locationsSet.getMbo(0);
						try {
							Upd_locations.setValue("TYPE", map.get("種類"), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
							Upd_locations.setValue("SITEID", map.get("區域"), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
							locationsSet.save();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			locationsSet.close();
		}

		// The result is 1 whatever happened to the individual rows.
		return 1;
	}

	/**
	 * A single ASSET set is reused for every staging row and refiltered through setWhere; valData
	 * indexes follow attrs, so index 0 is the action and index 7 (COMP_METER_NUM) is the ASSETNUM.
	 * For example, "AB'1" becomes UPPER(ASSETNUM) = UPPER('AB''1').
	 */
	public int AssetImp(MboSetRemote ImpData) throws RemoteException, MXException {

		String[] attrs = { "ACTIONTYP", "ELECT_NUM", "METER_NUM", "CONTRACT_TYPE", "SECTOR", "REMOVEMARK", "METER_TYPE",
				"COMP_METER_NUM" };
		AssetSet assetSet = (AssetSet) server.getMboSet("ASSET", ui);

		myLogger.debug("AssetSet count" + assetSet.count());

		for (MboRemote currMbo = ImpData.moveFirst(); currMbo != null; currMbo = ImpData.moveNext()) {
			MboValueData[] valData = currMbo.getMboValueData(attrs);
			// quotes are doubled so the value stays a SQL literal
			assetSet.setWhere("UPPER(ASSETNUM) = UPPER('" + String.valueOf(valData[7].getData()).replace("'", "''") + "')");
			myLogger.debug("assetSet where ==>UPPER(ASSETNUM) = UPPER('" + valData[7].getData() + "')");
			myLogger.debug("assetSet count==>" + assetSet.count());

			// Action codes are matched ignoring case, unlike in LocationsImp.
			if (valData[0].getData().equalsIgnoreCase("A")) {
				if (assetSet.isEmpty()) {

					try {
						Asset newAsset = (Asset) assetSet.add();
						newAsset.setValue("ASSETNUM", valData[7].getData(), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
						// LOCATION takes ELECT_NUM (index 1), and indexes 3 to 6 feed the ZZ_
						// fields; METER_NUM (index 2) is not written.
						newAsset.setValue("LOCATION", valData[1].getData(), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
						newAsset.setValue("ZZ_CONTRACT_KIND", valData[3].getData(), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
						newAsset.setValue("ZZ_SECTOR", valData[4].getData(), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
						newAsset.setValue("ZZ_REMOVEMARK", valData[5].getData(), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
						newAsset.setValue("ZZ_METERTYPE", valData[6].getData(), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
						assetSet.save();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			} else if (valData[0].getData().equalsIgnoreCase("U")) {
				if (!assetSet.isEmpty()) {
					// Only the first match is updated; its ASSETNUM and LOCATION stay as they are.
					MboRemote UPd_asset = assetSet.getMbo(0);
					try {
						UPd_asset.setValue("ZZ_CONTRACT_KIND", valData[3].getData(), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
						UPd_asset.setValue("ZZ_SECTOR", valData[4].getData(), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
						UPd_asset.setValue("ZZ_REMOVEMARK", valData[5].getData(), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
						UPd_asset.setValue("ZZ_METERTYPE", valData[6].getData(), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
						assetSet.save();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			} else if (valData[0].getData().equalsIgnoreCase("D")) {
				if (!assetSet.isEmpty()) {
					MboRemote asset = null;
					int i = 0;
					// The same walk as in LocationsImp: every matching asset is marked for
					// deletion, then all are saved at once.
					while ((asset = assetSet.getMbo(i)) != null) {
						asset.delete();
						i++;
					}
					assetSet.save();
				}
			}

		}
		// Anything still pending is saved, and the set is closed.
		if (assetSet.toBeSaved()) {
			assetSet.save();
		}
		assetSet.close();

		return 1;
	}

	/**
	 * 執行 import 動作要hook 此 Method
	 */
	public int execute(MboSetRemote mboset) throws MXException, RemoteException {
		return 1;
	}

	/**
	 * 讀excel資料, 將資料寫入import Table, 將MBO重新整理讓畫面秀出資料給使用者審核
	 */
	public int importdata() throws MXException, RemoteException {
		// Re-arms refresh for the new upload.
		b_exeuRealImp = true;
		try {
			// The counters are cleared only when runLongOp returns true, so they count just this
			// file's rows.
			if (clientSession.runLongOp(this, "importdata")) {
				succCnt = 0;
				failCnt = 0;
			}
			if (clientSession.hasLongOpCompleted()) {
				MboSetRemote ImpTmpSet = app.getDataBean("dummyimportline_table").getMboSet();
				Hashtable<String, Hashtable<String, String>> ReadedData = readExcel();
				myLogger.debug("ReadData==>" + ReadedData);

				if (ImpTmpSet != null) {
					// Old staging rows are deleted and saved before the new rows are added, so
					// staging holds only this file.
					if (!ImpTmpSet.isEmpty()) {
						ImpTmpSet.deleteAll();
						ImpTmpSet.save();
						app.getDataBean("dummyimportline_table").refreshTable();
						app.getDataBean("dummyimportline_table").fireStructureChangedEvent();
					}
					((CustAssetImpSet) ImpTmpSet).NewImportListByExcel(ReadedData);
				}

				// The summary is shown only if the staging set raised no warnings of its own.
				// Because every row is counted once, 10 rows with 2 errors give {10, 8, 2}.
				boolean containsWarnings = ImpTmpSet.hasWarnings();
				if (!containsWarnings) {
					Object[] param = { ReadedData.size(), succCnt, failCnt };
					clientSession.addWarning(new MXApplicationException("CustomMsg", "uploadstatus", param));
				}
				app.getDataBean("dummyimportline_table").refreshTable();
				app.getDataBean("dummyimportline_table").fireStructureChangedEvent();
				System.out.println("********** importdata end==>");
			}
		} catch (IOException e) {
			// IOException from reading is rethrown as an MXSystemException.
			throw new MXSystemException("system", "error", e);
		}
		return 1;
	}

	/**
	 * 開啟並讀取Excel內容轉成 Hashtable 資料結構
	 *
	 * @throws IOException
	 * @throws RemoteException
	 * @throws MXException
	 */
	private Hashtable<String, Hashtable<String, String>> readExcel() throws IOException, MXException, RemoteException {
		try {
			UploadFile file = (UploadFile) app.get("importfile");

			byte[] fileBytes = file.getFileOutputStream().toByteArray();
			ByteArrayInputStream btIn = new ByteArrayInputStream(fileBytes);
			// POIFSFileSystem with HSSFWorkbook reads only the binary .xls format; other files
			// throw and end in the catch below.
			POIFSFileSystem fs = new POIFSFileSystem(btIn);
			HSSFWorkbook wb = new HSSFWorkbook(fs);
			file.getFileName().toString();
			String errorMsg = "";
			init();
			// get Column Num
			setReadExcelColNum(wb);

			// Define return Data Behavior
			Hashtable<String, Hashtable<String, String>> ExcelValue = new Hashtable<String, Hashtable<String, String>>();
			HSSFSheet sheet = wb.getSheetAt(0);
			// Row 0 holds the headers, so data starts at index 1.
			for (int i = 1; i < sheet.getPhysicalNumberOfRows(); i++) { // iterate rows 2, 3, 4.....
				HSSFRow row = sheet.getRow(i);
				Hashtable<String, String> cellValue = new Hashtable<String, String>();
				// Reading stops at the first missing row or the first row with an empty 表號 cell.
				// If the 表號 header is absent, the lookup throws, and the catch turns that into an
				// ioerror.
				if (row != null && !StringUtil.isEmpty(getCellValueAsString(
						row.getCell(ColumnNm.get(DATA_COLUMN_KEY_STR).get("表號").intValue())))) {
				} else {
					break;
				}

				for (String Key : ColumnNm.get(DATA_COLUMN_KEY_STR).keySet()) {
					String nowcellValue = "";
					if (row.getCell(ColumnNm.get(DATA_COLUMN_KEY_STR).get(Key)) != null) {
						// As string cells, numeric cells such as meter numbers are
						// read as their text instead of going through the long conversion.
						row.getCell(ColumnNm.get(DATA_COLUMN_KEY_STR).get(Key).intValue()).setCellType(Cell.CELL_TYPE_STRING);
						nowcellValue = getCellValueAsString(
								row.getCell(ColumnNm.get(DATA_COLUMN_KEY_STR).get(Key).intValue()));
					}
					// Put Cell val to For check Data Cell
					cellValue = VaildCellData(Key, nowcellValue, cellValue);
					// cut length
					if (m_clnLengthHM.get(Key) != null && !StringUtil.isEmpty(nowcellValue)
							&& nowcellValue.length() > m_clnLengthHM.get(Key)) {
						nowcellValue = nowcellValue.substring(0, m_clnLengthHM.get(Key));
					}
					cellValue.put(Key, nowcellValue);
				}

				// check Error if ERROR not Set Success success++ , other failure
				// ++
				if (cellValue.containsKey("ERROR")) {
					if (!StringUtil.isEmpty(cellValue.get("ERROR"))) {
						failCnt++;
						if (m_clnLengthHM.get("ERROR") != null) {
							if (cellValue.get("ERROR").length() > m_clnLengthHM.get("ERROR")) {
								errorMsg = cellValue.get("ERROR");
								errorMsg = errorMsg.substring(0, m_clnLengthHM.get("ERROR").intValue());
								cellValue.put("ERROR", errorMsg);
							}
						}
					} else {
						succCnt++;
					}
				}
				// Keys are row indexes as strings, such as "1" and "2", and the Hashtable keeps no
				// order.
				ExcelValue.put(String.valueOf(i), cellValue);
			}

			btIn.close();

			return ExcelValue;
		} catch (Exception e) {
			// Any failure, including MXException, is rethrown as iface/ioerror.
			throw new MXSystemException("iface", "ioerror", e);
		}
	}

	/**
	 * Numbers messages and joins them with "。". "" plus "X" gives "1.X", then adding "Y" splits
	 * into one part and gives "1.X。2.Y". Text made only of separators splits into nothing and
	 * restarts at 1.
	 */
	private String writeErr(String errorMsg, String newErr) {
		int startIndex = 1;
		if (!StringUtil.isEmpty(errorMsg)) {
			String[] errorAttr = errorMsg.split("。");
			if (errorAttr.length > 0) {
				int newIndex = errorAttr.length + 1;
				return errorMsg + "。" + newIndex + "." + newErr;
			}
			return startIndex + "." + newErr;

		}
		return startIndex + "." + newErr;
	}

	/**
	 * check data length over table size
	 */
	private boolean isOverLength(String colValue, int colLength) {
		// The test is strictly longer than the limit, so a value of exactly the limit passes.
		if (colValue.length() > colLength)
			return true;
		return false;
	}

	/**
	 * check data length over table size
	 *
	 * @throws MXException
	 * @throws RemoteException
	 */
	private Hashtable<String, String> VaildCellData(String colNM, String colValue,
			Hashtable<String, String> cellValue) throws RemoteException, MXException {
		// Uppercasing changes length only in rare cases, but it keeps checks case-insensitive.
		colValue = colValue.toUpperCase();
		String errorMsg = "";

		if (cellValue.containsKey("ERROR")) {
			errorMsg = cellValue.get("ERROR");
		}
		// check 長度
		if (m_clnLengthHM.get(colNM) != null) {
			if (isOverLength(colValue, m_clnLengthHM.get(colNM).intValue())) {
				errorMsg = writeErr(errorMsg, colNM + "長度超過" + m_clnLengthHM.get(colNM));
			}
		}

		if ("LOCATION".equalsIgnoreCase(colNM)) {
			if (StringUtil.isEmpty(colValue)) {
				errorMsg = writeErr(errorMsg, colNM + ":" + colValue + "不存在位置TABLE中");
			}
		}

		// ERROR is written even when empty and carries the row's messages so far, since the same
		// table is passed back in for each column.
		cellValue.put("ERROR", errorMsg);

		return cellValue;
	}

	public void init() throws RemoteException, MXException {

		// Rebuilt on every read, so repeated imports don't accumulate entries.
		ExcelColumn = new ArrayList<String>();
		ExcelColumn.add("電號");
		ExcelColumn.add("表號");
		ExcelColumn.add("契約種類");
		ExcelColumn.add("段別");
		ExcelColumn.add("已移除註記");
		ExcelColumn.add("電表型式");
		ExcelColumn.add("編輯狀態");
		ExcelColumn.add("完整表號");

	}

	/**
	 * 將Cell資料讀成String 格式
	 *
	 * @param cell
	 * @return String對象
	 */

	public static String getCellValueAsString(Cell cell) {

		// Stays null for a null cell, an error cell, or a formula whose cached result is neither
		// numeric nor string.
		String strCellValue = null;

		if (cell != null) {

			switch (cell.getCellType()) {

			case Cell.CELL_TYPE_STRING:

				strCellValue = cell.toString();

				break;

			case Cell.CELL_TYPE_NUMERIC:

				// Date-formatted numbers come out as dd/MM/yyyy.
				if (DateUtil.isCellDateFormatted(cell)) {

					SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

					strCellValue = dateFormat.format(cell.getDateCellValue());

				} else {

					Double value = cell.getNumericCellValue();

					// longValue drops the fraction, so 12.7 becomes "12".
					Long longValue = value.longValue();

					strCellValue = longValue.toString();

				}

				break;

			case Cell.CELL_TYPE_FORMULA:

				switch (cell.getCachedFormulaResultType()) {

				// Numeric formula results are truncated the same way, with no date check.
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

				// Yields "true" or "false".
				strCellValue = new Boolean(cell.getBooleanCellValue()).toString();

				break;

			}
		}

		return strCellValue;
	}

	/**
	 * 取得Excel 欄位各Column名稱
	 *
	 */
	private void setReadExcelColNum(HSSFWorkbook wb) throws IOException, MXSystemException, MXException {

		ColumnNm = new HashMap<String, HashMap<String, Integer>>();

		// 获取第一个工作表
		HSSFSheet mainSht = wb.getSheetAt(0);

		if (mainSht == null) {
			Object[] params = { 0 };
			throw new MXApplicationException("CustomMsg", "nosheetdata", params);
		}

		// 取得Excel欄位各Column名稱 存入ColumnNm 中 , key=欄位名稱
		// value=index , 從0起
		HSSFRow row = mainSht.getRow(0);

		// The header cells must sit in adjacent columns starting at 0, because only the first
		// totalCln indexes are scanned and each cell is dereferenced.
		int totalCln = row.getPhysicalNumberOfCells();

		HashMap<String, Integer> columnIndexes = new HashMap<String, Integer>();
		for (int j = 0; j < EXCEL_COL_NAME_ZH_ASSET.length; j++) {
			for (int i = 0; i < totalCln; i++) {
				// Matching ignores case, and the cell's own text becomes the key; with duplicate
				// headers the leftmost column wins, for example 編輯狀態 in column 6 maps to 6.
				if (row.getCell(i).toString().equalsIgnoreCase(EXCEL_COL_NAME_ZH_ASSET[j])) {
					columnIndexes.put(row.getCell(i).toString(), new Integer(i));
					break;
				}
			}
		}

		ColumnNm.put(DATA_COLUMN_KEY_STR, columnIndexes);
		if (myLogger.isDebugEnabled()) {
			myLogger.debug("CustPersonImpBean SetReadExcelColNum ColumnNm===>" + columnIndexes.size());
		}

	}

	/**
	 * record imp history
	 */
	public void RecordImpHist() throws MXException, RemoteException, Exception {
		Date date = new Date();
		// The 12-hour time with an AM/PM marker goes to the record along with the login name.
		String strDateFormat = "hh:mm:ss a";
		DateFormat dateFormat = new SimpleDateFormat(strDateFormat);
		String formattedDate = dateFormat.format(date);
		ExpAssetRecord ei = new ExpAssetRecord();
		File fTemp = ei.getTempFile();
		ExpAssetRecord eixls = new ExpAssetRecord(fTemp.getAbsolutePath());
		MboSetRemote TmpImpSet = app.getDataBean("dummyimportline_table").getMboSet();
		// The file name uses underscores in the time, because colons are not allowed in Windows
		// file names: asset_record_yyyy-MM-dd HH_mm_ss.xls.
		strDateFormat = "yyyy-MM-dd HH_mm_ss";
		dateFormat = new SimpleDateFormat(strDateFormat);
		String savefiletime = dateFormat.format(date);

		eixls.writeToExcel(TmpImpSet, ("C:\\asset_record_" + savefiletime + ".xls"), ui.getLoginUserName(), formattedDate);
	}

	/**
	 * 執行 import 動作要hook 此 Method
	 */
	public int refresh() throws MXException, RemoteException, Exception {
		int x = 0;
		MboSetRemote TmpImpSet = app.getDataBean("dummyimportline_table").getMboSet();
		// The checks run in order: row errors from the upload first, then an import already
		// executed, then an empty staging set.
		if (failCnt > 0) {
			throw new MXApplicationException("CustomMsg", "uploaddataerr");
		} else {
			if (b_exeuRealImp) {
				// 有資料才進行動作
				if (!TmpImpSet.isEmpty()) {
					myLogger.debug("Start");

					int errorCnt = ((CustAssetImpSet) TmpImpSet).execImpLoc();
					boolean containsWarnings = TmpImpSet.hasWarnings();
					if (!containsWarnings) {
						// Example: 10 staging rows with errorCnt 3 give {10, 7, 3}.
						Object[] param = { TmpImpSet.count(), TmpImpSet.count() - errorCnt, errorCnt };
						clientSession.addWarning(new MXApplicationException("CustomMsg", "importstatus", param));
					}

					app.getDataBean("dummyimportline_table").refreshTable();
					app.getDataBean("dummyimportline_table").fireStructureChangedEvent();
					// The flag is cleared before the history steps, so even if one of them throws,
					// a second refresh reports alreadyexecuteimp.
					b_exeuRealImp = false;

					// 重新整理
					refreshTable();

					// 將匯入結果做紀錄
					RecordImpHist();
					// valData follows this order, so index 9 is IMPSTATUS.
					String[] attrs = { "COMP_METER_NUM", "CONTRACT_TYPE", "ELECT_NUM", "METER_NUM", "METER_TYPE",
							"OPER_TYPE", "REMOVEMARK", "SECTOR", "SITEID", "IMPSTATUS" };
					MboSetRemote Asset_His = null;
					MboRemote Insert_Asset = null;
					// One timestamp is taken per run, so all history rows from this refresh share
					// the same IMPTIME.
					Date date = new Date();
					String strTimeFormat = "yyyy-MM-dd HH:mm:ss";
					DateFormat timeFormat = new SimpleDateFormat(strTimeFormat);
					String formattedTime = timeFormat.format(date);

					// The history set uses the client session's user, not the system user in ui.
					Asset_His = server.getMboSet("ZZ_ASSETIMPORTHISTORY", clientSession.getUserInfo());
					while (TmpImpSet.getMbo(x) != null) {
						MboRemote asset_get = TmpImpSet.getMbo(x);
						MboValueData[] valData = asset_get.getMboValueData(attrs);
						// Only rows whose IMPSTATUS contains "成功" are copied into history.
						if (valData[9].getData().indexOf("成功") != -1) {

							Insert_Asset = Asset_His.add();
							// Plain setValue calls, without the flags used elsewhere, so normal
							// field validation applies.
							Insert_Asset.setValue("COMP_METER_NUM", valData[0].getData());
							Insert_Asset.setValue("CONTRACT_TYPE", valData[1].getData());
							Insert_Asset.setValue("ELECT_NUM", valData[2].getData());
							Insert_Asset.setValue("METER_NUM", valData[3].getData());
							Insert_Asset.setValue("METER_TYPE", valData[4].getData());
							Insert_Asset.setValue("OPER_TYPE", valData[5].getData());
							Insert_Asset.setValue("REMOVEMARK", valData[6].getData());
							Insert_Asset.setValue("SECTOR", valData[7].getData());
							Insert_Asset.setValue("SITEID", valData[8].getData());
							Insert_Asset.setValue("IMPTIME", formattedTime);
						}

						x++;
					}
					// A save happens only when at least one row was added.
					if (Asset_His.toBeSaved()) {
						Asset_His.save();
					}
					Asset_His.close();

				} else {
					throw new MXApplicationException("CustomMsg", "norownoimp");
				}
			} else {
				throw new MXApplicationException("CustomMsg", "alreadyexecuteimp");
			}
		}
		return 1;
	}

}
