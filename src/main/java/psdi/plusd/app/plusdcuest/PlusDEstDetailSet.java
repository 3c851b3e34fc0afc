/*
 * Makes each row of the estimate row set a PlusDEstDetail object.
 */
package psdi.plusd.app.plusdcuest;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * The set of estimate rows.
 */
public class PlusDEstDetailSet extends MboSet implements PlusDEstDetailSetRemote
{
	@Override
	protected Mbo getMboInstance(MboSet ms)
	{
		return new PlusDEstDetail(ms);
	}
}
