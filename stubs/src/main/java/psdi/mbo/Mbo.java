/*
 * Stand-in for the host's business object: one row, its values by attribute, its flags, and the
 * related sets opened from it through MAXRELATIONSHIP.
 */
package psdi.mbo;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class Mbo implements MboRemote, MboConstants
{
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	private final MboSet thisSet;
	final Map<String, Object> values = new HashMap<String, Object>();
	final Set<String> changed = new HashSet<String>();
	final Map<String, MboSet> related = new LinkedHashMap<String, MboSet>();
	private final Map<String, Long> fieldFlags = new HashMap<String, Long>();
	boolean toBeAdded;
	boolean toBeDeleted;
	private boolean selected;
	private long flags;

	public Mbo(MboSet ms)
	{
		this.thisSet = ms;
	}

	/** Called once the values are loaded, or the new row is made. */
	public void init() throws MXException
	{
	}

	/** Called when a new row is added, to fill its defaults. */
	public void add() throws MXException, RemoteException
	{
	}

	public String getName()
	{
		return thisSet.getName();
	}

	public UserInfo getUserInfo()
	{
		return thisSet.getUserInfo();
	}

	public MboSetRemote getThisMboSet()
	{
		return thisSet;
	}

	public MboRemote getOwner()
	{
		return thisSet.getOwner();
	}

	private Object value(String attr)
	{
		return values.get(attr.toUpperCase());
	}

	public String getString(String attr) throws MXException, RemoteException
	{
		Object v = value(attr);
		int type = thisSet.columnType(attr);
		if (v == null)
		{
			return "";
		}
		if (type == Types.SMALLINT || v instanceof Boolean)
		{
			return toBoolean(v) ? "Y" : "N";
		}
		if (v instanceof Date)
		{
			return new SimpleDateFormat(type == Types.DATE ? DATE_FORMATS[2] : DATE_FORMATS[0]).format((Date) v);
		}
		if (v instanceof Double || v instanceof Float || v instanceof BigDecimal)
		{
			BigDecimal d = new BigDecimal(v.toString()).stripTrailingZeros();
			return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
		}
		return v.toString();
	}

	public int getInt(String attr) throws MXException, RemoteException
	{
		return (int) getDouble(attr);
	}

	public long getLong(String attr) throws MXException, RemoteException
	{
		Object v = value(attr);
		return v instanceof Number ? ((Number) v).longValue() : (long) getDouble(attr);
	}

	public double getDouble(String attr) throws MXException, RemoteException
	{
		Object v = value(attr);
		if (v == null || "".equals(v))
		{
			return 0;
		}
		if (v instanceof Number)
		{
			return ((Number) v).doubleValue();
		}
		if (v instanceof Boolean)
		{
			return ((Boolean) v) ? 1 : 0;
		}
		try
		{
			return Double.parseDouble(v.toString().trim());
		}
		catch (NumberFormatException e)
		{
			throw new MXApplicationException("system", "notnumber", new Object[] { attr, v });
		}
	}

	public boolean getBoolean(String attr) throws MXException, RemoteException
	{
		return toBoolean(value(attr));
	}

	private static boolean toBoolean(Object v)
	{
		if (v instanceof Boolean)
		{
			return (Boolean) v;
		}
		if (v instanceof Number)
		{
			return ((Number) v).intValue() != 0;
		}
		return v != null && ("Y".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
	}

	public Date getDate(String attr) throws MXException, RemoteException
	{
		Object v = value(attr);
		if (v == null || v instanceof Date)
		{
			return (Date) v;
		}
		return parseDate(attr, v.toString());
	}

	private static Date parseDate(String attr, String text) throws MXException
	{
		for (String format : DATE_FORMATS)
		{
			try
			{
				return new SimpleDateFormat(format).parse(text.trim());
			}
			catch (ParseException e)
			{
				// next format
			}
		}
		throw new MXApplicationException("system", "invaliddate", new Object[] { attr, text });
	}

	public boolean isNull(String attr) throws MXException, RemoteException
	{
		Object v = value(attr);
		return v == null || "".equals(v);
	}

	/** Stores a value converted to the attribute's type, after the read-only check. */
	protected void store(String attr, Object value, long accessFlags) throws MXException
	{
		String key = attr.toUpperCase();
		if ((accessFlags & NOACCESSCHECK) == 0 && isReadOnly(key))
		{
			throw new MXApplicationException("system", "readonly", new Object[] { attr });
		}
		int type = thisSet.columnType(key);
		if (value instanceof String)
		{
			String text = (String) value;
			if (text.isEmpty())
			{
				value = null;
			}
			else if (type == Types.SMALLINT || type == Types.BOOLEAN)
			{
				value = toBoolean(text) ? 1 : 0;
			}
			else if (type == Types.INTEGER || type == Types.BIGINT || type == Types.DECIMAL || type == Types.NUMERIC || type == Types.DOUBLE || type == Types.FLOAT)
			{
				try
				{
					value = new BigDecimal(text.trim());
				}
				catch (NumberFormatException e)
				{
					throw new MXApplicationException("system", "notnumber", new Object[] { attr, text });
				}
			}
			else if (type == Types.DATE || type == Types.TIMESTAMP)
			{
				value = parseDate(attr, text);
			}
		}
		else if (value instanceof Boolean && type != Types.BOOLEAN)
		{
			value = ((Boolean) value) ? 1 : 0;
		}
		// The value is stored with no field class run, unlike the real class, where setValue runs
		// the attribute's field validation and action.
		values.put(key, value);
		changed.add(key);
		thisSet.modified = true;
	}

	private boolean isReadOnly(String key)
	{
		Long f = fieldFlags.get(key);
		return (f != null && (f & READONLY) == READONLY) || (flags & READONLY) == READONLY || thisSet.isFlagSet(READONLY);
	}

	/** Gives a non-persistent attribute its starting value when the row is made: not a change. */
	protected void initValue(String attr, Object value)
	{
		load(attr, value);
	}

	/** Loads a value as it stands in the database, not a change. */
	void load(String attr, Object value)
	{
		values.put(attr.toUpperCase(), value);
	}

	public void setValue(String attr, String value) throws MXException, RemoteException
	{
		store(attr, value, 0);
	}

	public void setValue(String attr, String value, long accessFlags) throws MXException, RemoteException
	{
		store(attr, value, accessFlags);
	}

	public void setValue(String attr, int value) throws MXException, RemoteException
	{
		store(attr, value, 0);
	}

	public void setValue(String attr, int value, long accessFlags) throws MXException, RemoteException
	{
		store(attr, value, accessFlags);
	}

	public void setValue(String attr, long value) throws MXException, RemoteException
	{
		store(attr, value, 0);
	}

	public void setValue(String attr, long value, long accessFlags) throws MXException, RemoteException
	{
		store(attr, value, accessFlags);
	}

	public void setValue(String attr, double value) throws MXException, RemoteException
	{
		store(attr, value, 0);
	}

	public void setValue(String attr, double value, long accessFlags) throws MXException, RemoteException
	{
		store(attr, value, accessFlags);
	}

	public void setValue(String attr, boolean value) throws MXException, RemoteException
	{
		store(attr, value, 0);
	}

	public void setValue(String attr, boolean value, long accessFlags) throws MXException, RemoteException
	{
		store(attr, value, accessFlags);
	}

	public void setValue(String attr, Date value) throws MXException, RemoteException
	{
		store(attr, value, 0);
	}

	public void setValue(String attr, Date value, long accessFlags) throws MXException, RemoteException
	{
		store(attr, value, accessFlags);
	}

	public void setValueNull(String attr) throws MXException, RemoteException
	{
		store(attr, null, 0);
	}

	public void setValueNull(String attr, long accessFlags) throws MXException, RemoteException
	{
		store(attr, null, accessFlags);
	}

	/** The set of a relationship in MAXRELATIONSHIP from this object, opened once and kept. */
	public MboSetRemote getMboSet(String relationship) throws MXException, RemoteException
	{
		String name = relationship.toUpperCase();
		MboSet set = related.get(name);
		if (set == null)
		{
			String child;
			String where;
			try (Connection c = MXServer.getMXServer().getDBManager().getConnection(null);
				PreparedStatement ps = c.prepareStatement("select CHILD, WHERECLAUSE from MAXRELATIONSHIP where PARENT = ? and NAME = ?"))
			{
				ps.setString(1, getName());
				ps.setString(2, name);
				try (ResultSet rs = ps.executeQuery())
				{
					if (!rs.next())
					{
						throw new MXSystemException("system", "norelationship", new Object[] { getName(), relationship });
					}
					child = rs.getString(1);
					where = rs.getString(2);
				}
			}
			catch (SQLException e)
			{
				throw new MXSystemException("system", "sql", e);
			}
			set = openRelated(name, child, where);
		}
		return set;
	}

	/**
	 * The list of values of an attribute: the rows of the object that ATTRIBUTELIST names for it,
	 * with its where clause bound from this row; null when it has none.
	 */
	public MboSetRemote getList(String attr) throws MXException, RemoteException
	{
		try (Connection c = MXServer.getMXServer().getDBManager().getConnection(null);
			PreparedStatement ps = c.prepareStatement("select LISTOBJECT, LISTWHERE from ATTRIBUTELIST where OBJECTNAME = ? and ATTRIBUTENAME = ?"))
		{
			ps.setString(1, getName());
			ps.setString(2, attr.toUpperCase());
			try (ResultSet rs = ps.executeQuery())
			{
				if (!rs.next())
				{
					return null;
				}
				MboSetRemote list = MXServer.getMXServer().getMboSet(rs.getString(1), getUserInfo());
				if (rs.getString(2) != null)
				{
					list.setWhere(new SqlFormat(this, rs.getString(2)).format());
				}
				return list;
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	/** The set of the name and where clause, opened once and kept; the same name with another where clause is another set. */
	public MboSetRemote getMboSet(String name, String objectName, String where) throws MXException, RemoteException
	{
		String key = name.toUpperCase() + " " + where;
		MboSet set = related.get(key);
		return set != null ? set : openRelated(key, objectName, where);
	}

	private MboSet openRelated(String name, String objectName, String where) throws MXException, RemoteException
	{
		MboSet set = (MboSet) MXServer.getMXServer().getMboSet(objectName, getUserInfo());
		set.setOwner(this);
		if (where != null && !where.trim().isEmpty())
		{
			set.setRelationship(new SqlFormat(this, where).format());
		}
		set.setApp(thisSet.getApp());
		related.put(name, set);
		return set;
	}

	public String getUniqueIDName() throws MXException, RemoteException
	{
		return thisSet.getUniqueIDName();
	}

	public long getUniqueIDValue() throws MXException, RemoteException
	{
		return getLong(getUniqueIDName());
	}

	public void delete() throws MXException, RemoteException
	{
		delete(0);
	}

	public void delete(long accessFlags) throws MXException, RemoteException
	{
		// Only marks the row and ignores accessFlags, unlike the real class, whose delete first
		// checks whether the row may be deleted.
		toBeDeleted = true;
		thisSet.modified = true;
	}

	public void undelete() throws MXException, RemoteException
	{
		toBeDeleted = false;
	}

	public boolean toBeDeleted()
	{
		return toBeDeleted;
	}

	public boolean toBeAdded()
	{
		return toBeAdded;
	}

	public boolean toBeSaved()
	{
		if (toBeAdded || toBeDeleted || !changed.isEmpty())
		{
			return true;
		}
		for (MboSet set : related.values())
		{
			if (set.toBeSaved())
			{
				return true;
			}
		}
		return false;
	}

	public boolean isModified()
	{
		return !changed.isEmpty();
	}

	public boolean isNew()
	{
		return toBeAdded;
	}

	public MboRemote copy() throws MXException, RemoteException
	{
		return copy(thisSet);
	}

	/** A new row in the target set with this row's values, less the unique id. */
	public MboRemote copy(MboSetRemote target) throws MXException, RemoteException
	{
		Mbo copy = (Mbo) target.add(NOACCESSCHECK);
		for (Map.Entry<String, Object> e : values.entrySet())
		{
			if (!e.getKey().equals(copy.getUniqueIDName()) && ((MboSet) target).columnType(e.getKey()) != Types.NULL)
			{
				copy.values.put(e.getKey(), e.getValue());
				copy.changed.add(e.getKey());
			}
		}
		return copy;
	}

	public MboRemote duplicate() throws MXException, RemoteException
	{
		return copy();
	}

	public void setFieldFlag(String attr, long flag, boolean state)
	{
		String key = attr.toUpperCase();
		long f = fieldFlags.getOrDefault(key, 0L);
		fieldFlags.put(key, state ? f | flag : f & ~flag);
	}

	public void setFlag(long flag, boolean state)
	{
		flags = state ? flags | flag : flags & ~flag;
	}

	public boolean isFlagSet(long flag)
	{
		return (flags & flag) == flag;
	}

	public MboValue getMboValue(String attr)
	{
		return new MboValue(this, attr);
	}

	public MboValueInfoStatic getMboValueInfoStatic(String attr)
	{
		return new MboValueInfoStatic(attr.toUpperCase(), thisSet.columnType(attr));
	}

	public MboValueData getMboValueData(String attr) throws MXException, RemoteException
	{
		return new MboValueData(getString(attr), isReadOnly(attr.toUpperCase()));
	}

	public MboValueData[] getMboValueData(String[] attrs) throws MXException, RemoteException
	{
		MboValueData[] data = new MboValueData[attrs.length];
		for (int i = 0; i < attrs.length; i++)
		{
			data[i] = getMboValueData(attrs[i]);
		}
		return data;
	}

	public void select()
	{
		selected = true;
	}

	public void unselect()
	{
		selected = false;
	}

	public boolean isSelected()
	{
		return selected;
	}

	/** The server this row lives on. */
	public MXServer getMboServer()
	{
		return MXServer.getMXServer();
	}

	/** The organization, else the site, of this row: where a system variable is looked up. */
	public String getOrgSiteForMaxvar(String varName) throws MXException, RemoteException
	{
		// varName is ignored here, unlike the real class, which returns the organization or the
		// site according to the level of that system variable.
		String org = (String) value("ORGID");
		return org != null ? org : (String) value("SITEID");
	}

	/** Throws when the sig option is not granted in the application of this row's set. */
	public void sigOptionAccessAuthorized(String sigOption) throws MXException, RemoteException
	{
		if (!psdi.security.Profile.isGranted(thisSet.getApp(), sigOption))
		{
			throw new psdi.util.MXAccessException("access", "notauthorized", new Object[] { sigOption });
		}
	}

	public psdi.txn.MXTransaction getMXTransaction()
	{
		return thisSet.getMXTransaction();
	}

	/** The value of the object's first key attribute other than the site and organization. */
	public String getRecordIdentifer() throws MXException, RemoteException
	{
		for (java.util.Iterator<MboValueInfo> i = thisSet.getMboSetInfo().getKeyAttributeIterator(); i.hasNext();)
		{
			String key = i.next().getAttributeName();
			if (!key.equals("SITEID") && !key.equals("ORGID"))
			{
				return getString(key);
			}
		}
		return String.valueOf(getUniqueIDValue());
	}

	/** The rows of an object whose attribute has the value. */
	public MboSetRemote smartFindByObjectName(String objectName, String attr, String value, boolean exact) throws MXException, RemoteException
	{
		MboSetRemote set = MXServer.getMXServer().getMboSet(objectName, getUserInfo());
		set.setQbeExactMatch(exact);
		set.setQbe(attr, exact ? "=" + value : value);
		return set;
	}

	private Map<String, Object> checkpoint;

	public void startCheckpoint()
	{
		checkpoint = new HashMap<String, Object>(values);
	}

	/** Puts back the values of the last checkpoint. */
	public void rollbackToCheckpoint()
	{
		if (checkpoint != null)
		{
			values.clear();
			values.putAll(checkpoint);
		}
	}

	public void setModified(boolean modified)
	{
		thisSet.modified = modified;
	}

	/** Checks the row before it is saved; add-on classes check their own rules. */
	public void validate() throws MXException, RemoteException
	{
	}

	public Translate getTranslator()
	{
		return MXServer.getMXServer().getMaximoDD().getTranslator();
	}

	/** Copies an attribute of another row into an attribute of this one. */
	public void copyValue(MboRemote from, String fromAttr, String toAttr, long accessFlags) throws MXException, RemoteException
	{
		store(toAttr, ((Mbo) from).value(fromAttr), accessFlags);
	}
}
