/* Stand-in for the host's dialog bean that picks several locations. */
package psdi.webclient.beans.common;

import psdi.webclient.system.beans.DataBean;

public class SelectMoreLocationsBean extends DataBean
{
}
