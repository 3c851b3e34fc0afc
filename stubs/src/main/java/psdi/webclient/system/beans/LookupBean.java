/*
 * Stand-in for the host's lookup: the list opened from a field; picking a row writes its value
 * (the lookup's returnattr, else the field's attribute) into that field and closes the lookup.
 */
package psdi.webclient.system.beans;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;
import psdi.webclient.system.controller.ControlInstance;

/**
 * Copies the picked row's value into the source field, closes the dialog and always returns 1.
 */
public class LookupBean extends DataBean
{
	public int selectrecord() throws MXException, RemoteException
	{
		MboRemote picked = getMbo();
		ControlInstance field = creatingEvent.getSourceControlInstance();
		if (picked != null && field != null)
		{
			String attr = field.getProperty("dataattribute");
			String returnAttr = control.getProperty("returnattr");
			field.getDataBean().setValue(attr, picked.getString(returnAttr.isEmpty() ? attr : returnAttr));
		}
		clientSession.closeDialog();
		return 1;
	}
}
