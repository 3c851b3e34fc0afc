/* Stand-in for the host's set of service requests (object SR). */
package psdi.app.ticket;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

public class SRSet extends MboSet
{
	@Override
	protected Mbo getMboInstance(MboSet ms)
	{
		return new SR(ms);
	}
}
