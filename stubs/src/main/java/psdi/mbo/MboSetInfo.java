/* Stand-in for the host's data dictionary entry of one object: its attributes and key attributes. */
package psdi.mbo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import psdi.server.MXServer;

public class MboSetInfo
{
	private final MboSet set;

	MboSetInfo(MboSet set)
	{
		this.set = set;
	}

	/** The attribute, null when the object has no such attribute. */
	public MboValueInfo getAttribute(String attr)
	{
		return getMboValueInfo(attr);
	}

	public MboValueInfo getMboValueInfo(String attr)
	{
		return set.columnType(attr) == Types.NULL ? null : new MboValueInfo(attr.toUpperCase());
	}

	/** The key attributes (MAXATTRIBUTE.PRIMARYKEYCOLSEQ) in key order. */
	public Iterator<MboValueInfo> getKeyAttributeIterator()
	{
		List<MboValueInfo> keys = new ArrayList<MboValueInfo>();
		try (Connection c = MXServer.getMXServer().getDBManager().getConnection(null);
			PreparedStatement ps = c.prepareStatement("select ATTRIBUTENAME from MAXATTRIBUTE where OBJECTNAME = ? and PRIMARYKEYCOLSEQ is not null order by PRIMARYKEYCOLSEQ"))
		{
			ps.setString(1, set.getName());
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					keys.add(new MboValueInfo(rs.getString(1).toUpperCase()));
				}
			}
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e);
		}
		return keys.iterator();
	}

	/** How many rows a set of the object may fetch (setting mxe.db.fetchStopLimit). */
	public int getFetchStopLimit()
	{
		String limit = MXServer.getMXServer().getProperty("mxe.db.fetchStopLimit");
		return limit == null ? 5000 : Integer.parseInt(limit.trim());
	}
}
