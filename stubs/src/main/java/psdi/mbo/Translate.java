/* Stand-in for the host's translator of synonym domain values (table SYNONYMDOMAIN). */
package psdi.mbo;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class Translate
{
	private static List<String> query(String sql, String domain, String value) throws MXException
	{
		List<String> found = new ArrayList<String>();
		try (Connection c = MXServer.getMXServer().getDBManager().getConnection(null); PreparedStatement ps = c.prepareStatement(sql))
		{
			ps.setString(1, domain.toUpperCase());
			ps.setString(2, value);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					found.add(rs.getString(1));
				}
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
		return found;
	}

	/** The internal value of an external (synonym) value; the value itself when the domain has no such synonym. */
	public String toInternalString(String domain, String external) throws MXException, RemoteException
	{
		List<String> found = query("select MAXVALUE from SYNONYMDOMAIN where DOMAINID = ? and VALUE = ?", domain, external);
		return found.isEmpty() ? external : found.get(0);
	}

	public String toInternalString(String domain, String external, MboRemote mbo) throws MXException, RemoteException
	{
		// The record is ignored, so the synonym is not narrowed to its site or organization as in
		// the real class.
		return toInternalString(domain, external);
	}

	/** The default external value of an internal value. */
	public String toExternalDefaultValue(String domain, String internal, MboRemote mbo) throws MXException, RemoteException
	{
		// The record is ignored here as well, so the default is chosen across all sites and
		// organizations.
		List<String> found = query("select VALUE from SYNONYMDOMAIN where DOMAINID = ? and MAXVALUE = ? order by DEFAULTS desc", domain, internal);
		return found.isEmpty() ? internal : found.get(0);
	}

	/** Every external value of an internal value, quoted and comma separated for an in-list. */
	public String toExternalList(String domain, String internal) throws MXException, RemoteException
	{
		List<String> quoted = new ArrayList<String>();
		for (String value : query("select VALUE from SYNONYMDOMAIN where DOMAINID = ? and MAXVALUE = ?", domain, internal))
		{
			quoted.add("'" + value.replace("'", "''") + "'");
		}
		return quoted.isEmpty() ? "'" + internal.replace("'", "''") + "'" : String.join(",", quoted);
	}

	public String toExternalList(String domain, String internal, MboRemote mbo) throws MXException, RemoteException
	{
		return toExternalList(domain, internal);
	}
}
