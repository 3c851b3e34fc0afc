/*
 * Stand-in for the host's change-status dialog: a record of its own (STATUS, the new status) over
 * the app's current record; OK writes the new status into that record.
 */
package psdi.webclient.beans.common;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class ChangeStatusBean extends DataBean
{
	@Override
	protected void initialize() throws MXException, RemoteException
	{
		if (getMbo() == null)
		{
			getMboSet().add();
		}
	}

	@Override
	public int execute() throws MXException, RemoteException
	{
		app.getAppBean().getMbo().setValue("status", getString("status"));
		return 1;
	}

	/** The new status is saved with the app's record. */
	@Override
	public void save() throws MXException
	{
		app.getAppBean().save();
	}
}
