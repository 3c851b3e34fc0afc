package psdi.pluss.app.plussmngr;

import psdi.mbo.MboSetRemote;

/**
 * The geocode (address search) services of a map (PLUSSGEOCODESERVICE).
 */
public interface PlusSGeocodeServiceSetRemote extends MboSetRemote
{
}
