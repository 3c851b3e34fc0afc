package psdi.plusd.app.asset;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A meter asset.
 */
public interface PlusDAssetRemote extends MboRemote
{
	/**
	 * Applies the meter test results loaded for this asset and not applied yet. False when there
	 * are none.
	 */
	public boolean checkForTestResults() throws MXException, RemoteException;
}
