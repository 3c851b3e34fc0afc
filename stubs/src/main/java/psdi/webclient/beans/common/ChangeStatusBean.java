/*
 * Stand-in for the host's change-status dialog: a record of its own (STATUS, the new status) over
 * the app's current record; OK writes the new status into that record, refusing a status that is
 * not in the record's status list (ATTRIBUTELIST of its STATUS, the rows of its status domain).
 */
package psdi.webclient.beans.common;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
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
		MboRemote record = app.getAppBean().getMbo();
		MboSetRemote statuses = record.getList("status");
		if (statuses != null)
		{
			boolean found = false;
			for (MboRemote status = statuses.moveFirst(); status != null && !found; status = statuses.moveNext())
			{
				found = status.getString("value").equals(getString("status"));
			}
			if (!found)
			{
				throw new MXApplicationException("system", "invalidstatus", new Object[] { getString("status") });
			}
		}
		record.setValue("status", getString("status"));
		return 1;
	}

	/** The new status is saved with the app's record. */
	@Override
	public void save() throws MXException
	{
		app.getAppBean().save();
	}
}
