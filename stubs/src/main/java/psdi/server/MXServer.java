/*
 * Stand-in for the host application server: an in-memory H2 database made from schema.sql, the
 * settings of mxserver.properties, the object catalogue (MAXOBJECT) and a few services.
 */
package psdi.server;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import psdi.mbo.MaximoDD;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class MXServer
{
	private static MXServer server;

	private final Properties properties = new Properties();
	private final DBManager dbManager = new DBManager();
	private final MaximoDD maximoDD = new MaximoDD();
	private final Map<String, Object> services = new HashMap<String, Object>();

	private MXServer()
	{
		try (InputStream in = MXServer.class.getResourceAsStream("/mxserver.properties"))
		{
			if (in != null)
			{
				properties.load(in);
			}
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		try (Connection c = dbManager.getConnection(null); Statement s = c.createStatement())
		{
			s.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e);
		}
		services.put("MAXVARS", new MaxVarService());
		// the web pages of the web client, at the mxe.hostname address
		psdi.webclient.system.runtime.WebContainer.start(properties);
	}

	public static synchronized MXServer getMXServer()
	{
		if (server == null)
		{
			server = new MXServer();
		}
		return server;
	}

	public String getProperty(String name)
	{
		return properties.getProperty(name);
	}

	/** Sends an e-mail; no mail server is reached from here, so the mail is written to the log. */
	public void sendEMail(String to, String from, String subject, String message)
	{
		java.util.logging.Logger.getLogger("mail").info("mail to " + to + " from " + from + ": " + subject + " " + message);
	}

	/** The system variable service. */
	public MaxVarServiceRemote getMaxVar()
	{
		return (MaxVarServiceRemote) services.get("MAXVARS");
	}

	/** A service by name; an add-on service is made on first use from the class its setting mxe.service.NAME names. */
	public synchronized Object lookup(String service)
	{
		String className = getProperty("mxe.service." + service);
		if (!services.containsKey(service) && className != null)
		{
			try
			{
				services.put(service, Class.forName(className).getDeclaredConstructor().newInstance());
			}
			catch (ReflectiveOperationException e)
			{
				throw new IllegalStateException("service " + service, e);
			}
		}
		return services.get(service);
	}

	public Date getDate() throws RemoteException
	{
		return new Date();
	}

	public psdi.mbo.MaxMessageCache getMaxMessageCache()
	{
		// A new, empty cache is made on each call here rather than one shared cache.
		return new psdi.mbo.MaxMessageCache();
	}

	public MaximoDD getMaximoDD()
	{
		return maximoDD;
	}

	public DBManager getDBManager()
	{
		return dbManager;
	}

	/** The kind of database (2 is SQL Server); the in-memory database takes the SQL of kind 1. */
	public int getDBPlatform()
	{
		return 1;
	}

	/** Messages are not looked up here: a message is its group and key. */
	public String getMessage(String group, String key)
	{
		return group + "#" + key;
	}

	/** The buttons of a message in the catalogue (MAXMESSAGES.OPTIONS), 0 when it has none there. */
	public int getMessageButtons(String group, String key)
	{
		try (Connection c = dbManager.getConnection(null);
			PreparedStatement ps = c.prepareStatement("select OPTIONS from MAXMESSAGES where MSGGROUPNAME = ? and MSGKEY = ?"))
		{
			ps.setString(1, group);
			ps.setString(2, key);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getInt(1) : 0;
			}
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public String getMessage(String group, String key, String langCode)
	{
		return getMessage(group, key);
	}

	public String getBaseLang()
	{
		return properties.getProperty("mxe.baselang", "EN");
	}

	/** The one signed-in user of this stand-in. */
	public UserInfo getSystemUserInfo()
	{
		// A new object is built on each call from the configured user, not the system account that
		// the real server returns.
		return new UserInfo(getProperty("mxe.user"), getBaseLang(), getProperty("mxe.user.site"),
				getProperty("mxe.user.org"), getProperty("mxe.user.email"), true);
	}

	/** A set of the object, of the class that MAXOBJECT names for it. */
	public MboSetRemote getMboSet(String objectName, UserInfo userInfo) throws MXException, RemoteException
	{
		String className = null;
		try (Connection c = dbManager.getConnection(null);
			PreparedStatement ps = c.prepareStatement("select CLASSNAME from MAXOBJECT where OBJECTNAME = ?"))
		{
			ps.setString(1, objectName == null ? null : objectName.toUpperCase());
			try (ResultSet rs = ps.executeQuery())
			{
				if (!rs.next())
				{
					throw new MXSystemException("system", "noobject", new Object[] { objectName });
				}
				className = rs.getString(1);
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
		MboSet set;
		try
		{
			set = className == null ? new MboSet() : (MboSet) Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new MXSystemException("system", "noclass", new Object[] { className }, e);
		}
		set.init(objectName.toUpperCase(), userInfo);
		return set;
	}
}
