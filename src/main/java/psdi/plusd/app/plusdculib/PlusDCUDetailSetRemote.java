package psdi.plusd.app.plusdculib;

import psdi.mbo.MboSetRemote;

/**
 * The CU structure: each row names a child CU (and, when pinned, its version) of a parent CU
 * version.
 */
public interface PlusDCUDetailSetRemote extends MboSetRemote
{
}
