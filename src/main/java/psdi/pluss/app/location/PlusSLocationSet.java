/*
 * Location set that builds every row as a PlusSLocation, so loaded locations take part in map
 * features.
 */
package psdi.pluss.app.location;

import psdi.app.location.LocationSet;
import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * The locations, as spatial records.
 */
public class PlusSLocationSet extends LocationSet
{
	protected Mbo getMboInstance(MboSet ms)
	{
		return new PlusSLocation(ms);
	}
}
