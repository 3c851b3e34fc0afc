/*
 * Runs a compatible-unit estimate for the current estimate version from a dialog. initialize
 * refuses to open when there is no dialog row or no current version, or when the request, version,
 * station, parameter or compatible-unit row has unsaved changes. It then checks the version
 * status, stores the version's unique ID and fills in the background flag and the user's email.
 * performCUEstimation reads those two dialog fields and either hands the estimate to background
 * processing or runs it as a long operation, then saves, reloads the version table and reports the
 * result. On an MXException it uses the stored unique ID to undo the version data.
 */
package psdi.plusd.webclient.beans.plusdcuest;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import psdi.mbo.MboConstants;
import psdi.plusd.app.plusdcuest.PlusDEstControlRemote;
import psdi.plusd.app.plusdcuest.PlusDEstVersionRemote;
import psdi.util.BidiUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.controls.Tab;
import psdi.webclient.controls.Table;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.ResultsBean;
import psdi.webclient.system.controller.WebClientEvent;

public class PlusDCUEPerformEstimationBean extends DataBean
{
    /**
     * Set in initialize once the status check passes, and read only by the catch block of
     * performCUEstimation. That block finds the version in the current version set by this value,
     * so it still works after the table has been reset or moved. Stays 0 if initialize fails
     * before that point.
     */
    long estimateVersionUniqueId = 0;


    @Override
    protected void initialize() throws MXException, RemoteException
    {
        super.initialize();
        // The dialog's own row; its owner is the estimate request used at 492 and 504.
        if (getMbo() == null)
        {
            throw new MXApplicationException("plusdcuest", "noversion");
        }
        ResultsBean plusdcuestResBean = app.getResultsBean();
        DataBean versionBean = app.getDataBean("main_estreq_defparam_table");
        DataBean stationsBean = app.getDataBean("stations_stations_stationsstations_table");
        DataBean paramsBean = app.getDataBean("stnparamtable");
        DataBean compatibleBean = app.getDataBean("stations_stations_compatibleunits_detail_table");
        PlusDEstControlRemote request = (PlusDEstControlRemote) getMbo().getOwner();
        PlusDEstVersionRemote version = (PlusDEstVersionRemote) versionBean.getMbo();

        /**
         *  Check whether the user has unsaved modifications, as estimating with
         *  unsaved data is not allowed
         */
        if (version == null)
        {
            throw new MXApplicationException("plusdcuest", "noversion");
        }

        // The owner's modified flag is checked only when a results bean exists. Each other bean
        // counts only if both the bean and its current row exist, so an absent table never blocks
        // the estimate.
        if ((plusdcuestResBean != null && getMbo().getOwner().isModified())
                || (versionBean != null && versionBean.getMbo() != null && versionBean.getMbo().isModified())
                || (stationsBean != null && stationsBean.getMbo() != null && stationsBean.getMbo().isModified())
                || (paramsBean != null && paramsBean.getMbo() != null && paramsBean.getMbo().isModified())
                || (compatibleBean != null && compatibleBean.getMbo() != null && compatibleBean.getMbo().isModified())
        )
        {
            throw new MXApplicationException("plusdcuest", "notsaved");
        }

        /**
         *  Check whether the version status allows the estimate
         */
        version.checkVersionStatusToEstimate(request);

        // Store the estimate version UID for the rollback in case of an error

        estimateVersionUniqueId = version.getUniqueIDValue();


        // Both fields are made editable before they are set. The defaults are a foreground run and
        // the logged-in user's email, and refreshTable shows them in the dialog.
        getMbo().setFieldFlag("runbackground", MboConstants.READONLY, false);
        getMbo().setFieldFlag("toemailaddr", MboConstants.READONLY, false);
        getMbo().setValue("runbackground", false);
        getMbo().setValue("toemailaddr", clientSession.getUserInfo().getEmail());
        refreshTable();



    }

    public int performCUEstimation() throws MXException, RemoteException, SQLException
    {
        // Captured now because the closing message boxes are shown against this event.
        WebClientEvent event = clientSession.getCurrentEvent();
        PlusDCUEstimationAppBean plusdcuestAppBean = (PlusDCUEstimationAppBean) app.getAppBean();
        DataBean versionBean = clientSession.getDataBean("main_estreq_defparam_table");
        Table restbl  = null ;
        Tab showResultsTab = null ;

        try
        {
            PlusDEstControlRemote estControlRemote = (PlusDEstControlRemote) getMbo().getOwner();
            // Checked before either branch, so a bad request status lands in the catch block and
            // triggers the same undo as a failed estimate.
            estControlRemote.validateRequestStatus();

            PlusDEstVersionRemote versionmbo = (PlusDEstVersionRemote) versionBean.getMbo();

            if (getMbo().getBoolean("runbackground"))
            {
                // The version's own unique ID is passed along with the email address, which the
                // user may have changed in the dialog.
                long uniqueID = versionmbo.getUniqueIDValue();
                // run the estimate in the background
                versionmbo.performCUEstimateInBackground(getMbo().getString("toemailaddr"), uniqueID);

                // close the perform estimation dialog 
                clientSession.queueEvent(new WebClientEvent("dialogclose", app.getCurrentPageId(), null, clientSession));
                // refresh the results list and show its tab
                restbl = (Table) clientSession.getControlInstance("results_showlist");

                // The cast assumes the results_showlist table sits directly inside a tab, which is
                // clicked to bring the reset results list forward.
                restbl.getDataBean().reset();
                showResultsTab = (Tab) restbl.getParentInstance();
                showResultsTab.click();

                clientSession.addWarning(new MXApplicationException("plusdcuest", "performEstimationInBackground"));

            }
            else
            {

                // run the estimate as a long operation

                if (clientSession.runLongOp(this, "performCUEstimation"))
                {
                    // The estimate runs only in a pass where runLongOp returns true and the long
                    // operation has not completed yet. The block at 581 runs only in a pass where
                    // it has completed, so the estimate and its follow-up work never run in the
                    // same step.
                    if (!clientSession.hasLongOpCompleted())
                    {
                        versionmbo.performCUEstimate();

                    }
                }

                if (clientSession.hasLongOpCompleted())
                {

                    clientSession.queueEvent(new WebClientEvent("dialogclose", app.getCurrentPageId(), null, clientSession));
                    // The screen state is saved before the reset and restored after it, so the
                    // version table reloads saved data while the user keeps their place.
                    plusdcuestAppBean.SAVE();
                    plusdcuestAppBean.saveScreenState();
                    versionBean.reset();
                    plusdcuestAppBean.restoreScreenState();
                    // with a master work order, warn about newly estimated task types
                    if (!estControlRemote.isNull("masterwonum"))
                    {

                        // Only with a master work order and task-by-type versions is the task-type
                        // warning shown. Every other case falls back to the success box.
                        if (((PlusDEstVersionRemote) versionBean.getMbo()).useTasksByType())
                        {
                            // names of the newly estimated task types for the warning message
                            String taskTypeOptions[] = estControlRemote.getNewlyEstDetailTaskTypeNames(((versionBean.getMbo() != null)?versionBean.getMbo().getInt("estversion"):0));
                            // estversion falls back to 0 when no version row is current. The
                            // HashSet drops repeated names, so {"A","B","A"} gives either "A, B"
                            // or "B, A", because set order is not fixed.
                            Set taskTypeSet = new HashSet(Arrays.asList(taskTypeOptions));
                            Iterator taskTypeIt = taskTypeSet.iterator();
                            StringBuffer taskTypeOptionsString = new StringBuffer();
                            while (taskTypeIt.hasNext())
                            {
                                taskTypeOptionsString.append((String)taskTypeIt.next());
                                // append a comma if there are more left
                                if (taskTypeIt.hasNext()) taskTypeOptionsString.append(", ");
                            }

                            Object parms[] = {taskTypeOptionsString.toString()};
                            // handle bidi
                            if (psdi.util.BidiUtils.isBidiEnabled())
                            {
                                // The bidi text uses the language code of the user on the dialog's
                                // first row.
                                parms[0] = psdi.util.BidiUtils.buildAndPush(parms[0].toString(), getMbo(0).getUserInfo().getLangCode());
                            }

                            // With an empty array neither the warning nor the success message is
                            // shown.
                            if (taskTypeOptions.length > 0)
                            {
                                clientSession.showMessageBox(event, "plusdcuest", "taskTypeWarning", parms);
                            }
                        }
                        else
                        {
                            if (!clientSession.hasWarnings())
                            {
                                clientSession.showMessageBox(event, "plusdcuest", "EstCompleteSuccess", (Object[]) null);
                            }
                        }
                    }
                    else
                    {
                        
                        // The success box is skipped when warnings are already queued, so it never
                        // hides them.
                        if (!clientSession.hasWarnings())
                        {
                            clientSession.showMessageBox(event, "plusdcuest", "EstCompleteSuccess", (Object[]) null);
                        }
                    }

                }

            }
        }
        catch (MXException e)
        {


            e.printStackTrace();

            // Mirrors the success path: save the screen state, find the version by
            // estimateVersionUniqueId, call propagate, save, reset the table and restore the
            // state.
            plusdcuestAppBean.saveScreenState();

            PlusDEstVersionRemote mboRemote = (PlusDEstVersionRemote) versionBean.getMboSet().getMboForUniqueId(estimateVersionUniqueId);

            // roll back the version data
            mboRemote.propagate();
            plusdcuestAppBean.SAVE();
            versionBean.reset();

            plusdcuestAppBean.restoreScreenState();

            // rethrow as an application exception
            throw new MXApplicationException(e.getErrorGroup(), e.getErrorKey(), e.getParameters(), null);

        }

        return 1;
    }
}
