/*
 * Creates PlusDMeterGroup rows and recomputes each group's meters, either in place or on a
 * background thread. Set emptyOnly and async before calling runUpdateSamplingGroups. The async
 * path copies emptyOnly and this set's complete where clause into a new set of the same object,
 * which the thread updates and saves.
 */
package psdi.plusd.app.asset;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.logging.MXLoggerFactory;

/**
 * The meter sampling groups. Recomputing them in the background works on its own set of the same
 * groups and saves it when done.
 */
public class PlusDMeterGroupSet extends MboSet implements PlusDMeterGroupSetRemote
{
	private boolean emptyOnly;
	private boolean async;

	@Override
	protected Mbo getMboInstance(MboSet ms)
	{
		return new PlusDMeterGroup(ms);
	}

	public void setEmptyOnly(boolean emptyOnly)
	{
		this.emptyOnly = emptyOnly;
	}

	public void setAsync(boolean async)
	{
		this.async = async;
	}

	public boolean isAsync()
	{
		return async;
	}

	public void runUpdateSamplingGroups() throws MXException, RemoteException
	{
		// In place, nothing is saved here; the caller's save writes the changes.
		if (!async)
		{
			updateSamplingGroups();
			return;
		}
		final PlusDMeterGroupSet groups = (PlusDMeterGroupSet) MXServer.getMXServer().getMboSet(getName(), getUserInfo());
		groups.setWhere(getCompleteWhere());
		groups.setEmptyOnly(emptyOnly);
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					groups.updateSamplingGroups();
					groups.save();
				}
				catch (MXException | RemoteException e)
				{
					// Errors on the thread are only logged; the caller has already returned and
					// this set is unchanged.
					MXLoggerFactory.getLogger("application.PLUSD").error(e.getMessage(), e);
				}
			}
		}, "PLUSDSAMPLINGGROUPS").start();
	}

	private void updateSamplingGroups() throws MXException, RemoteException
	{
		for (int i = 0; getMbo(i) != null; i++)
		{
			((PlusDMeterGroup) getMbo(i)).updateMeters(emptyOnly);
		}
	}
}
