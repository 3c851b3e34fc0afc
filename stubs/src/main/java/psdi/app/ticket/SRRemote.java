/* Stand-in for the host's service request business object. */
package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.app.asset.AssetSetRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface SRRemote extends TicketRemote
{
	public void copyAssetsToMultiAsset(AssetSetRemote assets) throws MXException, RemoteException;

	public void copyLocationsToMultiAsset(MboSetRemote locations) throws MXException, RemoteException;
}
