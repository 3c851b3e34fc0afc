/* Stand-in for the host's app bean of the work order applications. */
package psdi.webclient.beans.workorder;

import java.rmi.RemoteException;

import psdi.app.workorder.WORemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;

public class WOAppBean extends AppBean
{
	/** Opens the work order for edit history. */
	public int EDITHIST() throws MXException, RemoteException
	{
		((WORemote) getMbo()).setWOInEditHist(true);
		return 1;
	}
}
