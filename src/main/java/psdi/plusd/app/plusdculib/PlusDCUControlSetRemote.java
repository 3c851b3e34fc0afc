package psdi.plusd.app.plusdculib;

import psdi.mbo.MboSetRemote;

/**
 * The control rows of the CUs: one per CU name, with its active and pending version.
 */
public interface PlusDCUControlSetRemote extends MboSetRemote
{
}
