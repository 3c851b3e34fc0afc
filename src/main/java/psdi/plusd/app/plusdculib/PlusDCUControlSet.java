package psdi.plusd.app.plusdculib;

import psdi.mbo.MboSet;

/**
 * The control rows of the CUs: one per CU name, with its active and pending version.
 */
public class PlusDCUControlSet extends MboSet implements PlusDCUControlSetRemote
{
}
