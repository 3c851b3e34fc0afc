/* Stand-in for the host's bean of the lines table of a purchase contract. */
package psdi.webclient.beans.contpurch;

import psdi.webclient.system.beans.DataBean;

public class ContractLineBean extends DataBean
{
}
