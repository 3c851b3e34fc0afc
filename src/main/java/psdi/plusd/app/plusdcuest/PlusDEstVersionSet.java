/*
 * Makes each row of the estimate version set a PlusDEstVersion object.
 */
package psdi.plusd.app.plusdcuest;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * The set of estimate versions.
 */
public class PlusDEstVersionSet extends MboSet implements PlusDEstVersionSetRemote
{
	@Override
	protected Mbo getMboInstance(MboSet ms)
	{
		return new PlusDEstVersion(ms);
	}
}
