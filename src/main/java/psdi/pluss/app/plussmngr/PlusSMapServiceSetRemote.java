package psdi.pluss.app.plussmngr;

import psdi.mbo.MboSetRemote;

/**
 * The map services of a map (PLUSSMAPSERVICE).
 */
public interface PlusSMapServiceSetRemote extends MboSetRemote
{
}
