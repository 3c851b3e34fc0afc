/* Stand-in for the host's bean of an asset's meter table. */
package psdi.webclient.beans.asset;

import psdi.webclient.system.beans.DataBean;

public class AssetMetersBean extends DataBean
{
}
