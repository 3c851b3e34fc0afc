package psdi.plusd.app.plusdculib;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The status history of the CU versions.
 */
public interface PlusDCUStatusSetRemote extends MboSetRemote
{
	public void setValue(String attr, String value, long accessFlags) throws MXException, RemoteException;
}
