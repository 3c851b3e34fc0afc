/*
 * Stand-in for the host's set of business objects: the rows of one object that its relationship,
 * where clause and query by example select, fetched from the database on first use, and written
 * back with parameters on save. Set classes named in MAXOBJECT make their rows through
 * getMboInstance.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class MboSet implements MboSetRemote, MboConstants
{
	/** Per object: the unique id column, whether it has a table, and the attribute types. */
	private static final Map<String, Object[]> CATALOGUE = new HashMap<String, Object[]>();

	private String name;
	private UserInfo userInfo;
	private MboRemote owner;
	private String app;
	private String relationship;
	private String where;
	private String userWhere;
	private String orderBy;
	private final Map<String, String> qbe = new LinkedHashMap<String, String>();
	private boolean qbeExact;
	private final List<Mbo> mbos = new ArrayList<Mbo>();
	private boolean fetched;
	/** The cursor that walking the set moves; until it moves after a fetch or reset, moveNext gives the first row. */
	private int current = -1;
	private boolean walked;
	/** The row the set's data beans show: moveTo and add move it, walking the set does not, and a reset keeps it. */
	private int shown;
	/** The unique id of the row shown when the set was reset: the same query shows that record again where it still is. */
	private Object shownId;
	/** The query of the last fetch: a new query shows its first row. */
	private String query;
	private long flags;
	boolean modified;
	private final List<MXException> warnings = new ArrayList<MXException>();

	public MboSet()
	{
	}

	public void init(String objectName, UserInfo user) throws MXException
	{
		this.name = objectName;
		this.userInfo = user;
		catalogue();
	}

	/** Makes the row object of this set; add-on set classes return their own class. */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new Mbo(ms);
	}

	private Object[] catalogue() throws MXException
	{
		synchronized (CATALOGUE)
		{
			Object[] info = CATALOGUE.get(name);
			if (info == null)
			{
				Map<String, Integer> types = new HashMap<String, Integer>();
				String unique = null;
				boolean persistent = true;
				try (Connection c = connection())
				{
					try (PreparedStatement ps = c.prepareStatement("select UNIQUECOLUMNNAME, PERSISTENT from MAXOBJECT where OBJECTNAME = ?"))
					{
						ps.setString(1, name);
						try (ResultSet rs = ps.executeQuery())
						{
							if (rs.next())
							{
								unique = rs.getString(1);
								persistent = rs.getInt(2) != 0;
							}
						}
					}
					if (persistent)
					{
						try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select * from " + name + " where 1 = 0"))
						{
							ResultSetMetaData md = rs.getMetaData();
							for (int i = 1; i <= md.getColumnCount(); i++)
							{
								types.put(md.getColumnName(i).toUpperCase(), md.getColumnType(i));
							}
						}
					}
					else
					{
						try (PreparedStatement ps = c.prepareStatement("select ATTRIBUTENAME, MAXTYPE from MAXATTRIBUTE where OBJECTNAME = ?"))
						{
							ps.setString(1, name);
							try (ResultSet rs = ps.executeQuery())
							{
								while (rs.next())
								{
									types.put(rs.getString(1).toUpperCase(), typeOf(rs.getString(2)));
								}
							}
						}
					}
				}
				catch (SQLException e)
				{
					throw new MXSystemException("system", "sql", e);
				}
				info = new Object[] { unique, persistent, types };
				CATALOGUE.put(name, info);
			}
			return info;
		}
	}

	private static int typeOf(String maxType)
	{
		switch (maxType == null ? "ALN" : maxType)
		{
		case "YORN":
			return Types.SMALLINT;
		case "INTEGER":
		case "SMALLINT":
			return Types.INTEGER;
		case "BIGINT":
			return Types.BIGINT;
		case "DECIMAL":
		case "AMOUNT":
		case "FLOAT":
			return Types.DECIMAL;
		case "DATE":
			return Types.DATE;
		case "DATETIME":
			return Types.TIMESTAMP;
		default:
			return Types.VARCHAR;
		}
	}

	/** The JDBC type of an attribute, Types.NULL when the object has no such attribute. */
	@SuppressWarnings("unchecked")
	int columnType(String attr)
	{
		Map<String, Integer> types = (Map<String, Integer>) CATALOGUE.get(name)[2];
		return types.getOrDefault(attr.toUpperCase(), Types.NULL);
	}

	private boolean persistent()
	{
		return (Boolean) CATALOGUE.get(name)[1];
	}

	String getUniqueIDName()
	{
		return (String) CATALOGUE.get(name)[0];
	}

	private static Connection connection()
	{
		return MXServer.getMXServer().getDBManager().getConnection(null);
	}

	public String getName()
	{
		return name;
	}

	public UserInfo getUserInfo()
	{
		return userInfo;
	}

	public MboRemote getOwner()
	{
		return owner;
	}

	public void setOwner(MboRemote owner)
	{
		this.owner = owner;
	}

	public String getApp()
	{
		return app;
	}

	public void setApp(String app)
	{
		this.app = app;
	}

	private void fetch() throws MXException, RemoteException
	{
		if (fetched)
		{
			return;
		}
		fetched = true;
		if (!persistent())
		{
			setup();
			return;
		}
		List<Object> params = new ArrayList<Object>();
		String sql = "select * from " + name + whereClause(params) + (orderBy == null || orderBy.trim().isEmpty() ? "" : " order by " + orderBy);
		if (!(sql + params).equals(query))
		{
			query = sql + params;
			shown = 0;
			shownId = null;
		}
		try (Connection c = connection(); PreparedStatement ps = c.prepareStatement(sql))
		{
			for (int i = 0; i < params.size(); i++)
			{
				ps.setObject(i + 1, params.get(i));
			}
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					mbos.add(load(rs));
				}
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", new Object[] { sql }, e);
		}
		for (int i = 0; shownId != null && i < mbos.size(); i++)
		{
			if (shownId.equals(mbos.get(i).values.get(getUniqueIDName().toUpperCase())))
			{
				shown = i;
			}
		}
		shownId = null;
		if (current < 0 && !mbos.isEmpty())
		{
			current = Math.min(shown, mbos.size() - 1);
		}
	}

	/** Called when the rows of an object without a table are first asked for; its set class may make them. */
	protected void setup() throws MXException, RemoteException
	{
	}

	/** Adds a row read from elsewhere than a table (a set without one fills itself in setup()): not new, unchanged. */
	protected MboRemote addFetched(Map<String, Object> values) throws MXException, RemoteException
	{
		Mbo mbo = getMboInstance(this);
		for (Map.Entry<String, Object> e : values.entrySet())
		{
			mbo.load(e.getKey(), e.getValue());
		}
		mbo.init();
		mbos.add(mbo);
		current = current < 0 ? 0 : current;
		return mbo;
	}

	private Mbo load(ResultSet rs) throws SQLException, MXException, RemoteException
	{
		Mbo mbo = getMboInstance(this);
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++)
		{
			mbo.load(md.getColumnName(i), rs.getObject(i));
		}
		mbo.init();
		return mbo;
	}

	/** The where clause of the relationship, where, user where and query by example, values as parameters. */
	private String whereClause(List<Object> params)
	{
		return whereClause(new String[] { relationship, where, userWhere }, params);
	}

	private String whereClause(String[] clauses, List<Object> params)
	{
		List<String> parts = new ArrayList<String>();
		for (String part : clauses)
		{
			if (part != null && !part.trim().isEmpty())
			{
				// the host writes in the :yes and :no of a where clause
				parts.add("(" + part.replaceAll("(?i):yes\\b", "1").replaceAll("(?i):no\\b", "0") + ")");
			}
		}
		for (Map.Entry<String, String> e : qbe.entrySet())
		{
			String value = e.getValue();
			int type = columnType(e.getKey());
			boolean text = type == Types.VARCHAR || type == Types.CLOB || type == Types.CHAR;
			String op = "=";
			for (String o : new String[] { "!=", ">=", "<=", "=", ">", "<" })
			{
				if (value.startsWith(o))
				{
					op = o;
					value = value.substring(o.length());
					break;
				}
			}
			if (value.trim().equalsIgnoreCase("null"))
			{
				parts.add(e.getKey() + (op.equals("!=") ? " is not null" : " is null"));
			}
			else if (value.contains(",") && !value.startsWith("%"))
			{
				List<String> any = new ArrayList<String>();
				for (String v : value.split(","))
				{
					any.add(e.getKey() + " = ?");
					params.add(v.trim().startsWith("=") ? v.trim().substring(1) : v.trim());
				}
				parts.add("(" + String.join(" or ", any) + ")");
			}
			else if (text && op.equals("=") && !e.getValue().startsWith("=") && !qbeExact)
			{
				parts.add("upper(" + e.getKey() + ") like ?");
				params.add("%" + value.toUpperCase() + "%");
			}
			else if (type == Types.SMALLINT)
			{
				parts.add(e.getKey() + " " + op + " ?");
				params.add("Y".equalsIgnoreCase(value) || "1".equals(value) ? 1 : 0);
			}
			else
			{
				parts.add(e.getKey() + " " + op + " ?");
				params.add(value);
			}
		}
		return parts.isEmpty() ? "" : " where " + String.join(" and ", parts);
	}

	/** The value of an attribute of the current row; empty when there is none. */
	public String getString(String attr) throws MXException, RemoteException
	{
		MboRemote mbo = getMbo();
		return mbo == null ? "" : mbo.getString(attr);
	}

	public void setValue(String attr, String value) throws MXException, RemoteException
	{
		MboRemote mbo = getMbo();
		if (mbo == null)
		{
			throw new psdi.util.MXApplicationException("system", "norow", new Object[] { getName() });
		}
		mbo.setValue(attr, value);
	}

	public void setValue(String attr, String value, long accessFlags) throws MXException, RemoteException
	{
		MboRemote mbo = getMbo();
		if (mbo == null)
		{
			throw new psdi.util.MXApplicationException("system", "norow", new Object[] { getName() });
		}
		mbo.setValue(attr, value, accessFlags);
	}

	public MboRemote getMbo() throws RemoteException
	{
		try
		{
			fetch();
		}
		catch (MXException e)
		{
			throw new RemoteException(e.getMessage(), e);
		}
		return current >= 0 && current < mbos.size() ? mbos.get(current) : null;
	}

	public MboRemote getMbo(int index) throws MXException, RemoteException
	{
		fetch();
		return index >= 0 && index < mbos.size() ? mbos.get(index) : null;
	}

	/** Makes the row current, and the row the set's data beans show; null, moving nothing, when there is no such row. */
	public MboRemote moveTo(int index) throws MXException, RemoteException
	{
		fetch();
		if (index < 0 || index >= mbos.size())
		{
			return null;
		}
		shown = index;
		return walk(index);
	}

	/** Moves the cursor alone to the row; past either end it gives null and stays there. */
	private MboRemote walk(int index) throws MXException, RemoteException
	{
		fetch();
		walked = true;
		current = Math.max(-1, Math.min(index, mbos.size()));
		return current >= 0 && current < mbos.size() ? mbos.get(current) : null;
	}

	public MboRemote moveFirst() throws MXException, RemoteException
	{
		return walk(0);
	}

	public MboRemote moveNext() throws MXException, RemoteException
	{
		fetch();
		return walk(walked ? current + 1 : 0);
	}

	public MboRemote movePrevious() throws MXException, RemoteException
	{
		fetch();
		return walk(current - 1);
	}

	public MboRemote moveLast() throws MXException, RemoteException
	{
		fetch();
		return walk(mbos.size() - 1);
	}

	public int getCurrentPosition()
	{
		return current;
	}

	/** The row the set's data beans show, the last one when rows went since; -1 when there is none. */
	public int getShownRow() throws MXException, RemoteException
	{
		fetch();
		return Math.min(shown, mbos.size() - 1);
	}

	/** The rows of the set; asks the database while none are fetched. */
	public int count() throws MXException, RemoteException
	{
		if (fetched || !persistent())
		{
			return mbos.size();
		}
		List<Object> params = new ArrayList<Object>();
		String sql = "select count(*) from " + name + whereClause(params);
		try (Connection c = connection(); PreparedStatement ps = c.prepareStatement(sql))
		{
			for (int i = 0; i < params.size(); i++)
			{
				ps.setObject(i + 1, params.get(i));
			}
			try (ResultSet rs = ps.executeQuery())
			{
				rs.next();
				return rs.getInt(1);
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", new Object[] { sql }, e);
		}
	}

	public boolean isEmpty() throws MXException, RemoteException
	{
		return count() == 0;
	}

	public MboRemote add() throws MXException, RemoteException
	{
		return add(0);
	}

	/** A new row at the top of the set, with a new unique id, the user's site and org, then its defaults. */
	public MboRemote add(long accessFlags) throws MXException, RemoteException
	{
		// The access flags are ignored here, unlike the host, which applies access modifiers such
		// as NOACCESSCHECK when it adds the row.
		return addAt(0);
	}

	public MboRemote addAtEnd() throws MXException, RemoteException
	{
		fetch();
		return addAt(mbos.size());
	}

	private MboRemote addAt(int index) throws MXException, RemoteException
	{
		fetch();
		Mbo mbo = getMboInstance(this);
		mbo.toBeAdded = true;
		String unique = getUniqueIDName();
		if (unique != null)
		{
			try (Connection c = connection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select next value for MAXSEQ"))
			{
				rs.next();
				mbo.load(unique, rs.getLong(1));
			}
			catch (SQLException e)
			{
				throw new MXSystemException("system", "sql", e);
			}
		}
		if (columnType("SITEID") != Types.NULL && userInfo != null)
		{
			mbo.load("SITEID", userInfo.getInsertSite());
		}
		if (columnType("ORGID") != Types.NULL && userInfo != null)
		{
			mbo.load("ORGID", userInfo.getInsertOrg());
		}
		mbos.add(index, mbo);
		current = shown = index;
		walked = true;
		modified = true;
		mbo.add();
		mbo.init();
		return mbo;
	}

	public void setWhere(String where)
	{
		this.where = where;
	}

	public String getWhere()
	{
		return where == null ? "" : where;
	}

	public void setUserWhere(String where)
	{
		this.userWhere = where;
	}

	public void setRelationship(String where)
	{
		this.relationship = where;
	}

	/** The whole where clause as text in parentheses, query by example values written in as literals; "" when there is none. */
	public String getCompleteWhere()
	{
		String where = literalWhere(new String[] { relationship, this.where, userWhere });
		return where.isEmpty() ? "" : "(" + where + ")";
	}

	/** The where clause of the clauses and the query by example, its values written in as literals. */
	private String literalWhere(String[] clauses)
	{
		List<Object> params = new ArrayList<Object>();
		String sql = whereClause(clauses, params).replaceFirst("^ where ", "");
		StringBuilder where = new StringBuilder();
		boolean quoted = false;
		int p = 0;
		for (char ch : sql.toCharArray())
		{
			quoted ^= ch == '\'';
			if (ch == '?' && !quoted)
			{
				Object v = params.get(p++);
				where.append(v instanceof String ? "'" + ((String) v).replace("'", "''") + "'" : v);
			}
			else
			{
				where.append(ch);
			}
		}
		return where.toString();
	}

	public void setOrderBy(String orderBy)
	{
		this.orderBy = orderBy;
	}

	public String getOrderBy()
	{
		return orderBy == null ? "" : orderBy;
	}

	public void setQbe(String attr, String value)
	{
		if (value == null || value.isEmpty())
		{
			qbe.remove(attr.toUpperCase());
		}
		else
		{
			qbe.put(attr.toUpperCase(), value);
		}
	}

	public String getQbe(String attr)
	{
		return qbe.getOrDefault(attr.toUpperCase(), "");
	}

	public void setQbeExactMatch(boolean exact)
	{
		qbeExact = exact;
	}

	public void resetQbe()
	{
		qbe.clear();
	}

	/** Drops the rows and their changes; the next use fetches them again, on the record shown (else the row at its index). */
	public void reset()
	{
		if (shown < mbos.size() && getUniqueIDName() != null)
		{
			shownId = mbos.get(shown).values.get(getUniqueIDName().toUpperCase());
		}
		mbos.clear();
		fetched = false;
		current = -1;
		walked = false;
		modified = false;
	}

	public void clear()
	{
		reset();
	}

	public void save() throws MXException, RemoteException
	{
		save(0);
	}

	/** Writes the added, changed and deleted rows, then the related sets opened from them. */
	public void save(long accessFlags) throws MXException, RemoteException
	{
		if (persistent())
		{
			try (Connection c = connection())
			{
				for (Mbo mbo : mbos)
				{
					write(c, mbo);
				}
			}
			catch (SQLException e)
			{
				throw new MXSystemException("system", "sql", new Object[] { e.getMessage() }, e);
			}
		}
		for (Iterator<Mbo> i = mbos.iterator(); i.hasNext();)
		{
			Mbo mbo = i.next();
			for (MboSet set : mbo.related.values())
			{
				set.save(accessFlags);
			}
			if (mbo.toBeDeleted && persistent())
			{
				i.remove();
			}
			mbo.toBeAdded = false;
			mbo.changed.clear();
		}
		if (current >= mbos.size())
		{
			current = mbos.size() - 1;
		}
		modified = false;
		if (transaction != null)
		{
			for (MboSet set : new ArrayList<MboSet>(transaction.sets))
			{
				set.save(accessFlags);
			}
		}
	}

	private void write(Connection c, Mbo mbo) throws SQLException, MXException, RemoteException
	{
		String unique = getUniqueIDName();
		List<String> columns = new ArrayList<String>();
		for (String attr : mbo.toBeAdded ? mbo.values.keySet() : mbo.changed)
		{
			if (columnType(attr) != Types.NULL && (!mbo.toBeAdded || mbo.values.get(attr) != null))
			{
				columns.add(attr);
			}
		}
		String sql;
		if (mbo.toBeDeleted)
		{
			if (mbo.toBeAdded)
			{
				return;
			}
			columns.clear();
			sql = "delete from " + name + " where " + unique + " = ?";
		}
		else if (mbo.toBeAdded)
		{
			sql = "insert into " + name + " (" + String.join(", ", columns) + ") values (" + "?, ".repeat(columns.size()).replaceAll(", $", "") + ")";
		}
		else if (!columns.isEmpty())
		{
			sql = "update " + name + " set " + String.join(" = ?, ", columns) + " = ? where " + unique + " = ?";
		}
		else
		{
			return;
		}
		try (PreparedStatement ps = c.prepareStatement(sql))
		{
			int i = 1;
			for (String attr : columns)
			{
				Object v = mbo.values.get(attr);
				ps.setObject(i++, v instanceof Date && !(v instanceof java.sql.Date) ? new Timestamp(((Date) v).getTime()) : v);
			}
			if (!mbo.toBeAdded)
			{
				ps.setObject(i, mbo.values.get(unique.toUpperCase()));
			}
			ps.executeUpdate();
		}
	}

	public boolean toBeSaved()
	{
		if (modified)
		{
			return true;
		}
		for (Mbo mbo : mbos)
		{
			if (mbo.toBeSaved())
			{
				return true;
			}
		}
		return false;
	}

	public void deleteAll() throws MXException, RemoteException
	{
		deleteAll(0);
	}

	public void deleteAll(long accessFlags) throws MXException, RemoteException
	{
		fetch();
		for (Mbo mbo : mbos)
		{
			mbo.delete(accessFlags);
		}
	}

	/** The row of this unique id, fetched into the set when it is not there yet. */
	public MboRemote getMboForUniqueId(long id) throws MXException, RemoteException
	{
		fetch();
		String unique = getUniqueIDName();
		for (Mbo mbo : mbos)
		{
			if (mbo.getLong(unique) == id)
			{
				return mbo;
			}
		}
		try (Connection c = connection(); PreparedStatement ps = c.prepareStatement("select * from " + name + " where " + unique + " = ?"))
		{
			ps.setLong(1, id);
			try (ResultSet rs = ps.executeQuery())
			{
				if (!rs.next())
				{
					return null;
				}
				Mbo mbo = load(rs);
				mbos.add(mbo);
				return mbo;
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	public Vector<MboRemote> getSelection() throws MXException, RemoteException
	{
		fetch();
		Vector<MboRemote> selection = new Vector<MboRemote>();
		for (Mbo mbo : mbos)
		{
			if (mbo.isSelected())
			{
				selection.add(mbo);
			}
		}
		return selection;
	}

	public void selectAll() throws MXException, RemoteException
	{
		fetch();
		for (Mbo mbo : mbos)
		{
			mbo.select();
		}
	}

	/** Selects the row at the index. */
	public void select(int index) throws MXException, RemoteException
	{
		getMbo(index).select();
	}

	/** A row of the set's class that is not in the set: what the set's rows are, without data. */
	public MboRemote getZombie() throws MXException, RemoteException
	{
		return getMboInstance(this);
	}

	public void unselectAll() throws MXException, RemoteException
	{
		fetch();
		for (Mbo mbo : mbos)
		{
			mbo.unselect();
		}
	}

	public void setFlag(long flag, boolean state)
	{
		flags = state ? flags | flag : flags & ~flag;
	}

	public boolean isFlagSet(long flag)
	{
		return (flags & flag) == flag;
	}

	/**
	 * Closing does nothing in this stub, unlike the host, where close releases the set's database
	 * cursor and resources.
	 */
	public void close()
	{
	}

	public boolean hasWarnings()
	{
		return !warnings.isEmpty();
	}

	public MXException[] getWarnings()
	{
		MXException[] list = warnings.toArray(new MXException[0]);
		warnings.clear();
		return list;
	}

	public void addWarning(MXException warning)
	{
		warnings.add(warning);
	}

	public void setQbe(String[] attrs, String[] values)
	{
		for (int i = 0; i < attrs.length; i++)
		{
			setQbe(attrs[i], values[i]);
		}
	}

	/** The user where clause and the query by example, values written in. */
	public String getUserAndQbeWhere()
	{
		return literalWhere(new String[] { userWhere });
	}

	/** The set always reads the database here. */
	public void setNoNeedtoFetchFromDB(boolean noNeed)
	{
	}

	public psdi.security.ProfileRemote getProfile()
	{
		return new psdi.security.Profile(userInfo);
	}

	public MboSetInfo getMboSetInfo()
	{
		return new MboSetInfo(this);
	}

	/** The sets that join a set's transaction are saved with it. */
	static class Transaction implements psdi.txn.MXTransaction
	{
		final List<MboSet> sets = new ArrayList<MboSet>();
	}

	private Transaction transaction;
	private Transaction joined;

	public psdi.txn.MXTransaction getMXTransaction()
	{
		if (transaction == null)
		{
			transaction = new Transaction();
		}
		return transaction;
	}

	public void setMXTransaction(psdi.txn.MXTransaction tx)
	{
		if (joined != null)
		{
			joined.sets.remove(this);
		}
		joined = tx instanceof Transaction && tx != transaction ? (Transaction) tx : null;
		if (joined != null)
		{
			joined.sets.add(this);
		}
	}

	/** Takes the row out of the set, without deleting it. */
	public void remove(MboRemote mbo)
	{
		mbos.remove(mbo);
		current = Math.min(current, mbos.size() - 1);
	}

	public void remove(int index) throws MXException, RemoteException
	{
		fetch();
		remove(mbos.get(index));
	}

	/** Copies every row into the target set, from the last row up, so that they keep their order there. */
	public void copy(MboSetRemote target) throws MXException, RemoteException
	{
		fetch();
		for (int i = mbos.size() - 1; i >= 0; i--)
		{
			mbos.get(i).copy(target);
		}
	}

	/** Deletes the row; a row not saved yet is taken out at once. */
	public void deleteAndRemove(MboRemote mbo) throws MXException, RemoteException
	{
		mbo.delete();
		if (mbo.toBeAdded())
		{
			remove(mbo);
		}
	}

	/** The where clause that selects the selected rows by their unique id. */
	public String getSelectionWhere() throws MXException, RemoteException
	{
		List<String> ids = new ArrayList<String>();
		for (MboRemote mbo : getSelection())
		{
			ids.add(String.valueOf(mbo.getUniqueIDValue()));
		}
		return ids.isEmpty() ? "1 = 0" : getUniqueIDName() + " in (" + String.join(", ", ids) + ")";
	}

	/** The highest value of an attribute over the rows. */
	public double max(String attr) throws MXException, RemoteException
	{
		fetch();
		double max = 0;
		for (int i = 0; i < mbos.size(); i++)
		{
			max = i == 0 ? mbos.get(i).getDouble(attr) : Math.max(max, mbos.get(i).getDouble(attr));
		}
		return max;
	}

	public void deleteAndRemove(MboRemote mbo, long accessFlags) throws MXException, RemoteException
	{
		// The access flags are ignored, so this acts like deleteAndRemove(mbo) with the default
		// checks, unlike the host, which passes them on to the delete.
		if (mbo != null)
		{
			deleteAndRemove(mbo);
		}
	}

	public void deleteAndRemoveAll() throws MXException, RemoteException
	{
		fetch();
		for (Mbo mbo : new ArrayList<Mbo>(mbos))
		{
			deleteAndRemove(mbo);
		}
	}
}
