/*
 * Makes every row this set loads or adds an Asset, so each row carries PlusDAsset's meter
 * behaviour.
 */
package com.caldevo.app.asset;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * The customer's set of assets (object ASSET): its rows are the customer's assets, which are meter
 * assets.
 */
public class AssetSet extends psdi.app.asset.AssetSet {
	@Override
	protected Mbo getMboInstance(MboSet ms) {
		return new Asset(ms);
	}
}
