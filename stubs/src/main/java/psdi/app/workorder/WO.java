/*
 * Stand-in for the host's work order business object: a work order, or a task of one. A new row
 * takes its unique id as its number; a row added under a work order is a task of it, numbered 10
 * past the parent's highest task, saved or not.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.app.asset.AssetSetRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public class WO extends Mbo implements WORemote
{
	// the highest task id given to a new task of this work order
	private int lastTaskId;
	// set while the work order is open for edit history
	private boolean editHist;

	public WO(MboSet ms)
	{
		super(ms);
	}

	public void add() throws MXException, RemoteException
	{
		// Only the number and the task fields below are set; the real work order's add also fills
		// defaults such as its status.
		setValue("wonum", String.valueOf(getUniqueIDValue()), NOACCESSCHECK);
		MboRemote owner = getOwner();
		if (owner instanceof WO)
		{
			int taskId = (int) Math.max(Math.max(getThisMboSet().max("taskid"), owner.getMboSet("SHOWTASKS").max("taskid")), ((WO) owner).lastTaskId) + 10;
			((WO) owner).lastTaskId = taskId;
			setValue("parent", owner.getString("wonum"), NOACCESSCHECK);
			setValue("istask", true, NOACCESSCHECK);
			setValue("taskid", taskId, NOACCESSCHECK);
			setValue("siteid", owner.getString("siteid"), NOACCESSCHECK);
			setValue("orgid", owner.getString("orgid"), NOACCESSCHECK);
		}
	}

	public boolean isWOInEditHist() throws MXException, RemoteException
	{
		return editHist;
	}

	public void setWOInEditHist(boolean editHist)
	{
		this.editHist = editHist;
	}

	/** The copies made here carry every field, so there are none to clear. */
	public void clearSkipCopyFields() throws MXException, RemoteException
	{
	}

	public void copyAssetsToMultiAsset(AssetSetRemote assets) throws MXException, RemoteException
	{
		copyToMultiAsset(this, "wonum", assets);
	}

	public void copyLocationsToMultiAsset(MboSetRemote locations) throws MXException, RemoteException
	{
		copyToMultiAsset(this, "wonum", locations);
	}

	/**
	 * Puts each selected asset or location of the set on a multi-asset line of the record
	 * (MULTIASSETLOCCI): an asset with its location, a location alone.
	 */
	public static void copyToMultiAsset(MboRemote record, String keyAttr, MboSetRemote features) throws MXException, RemoteException
	{
		MboSetRemote lines = record.getMboSet("MULTIASSETLOCCI");
		for (MboRemote feature : features.getSelection())
		{
			MboRemote line = lines.add();
			line.setValue("recordkey", record.getString(keyAttr), NOACCESSCHECK);
			line.setValue("recordclass", record.getName(), NOACCESSCHECK);
			if (feature.getName().equals("ASSET"))
			{
				line.setValue("assetnum", feature.getString("assetnum"), NOACCESSCHECK);
			}
			line.setValue("location", feature.getString("location"), NOACCESSCHECK);
			line.setValue("siteid", record.getString("siteid"), NOACCESSCHECK);
		}
	}
}
