/* Stand-in for the host's system variable service (table MAXVARS). */
package psdi.server;

import java.rmi.RemoteException;

import psdi.util.MXException;

public interface MaxVarServiceRemote
{
	public String getString(String varName, String orgOrSite) throws MXException, RemoteException;

	public int getInt(String varName, String orgOrSite) throws MXException, RemoteException;

	public boolean getBoolean(String varName, String orgOrSite) throws MXException, RemoteException;
}
