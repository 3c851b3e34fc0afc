/* Stand-in for the host's service request business object: a new row takes its unique id as its number. */
package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.app.asset.AssetSetRemote;
import psdi.app.workorder.WO;
import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public class SR extends Mbo implements SRRemote
{
	// set while the service request is open for edit history
	private boolean editHist;

	public SR(MboSet ms)
	{
		super(ms);
	}

	public void add() throws MXException, RemoteException
	{
		// Only the ticket id is set; the real add also fills defaults such as status.
		setValue("ticketid", String.valueOf(getUniqueIDValue()), NOACCESSCHECK);
	}

	public boolean isTicketInEditHist()
	{
		return editHist;
	}

	public void setTicketInEditHist(boolean editHist)
	{
		this.editHist = editHist;
	}

	public void copyAssetsToMultiAsset(AssetSetRemote assets) throws MXException, RemoteException
	{
		WO.copyToMultiAsset(this, "ticketid", assets);
	}

	public void copyLocationsToMultiAsset(MboSetRemote locations) throws MXException, RemoteException
	{
		WO.copyToMultiAsset(this, "ticketid", locations);
	}
}
