/*
 * The set creates each row as a PlusSMapService, so deletes also remove layers.
 */
package psdi.pluss.app.plussmngr;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * The map services of a map.
 */
public class PlusSMapServiceSet extends MboSet implements PlusSMapServiceSetRemote
{
	protected Mbo getMboInstance(MboSet ms)
	{
		return new PlusSMapService(ms);
	}
}
