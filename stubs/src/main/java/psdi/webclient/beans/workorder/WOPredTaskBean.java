/* Stand-in for the host's dialog bean that picks the predecessors of a work order task. */
package psdi.webclient.beans.workorder;

import psdi.webclient.system.beans.MultiselectDataBean;

public class WOPredTaskBean extends MultiselectDataBean
{
}
