/* Stand-in for the host's security profile of the signed-in user: sites and the app options granted. */
package psdi.security;

import java.rmi.RemoteException;

import psdi.util.MXException;

public interface ProfileRemote
{
	public String getDefaultSite() throws MXException, RemoteException;

	public String getInsertSite() throws MXException, RemoteException;

	public boolean getAppOptionAuth(String app, String option, String siteid) throws MXException, RemoteException;
}
