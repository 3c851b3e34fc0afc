/*
 * Adds a REFRESH handler to the receipts application bean. It reloads the material receipts table
 * when the page has one, then reloads the main set.
 */
package psdi.plusd.webclient.beans.receipts;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.webclient.beans.receipts.ReceiptsAppBean;

public class PlusDReceiptsAppBean extends ReceiptsAppBean {

		    // To refresh the values on the receipts tabs.
		    public int REFRESH()   throws MXException, RemoteException
		    {
		        // The table bean is present only on pages that define it, so a null lookup skips
		        // its reset.
		        if (app.getDataBean("main_matreceiptstable") != null) {
		            app.getDataBean("main_matreceiptstable").getMboSet().reset();
		            app.getDataBean("main_matreceiptstable").refreshTable();
		        }
		        
		        app.getAppBean().getMboSet().reset();
		        app.getAppBean().refreshTable();
		         return 1;
		    }

     
}
