/*
 * Stand-in for the host's task relation: the work order or task (WONUM, TASKID) that follows the
 * predecessor (PREDWONUM, PREDREFWONUM, PREDTASKID). A new relation is one of the work order or task
 * that owns its set.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class WOTaskRelation extends Mbo
{
	public WOTaskRelation(MboSet ms)
	{
		super(ms);
	}

	public void add() throws MXException, RemoteException
	{
		MboRemote owner = getOwner();
		if (owner != null && owner.getName().equals("WORKORDER"))
		{
			for (String attr : new String[] { "wonum", "taskid", "siteid", "orgid" })
			{
				setValue(attr, owner.getString(attr), NOACCESSCHECK);
			}
		}
	}
}
