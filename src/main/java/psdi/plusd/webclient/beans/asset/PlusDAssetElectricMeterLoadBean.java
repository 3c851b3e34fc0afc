/*
 * Narrows the inherited load dialog to the enabled electric test interface; the where clause is
 * set after the inherited initialize and applied by reset.
 */
package psdi.plusd.webclient.beans.asset;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public class PlusDAssetElectricMeterLoadBean extends PlusDAssetLoadBean
{
	@Override
	protected void initialize() throws MXException, RemoteException
	{
		super.initialize();
		MboSetRemote ifaceSet = getMboSet();
		ifaceSet.setWhere("ifacename in ('PLUSDELECTESTInterface' ) and enabled=:yes");
		ifaceSet.reset();
	}
}
