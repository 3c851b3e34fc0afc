/* Stand-in for the host's set of assets (object ASSET). */
package psdi.app.asset;

import psdi.mbo.MboSet;

public class AssetSet extends MboSet implements AssetSetRemote
{
}
