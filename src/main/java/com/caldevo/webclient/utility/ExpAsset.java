/*
 * Serves the selected assets with their location, ZZ_ attributes and HES code, with headers in row
 * 0 and no title.
 */
package com.caldevo.webclient.utility;

/**
 * ExpAsset.jsp: the initial data of the assets.
 */
public class ExpAsset extends ExpAssetPage {
	public ExpAsset() {
		super("ExpAsset.xls", null, new String[] { "完整表號", "電號", "契約種類", "段別", "已移除註記", "電表型式", "HES代號" },
				new String[] { "ASSETNUM", "LOCATION", "ZZ_CONTRACT_KIND", "ZZ_SECTOR", "ZZ_REMOVEMARK", "ZZ_METERTYPE", "ZZ_HES_CODE" });
	}
}
