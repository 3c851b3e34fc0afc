/* Stand-in for the host's set of inbound interfaces. */
package psdi.iface.app.extsystem;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

public class MaxExtIfaceInSet extends MboSet
{
	@Override
	protected Mbo getMboInstance(MboSet ms)
	{
		return new MaxExtIfaceIn(ms);
	}
}
