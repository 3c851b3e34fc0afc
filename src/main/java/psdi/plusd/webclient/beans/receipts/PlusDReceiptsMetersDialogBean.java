/*
 * Prepares the meter receipts dialog for the current purchase order. After the load bean's setup,
 * it refuses to open when the order's receipts status equals the COMPLETE value. It then narrows
 * the bean's interface set to one named interface that is enabled.
 */
package psdi.plusd.webclient.beans.receipts;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class PlusDReceiptsMetersDialogBean extends PlusDReceiptsLoadBean
{
   

    @Override
	protected void initialize()
			        throws MXException, RemoteException
			    {
			        super.initialize();
			        
			        MboRemote po = this.app.getAppBean().getMbo();
			        // The stored receipts value is external, so the internal COMPLETE value of the
			        // RECEIPTS list is translated for this record before the compare.
			        String receiptStatus = ((Mbo)po).getTranslator().toExternalDefaultValue("RECEIPTS", "COMPLETE", po);
			        if (receiptStatus.equals(po.getString("receipts"))) {
			        	throw new MXApplicationException("receipts", "plusdallpartsreceived");
			        }
			        
			    
			        MboSetRemote ifaceSet = this.getMboSet();
			        // The reset makes the set requery with the new where clause; without it the
			        // old rows would remain.
			        ifaceSet.setWhere("ifacename in ('PLUSDMXRCVROTITMInterface' ) and enabled=:yes");
			        ifaceSet.reset();
			        
			    }
    
}
