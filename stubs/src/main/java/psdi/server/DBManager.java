/* Stand-in for the host's database manager: real JDBC connections to the in-memory H2 database. */
package psdi.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import psdi.security.ConnectionKey;

public class DBManager
{
	static final String URL = "jdbc:h2:mem:mxdb;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY,USER";

	public ConnectionKey getSystemConnectionKey()
	{
		return new ConnectionKey();
	}

	/**
	 * The key is ignored, and each call opens a new connection rather than taking one from a pool.
	 */
	public Connection getConnection(ConnectionKey key)
	{
		try
		{
			return DriverManager.getConnection(URL, "sa", "");
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
