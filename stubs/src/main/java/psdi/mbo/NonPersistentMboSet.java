/*
 * Stand-in for the host's set of an object without a table (MAXOBJECT.PERSISTENT = 0): the records
 * of a dialog; execute does the dialog's work.
 */
package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

public class NonPersistentMboSet extends MboSet implements NonPersistentMboSetRemote
{
	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new NonPersistentMbo(ms);
	}

	/** Checks each record; the sets of add-on objects do their dialog's work here. */
	public void execute() throws MXException, RemoteException
	{
		for (int i = 0; getMbo(i) != null; i++)
		{
			getMbo(i).validate();
		}
	}
}
