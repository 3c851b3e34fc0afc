/* Stand-in for the host's app bean of the asset applications. */
package psdi.webclient.beans.asset;

import psdi.webclient.system.beans.AppBean;

public class AssetAppBean extends AppBean
{
}
