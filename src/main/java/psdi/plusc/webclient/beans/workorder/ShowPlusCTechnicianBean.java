/*
 * Backs a lookup dialog of labor records limited to the organization of the application's main
 * record. Picking a row writes that row's labor code into the plusctechnician attribute of the
 * current row in the actuals tools table, redraws that table and closes the dialog.
 * getMboSetRemote narrows the list each time the set is fetched. selectrecord finds the tools
 * table by a fixed bean id.
 */
package psdi.plusc.webclient.beans.workorder;

import java.rmi.RemoteException;
import java.util.ArrayList;

import psdi.app.tool.ToolTransRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.PageInstance;
import psdi.webclient.system.controller.Utility;
import psdi.webclient.system.controller.WebClientEvent;

public class ShowPlusCTechnicianBean extends DataBean
{
    @Override
	public MboSetRemote getMboSetRemote() throws MXException, RemoteException
    {
    	DataBean parentDataBean = app.getAppBean();
    	MboSetRemote mboSet = super.getMboSetRemote();
    	MboRemote appMbo = parentDataBean.getMbo();
    	if (appMbo != null && !appMbo.isNull("orgid"))
    	{
    		// The orgid filter is added only when a main record exists and has an orgid; otherwise
    		// no organization condition is set here.
    		mboSet.setQbe("orgid",appMbo.getString("orgid"));
    	}
        // The set is re-queried here so the QBE just set applies to the rows returned.
        mboSet.reset();
        return mboSet;
    }
    
    @Override
    public int selectrecord() throws MXException
    {
	    WebClientEvent event = sessionContext.getCurrentEvent();
	    int row = getRowIndexFromEvent(event);
	    // Selecting the row from the event first makes it the current record before its labor code
	    // is read.
	    select(row);
	    try
	    {	    	
	    	MboRemote laborMbo = getMbo(row);
			String thisPlusCLabor = laborMbo.getString("laborcode");
			AppInstance currentApp = sessionContext.getCurrentApp();
			DataBean toolBean = currentApp.getDataBean("actuals_actuals_actools_actools_table");
			MboRemote toolMbo = toolBean.getMbo();

			// With no current tool row nothing is written, but the table is still redrawn and the
			// dialog still closes.
			if(toolMbo != null) {	
				ToolTransRemote ttmbo = (ToolTransRemote) toolMbo;
				ttmbo.setValue("plusctechnician", thisPlusCLabor);
			}

			toolBean.refreshTable();			
			// The dialog is closed first, and then a refresh is queued so the page shows the new
			// technician value.
			Utility.sendEvent(new WebClientEvent("dialogclose", sessionContext.getCurrentPageId(), null, sessionContext));

			sessionContext.queueRefreshEvent();
	    }
	    catch (RemoteException ex)
	    {
	    	// A remote failure reaches the user; the row stays selected and the dialog open.
	    	handleRemoteException(ex);
	    }
	    // Returns 1 both on success and after a remote failure has been handled.
	    return 1;
    }

	/**
	 * The loop stops at the first bean on the previous page whose set is non-empty and named
	 * TOOLTRANS. If no bean matches, candidate is left as the last bean scanned, or null when the
	 * page has no beans. For example, with three beans and no match, candidate is the third bean.
	 */
	private DataBean getCurrentDataBean() throws MXException, RemoteException {
        DataBean candidate = null;
        PageInstance previousPage = this.app.getPreviousPage();
        ArrayList beanList = previousPage.getBeans();
        boolean searching = true;

        // look for a bean on the previous page holding tool transactions
        Object beans[] = beanList.toArray();
        for (int i = 0; i < beanList.size() && searching; i++) {
            candidate = (DataBean) beans[i];
            MboSetRemote lookupMboSet = candidate.getMboSet();
            if ((candidate != null) && (lookupMboSet != null) && (!lookupMboSet.isEmpty())) {
                if (lookupMboSet.getName().equalsIgnoreCase("TOOLTRANS")) {
                    searching = false;
                }
            }
        }
        DataBean appBean = app.getAppBean();
        // Returns candidate when its set is TOOLTRANS or when the app bean's set is not TOOLTRANS;
        // otherwise returns the app bean.
        if(((candidate != null) && ((candidate == null) || (candidate.getMboSet().getName().equalsIgnoreCase("TOOLTRANS")))) || (!appBean.getMboSet().getName().equalsIgnoreCase("TOOLTRANS")))
            return(candidate);
        return(appBean);
    }
}
