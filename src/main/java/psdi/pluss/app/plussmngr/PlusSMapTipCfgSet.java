/*
 * The set creates each row as a PlusSMapTipCfg, so its rows answer the map tip interface.
 */
package psdi.pluss.app.plussmngr;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.pluss.mbo.interfaces.PlussMapTipsCfgMboSetRemote;

/**
 * The advanced map tip entries of a map.
 */
public class PlusSMapTipCfgSet extends MboSet implements PlussMapTipsCfgMboSetRemote
{
	protected Mbo getMboInstance(MboSet ms)
	{
		return new PlusSMapTipCfg(ms);
	}
}
