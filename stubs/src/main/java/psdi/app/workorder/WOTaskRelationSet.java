/* Stand-in for the host's set of task relations (object WOTASKRELATION). */
package psdi.app.workorder;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

public class WOTaskRelationSet extends MboSet
{
	@Override
	protected Mbo getMboInstance(MboSet ms)
	{
		return new WOTaskRelation(ms);
	}
}
