/*
 * Plain data bean whose initialize only calls the inherited one and adds nothing else.
 */
package psdi.plusd.webclient.beans.asset;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

@SuppressWarnings("serial")
public class PlusDMeasurementBean extends DataBean {

	@Override
	protected void initialize() throws MXException, RemoteException {
		super.initialize();
	}

}
