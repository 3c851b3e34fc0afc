/* Stand-in for the host's attached documents service (service DOCLINK). */
package psdi.app.doclink;

import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.util.MXException;

public interface DoclinkServiceRemote
{
	public String getDefaultFilePath(String doctype, UserInfo userInfo) throws MXException, RemoteException;
}
