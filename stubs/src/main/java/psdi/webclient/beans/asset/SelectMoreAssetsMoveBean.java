/* Stand-in for the host's dialog bean that picks several assets to move. */
package psdi.webclient.beans.asset;

import psdi.webclient.system.beans.DataBean;

public class SelectMoreAssetsMoveBean extends DataBean
{
}
