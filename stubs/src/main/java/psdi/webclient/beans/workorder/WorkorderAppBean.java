/* Stand-in for the host's app bean of the work order tracking application. */
package psdi.webclient.beans.workorder;

public class WorkorderAppBean extends WOAppBean
{
}
