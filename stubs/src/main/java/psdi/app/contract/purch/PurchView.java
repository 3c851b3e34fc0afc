/* Stand-in for the host's purchase contract (object PURCHVIEW, the purchase contracts of CONTRACT). */
package psdi.app.contract.purch;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class PurchView extends Mbo
{
	public PurchView(MboSet ms)
	{
		super(ms);
	}

	/** The status as its internal value (domain CONTSTATUS). */
	public String getInternalStatus() throws MXException, RemoteException
	{
		return getTranslator().toInternalString("CONTSTATUS", getString("status"));
	}
}
