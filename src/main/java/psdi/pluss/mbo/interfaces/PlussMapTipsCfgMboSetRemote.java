package psdi.pluss.mbo.interfaces;

import psdi.mbo.MboSetRemote;

/**
 * The advanced map tip entries of a map.
 */
public interface PlussMapTipsCfgMboSetRemote extends MboSetRemote
{
}
