/*
 * Runs the sampling group update from a dialog. The empty-only and background choices are read
 * from the dialog's second section and passed to the sampling group set before the update runs. A
 * foreground run shows the set's warnings, saves and redraws the group table. A background run
 * only closes the dialog.
 */
package psdi.plusd.webclient.beans.asset;

import java.rmi.RemoteException;

import psdi.plusd.app.asset.PlusDMeterGroupSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

public class PlusDDefineMeterSampDialogBean extends DataBean
{
	public int sample() throws MXException, RemoteException
	{
		DataBean sgdb = app.getDataBean("plusdsampg");
		PlusDMeterGroupSetRemote msgset = (PlusDMeterGroupSetRemote)sgdb.getMboSet();
		// check boolean values on form
		msgset.setEmptyOnly(app.getDataBean("plusdsampg_sec2").getMbo().getBoolean("npempty"));
		msgset.setAsync(app.getDataBean("plusdsampg_sec2").getMbo().getBoolean("npbackground"));
		
		// update the sampling groups
		msgset.runUpdateSamplingGroups();
		
		// check if this is a client or server asynch update
		if(!msgset.isAsync())
		{
			clientSession.addMXWarnings(msgset.getWarnings());
			clientSession.handleMXWarnings(false);
			save();
			sgdb.refreshTable();
		}
		else
		{
			WebClientRuntime.sendEvent(new WebClientEvent("dialogclose", app.getCurrentPageId(), null, clientSession));
		}
		
		return 1;
	}
}
