package psdi.plusd.webclient.beans.plusdcuest;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class PlusDEstVersionDataBean extends DataBean
{
	/**
	 * Initializes the bean and moves to the first row.
	 */
	protected void initialize() throws MXException, RemoteException
	{
		super.initialize();
		// Runs after super.initialize, so positioning happens on the set it prepared.
		setCurrentRow(0);

	}

}
