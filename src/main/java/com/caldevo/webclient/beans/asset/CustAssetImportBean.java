package com.caldevo.webclient.beans.asset;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.UploadFile;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * Dialog bean that reads an uploaded .xls sheet (HSSF format). For each asset matched by ZZ_CN, it
 * sets ZZ_PD, ZZ_ETD and ZZ_ETA.
 */
public class CustAssetImportBean extends DataBean {
	
	MXLogger myLogger = MXLoggerFactory.getLogger("maximo.sql.LOCATION.LOCATIONS");
	/**
	 * Column names by cell position. init() fills the list, and readExcel indexes it from 0 to 11.
	 */
	List<String> ExcelColumn = null;	
	/**
	 * Set by the update pass when a row's ZZ_PD did not parse, and read by the pass after completion.
	 */
	boolean badDate = false;
		
	public int importdata() throws MXException, java.rmi.RemoteException {
		try{
			//讀取上傳檔
			Hashtable<String, Hashtable<String,String>> ReadedData = readExcel();
			myLogger.debug("ReadData==>" +ReadedData);
			Hashtable<String,String> insMap;
			// The file is read on every call. The update loop runs only in the pass where
			// runLongOp returns true.
			if(clientSession.runLongOp(this,"importdata")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");   
				badDate = false;
				if (ReadedData.size() > 0) {
					// Rows whose ZZ_CN matches no asset are skipped without notice. Only the first
					// matching asset is updated.
					for (String key : ReadedData.keySet()) {
						insMap = ReadedData.get(key);	
						MboSetRemote assetSet;
						assetSet = MXServer.getMXServer().getMboSet("ASSET",clientSession.getUserInfo());
						// Matching ignores case, and single quotes are doubled for the SQL
						// literal.
						assetSet.setWhere("UPPER(zz_cn) = UPPER('" + insMap.get("ZZ_CN").replace("'", "''") + "')");
						myLogger.debug("assetSet where ==>" +"UPPER(zz_cn) = UPPER('"+insMap.get("ZZ_CN") + "')");
						myLogger.debug("assetSet count==>" +assetSet.count());
						if(!assetSet.isEmpty()){
							MboRemote asset = assetSet.getMbo(0);							
							
							String pd = insMap.get("ZZ_PD");
							try {
								// ZZ_PD must be in yyyy/MM/dd form. ETD is PD plus 5 days and ETA
								// is PD plus 10 days, rolling over month ends. A parse failure
								// prints a stack trace and skips the row, and the import closes
								// with uploaddataerr instead of importsuccess.
								Date pdDate=sdf.parse(pd);
								Calendar etdCal=Calendar.getInstance();
								Calendar etaCal=Calendar.getInstance();
								etdCal.setTime(pdDate); 
								etaCal.setTime(pdDate); 
								etdCal.add(Calendar.DATE, 5);
								etaCal.add(Calendar.DATE, 10);
								Date etd=etdCal.getTime();
								Date eta=etaCal.getTime();
								myLogger.debug("PD==>" +pdDate);
								myLogger.debug("ETD==>" +etd);
								myLogger.debug("ETA==>" +eta);
								asset.setValue("ZZ_PD", pdDate, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
								asset.setValue("ZZ_ETD", etd, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
								asset.setValue("ZZ_ETA", eta, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
								// Each row is saved on its own, so rows saved earlier stay saved
								// if a later row fails.
								assetSet.save();
							} catch (ParseException e) {
								e.printStackTrace();
								badDate = true;
							}
							
						}
						assetSet.close();
					}
				}					

			}
			
			// The closing message is added only when the app set has no warnings.
			if (clientSession.hasLongOpCompleted()) { //check run long op is completed.
	            app.getAppBean().save();
	            boolean containsWarnings = app.getAppBean().getMboSet().hasWarnings();
	            if(!containsWarnings){				
	                clientSession.addWarning(new MXApplicationException("CustomMsg", badDate ? "uploaddataerr" : "importsuccess"));			
				}
	            WebClientRuntime.sendEvent(new WebClientEvent("dialogclose", app.getCurrentPageId(), null, clientSession)); 	               
				fireStructureChangedEvent(this);
	            fireStructureChangedEvent();
	        }
		}catch (IOException e) {
			throw new MXSystemException("system", "error", e);
		}
		app.getDataBean().refreshTable();
		return 1;
	}
	
	private Hashtable<String, Hashtable<String,String>>  readExcel() throws IOException, MXException, java.rmi.RemoteException {
		try {
			init();
			UploadFile file = (UploadFile)app.get("importfile");
			byte[] fileBytes = file.getFileOutputStream().toByteArray();		
			ByteArrayInputStream btIn = new ByteArrayInputStream(fileBytes);
			POIFSFileSystem fs = new POIFSFileSystem(btIn);
			HSSFWorkbook wb = new HSSFWorkbook(fs);
			Hashtable<String, Hashtable<String,String>> ExcelValue = new Hashtable<String, Hashtable<String,String>>();
			
			HSSFSheet sheet = wb.getSheetAt(0);
			// Starts at index 2, so the first two rows are headers. Runs to the last row; a blank
			// (missing) row in between is skipped.
			for (int i = 2; i <= sheet.getLastRowNum(); i++) {
				HSSFRow row = sheet.getRow(i);
				if (row == null) {
					continue;
				}
				Hashtable<String,String> cellValue = new Hashtable<String, String>();
				for(int j = 0; j <12; j++){
						String nowcellValue = "";
						if(null != row.getCell(j)){//避免空白欄位
							if (row.getCell(j).getCellType() == Cell.CELL_TYPE_NUMERIC && HSSFDateUtil.isCellDateFormatted(row.getCell(j))) {
								// A date cell is written as yyyy/MM/dd, the form importdata parses.
								nowcellValue = new SimpleDateFormat("yyyy/MM/dd").format(row.getCell(j).getDateCellValue());
							} else {
								// As a string cell, toString returns the cell's text.
								row.getCell(j).setCellType(Cell.CELL_TYPE_STRING);
								nowcellValue = row.getCell(j).toString();
							}
						}
						// Cells that are missing from the row are stored as "".
						cellValue.put(ExcelColumn.get(j), nowcellValue);
				 }
				// Keyed by row index as text. Hashtable iteration does not follow row order.
				ExcelValue.put(String.valueOf(i), cellValue);
		}		
		btIn.close();		
		return ExcelValue;
		} catch (Exception e) {
			throw new MXSystemException("iface", "ioerror", e);
		}
	}	
	
	/**
	 * Must run before the sheet is read, because readExcel looks up names from this list.
	 */
	public void init() {
		ExcelColumn = new ArrayList< String>();
		ExcelColumn.add("ZZ_TYPECLASS");
		ExcelColumn.add("ZZ_MODEL");
		ExcelColumn.add("ZZ_BM");
		ExcelColumn.add("ZZ_SOP");
		ExcelColumn.add("ZZ_CN");
		ExcelColumn.add("ZZ_PD");
		ExcelColumn.add("ZZ_EX_FDATE");
		ExcelColumn.add("ZZ_DATE_ATC");
		ExcelColumn.add("ZZ_TRANSPORT");
		ExcelColumn.add("ZZ_ETD");
		ExcelColumn.add("ZZ_ETA");
		ExcelColumn.add("ZZ_ATA");
		
	}
}
