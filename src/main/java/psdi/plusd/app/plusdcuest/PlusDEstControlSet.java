/*
 * Makes each row of the estimate request set a PlusDEstControl object.
 */
package psdi.plusd.app.plusdcuest;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * The set of estimate requests.
 */
public class PlusDEstControlSet extends MboSet
{
	@Override
	protected Mbo getMboInstance(MboSet ms)
	{
		return new PlusDEstControl(ms);
	}
}
