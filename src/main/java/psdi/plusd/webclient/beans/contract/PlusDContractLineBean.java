package psdi.plusd.webclient.beans.contract;

import java.rmi.RemoteException;

import psdi.app.contract.purch.PurchView;
import psdi.mbo.MboConstants;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.beans.contpurch.ContractLineBean;

public class PlusDContractLineBean extends ContractLineBean implements MboConstants {
    
    public PlusDContractLineBean() {
                
    }
    
    @Override
    protected void initialize() throws MXException, RemoteException {
        // The parent bean's record must be a PurchView, or this cast fails.
        PurchView pv = (PurchView) parent.getMbo();
        
        String status = pv.getInternalStatus();
        // Only for internal status APPR, compared without case. READONLY goes on CONTRACTLINE before
        // super.initialize(), so the lines it loads carry it.
        if (status.equalsIgnoreCase("APPR"))
        {               
            MboSetRemote mboset = pv.getMboSet("CONTRACTLINE");
            mboset.setFlag(READONLY, true);
        }                       
        super.initialize();
    }    
}
