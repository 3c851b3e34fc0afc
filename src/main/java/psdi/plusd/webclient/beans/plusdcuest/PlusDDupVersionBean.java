/*
 * Duplicates an estimate version into the current request's version table as a new,
 * highest-numbered version. The template comes from the control's NPREQUESTNUM and NPESTVERSION
 * fields, either from the same request's versions or from another request's versions. The control
 * is validated and its duplicate flag is set for the duration of the copy. The dialog is closed
 * and the application saved afterwards. Application errors are shown in a message box instead of
 * propagating.
 */
package psdi.plusd.webclient.beans.plusdcuest;

import java.rmi.RemoteException;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.plusd.app.plusdcuest.PlusDEstControlRemote;
import psdi.plusd.app.plusdcuest.PlusDEstVersionRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

public class PlusDDupVersionBean extends DataBean implements MboConstants
{
	protected void initialize() throws MXException, RemoteException
	{
		super.initialize();
	}
	/**
	 * Method to duplicate version
	 * 
	 */
	public int DUPVERSION() throws MXException, RemoteException
	{
		WebClientEvent event = clientSession.getCurrentEvent();

		try
		{
			DataBean mainBean = app.getDataBean("main_estreq_defparam_table");
			MboSetRemote dupMboSet;
			String masterRequestNum = mainBean.getString("requestnum");
			PlusDEstControlRemote masterEstControl = (PlusDEstControlRemote)mainBean.getMboSet().getOwner();
			masterEstControl.validate();
			masterEstControl.validateRequestStatus();
			masterEstControl.setDuplicateFlag();
			String templateRequestNum = masterEstControl.getString("NPREQUESTNUM");
			String templateVersionNum = masterEstControl.getString("NPESTVERSION");
			boolean isSeperateTemplate = false;
			// A blank template request, or one equal to the current request, means duplicating
			// from the version rows already in the main table.
			if (templateRequestNum.equals("") || templateRequestNum.equals(masterRequestNum))
			{
				dupMboSet = mainBean.getMboSet();
			}
			else
			{
				// Binds both template values through SqlFormat with the control's attribute types,
				// and uses the control's orgid, so only versions in the same org are found.
				SqlFormat sqf = new SqlFormat(masterEstControl, "requestnum=:1 and estversion=:2 and orgid=:orgid");
				sqf.setObject(1, "PLUSDESTCONTROL", "NPREQUESTNUM", templateRequestNum);
				sqf.setObject(2, "PLUSDESTCONTROL", "NPESTVERSION", templateVersionNum);
				dupMboSet = getMbo().getMboSet("$newestversion", "PLUSDESTVERSION", sqf.format());
				isSeperateTemplate = true;
			}
			// When no template rows exist, nothing is duplicated, but the flag is still cleared
			// and the dialog closed and saved.
			if (dupMboSet.count() > 0)
			{
				String requestNumber;
				if (isSeperateTemplate)
					requestNumber = dupMboSet.getMbo(0).getString("requestnum");
				else
					requestNumber = mainBean.getString("requestnum");
				// The new number is one above the highest ESTVERSION in the main table. For
				// example, existing versions 1, 2 and 5 give 6.
				int newVersionNum = (int) mainBean.getMboSet().max("ESTVERSION") + 1;
				PlusDEstVersionRemote templateVersion = getVersionToDuplicate(requestNumber, templateVersionNum, dupMboSet);
				// Directs the duplicate into the main table's set, with the last row current,
				// rather than into the template's own set.
				templateVersion.setDestMboSet(mainBean.getMboSet());
				mainBean.setCurrentRow(mainBean.getMboSet().count() - 1);
				templateVersion.duplicate(newVersionNum);
			}
			masterEstControl.setDuplicateFlagFalse();
			// Reset DataBean and Close Dialog
			clientSession.showMessageBox(event, "system", "duprecord", null);
			WebClientRuntime.sendEvent(clientSession, "dupversn", "dialogclose", null);
			mainBean.refreshTable();

			((PlusDCUEstimationAppBean) app.getAppBean()).SAVE();
			return 1;
		}
		catch (MXException mxex)
		{
			clientSession.showMessageBox(event, mxex);
			return 1;
		}
	}
	/**
	 * Get the particular version mbo
	 * @param: requestnum
	 * @param: version
	 * @param: versionMboSet
	 */
	private PlusDEstVersionRemote getVersionToDuplicate(String requestnum, String version, MboSetRemote versionMboSet) throws MXException, RemoteException
	{

		for (int i = 0; i < versionMboSet.count(); i++)
		{
			MboRemote mbo = versionMboSet.getMbo(i);
			if (mbo.getString("estversion").equalsIgnoreCase(version) && mbo.getString("requestnum").equalsIgnoreCase(requestnum))
			{
				return (PlusDEstVersionRemote) mbo;
			}
		}

		return (PlusDEstVersionRemote) versionMboSet.getMbo();
	}
}
