/*
 * The owner is a map service and its PLUSSMAPSERVICELAYER set receives the new rows. Each selected
 * row is matched against existing layers by numeric id before being added.
 */
package psdi.pluss.app.plussmngr.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSet;
import psdi.util.MXException;

/**
 * The layers of a map service offered in its select layers dialog (LAYERID, LAYERNAME,
 * LAYERGROUP). The layers picked become layers of the map service; a layer it has already is left.
 */
public class PlusSVirtualSrvLayerSet extends NonPersistentMboSet
{
	public void execute() throws MXException, RemoteException
	{
		MboRemote service = getOwner();
		MboSetRemote layers = service.getMboSet("PLUSSMAPSERVICELAYER");
		// Rows added earlier in this loop are in the layer set too, so a layer picked twice is
		// added once.
		for (MboRemote picked : getSelection())
		{
			boolean has = false;
			for (int i = 0; layers.getMbo(i) != null; i++)
			{
				// The scan runs to the end of the set even after a match, because || only skips
				// the comparison.
				has = has || layers.getMbo(i).getInt("ID") == picked.getInt("LAYERID");
			}
			if (!has)
			{
				// The new layer copies the service's MAPNAME and SERVICENAME, so it belongs to
				// this service.
				MboRemote layer = layers.add();
				layer.setValue("MAPNAME", service.getString("MAPNAME"));
				layer.setValue("SERVICENAME", service.getString("SERVICENAME"));
				layer.setValue("ID", picked.getInt("LAYERID"));
				layer.setValue("LAYERNAME", picked.getString("LAYERNAME"));
			}
		}
	}
}
