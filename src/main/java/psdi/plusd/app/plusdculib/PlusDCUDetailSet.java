package psdi.plusd.app.plusdculib;

import psdi.mbo.MboSet;

/**
 * The CU structure: each row names a child CU (and, when pinned, its version) of a parent CU
 * version.
 */
public class PlusDCUDetailSet extends MboSet implements PlusDCUDetailSetRemote
{
}
