/*
 * Backs the station table of the compatible-unit estimate screen. addrow blocks a new station
 * while any version in the version table is still unsaved, and asks an interactive user a
 * yes/no/cancel question, saving on yes. checkAlreadySaved asks a similar question when the app
 * bean has changes to save. setValue saves the app bean after each field change and keeps the
 * station table on the edited row.
 */
package psdi.plusd.webclient.beans.plusdcuest;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;

public class PlusDCUEStationBean extends DataBean
{
    public PlusDCUEStationBean()
    {
        super();
    }
    @Override
    public int addrow() throws MXException
    {
        try
        {
            MboSetRemote versions = app.getDataBean("main_estreq_defparam_table").getMboSet();
            if (versions.count() > 0)
            {
                // Only the first new version prompts, because every handled answer returns or
                // throws. For a non-interactive user, or an answer other than NULL, YES or NO, the
                // loop just continues and the row is added at 712.
                for (MboRemote version = versions.moveFirst(); version != null; version = versions.moveNext())
                {
                    if (version.toBeAdded())
                    {
                        if (app.getAppBean().getMbo().getUserInfo().isInteractive())
                        {
                            switch (clientSession.getCurrentEvent().getMessageReturn())
                            {
                                // NULL means the question has not been answered, so the
                                // yes/no/cancel exception is thrown to ask it.
                                case MXApplicationYesNoCancelException.NULL:
                                    throw new MXApplicationYesNoCancelException("cueMustBeSaved", "plusdcuest", "cueMustBeSaved");
                                case MXApplicationYesNoCancelException.YES:
                                    ((PlusDCUEstimationAppBean) app.getAppBean()).SAVE();
                                    return super.addrow();
                                case MXApplicationYesNoCancelException.NO:
                                    // A NO answer stops the add with an exception that has no
                                    // message group or key.
                                    throw new MXApplicationException(null, null);
                            }
                        }
                    }
                }
            }
            return super.addrow();
        }
        catch (RemoteException e)
        {
            throw new MXApplicationException(null, null, e);
        }
    }

    public void checkAlreadySaved() throws MXException
    {
        try
        {
            AppBean appBean = app.getAppBean();
            if (appBean.toBeSaved())
            {
                // only prompt if interactive
                if (appBean.getMbo().getUserInfo().isInteractive())
                {
                    switch (clientSession.getCurrentEvent().getMessageReturn())
                    {
                        case MXApplicationYesNoCancelException.NULL:
                            // These values fill the placeholders of the saveBeforeGoToNextTab
                            // message.
                            String[] params = new String[]{"Estimate Request", "Compatible Units", "Estimate Request"};
                            throw new MXApplicationYesNoCancelException("saveBeforeGoToNextTab", "plusdcuest", "saveBeforeGoToNextTab", params);
                        case MXApplicationYesNoCancelException.YES:
                            appBean.SAVE();
                            break;
                        case MXApplicationYesNoCancelException.NO:
                            // A NO answer saves nothing; it only fetches the compatible-unit
                            // station table's set.
                            app.getDataBean("stations_stations_compatibleunits_station_table").getMboSet();
                            break;
                    }
                }
            }
        }
        catch (RemoteException re)
        {
            // Printed, not rethrown, so the caller goes on as if the check passed.
            re.printStackTrace();
        }
    }

    @Override
    public synchronized void setValue(int row, String value1, String field, long flag) throws MXException
    {
        // The value is set before the save, so a failing save throws an MXException after the
        // change is already in place.
        super.setValue(row, value1, field, flag);
        AppBean appBean = app.getAppBean();
        try
        {
            appBean.SAVE();
            // keep the station table on the same row
            app.getDataBean("stations_stations_stationsstations_table").setCurrentRow(row);
        }
        catch (RemoteException re)
        {
            re.printStackTrace();
        }
    }



}
