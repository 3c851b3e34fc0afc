/*
 * Stand-in for the host's security profile: the user's site from the settings, and the options
 * (sig options) granted per application in APPLICATIONAUTH.
 */
package psdi.security;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class Profile implements ProfileRemote
{
	private final UserInfo userInfo;

	public Profile(UserInfo userInfo)
	{
		this.userInfo = userInfo;
	}

	public String getDefaultSite()
	{
		return userInfo.getInsertSite();
	}

	public String getInsertSite()
	{
		return userInfo.getInsertSite();
	}

	/** Whether the option of the application is granted; the site is not part of a grant here. */
	public boolean getAppOptionAuth(String app, String option, String siteid) throws MXException
	{
		return isGranted(app, option);
	}

	public static boolean isGranted(String app, String option) throws MXException
	{
		// Any row for the app and option grants it here, whatever groups the user is in; the real
		// class checks the user's security groups.
		try (Connection c = MXServer.getMXServer().getDBManager().getConnection(null);
			PreparedStatement ps = c.prepareStatement("select count(*) from APPLICATIONAUTH where upper(APP) = upper(?) and upper(OPTIONNAME) = upper(?)"))
		{
			ps.setString(1, app);
			ps.setString(2, option);
			try (ResultSet rs = ps.executeQuery())
			{
				rs.next();
				return rs.getInt(1) > 0;
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}
}
