/*
 * Stand-in for the host's where clause formatter: binds :1, :2 ... to the values set, :attr to the
 * attribute of the row it is made with, :yes and :no to 1 and 0, each as a quoted SQL literal.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psdi.security.UserInfo;
import psdi.util.MXException;

public class SqlFormat
{
	private static final Pattern BIND = Pattern.compile(":([A-Za-z0-9_&]+)");

	private final MboRemote mbo;
	private final String sql;
	private final Map<Integer, String> values = new HashMap<Integer, String>();

	public SqlFormat(String sql)
	{
		this((MboRemote) null, sql);
	}

	public SqlFormat(UserInfo userInfo, String sql)
	{
		// The user is dropped here, so :&...& binds give null, while the real class fills its
		// special binds from this user.
		this((MboRemote) null, sql);
	}

	public SqlFormat(MboRemote mbo, String sql)
	{
		this.mbo = mbo;
		this.sql = sql;
	}

	public void setObject(int index, String objectName, String attrName, String value)
	{
		// The object and attribute names are ignored, so the value is bound as quoted text and not
		// formatted by that attribute's type.
		values.put(index, value);
	}

	public void setInt(int index, int value)
	{
		values.put(index, String.valueOf(value));
	}

	public String format() throws MXException, RemoteException
	{
		Matcher m = BIND.matcher(sql);
		StringBuffer out = new StringBuffer();
		while (m.find())
		{
			String name = m.group(1);
			String value;
			if (name.equalsIgnoreCase("yes"))
			{
				value = "1";
			}
			else if (name.equalsIgnoreCase("no"))
			{
				value = "0";
			}
			else if (name.matches("[0-9]+"))
			{
				value = quote(values.get(Integer.parseInt(name)));
			}
			else if (name.startsWith("&") && name.endsWith("&"))
			{
				value = quote(mbo == null ? null : mbo.getUserInfo().getUserName());
			}
			else
			{
				value = mbo == null || mbo.isNull(name) ? "null" : quote(mbo.getString(name));
				if (mbo != null && !mbo.isNull(name) && ((Mbo) mbo).values.get(name.toUpperCase()) instanceof Number)
				{
					value = mbo.getString(name);
				}
			}
			m.appendReplacement(out, Matcher.quoteReplacement(value));
		}
		m.appendTail(out);
		return out.toString();
	}

	/** The value as it goes between quotes in SQL: its quotes doubled. */
	public static String getSQLString(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}

	private static String quote(String value)
	{
		return value == null ? "null" : "'" + value.replace("'", "''") + "'";
	}
}
