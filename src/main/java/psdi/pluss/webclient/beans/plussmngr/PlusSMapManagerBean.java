package psdi.pluss.webclient.beans.plussmngr;

import java.rmi.RemoteException;

import psdi.pluss.util.SpatialLogger;
import psdi.pluss.util.SpatialMapDataUtils;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;

public class PlusSMapManagerBean extends AppBean
{
	@Override	
	public synchronized void save() throws MXException
	{
		try
		{			
			// Saved tool configurations are removed on every save, before the record itself is
			// saved.
			SpatialMapDataUtils.deleteAllSavedToolsConfiguration(this.getMbo());
			
			super.save();
		}
		catch (RemoteException e)
		{
			// If the delete throws RemoteException, super.save is skipped and the failure is logged
			// and shown.
			SpatialLogger.getLogger().error("Failed to delete Tools Configuration - PLUSSTOOLPERSISTENCE");
			handleRemoteException(e);
		}
	}
}
