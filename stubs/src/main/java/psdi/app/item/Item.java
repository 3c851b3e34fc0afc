/* Stand-in for the host's item. */
package psdi.app.item;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class Item extends Mbo implements ItemRemote
{
	public Item(MboSet ms)
	{
		super(ms);
	}

	/** Whether the item is stocked by condition code. */
	public boolean isConditionEnabled() throws MXException, RemoteException
	{
		return getBoolean("conditionenabled");
	}
}
