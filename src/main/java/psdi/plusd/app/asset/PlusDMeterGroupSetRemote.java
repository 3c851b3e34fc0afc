/*
 * Remote view of the meter group set: set the two flags, then call runUpdateSamplingGroups.
 */
package psdi.plusd.app.asset;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The meter sampling groups.
 */
public interface PlusDMeterGroupSetRemote extends MboSetRemote
{
	/** Only the groups without meters are recomputed. */
	public void setEmptyOnly(boolean emptyOnly) throws MXException, RemoteException;

	/** The groups are recomputed in the background. */
	public void setAsync(boolean async) throws MXException, RemoteException;

	/**
	 * True when runUpdateSamplingGroups recomputes on a background thread instead of in place.
	 */
	public boolean isAsync() throws MXException, RemoteException;

	/** Recomputes which meters belong to each sampling group. */
	public void runUpdateSamplingGroups() throws MXException, RemoteException;
}
