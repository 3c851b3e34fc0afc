/*
 * Makes each row of the station parameter set a PlusDStnParam object.
 */
package psdi.plusd.app.plusdcuest;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * The set of station parameters.
 */
public class PlusDStnParamSet extends MboSet
{
	@Override
	protected Mbo getMboInstance(MboSet ms)
	{
		return new PlusDStnParam(ms);
	}
}
