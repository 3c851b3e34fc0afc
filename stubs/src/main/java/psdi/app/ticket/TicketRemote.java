/* Stand-in for the host's ticket (service request) business object. */
package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface TicketRemote extends MboRemote
{
	public boolean isTicketInEditHist() throws MXException, RemoteException;

	public void setTicketInEditHist(boolean editHist) throws RemoteException;
}
