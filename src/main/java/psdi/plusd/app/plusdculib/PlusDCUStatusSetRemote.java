package psdi.plusd.app.plusdculib;

import psdi.mbo.MboSetRemote;

/**
 * The status history of the CU versions.
 */
public interface PlusDCUStatusSetRemote extends MboSetRemote
{
}
