package psdi.pluss.app.plussmngr;

import psdi.mbo.MboSet;

/**
 * The sites of the maps.
 */
public class PlusSMapSiteSet extends MboSet implements PlusSMapSiteSetRemote
{
}
