/*
 * A map service record whose delete also deletes its layers.
 */
package psdi.pluss.app.plussmngr;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A map service of a map.
 */
public class PlusSMapService extends Mbo implements PlusSMapServiceRemote
{
	public PlusSMapService(MboSet ms)
	{
		super(ms);
	}

	/** A map service goes with its layers. */
	public void delete(long accessFlags) throws MXException, RemoteException
	{
		// Marks this service deleted first, then deletes every row of its PLUSSMAPSERVICELAYER
		// relationship with the same access flags.
		super.delete(accessFlags);
		getMboSet("PLUSSMAPSERVICELAYER").deleteAll(accessFlags);
	}
}
