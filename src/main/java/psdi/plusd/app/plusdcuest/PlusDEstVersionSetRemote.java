package psdi.plusd.app.plusdcuest;

import psdi.mbo.MboSetRemote;

/**
 * A set of estimate versions.
 */
public interface PlusDEstVersionSetRemote extends MboSetRemote
{
}
