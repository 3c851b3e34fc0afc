/* Stand-in for the host's cache of integration end points (table MAXENDPOINT). */
package psdi.iface.mic;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class EndPointCache
{
	private static final EndPointCache INSTANCE = new EndPointCache();

	public static EndPointCache getInstance()
	{
		return INSTANCE;
	}

	/** The end point of that name, null when there is none. */
	public EndPointInfo getEndPointInfo(String endPointName) throws MXException
	{
		// Queries the table each call, keeping nothing, unlike the real cache; the info carries no
		// fields.
		try (Connection c = MXServer.getMXServer().getDBManager().getConnection(null);
			PreparedStatement ps = c.prepareStatement("select ENDPOINTNAME from MAXENDPOINT where ENDPOINTNAME = ?"))
		{
			ps.setString(1, endPointName);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? new EndPointInfo() : null;
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}
}
