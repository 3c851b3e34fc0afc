/* Stand-in for the host's work order business object. */
package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.app.asset.AssetSetRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface WORemote extends MboRemote
{
	public boolean isWOInEditHist() throws MXException, RemoteException;

	public void setWOInEditHist(boolean editHist) throws RemoteException;

	public void clearSkipCopyFields() throws MXException, RemoteException;

	public void copyAssetsToMultiAsset(AssetSetRemote assets) throws MXException, RemoteException;

	public void copyLocationsToMultiAsset(MboSetRemote locations) throws MXException, RemoteException;
}
