package psdi.plusd.app.plusdcuest;

import psdi.mbo.MboSetRemote;

/**
 * A set of estimate rows.
 */
public interface PlusDEstDetailSetRemote extends MboSetRemote
{
}
