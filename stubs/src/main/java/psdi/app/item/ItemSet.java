/* Stand-in for the host's set of items. */
package psdi.app.item;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

public class ItemSet extends MboSet
{
	@Override
	protected Mbo getMboInstance(MboSet ms)
	{
		return new Item(ms);
	}
}
