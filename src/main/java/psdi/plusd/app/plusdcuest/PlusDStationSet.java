/*
 * Makes each row of the station set a PlusDStation object.
 */
package psdi.plusd.app.plusdcuest;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * The set of stations of a version.
 */
public class PlusDStationSet extends MboSet
{
	@Override
	protected Mbo getMboInstance(MboSet ms)
	{
		return new PlusDStation(ms);
	}
}
