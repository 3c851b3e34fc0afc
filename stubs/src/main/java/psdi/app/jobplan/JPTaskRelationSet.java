/* Stand-in for the host's set of job plan task relations (object JPTASKRELATION). */
package psdi.app.jobplan;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

public class JPTaskRelationSet extends MboSet
{
	@Override
	protected Mbo getMboInstance(MboSet ms)
	{
		return new JPTaskRelation(ms);
	}
}
