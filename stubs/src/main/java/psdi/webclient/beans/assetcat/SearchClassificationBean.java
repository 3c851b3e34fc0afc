/*
 * Stand-in for the host's classification search: the user picks a class structure, and OK makes
 * the list the search was opened from show the records of that class (those whose return
 * attribute is among the result set's).
 */
package psdi.webclient.beans.assetcat;

import java.rmi.RemoteException;

import psdi.app.assetcatalog.ClassStructureSetRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.Utility;

public class SearchClassificationBean extends DataBean
{
	/** The class structure picked: the current row. */
	public MboRemote getSelectedClassStructure() throws MXException, RemoteException
	{
		return getMbo();
	}

	public MboSetRemote getResultSetForReturn() throws MXException, RemoteException
	{
		return getSelectedClassStructure().getMboSet(getResultObjectName());
	}

	public String getAttributeForReturn() throws MXException, RemoteException
	{
		return "classstructureid";
	}

	public String getResultObjectName() throws MXException, RemoteException
	{
		return ((ClassStructureSetRemote) getMboSet()).getOriginatingObject();
	}

	@Override
	public int execute() throws MXException, RemoteException
	{
		MboSetRemote result = getResultSetForReturn();
		String attr = getAttributeForReturn();
		DataBean list = Utility.getDataSource(sessionContext, creatingEvent.getSourceControl());
		list.setUserWhere(attr + " in (select " + attr + " from " + getResultObjectName() + (result.getCompleteWhere().isEmpty() ? "" : " where " + result.getCompleteWhere()) + ")");
		list.reset();
		return 1;
	}
}
