/*
 * Status history set whose factory method makes every row a PlusDCUStatus, so rows added through
 * it get that class's add-time values.
 */
package psdi.plusd.app.plusdculib;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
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
}
