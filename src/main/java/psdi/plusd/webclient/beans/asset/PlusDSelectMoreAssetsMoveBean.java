/*
 * Selection dialog for moving assets, limited to assets with a meter type: the QBE is set after
 * the inherited initialize, and doRefresh puts it back when it is null or empty before the
 * inherited refresh runs.
 */
package psdi.plusd.webclient.beans.asset;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.webclient.beans.asset.SelectMoreAssetsMoveBean;

public class PlusDSelectMoreAssetsMoveBean extends SelectMoreAssetsMoveBean
{
	@SuppressWarnings("unchecked")
	@Override
	protected void initialize() throws MXException, RemoteException
	{
		super.initialize();
		setQbe("plusdmetertype", "!= null");  //list only assets with a meter type
	}

	@Override
	public int doRefresh() throws MXException, RemoteException
	{
		if (this.getQbe("plusdmetertype") == null || this.getQbe("plusdmetertype").length() == 0) this.setQbe("plusdmetertype", "!= null"); 
		return super.doRefresh();
	}

}
