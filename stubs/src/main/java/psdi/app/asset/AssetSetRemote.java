/* Stand-in for the host's set of assets. */
package psdi.app.asset;

import psdi.mbo.MboSetRemote;

public interface AssetSetRemote extends MboSetRemote
{
}
