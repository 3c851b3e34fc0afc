/* Stand-in for the host's record of an object without a table. */
package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

public interface NonPersistentMboRemote extends MboRemote
{
	/** Marks the record as new (or not). */
	public void setNewMbo(boolean isNew) throws MXException, RemoteException;
}
