/* Stand-in for the host's set of purchase contracts. */
package psdi.app.contract.purch;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

public class PurchViewSet extends MboSet
{
	@Override
	protected Mbo getMboInstance(MboSet ms)
	{
		return new PurchView(ms);
	}
}
