/* Stand-in for the host's set of an object without a table (a dialog's records). */
package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

public interface NonPersistentMboSetRemote extends MboSetRemote
{
	/** Does the work of the dialog with its records. */
	public void execute() throws MXException, RemoteException;
}
