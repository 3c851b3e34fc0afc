/*
 * Stages the rows of an import sheet as ZZ_ASSETIMP rows, then applies them to ASSET and LOCATIONS
 * records. The three ...ImportListByExcel methods map sheet headers to staged attributes through
 * stage, which saves the staged rows. The three exec methods each run apply over the whole set
 * with their own Change. That Change checks one row and writes to freshly queried asset and
 * location sets. apply records each outcome in IMPSTATUS and saves the staged set last, so staging
 * must come before applying.
 */
package com.caldevo.app.virtual;

import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The staged rows of an asset import sheet (object ZZ_ASSETIMP): the import dialogs show them for
 * review, then apply them to the assets and locations. Each applied row gets IMPSTATUS 成功, or
 * 失敗 with the reason.
 */
public class CustAssetImpSet extends MboSet {
	/** Sheet header -> staged attribute, of the meter, HES code and AMI meter change sheets. */
	static final String[][] ASSET_COLS = { { "電號", "ELECT_NUM" }, { "表號", "METER_NUM" }, { "契約種類", "CONTRACT_TYPE" }, { "段別", "SECTOR" },
			{ "已移除註記", "REMOVEMARK" }, { "電表型式", "METER_TYPE" }, { "編輯狀態", "OPER_TYPE" }, { "完整表號", "COMP_METER_NUM" }, { "種類", "LOC_TYPE" },
			{ "ERROR", "ERROR" } };
	/**
	 * In each pair, index 0 is the header looked up in a sheet row's cell map and index 1 is the
	 * staged attribute it fills; a header missing from the sheet stages an empty string.
	 */
	static final String[][] HES_COLS = { { "電號", "ELECT_NUM" }, { "電表表號", "METER_NUM" }, { "HES代號", "HES_CODE" }, { "異動別", "OPER_TYPE" },
			{ "ERROR", "ERROR" } };
	static final String[][] AMI_COLS = { { "電號", "ELECT_NUM" }, { "電表表號", "METER_NUM" }, { "更新電表表號", "NEW_METER_NUM" },
			{ "移除電表表號", "REMOVE_METER_NUM" }, { "異動別", "OPER_TYPE" }, { "設備異動時間", "CHANGEDATE" }, { "ERROR", "ERROR" } };

	/** What applies one staged row: null when it is done, else the reason it is not. */
	private interface Change {
		/**
		 * A Change reports its own checks as reason text instead of throwing, so a failed check
		 * marks that row and the loop goes on.
		 */
		String apply(MboRemote line) throws MXException, RemoteException;
	}

	public int NewImportListByExcel(Hashtable<String, Hashtable<String, String>> readedData) throws MXException, RemoteException {
		return stage(readedData, ASSET_COLS);
	}

	public int HESImportListByExcel(Hashtable<String, Hashtable<String, String>> readedData) throws MXException, RemoteException {
		return stage(readedData, HES_COLS);
	}

	public int AMIImportListByExcel(Hashtable<String, Hashtable<String, String>> readedData) throws MXException, RemoteException {
		return stage(readedData, AMI_COLS);
	}

	/** Adds and saves one staged row per sheet row, in the sheet's order (the keys are row numbers). */
	private int stage(Hashtable<String, Hashtable<String, String>> readedData, String[][] cols) throws MXException, RemoteException {
		// Keys compare as integers, so row "10" follows "9" instead of "1" as it would in a string
		// sort; a key that is not a number makes parseInt throw.
		List<String> keys = new ArrayList<String>(readedData.keySet());
		keys.sort(new Comparator<String>() {
			public int compare(String a, String b) {
				return Integer.parseInt(a) - Integer.parseInt(b);
			}
		});
		for (String key : keys) {
			Hashtable<String, String> cells = readedData.get(key);
			MboRemote line = addAtEnd();
			for (String[] col : cols) {
				String value = cells.get(col[0]);
				line.setValue(col[1], value == null ? "" : value, NOACCESSCHECK);
			}
		}
		// One save covers all added rows; the return value is the number of sheet rows staged.
		save();
		return keys.size();
	}

	/**
	 * Meter rows: A adds the asset (COMP_METER_NUM) at its location (ELECT_NUM), and the location
	 * when there is none; U updates the asset's contract, sector, removed mark and meter type; D
	 * deletes the asset.
	 */
	public int execImpLoc() throws MXException, RemoteException {
		return apply(new Change() {
			public String apply(MboRemote line) throws MXException, RemoteException {
				String assetnum = line.getString("COMP_METER_NUM");
				String action = line.getString("OPER_TYPE").toUpperCase();
				// The number is checked before any query, so a blank number fails the row for A, U
				// and D alike.
				if (assetnum.isEmpty()) {
					return "完整表號空白";
				}
				MboSetRemote assets = assets(assetnum, null);
				// For A, the asset must not exist at any location. The location is matched
				// ignoring case and is created with the row's LOC_TYPE as TYPE only when it is
				// missing, then saved at once.
				if (action.equals("A")) {
					if (!assets.isEmpty()) {
						return "表號已存在";
					}
					MboSetRemote locations = MXServer.getMXServer().getMboSet("LOCATIONS", getUserInfo());
					SqlFormat sql = new SqlFormat(getUserInfo(), "UPPER(LOCATION) = UPPER(:1)");
					sql.setObject(1, "LOCATIONS", "LOCATION", line.getString("ELECT_NUM"));
					locations.setWhere(sql.format());
					if (locations.isEmpty()) {
						MboRemote location = locations.add();
						location.setValue("LOCATION", line.getString("ELECT_NUM").toUpperCase(), NOACCESSCHECK);
						location.setValue("TYPE", line.getString("LOC_TYPE"), NOACCESSCHECK);
						locations.save();
					}
					// After the add, the A path falls through to the shared block below, which
					// sets the ZZ_ attributes on the set's first row and saves.
					MboRemote asset = assets.add();
					asset.setValue("ASSETNUM", assetnum.toUpperCase(), NOACCESSCHECK);
					asset.setValue("LOCATION", line.getString("ELECT_NUM").toUpperCase(), NOACCESSCHECK);
				} else if (action.equals("U") || action.equals("D")) {
					if (assets.isEmpty()) {
						return "資料不存在";
					}
					// D deletes every asset that matches the number, ignoring case, and returns
					// before the attribute block.
					if (action.equals("D")) {
						assets.deleteAll();
						assets.save();
						return null;
					}
				} else {
					return "請輸入A,U或D";
				}
				MboRemote asset = assets.getMbo(0);
				asset.setValue("ZZ_CONTRACT_KIND", line.getString("CONTRACT_TYPE"), NOACCESSCHECK);
				asset.setValue("ZZ_SECTOR", line.getString("SECTOR"), NOACCESSCHECK);
				asset.setValue("ZZ_REMOVEMARK", line.getString("REMOVEMARK"), NOACCESSCHECK);
				asset.setValue("ZZ_METERTYPE", line.getString("METER_TYPE"), NOACCESSCHECK);
				assets.save();
				return null;
			}
		});
	}

	/** HES code rows: NEW gives the asset at the location its first HES code, UPDATE replaces it. */
	public int execImpHES_Change() throws MXException, RemoteException {
		return apply(new Change() {
			public String apply(MboRemote line) throws MXException, RemoteException {
				MboSetRemote assets = assets(line.getString("METER_NUM"), line.getString("ELECT_NUM"));
				MboRemote asset = assets.getMbo(0);
				if (asset == null) {
					return "無符合電號及表號資料";
				}
				// NEW must find no HES code, and any other OPER_TYPE must find an existing one.
				// For example, NEW on an asset that has a code gives true != false, so the row
				// fails as already present.
				if (line.getString("OPER_TYPE").equals("NEW") != asset.isNull("ZZ_HES_CODE")) {
					return asset.isNull("ZZ_HES_CODE") ? "此筆HES資料尚未建立" : "此筆HES資料已存在";
				}
				asset.setValue("ZZ_HES_CODE", line.getString("HES_CODE"), NOACCESSCHECK);
				assets.save();
				return null;
			}
		});
	}

	/**
	 * AMI meter change rows, each at the change time: NEW adds the meter at the location, UPDATE
	 * takes the meter out of the location and puts the new meter (NEW_METER_NUM) in, REMOVE takes
	 * the meter out. A meter taken out has no location and the removed mark Y.
	 */
	public int execImpAMI_Change() throws MXException, RemoteException {
		return apply(new Change() {
			public String apply(MboRemote line) throws MXException, RemoteException {
				String action = line.getString("OPER_TYPE");
				Date changeDate;
				try {
					// Slashes, dots and backslashes become dashes first, so a date written with
					// any of these separators parses with the dash pattern; text that still does
					// not fit fails the row.
					changeDate = new SimpleDateFormat("yyyy-M-d H:mm:ss").parse(line.getString("CHANGEDATE").replaceAll("[-/.\\\\]", "-"));
				} catch (ParseException e) {
					return "日期格式不正確";
				}
				// NEW looks the meter up at any location, because it must not exist anywhere;
				// UPDATE and the other types need it at the row's ELECT_NUM.
				MboSetRemote assets = assets(line.getString("METER_NUM"), action.equals("NEW") ? null : line.getString("ELECT_NUM"));
				// Any OPER_TYPE other than NEW or UPDATE leaves newMeter null and so acts as a
				// removal.
				String newMeter = action.equals("NEW") ? line.getString("METER_NUM") : action.equals("UPDATE") ? line.getString("NEW_METER_NUM") : null;
				// NEW needs an empty set and every other type needs a found asset; for example,
				// UPDATE with no match gives false != true and fails.
				if (action.equals("NEW") != assets.isEmpty()) {
					return action.equals("NEW") ? "表號已存在" : "電表電號資料不存在";
				}
				if (action.equals("UPDATE") && !assets(newMeter, null).isEmpty()) {
					return "表號已存在";
				}
				// The old meter keeps its record but loses its location, and the change time is
				// written on both the old and the new meter.
				if (!action.equals("NEW")) {
					MboRemote old = assets.getMbo(0);
					old.setValueNull("LOCATION", NOACCESSCHECK);
					old.setValue("ZZ_REMOVEMARK", "Y", NOACCESSCHECK);
					old.setValue("ZZ_CHANGEDATE", changeDate, NOACCESSCHECK);
				}
				if (newMeter != null) {
					MboRemote asset = assets.add();
					asset.setValue("ASSETNUM", newMeter.toUpperCase(), NOACCESSCHECK);
					asset.setValue("LOCATION", line.getString("ELECT_NUM").toUpperCase(), NOACCESSCHECK);
					asset.setValue("ZZ_CHANGEDATE", changeDate, NOACCESSCHECK);
				}
				assets.save();
				return null;
			}
		});
	}

	/** Applies each staged row, writes its IMPSTATUS and saves them; returns the rows that failed. */
	private int apply(Change change) throws MXException, RemoteException {
		int failed = 0;
		MboRemote line;
		// Rows are read until getMbo returns null. Each Change saves its own asset and location
		// sets, so those writes persist row by row while the IMPSTATUS values wait for the save
		// below.
		for (int i = 0; (line = getMbo(i)) != null; i++) {
			String error = change.apply(line);
			line.setValue("IMPSTATUS", error == null ? "成功" : "失敗:" + error, NOACCESSCHECK);
			if (error != null) {
				failed++;
			}
		}
		save();
		return failed;
	}

	/** The assets of this number, at this location when one is given, ignoring case as the import checks do. */
	private MboSetRemote assets(String assetnum, String location) throws MXException, RemoteException {
		MboSetRemote assets = MXServer.getMXServer().getMboSet("ASSET", getUserInfo());
		// Both sides are upper-cased, so "ab1" and "AB1" select the same asset.
		SqlFormat sql = new SqlFormat(getUserInfo(), "UPPER(ASSETNUM) = UPPER(:1)" + (location == null ? "" : " AND UPPER(LOCATION) = UPPER(:2)"));
		sql.setObject(1, "ASSET", "ASSETNUM", assetnum);
		sql.setObject(2, "ASSET", "LOCATION", location);
		assets.setWhere(sql.format());
		return assets;
	}
}
