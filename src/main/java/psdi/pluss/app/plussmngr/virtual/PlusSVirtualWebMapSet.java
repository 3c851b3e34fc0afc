/*
 * The owner is a map and its PLUSSMAPSERVICE set receives the new rows. Each selected row is
 * matched against existing services by URL and, if new, copied field by field.
 */
package psdi.pluss.app.plussmngr.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSet;
import psdi.util.MXException;

/**
 * The map services of a map's web map offered in its dialog (SERVICENAME, URL, SERVICEORDER,
 * TRANSPARENCY, VISIBLE). The services picked become map services of the map; a service it has
 * already by URL is left.
 */
public class PlusSVirtualWebMapSet extends NonPersistentMboSet
{
	public void execute() throws MXException, RemoteException
	{
		MboRemote map = getOwner();
		MboSetRemote services = map.getMboSet("PLUSSMAPSERVICE");
		for (MboRemote picked : getSelection())
		{
			boolean has = false;
			// The match is exact string equality, so URLs that differ only in case or a trailing
			// slash count as different services.
			for (int i = 0; services.getMbo(i) != null; i++)
			{
				has = has || services.getMbo(i).getString("URL").equals(picked.getString("URL"));
			}
			if (!has)
			{
				// Services added earlier in the loop are also scanned, so the same URL picked
				// twice is added once.
				MboRemote service = services.add();
				service.setValue("MAPNAME", map.getString("MAPNAME"));
				service.setValue("SERVICENAME", picked.getString("SERVICENAME"));
				service.setValue("URL", picked.getString("URL"));
				service.setValue("SERVICEORDER", picked.getInt("SERVICEORDER"));
				service.setValue("TRANSPARENCY", picked.getInt("TRANSPARENCY"));
				service.setValue("VISIBLE", picked.getBoolean("VISIBLE"));
			}
		}
	}
}
