/* Stand-in for the host's app bean of the service request (ticket) applications. */
package psdi.webclient.beans.servicedesk;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;

public class TicketAppBean extends AppBean
{
	/** Opens the edit history of the ticket: here the record is saved. */
	public int EDITHIST() throws MXException, RemoteException
	{
		return SAVE();
	}
}
