/*
 * Writes the rows of a set into HSSF (.xls) workbooks in two forms. The import record reads the
 * template workbook at the path given to the constructor. It puts the user and time in row 0 and
 * the staged rows from row 2, below the header row that getTempFile writes in row 1. The page
 * export builds a fresh workbook and streams it to the caller. Both forms go through rows, which
 * reads each row's attributes as strings, and cells, which writes one string cell per value from
 * column 0.
 */
package com.caldevo.app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;

/**
 * Writes the rows of a set to an .xls workbook: the record of a meter import (who imported it,
 * when, and each staged row with its outcome), and the asset lists of the export pages.
 */
public class ExpAssetRecord {
	/** Headers and staged attributes of the import record, in the order of the meter sheet. */
	static final String[] RECORD_HEADERS = { "電號", "表號", "契約種類", "段別", "已移除註記", "電表型式", "編輯狀態", "完整表號", "種類", "匯入結果" };
	/**
	 * RECORD_ATTRS lines up with RECORD_HEADERS by position: column j of a record row holds the
	 * attribute under header j, so both arrays must keep the same length and order.
	 */
	static final String[] RECORD_ATTRS = { "ELECT_NUM", "METER_NUM", "CONTRACT_TYPE", "SECTOR", "REMOVEMARK", "METER_TYPE", "OPER_TYPE", "COMP_METER_NUM", "LOC_TYPE", "IMPSTATUS" };

	private String templatePath;

	public ExpAssetRecord() {
	}

	/** A writer that starts from the template workbook at this path. */
	public ExpAssetRecord(String path) {
		templatePath = path;
	}

	/** A new template of the import record in a temporary file: one sheet, its headers in row 1. */
	public File getTempFile() throws IOException {
		File file = File.createTempFile("asset_record", ".xls");
		// The file is removed when the JVM exits, so the template lasts only for this run.
		file.deleteOnExit();
		HSSFWorkbook wb = new HSSFWorkbook();
		cells(wb.createSheet().createRow(1), RECORD_HEADERS);
		try (OutputStream out = new FileOutputStream(file)) {
			wb.write(out);
		}
		return file;
	}

	/**
	 * The record of an import, saved to outPath: the template, the user and time in row 0, and the
	 * staged rows from row 2.
	 */
	public void writeToExcel(MboSetRemote set, String outPath, String userName, String timeText) throws Exception {
		HSSFWorkbook wb;
		// templatePath is set only by the one-argument constructor; with the no-argument one it is
		// null, and opening a null path fails.
		try (InputStream in = new FileInputStream(templatePath)) {
			wb = new HSSFWorkbook(in);
		}
		cells(wb.getSheetAt(0).createRow(0), new String[] { userName, timeText });
		rows(wb.getSheetAt(0), 2, set, RECORD_ATTRS);
		try (OutputStream out = new FileOutputStream(outPath)) {
			wb.write(out);
		}
	}

	/**
	 * A new workbook written to out: the title in row 0 when there is one, then the headers, then
	 * one row per row of the set. A null attribute leaves its column blank.
	 */
	public void writeToExcel(MboSetRemote set, String title, String[] headers, String[] attrs, OutputStream out) throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet();
		int r = 0;
		if (title != null) {
			cells(sheet.createRow(r++), new String[] { title });
		}
		cells(sheet.createRow(r++), headers);
		rows(sheet, r, set, attrs);
		wb.write(out);
	}

	private static void rows(HSSFSheet sheet, int first, MboSetRemote set, String[] attrs) throws Exception {
		MboRemote mbo;
		// Reads rows until getMbo returns null past the end; row i of the set lands on sheet row
		// first + i, so a first of 2 puts the set's first row on row 2.
		for (int i = 0; (mbo = set.getMbo(i)) != null; i++) {
			String[] values = new String[attrs.length];
			for (int j = 0; j < attrs.length; j++) {
				values[j] = attrs[j] == null ? "" : mbo.getString(attrs[j]);
			}
			cells(sheet.createRow(first + i), values);
		}
	}

	private static void cells(HSSFRow row, String[] values) {
		for (int j = 0; j < values.length; j++) {
			row.createCell(j).setCellValue(values[j]);
		}
	}
}
