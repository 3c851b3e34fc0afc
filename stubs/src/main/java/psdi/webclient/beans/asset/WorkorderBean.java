/*
 * Stand-in for the host's dialog bean that creates a work order from the current asset: the new
 * work order takes the asset, its location and site; a job plan typed into it plans the job plan's
 * materials; OK saves it.
 */
package psdi.webclient.beans.asset;

import java.rmi.RemoteException;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class WorkorderBean extends DataBean
{
	@Override
	protected void initialize() throws MXException, RemoteException
	{
		super.initialize();
		MboRemote asset = app.getAppBean().getMbo();
		MboRemote wo = getMboSet().add();
		for (String attr : new String[] { "assetnum", "location", "siteid" })
		{
			wo.setValue(attr, asset.getString(attr), MboConstants.NOACCESSCHECK);
		}
	}

	@Override
	public void setValue(String attr, String value) throws MXException, RemoteException
	{
		super.setValue(attr, value);
		if (attr.equalsIgnoreCase("jpnum"))
		{
			MboSetRemote planned = getMbo().getMboSet("WPMATERIAL");
			planned.deleteAndRemoveAll();
			MboSetRemote jobMaterial = getMbo().getMboSet("$JOBMATERIAL_" + value, "JOBMATERIAL", "jpnum = :jpnum");
			for (MboRemote jm = jobMaterial.moveFirst(); jm != null; jm = jobMaterial.moveNext())
			{
				MboRemote wp = planned.addAtEnd();
				wp.setValue("wonum", getMbo().getString("wonum"), MboConstants.NOACCESSCHECK);
				for (String a : new String[] { "itemnum", "itemqty", "location" })
				{
					wp.setValue(a, jm.getString(a), MboConstants.NOACCESSCHECK);
				}
			}
		}
	}

	/** Each planned material needs its storeroom; then the work order is saved. */
	@Override
	public int execute() throws MXException, RemoteException
	{
		MboSetRemote planned = getMbo().getMboSet("WPMATERIAL");
		for (MboRemote wp = planned.moveFirst(); wp != null; wp = planned.moveNext())
		{
			if (!wp.toBeDeleted() && wp.isNull("location"))
			{
				throw new MXApplicationException("workorder", "LocMissing");
			}
		}
		getMboSet().save();
		return 1;
	}
}
