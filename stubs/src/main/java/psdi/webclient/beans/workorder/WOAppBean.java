/* Stand-in for the host's app bean of the work order applications. */
package psdi.webclient.beans.workorder;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;

public class WOAppBean extends AppBean
{
	/** Opens the edit history of the work order: here the record is saved. */
	public int EDITHIST() throws MXException, RemoteException
	{
		return SAVE();
	}
}
