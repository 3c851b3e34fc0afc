/* Stand-in for the host's set of contract lines. */
package psdi.app.contract;

import psdi.mbo.MboSetRemote;

public interface ContractLineSetRemote extends MboSetRemote
{
}
