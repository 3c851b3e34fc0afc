/* Stand-in for the host's app bean of the service request (ticket) applications. */
package psdi.webclient.beans.servicedesk;

import java.rmi.RemoteException;

import psdi.app.ticket.TicketRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;

public class TicketAppBean extends AppBean
{
	/** Opens the ticket for edit history. */
	public int EDITHIST() throws MXException, RemoteException
	{
		((TicketRemote) getMbo()).setTicketInEditHist(true);
		return 1;
	}
}
