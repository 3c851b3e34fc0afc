/*
 * Makes each row a PlusDCU object and offers a lookup of one CU version by its unique id.
 */
package psdi.plusd.app.plusdculib;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The set of CU versions (PLUSDCU).
 */
public class PlusDCUSet extends MboSet implements PlusDCUSetRemote
{
	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new PlusDCU(ms);
	}

	/**
	 * The CU version of the given unique id, or null when there is none.
	 */
	public MboRemote getCUForUniqueId(long uniqueId) throws MXException, RemoteException
	{
		// Passes straight to getMboForUniqueId on this set.
		return getMboForUniqueId(uniqueId);
	}
}
