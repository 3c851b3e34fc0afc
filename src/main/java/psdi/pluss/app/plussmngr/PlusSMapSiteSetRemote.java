package psdi.pluss.app.plussmngr;

import psdi.mbo.MboSetRemote;

/**
 * The sites of the maps: which map a site uses (PLUSSMAPSITES).
 */
public interface PlusSMapSiteSetRemote extends MboSetRemote
{
}
