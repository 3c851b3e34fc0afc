/* Stand-in for the host's set of work orders (object WORKORDER). */
package psdi.app.workorder;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

public class WOSet extends MboSet
{
	@Override
	protected Mbo getMboInstance(MboSet ms)
	{
		return new WO(ms);
	}
}
