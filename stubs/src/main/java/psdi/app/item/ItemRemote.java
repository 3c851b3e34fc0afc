/* Stand-in for the host's item. */
package psdi.app.item;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface ItemRemote extends MboRemote
{
	public boolean isConditionEnabled() throws MXException, RemoteException;
}
