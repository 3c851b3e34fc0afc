/* Stand-in for the host's set of classifications (class structures). */
package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public interface ClassStructureSetRemote extends MboSetRemote
{
	public void setOriginatingObject(String objectName) throws MXException, RemoteException;

	public String getOriginatingObject() throws RemoteException;
}
