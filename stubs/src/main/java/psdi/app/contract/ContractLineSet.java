/* Stand-in for the host's set of contract lines (CONTRACTLINE). */
package psdi.app.contract;

import psdi.mbo.MboSet;

public class ContractLineSet extends MboSet implements ContractLineSetRemote
{
}
