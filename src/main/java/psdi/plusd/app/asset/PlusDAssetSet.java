package psdi.plusd.app.asset;

import psdi.app.asset.AssetSet;
import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * The set of meter assets.
 */
public class PlusDAssetSet extends AssetSet
{
	@Override
	protected Mbo getMboInstance(MboSet ms)
	{
		return new PlusDAsset(ms);
	}
}
