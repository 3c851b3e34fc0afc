/* Stand-in for the host's bean of a work order's task table. */
package psdi.webclient.beans.workorder;

import psdi.webclient.system.beans.DataBean;

public class WOTasksBean extends DataBean
{
}
