/*
 * Limits the version lookup to versions of the template request named in nprequestnum on the main
 * version table's parent record.
 */
package psdi.plusd.webclient.beans.plusdcuest;

import java.rmi.RemoteException;

import psdi.mbo.MboConstants;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.LookupBean;
import psdi.webclient.system.controller.SessionContext;

public class PlusDVersionLookUpBean extends LookupBean implements MboConstants
{

	@Override
	public void setupBean(SessionContext sessionContext)
	{
		super.setupBean(sessionContext);
		String sourceRequest = "";
		try
		{
			DataBean mainBean = app.getDataBean("main_estreq_defparam_table");
			sourceRequest = mainBean.getParent().getMbo().getString("nprequestnum");
			SqlFormat sf = new SqlFormat("requestnum=:1");
			// Binds the request number with the REQUESTNUM attribute's type instead of splicing it
			// into the clause text.
			sf.setObject(1, "PLUSDESTCONTROL", "REQUESTNUM", sourceRequest);
			this.getMboSet().setWhere(sf.format());
		}
		catch (RemoteException re)
		{
			re.printStackTrace();
		}
		catch (MXException mxe)
		{
			mxe.printStackTrace();
		}
	}
}
