/*
 * On opening, filters this bean's rows to the itemsetid of the current record in the application's
 * results bean, then resets so the filter takes effect.
 */
package psdi.plusd.webclient.beans.cuadmin;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class PlusDConfigureItemBean extends DataBean {

	public PlusDConfigureItemBean() {
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void initialize() throws MXException, RemoteException {
		super.initialize();
		DataBean db = app.getResultsBean();
		setQbe("itemsetid", db.getMbo().getString("itemsetid"));
		reset();
	}
}
