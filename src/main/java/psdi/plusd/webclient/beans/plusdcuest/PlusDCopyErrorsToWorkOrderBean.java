/*
 * Copies the selected estimate detail lines into the master work order's work plan and records a
 * per-line error flag and message. The estimate control is reached two owners up from the current
 * detail. The master work order and its work plan settings come from that control. Tasks are
 * created on the work order before any line is copied. Auto-created tasks are added too when the
 * CUECREATETASK setting is on for the version's org or site. Results are saved before any error is
 * reported, so the flags persist even when the user sees a failure.
 */
package psdi.plusd.webclient.beans.plusdcuest;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;

import psdi.mbo.MboRemote;
import psdi.plusd.app.plusdcuest.PlusDEstControlRemote;
import psdi.plusd.app.plusdcuest.PlusDEstDetailRemote;
import psdi.plusd.app.plusdcuest.PlusDEstDetailSetRemote;
import psdi.plusd.app.plusdcuest.PlusDEstVersion;
import psdi.plusd.app.workorder.PlusDWO;
import psdi.plusd.common.mbo.MboSetIterator;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.MultiselectDataBean;
import psdi.webclient.system.controller.WebClientEvent;

public class PlusDCopyErrorsToWorkOrderBean extends MultiselectDataBean
{
	public void copytoworkorder() throws RemoteException, MXException
	{
		DataBean viewhistoryDb = app.getDataBean("viewhist_viewhist_history_EstStatustbl");
		WebClientEvent event = clientSession.getCurrentEvent();
		int error = 0;
		int copied = 0;
		Vector selectionVector = getMboSet().getSelection();
		MboRemote workPlanSettings;
		PlusDEstDetailSetRemote estDetSet = null;
		// Assumes the current detail's owner's owner is the estimate control. The cast fails
		// otherwise.
		PlusDEstControlRemote controlMbo = (PlusDEstControlRemote) this.getMbo().getOwner().getOwner();
		PlusDWO masterWO = (PlusDWO) controlMbo.getWO(controlMbo.getString("masterwonum"), controlMbo.getString("siteid"), -1);
		workPlanSettings = masterWO.getWorkPlanEditSettings();
		int estVersion = this.getMbo().getInt("estversion");
		// Loads the history version whose number matches the current detail's estversion. It takes
		// the first match, which is expected to be unique per request and org.
		PlusDEstVersion mbodata = (PlusDEstVersion) controlMbo.getMboSet("$HISTORYVERSION", "PLUSDESTVERSION", "requestnum=:requestnum and orgid=:orgid and estversion=" + estVersion).getMbo(0);
		PlusDEstDetailRemote detail;
		boolean createAutoTasks = mbodata.getMboServer().getMaxVar().getBoolean("CUECREATETASK", mbodata.getOrgSiteForMaxvar("CUECREATETASK"));
		// With nothing selected, no tasks are created and nothing is saved or shown.
		if (selectionVector.size() != 0)
		{
			mbodata.createWOTasks(controlMbo);
			if(createAutoTasks){
				mbodata.createWOTasksForAutoCreateTasks(controlMbo);
				// Auto task creation may change the control record, so it is fetched again from
				// the version's owner set.
				controlMbo = (PlusDEstControlRemote) mbodata.getOwner().getThisMboSet().getMbo(0);
			}
			
			Integer acceptedVersion = controlMbo.getInt("acceptedversion");
			if(acceptedVersion != null){
				// Holds the accepted version's unprocessed material, labour, tool and service
				// lines, passed to each copy as reference data.
				estDetSet = (PlusDEstDetailSetRemote) controlMbo.getMboSet("$ACCEPTEDDETAILSMTL", "PLUSDESTDETAIL", " plusdestdetail.recordtype in ('MTL','LBR','TOOL','SRV') and requestnum=:requestnum and orgid=:orgid and siteid=:siteid and processcode=0 and estversion=" + acceptedVersion);
			}

			for (Enumeration selected = selectionVector.elements(); selected.hasMoreElements();)
			{
				detail = (PlusDEstDetailRemote) selected.nextElement();

				// Lines whose record type contains DELETE are skipped and not counted. For
				// example, with three selected lines where one is a DELETE and one fails, copied
				// is 2 and error is 1.
				if (!detail.getString("recordtype").contains("DELETE"))
				{
					copied++;
					try
					{
						detail.copyToWorkPlan(workPlanSettings, estDetSet, mbodata);
						detail.setValue("errorflag", 0);
						detail.setValueNull("errormessage");
					}
					catch (MXException e)
					{
						detail.setValue("errorflag", 1);
						detail.setValue("errormessage", e.getMessage());
						e.printStackTrace();
						error++;
					}
				}
			}
			if (copied > 0)
			{
				MboSetIterator mboiterator = new MboSetIterator(getMboSet());
				boolean haserror = false;
				// Scans the whole detail set, not only the selection, and stops at the first
				// flagged line. The owner's error flag is cleared only when no line in the set is
				// flagged.
				while (mboiterator.hasNext() && !haserror)
				{
					MboRemote mboremote = (MboRemote) mboiterator.next();
					if (mboremote.getInt("errorflag") == 1)
					{
						haserror = true;
					}
				}
				if (!haserror)
				{
					getMboSet().getOwner().setValue("errorflag", 0);
				}
				getMboSet().save();
				controlMbo = (PlusDEstControlRemote) mbodata.getOwner().getThisMboSet().getMbo(0);
				controlMbo.getThisMboSet().save();
				viewhistoryDb.reset();
				// Thrown only after both saves and the history reset, so partial results are kept.
				// The success message appears only when every copied line succeeded.
				if (error > 0){
					throw new MXApplicationException("plusdcuest", "copyToWOWithErrors");
				}
				clientSession.showMessageBox(event, "plusdcuest", "copied", null);
			}
		}
	}
}
