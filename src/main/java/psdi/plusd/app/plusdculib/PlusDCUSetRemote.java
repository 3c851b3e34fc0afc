/*
 * Remote interface of the PLUSDCU version set, adding one lookup that takes a long unique id and
 * returns a single record.
 */
package psdi.plusd.app.plusdculib;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The set of CU versions (PLUSDCU).
 */
public interface PlusDCUSetRemote extends MboSetRemote
{
	public MboRemote getCUForUniqueId(long uniqueId) throws MXException, RemoteException;
}
