/* Stand-in for the host's value of one attribute of a row; its default comes from ATTRIBUTEDEFAULT. */
package psdi.mbo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class MboValue
{
	private final Mbo mbo;
	private final String attr;

	MboValue(Mbo mbo, String attr)
	{
		this.mbo = mbo;
		this.attr = attr.toUpperCase();
	}

	/** The attribute's default value, null when it has none. */
	public String getDefault() throws MXException
	{
		try (Connection c = MXServer.getMXServer().getDBManager().getConnection(null);
			PreparedStatement ps = c.prepareStatement("select DEFAULTVALUE from ATTRIBUTEDEFAULT where OBJECTNAME = ? and ATTRIBUTENAME = ?"))
		{
			ps.setString(1, mbo.getName());
			ps.setString(2, attr);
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
}
