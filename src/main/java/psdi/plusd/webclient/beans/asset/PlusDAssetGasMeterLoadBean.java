/*
 * Narrows the inherited load dialog to the enabled flow test interface for gas meters; the where
 * clause is set after the inherited initialize and applied by reset.
 */
package psdi.plusd.webclient.beans.asset;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

@SuppressWarnings("serial")
public class PlusDAssetGasMeterLoadBean extends PlusDAssetLoadBean {
	
	@Override
	protected void initialize() throws MXException, RemoteException {
		super.initialize();
		
		MboSetRemote ifaceSet = getMboSet();
		
		ifaceSet.setWhere("ifacename in ('PLUSDFLOWTESTInterface' ) and enabled=:yes");
		
		ifaceSet.reset();
	}

}
