/* Stand-in for the host's bean of a table whose rows a user selects. */
package psdi.webclient.system.beans;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSetRemote;
import psdi.util.MXException;

/**
 * OK passes the bean's whole set on, and only a non-persistent set does any work.
 */
public class MultiselectDataBean extends DataBean
{
	/** OK of the dialog: the rows go to execute(MboSetRemote), whose selection is what the user picked. */
	@Override
	public int execute() throws MXException, RemoteException
	{
		return execute(getMboSet());
	}

	/** A dialog's records: their set does the dialog's work on the rows picked. */
	public int execute(MboSetRemote selected) throws MXException, RemoteException
	{
		if (selected instanceof NonPersistentMboSetRemote)
		{
			((NonPersistentMboSetRemote) selected).execute();
		}
		return 1;
	}
}
