/* Stand-in for the host's split lines of an inventory use line: a new split line takes the line's item, storeroom and keys. */
package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class InvUseLineSplitSet extends MboSet
{
	@Override
	protected Mbo getMboInstance(MboSet ms)
	{
		return new Mbo(ms)
		{
			@Override
			public void add() throws MXException, RemoteException
			{
				MboRemote line = getOwner();
				if (line != null)
				{
					for (String attr : new String[] { "invusenum", "invuselinenum", "itemnum", "itemsetid", "fromstoreloc", "siteid" })
					{
						setValue(attr, line.getString(attr), NOACCESSCHECK);
					}
				}
			}
		};
	}
}
