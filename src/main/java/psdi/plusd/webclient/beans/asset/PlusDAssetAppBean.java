/*
 * Main bean of the meter asset application. initialize limits the list to assets that have a meter
 * type. UPDTESTRSL reports whether the current asset has test results and then redraws the
 * electric meter table. REFRESH re-queries whichever of the electric, gas-in and gas-out meter
 * tables the app holds. DELMETERS deletes the assets selected on the list tab after a yes/no
 * confirmation, and it collects failures on single records as warnings.
 */
package psdi.plusd.webclient.beans.asset;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.plusd.app.asset.PlusDAssetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.beans.asset.AssetAppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.TableStateFlags;

@SuppressWarnings("serial")
public class PlusDAssetAppBean extends AssetAppBean
{
	@SuppressWarnings("unchecked")
	@Override
	protected void initialize() throws MXException, RemoteException
	{
		DataBean results = app.getResultsBean();
		results.setQbe("plusdmetertype", "!= null");  //list only assets with a meter type
		super.initialize();
	}

	public int UPDTESTRSL() throws MXException, RemoteException
	{
		// The main record must be a PlusDAssetRemote for this cast to work. Both outcomes only
		// show a message, and the meter table refresh below runs either way.
		if (((PlusDAssetRemote) app.getAppBean().getMbo()).checkForTestResults())
		{
			clientSession.showMessageBox(new MXApplicationException("plusdasset", "updatetestresults"));
		}
		else clientSession.showMessageBox(new MXApplicationException("plusdasset", "notestresultrecords"));
		DataBean meterBean = app.getDataBean("electricmeter");
        // The refresh is skipped when the app has no bean under that id.
        if (meterBean != null) meterBean.refreshTable();
		return 1;
	}

	public int REFRESH() throws MXException, RemoteException
	{
		if (app.getDataBean("electricmeter") != null)
		{
			// The set is reset before the table is redrawn, so the rows are fetched again from the
			// database and not redrawn from the rows already held.
			app.getDataBean("electricmeter").getMboSet().reset();
			app.getDataBean("electricmeter").refreshTable();
		}
		if (app.getDataBean("gasmeterin") != null)
		{
			app.getDataBean("gasmeterin").getMboSet().reset();
			app.getDataBean("gasmeterin").refreshTable();
		}
		if (app.getDataBean("gasmeterout") != null)
		{
			app.getDataBean("gasmeterout").getMboSet().reset();
			app.getDataBean("gasmeterout").refreshTable();
		}
		return 1;
	}

	public int DELMETERS() throws MXException, RemoteException
	{
		// Requires the list tab, selected table rows and at least one record for action.
		// Otherwise the no selected rows error is raised.
		if (!app.onListTab() || !app.getResultsBean().getTableStateFlags().isFlagSet(TableStateFlags.TABLE_ROWS_SELECTED) || !app.getResultsBean().hasRecordsForAction())
			throw new MXApplicationException("jspmessages", "table_noselectedrows");
		int response = clientSession.getCurrentEvent().getMessageReturn();
		// With no reply yet the confirm dialog is raised, and the method is called again with the
		// answer. A reply of no leaves without deleting.
		if (response < 0) throw new MXApplicationYesNoCancelException("plusddeletecontinue", "system", "deletecontinue");
		else if (response == MXApplicationYesNoCancelException.NO) return 1;
		// A separate ASSET set is opened under the current user, and the results set's selection
		// where clause limits it to the chosen rows. The deletes and the save therefore happen
		// outside the list bean's own set.
		MboSetRemote assetSet = MXServer.getMXServer().getMboSet("ASSET", getMbo().getUserInfo());
		assetSet.setWhere(app.getResultsBean().getMboSet().getSelectionWhere());
		try
		{
			assetSet.reset();
			MboRemote thisMbo = assetSet.moveFirst();
			while (thisMbo != null)
			{
				try
				{
					// An application error on one asset becomes a warning and the loop moves on to
					// the next asset. Any other exception ends the loop, and the finally block
					// still closes the set.
					thisMbo.delete();
				}
				catch (MXApplicationException apae)
				{
					clientSession.addWarning(apae);
				}
				thisMbo = assetSet.moveNext();
			}
			// A single save commits every delete that succeeded.
			assetSet.save();
		}
		finally
		{
			assetSet.close();
		}
        // The selection flag is cleared and the list is re-queried, reloaded and notified, so the
        // deleted assets leave the table.
        app.getResultsBean().setTableFlag(TableStateFlags.TABLE_ROWS_SELECTED, false);
        app.getResultsBean().getMboSet().reset();
        app.getResultsBean().reloadTable();
        app.getResultsBean().fireChildChangedEvent();
        app.getResultsBean().fireStructureChangedEvent();
		clientSession.handleMXWarnings(false); //show warnings collected while deleting
		return 1;
	}
}
