package psdi.plusd.webclient.beans.plusdcuest;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;

/**
 * Station table bean that keeps the estimate saved around row changes.
 */
public class PlusDCUEStationBean extends DataBean
{
    public PlusDCUEStationBean()
    {
        super();
    }
    /**
     * While any version row is still unsaved, an interactive user is asked to save first.
     * Non-interactive sessions add the row without asking.
     */
    @Override
    public int addrow() throws MXException
    {
        try
        {
            MboSetRemote thisMboset = app.getDataBean("main_estreq_defparam_table").getMboSet();
            if (thisMboset.count() > 0)
            {
                for (MboRemote currentmbo = thisMboset.moveFirst(); currentmbo != null; currentmbo = thisMboset.moveNext())
                {
                    if (currentmbo.toBeAdded())
                    {
                        if (app.getAppBean().getMbo().getUserInfo().isInteractive())
                        {
                            switch (clientSession.getCurrentEvent().getMessageReturn())
                            {
                                // No reply yet, so the question is thrown to the user.
                                case -1:
                                    throw new MXApplicationYesNoCancelException("cueMustBeSaved", "plusdcuest", "cueMustBeSaved");
                                // 8 saves and then adds. 16 stops with an empty application
                                // exception. Any other reply goes on checking rows and finally
                                // adds the row.
                                case 8:
                                    ((PlusDCUEstimationAppBean) app.getAppBean()).SAVE();
                                    return super.addrow();
                                case 16:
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

    /**
     * Same prompt for pending app bean changes. 8 saves. 16 only fetches the compatible-unit set,
     * without saving. A RemoteException is printed, not thrown.
     */
    public void checkAlreadySaved() throws MXException
    {
        try
        {
            AppBean appBean = (AppBean) app.getAppBean();
            if (appBean.toBeSaved())
            {
                // only prompt if interactive
                if (((AppBean) appBean).getMbo().getUserInfo().isInteractive())
                {
                    switch (clientSession.getCurrentEvent().getMessageReturn())
                    {
                        case -1:
                            // Fixed English labels passed as message parameters.
                            String[] o = new String[]{"Estimate Request", "Compatible Units", "Estimate Request"};
                            throw new MXApplicationYesNoCancelException("saveBeforeGoToNextTab", "plusdcuest", "saveBeforeGoToNextTab", o);
                        case 8:
                            appBean.SAVE();
                            break;
                        case 16:
                            app.getDataBean("stations_stations_compatibleunits_station_table").getMboSet();
                            break;
                    }
                }
            }
        }
        catch (RemoteException re)
        {
            re.printStackTrace();
        }
    }

    /**
     * Every value change saves the whole app bean at once. The station row is set again afterwards
     * because the save can move it.
     */
    @Override
    public synchronized void setValue(int row, String value1, String field, long flag) throws MXException
    {
        super.setValue(row, value1, field, flag);
        AppBean appBean = (AppBean) app.getAppBean();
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
