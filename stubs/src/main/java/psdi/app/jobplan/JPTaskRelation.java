/*
 * Stand-in for the host's job plan task relation: task JPTASK follows task PREDJPTASK of job plan
 * JPNUM. A new relation belongs to the job plan that owns its set.
 */
package psdi.app.jobplan;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class JPTaskRelation extends Mbo
{
	public JPTaskRelation(MboSet ms)
	{
		super(ms);
	}

	public void add() throws MXException, RemoteException
	{
		MboRemote owner = getOwner();
		if (owner != null && owner.getName().equals("JOBPLAN"))
		{
			setValue("jpnum", owner.getString("jpnum"), NOACCESSCHECK);
		}
	}
}
