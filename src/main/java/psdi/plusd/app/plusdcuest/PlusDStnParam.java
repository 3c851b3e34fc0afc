/*
 * A new parameter takes its key from its owning station. propagatestnparam copies this parameter's
 * value onto the parameter of the same name, ignoring case, on every other station in the owner's
 * set.
 */
package psdi.plusd.app.plusdcuest;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * A parameter of a station: a name and its value.
 */
public class PlusDStnParam extends Mbo implements PlusDStnParamRemote
{
	public PlusDStnParam(MboSet ms)
	{
		super(ms);
	}

	@Override
	public void add() throws MXException, RemoteException
	{
		MboRemote station = getOwner();
		if (station != null)
		{
			setValue("REQUESTNUM", station.getString("REQUESTNUM"), NOACCESSCHECK);
			setValue("ESTVERSION", station.getInt("ESTVERSION"), NOACCESSCHECK);
			setValue("STATION", station.getString("STATION"), NOACCESSCHECK);
		}
	}

	/**
	 * Gives the parameter of the same name on the other stations of the version this value.
	 */
	public void propagatestnparam() throws MXException, RemoteException
	{
		MboRemote station = getOwner();
		// The set that holds the owning station, that is, the stations of one version.
		MboSetRemote stations = station.getThisMboSet();
		for (int i = 0; stations.getMbo(i) != null; i++)
		{
			MboSetRemote params = stations.getMbo(i).getMboSet("PLUSDSTNPARAM");
			// The loop condition skips the owner station itself, so its parameters are never
			// touched.
			for (int j = 0; stations.getMbo(i) != station && params.getMbo(j) != null; j++)
			{
				if (params.getMbo(j).getString("PARAMNAME").equalsIgnoreCase(getString("PARAMNAME")))
				{
					params.getMbo(j).setValue("PARAMVALUE", getString("PARAMVALUE"));
				}
			}
		}
	}
}
