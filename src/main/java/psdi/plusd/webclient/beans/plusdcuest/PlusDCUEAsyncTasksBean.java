package psdi.plusd.webclient.beans.plusdcuest;

import java.rmi.RemoteException;
import java.sql.SQLException;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.Translate;
import psdi.plusd.app.plusdcuest.PlusDEstControlRemote;
import psdi.plusd.app.plusdcuest.PlusDEstVersionRemote;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * Dialog that accepts the current estimate version, either in background mode or directly,
 * depending on runbackground.
 */
public class PlusDCUEAsyncTasksBean extends DataBean
{



    /**
     * Both current rows are saved before the work and restored in finally after reset. The dialog
     * therefore closes, and the rows come back, even when an exception is thrown. An SQLException
     * from direct acceptance reaches the user as a system error.
     */
    @Override
    public synchronized int execute() throws MXException, RemoteException
    {
        DataBean appBean = app.getAppBean();
        DataBean versionBean = app.getDataBean("main_estreq_defparam_table");

        int requestRow = appBean.getCurrentRow();
        int versionRow = versionBean.getCurrentRow();
        boolean runInbackground = getMbo().getBoolean("runbackground");
        try
        {
            if (runInbackground)
            {
                runAcceptanceInBacgroundMode(appBean, versionBean);
            }
            else
            {
                try
                {
                    ((PlusDCUEstimationAppBean) appBean).peformAcceptance();
                }
                catch (SQLException e)
                {
                    throw new MXSystemException("system", "sqlexception", e);
                }
            }
        }
        catch (MXException e)
        {
            throw e;
        }
        finally
        {
            appBean.reset();
            appBean.setCurrentRow(requestRow);
            versionBean.setCurrentRow(versionRow);
            WebClientRuntime.sendEvent(new WebClientEvent("dialogclose", app.getCurrentPageId(), null, clientSession));
        }
        return 1;
    }

    /**
     *  Validates the acceptance and, if valid, accepts the current version with its status set to ASYNC.
     *  If the acceptance fails the version status is set back to ESTIMATED.
     *
     * @param appBean
     * @param versionBean
     * @throws MXException
     * @throws RemoteException
     */

    public void runAcceptanceInBacgroundMode(DataBean appBean, DataBean versionBean) throws MXException, RemoteException
    {

        // The version is the current row of the version table. It is set on the control before
        // validation.
        PlusDEstVersionRemote version = (PlusDEstVersionRemote) versionBean.getMbo(versionBean.getCurrentRow());
        WebClientEvent event = clientSession.getCurrentEvent();
        PlusDEstControlRemote request = (PlusDEstControlRemote) app.getAppBean().getMbo();
        request.setAcceptanceObject();
        request.setCurrentVersion(version);
        boolean validate = false;

        try
        {
            // An SQLException here reaches the user as a system error, and nothing is accepted.
            validate = ((PlusDCUEstimationAppBean) appBean).validateAcceptance(event, request, versionBean);
        }
        catch (SQLException e)
        {
            throw new MXSystemException("system", "sqlexception", e);
        }

        try
        {
            if (validate)
            {
                // set the version status to ASYNC

                setVersionStatus(versionBean.getMbo(), "ASYNC");
                // ASYNC is saved before accept runs. If accept throws, the status is set back to
                // ESTIMATED, saved, and the exception rethrown.
                version.accept(request);

            }
        }
        catch (MXException e)
        {
            setVersionStatus(versionBean.getMbo(), "ESTIMATED");
            e.printStackTrace();
            throw e;
        }
        finally
        {

            versionBean.refreshTable();
        }

        // Only reached when acceptance did not throw.
        app.getDataBean("stations_stations_stationsstations_table").reset();



    }

    /**
     * Same effect as setVersionStatus(version, "ASYNC").
     */
    protected void setAsyncStatusToVersion(MboRemote version) throws RemoteException, MXException
    {
        Translate translator = MXServer.getMXServer().getMaximoDD().getTranslator();

        version.setFieldFlag("status", MboConstants.READONLY, false);

        version.setValue("status", translator.toExternalDefaultValue("PLUSDVRSNSTATUS", "ASYNC", version), MboConstants.NOVALIDATION_AND_NOACTION);

        app.getAppBean().save();
    }

    /**
     * Lifts the read-only flag so the status can be written, and stores the external value of the
     * PLUSDVRSNSTATUS domain for the given internal value. Saving the app bean also saves any
     * other pending change.
     */
    protected void setVersionStatus(MboRemote version, String newStatus) throws RemoteException, MXException
    {
        Translate translator = MXServer.getMXServer().getMaximoDD().getTranslator();

        version.setFieldFlag("status", MboConstants.READONLY, false);

        version.setValue("status", translator.toExternalDefaultValue("PLUSDVRSNSTATUS", newStatus, version), MboConstants.NOVALIDATION_AND_NOACTION);

        app.getAppBean().save();
    }

    public int refreshtasks() throws MXException, RemoteException
    {

        return 1;
    }

}
