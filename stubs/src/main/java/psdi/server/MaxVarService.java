/* Stand-in for the host's system variable service: reads MAXVARS, the org or site row first, then the system row. */
package psdi.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.util.MXSystemException;

public class MaxVarService implements MaxVarServiceRemote
{
	public String getString(String varName, String orgOrSite) throws MXSystemException
	{
		try (Connection c = MXServer.getMXServer().getDBManager().getConnection(null);
			PreparedStatement ps = c.prepareStatement("select VARVALUE from MAXVARS where VARNAME = ? and (ORGID = ? or SITEID = ? or (ORGID is null and SITEID is null)) order by case when ORGID is null and SITEID is null then 1 else 0 end"))
		{
			ps.setString(1, varName);
			ps.setString(2, orgOrSite);
			ps.setString(3, orgOrSite);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	public int getInt(String varName, String orgOrSite) throws MXSystemException
	{
		String value = getString(varName, orgOrSite);
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
	}

	/** A yes/no variable: 1, Y or true is on. */
	public boolean getBoolean(String varName, String orgOrSite) throws MXSystemException
	{
		String value = getString(varName, orgOrSite);
		return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("Y") || value.trim().equalsIgnoreCase("true"));
	}
}
