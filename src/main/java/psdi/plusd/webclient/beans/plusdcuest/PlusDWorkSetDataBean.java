/*
 * Makes repositioning report failure as false instead of letting any exception from the superclass
 * escape.
 */
package psdi.plusd.webclient.beans.plusdcuest;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class PlusDWorkSetDataBean extends DataBean
{

	@Override
	public boolean rePosition() throws RemoteException, MXException
	{
		try
		{
			return super.rePosition();

		}
		catch (Exception e)
		{
			return false;
		}

	}

}
