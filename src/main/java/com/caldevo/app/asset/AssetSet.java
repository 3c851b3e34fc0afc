package com.caldevo.app.asset;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.plusd.app.asset.PlusDAssetSet;

/**
 * The customer's set of assets (object ASSET). It keeps the meter asset set's work and makes its
 * rows the customer's assets.
 */
public class AssetSet extends PlusDAssetSet
{
	@Override
	protected Mbo getMboInstance(MboSet ms)
	{
		return new Asset(ms);
	}
}
