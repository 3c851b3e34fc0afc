/* Stand-in for the host's app bean of the receiving application: purchase orders and their receipts. */
package psdi.webclient.beans.receipts;

import psdi.webclient.system.beans.AppBean;

public class ReceiptsAppBean extends AppBean
{
}
