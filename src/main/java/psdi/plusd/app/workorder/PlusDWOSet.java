/*
 * Work order set that builds every row as a PlusDWO.
 */
package psdi.plusd.app.workorder;

import psdi.app.workorder.WOSet;
import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * The set of work orders.
 */
public class PlusDWOSet extends WOSet
{
	@Override
	protected Mbo getMboInstance(MboSet ms)
	{
		return new PlusDWO(ms);
	}
}
