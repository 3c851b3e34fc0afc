/*
 * Builds SDEMbo rows for a feature class table, reads the database's spatial reference from a
 * system property, and numbers new features at save time. save walks every row loaded in the set,
 * and the first new row with OBJECTID 0 triggers one max+1 query on the table named by getName().
 * Later such rows in the same save count up from that value.
 */
package psdi.pluss.mbo;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.pluss.mbo.interfaces.GISMboSetRemote;
import psdi.pluss.mbo.interfaces.SDEHelper;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The features of a feature class table (OBJECTID, SHAPE and the attributes).
 */
public class SDEMboSet extends MboSet implements GISMboSetRemote
{
	protected Mbo getMboInstance(MboSet ms)
	{
		return new SDEMbo(ms);
	}

	/** The spatial reference of the feature classes of this database (mxe.pluss.sdesrid), -1 when not set. */
	public int getFeatureClassSpatialReferenceID()
	{
		String srid = MXServer.getMXServer().getProperty("mxe.pluss.sdesrid");
		// Spaces around the property value are trimmed first; a blank or non-numeric value makes
		// parseInt throw NumberFormatException.
		return srid == null ? -1 : Integer.parseInt(srid.trim());
	}

	public SDEHelper getHelper(Connection connection)
	{
		return new SDEHelper();
	}

	/** A new feature whose OBJECTID is 0 gets the next free OBJECTID of its table before it is written. */
	public void save(long accessFlags) throws MXException, RemoteException
	{
		long next = -1;
		for (int i = 0; getMbo(i) != null; i++)
		{
			MboRemote mbo = getMbo(i);
			if (mbo.toBeAdded() && mbo.getInt("OBJECTID") == 0)
			{
				// The query runs at most once per save: a table whose highest OBJECTID is 41 and
				// three new rows gives them 42, 43 and 44, in row order.
				next = next < 0 ? nextObjectId() : next;
				mbo.setValue("OBJECTID", next++, NOACCESSCHECK);
			}
		}
		super.save(accessFlags);
	}

	private long nextObjectId() throws MXException
	{
		// Uses its own connection from the DB manager, apart from the set's own work;
		// try-with-resources closes the result set, statement and connection, and coalesce makes
		// an empty table give 1.
		try (Connection c = MXServer.getMXServer().getDBManager().getConnection(null); Statement s = c.createStatement();
			ResultSet rs = s.executeQuery("select coalesce(max(OBJECTID), 0) + 1 from " + getName()))
		{
			rs.next();
			return rs.getLong(1);
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}
}
