package psdi.plusd.app.asset;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A meter sampling group.
 */
public interface PlusDMeterGroupRemote extends MboRemote
{
	/** When the next sampling run of the group starts. */
	public Date getNextScheduledDate() throws MXException, RemoteException;

	/** Starts the sampling run of the group. */
	public void startCronTask() throws MXException, RemoteException;

	/** Whether a sampling run of the group is already pending. */
	public boolean isScheduled() throws MXException, RemoteException;
}
