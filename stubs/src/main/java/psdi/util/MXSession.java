/* Stand-in for the host's session of the signed-in user. */
package psdi.util;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;

public class MXSession
{
	private final UserInfo userInfo;

	public MXSession(UserInfo userInfo)
	{
		this.userInfo = userInfo;
	}

	public UserInfo getUserInfo()
	{
		return userInfo;
	}

	public MboSetRemote getMboSet(String objectName) throws MXException, RemoteException
	{
		return MXServer.getMXServer().getMboSet(objectName, userInfo);
	}

	public Object lookup(String service)
	{
		return MXServer.getMXServer().lookup(service);
	}

	public Date getDate() throws RemoteException
	{
		return MXServer.getMXServer().getDate();
	}

	public psdi.security.ProfileRemote getProfile()
	{
		return new psdi.security.Profile(userInfo);
	}

	public MXServer getMXServerRemote()
	{
		return MXServer.getMXServer();
	}
}
