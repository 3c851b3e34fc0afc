package psdi.plusd.app.plusdculib;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The status history of the CU versions.
 */
public class PlusDCUStatusSet extends MboSet implements PlusDCUStatusSetRemote
{
	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new PlusDCUStatus(ms);
	}

	/**
	 * Sets a value of the current history row.
	 */
	public void setValue(String attr, String value, long accessFlags) throws MXException, RemoteException
	{
		MboRemote current = getMbo();
		if (current != null)
		{
			current.setValue(attr, value, accessFlags);
		}
	}
}
