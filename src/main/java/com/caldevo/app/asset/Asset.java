/*
 * Gives AssetSet's rows PlusDAsset's behaviour; it adds no members of its own.
 */
package com.caldevo.app.asset;

import psdi.mbo.MboSet;
import psdi.plusd.app.asset.PlusDAsset;

/**
 * The customer's asset: a meter asset with the customer's ZZ_ attributes.
 */
public class Asset extends PlusDAsset {
	public Asset(MboSet ms) {
		super(ms);
	}
}
