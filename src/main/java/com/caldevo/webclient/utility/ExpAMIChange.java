/*
 * Serves assets as an AMI change sheet with a title row; the new-meter, removed-meter and
 * change-type columns stay blank.
 */
package com.caldevo.webclient.utility;

/**
 * ExpAMIChange.jsp: the assets as rows of the AMI meter change import sheet (its headers in row 1),
 * the change itself left to fill in.
 */
public class ExpAMIChange extends ExpAssetPage {
	public ExpAMIChange() {
		super("ExpAMIChange.xls", "AMI異動資料", new String[] { "電號", "電表表號", "更新電表表號", "移除電表表號", "異動別", "設備異動時間" },
				new String[] { "LOCATION", "ASSETNUM", null, null, null, "ZZ_CHANGEDATE" });
	}
}
