/*
 * Serves assets as an HES code sheet: location, meter and current HES code, with 異動別 left blank.
 */
package com.caldevo.webclient.utility;

/**
 * ExpHESChange.jsp: the assets as rows of the HES code import sheet, 異動別 left to fill in.
 */
public class ExpHESChange extends ExpAssetPage {
	public ExpHESChange() {
		super("ExpHESChange.xls", null, new String[] { "電號", "電表表號", "HES代號", "異動別" }, new String[] { "LOCATION", "ASSETNUM", "ZZ_HES_CODE", null });
	}
}
