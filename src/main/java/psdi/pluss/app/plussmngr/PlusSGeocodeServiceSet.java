package psdi.pluss.app.plussmngr;

import psdi.mbo.MboSet;

/**
 * The geocode services of a map.
 */
public class PlusSGeocodeServiceSet extends MboSet implements PlusSGeocodeServiceSetRemote
{
}
