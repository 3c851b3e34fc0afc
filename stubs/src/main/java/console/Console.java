/*
 * Stand-in for the host's screens: reads a script, one command a line, and does what a user does
 * in the browser; prints what the user is shown. Commands:
 *   sql STATEMENT                  run SQL against the database
 *   sqlfile PATH                   run an SQL file
 *   query SELECT                   print the rows of a query
 *   open APP                       open an application (presentations/APP.xml)
 *   row BEAN N | row BEAN where C  make row N (from 0), or the first row matching C, current
 *   set BEAN ATTR VALUE            type a value into a field of the current row
 *   qbe BEAN ATTR VALUE            type a value into the filter of a list, which shows what matches
 *   event TARGET TYPE [VALUE] [name=value ...]   send an event to a bean or control
 *   reply N                        answer the open question (8 yes, 16 no, 4 cancel, 2 ok)
 *   dialog ID                      open a dialog
 *   upload [PATH]                  attach a file as the user's upload (no PATH: the form sent with no file chosen)
 *   select BEAN N [N ...]          select rows of a table
 *   unselect BEAN N [N ...]        take rows of a table out of the selection
 *   show BEAN [ATTR ...]           print the rows of a bean
 *   field BEAN ATTR                print a field of the bean's current row as the screen shows it
 * Lines starting with # are comments.
 * The map-server stand-in (mapserver.MapServer) runs while the console does.
 */
package console;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mapserver.MapServer;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.UploadFile;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.session.WebClientSession;

public class Console
{
	private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	private final PrintStream out;
	private final WebClientSession session;

	public Console(PrintStream out)
	{
		this.out = out;
		MapServer.start();
		this.session = new WebClientSession(out);
	}

	public WebClientSession getSession()
	{
		return session;
	}

	public static void main(String[] args) throws IOException
	{
		Console console = new Console(System.out);
		try (Reader in = args.length > 0 ? new FileReader(args[0]) : new InputStreamReader(System.in))
		{
			console.run(in);
		}
		MapServer.stop();
	}

	public void run(Reader script) throws IOException
	{
		BufferedReader in = new BufferedReader(script);
		for (String line = in.readLine(); line != null; line = in.readLine())
		{
			exec(line);
		}
	}

	/** Runs one command line; a failure is printed and the script goes on. */
	public void exec(String line)
	{
		line = line.trim();
		if (line.isEmpty() || line.startsWith("#"))
		{
			return;
		}
		out.println("> " + line);
		String[] head = line.split("\\s+", 2);
		String rest = head.length > 1 ? head[1] : "";
		List<String> words = words(rest);
		try
		{
			switch (head[0])
			{
			case "sql":
				sql(rest);
				break;
			case "sqlfile":
				for (String statement : new String(Files.readAllBytes(Paths.get(rest))).split(";\\s*(\\r?\\n|$)"))
				{
					if (!statement.trim().isEmpty())
					{
						sql(statement);
					}
				}
				break;
			case "query":
				query(rest);
				break;
			case "open":
				session.openApp(rest);
				out.println("app " + session.getCurrentApp().getId());
				break;
			case "row":
				row(words);
				break;
			case "set":
				bean(words.get(0)).setValue(words.get(1), words.size() > 2 ? String.join(" ", words.subList(2, words.size())) : "");
				break;
			case "qbe":
				bean(words.get(0)).setQbe(words.get(1), words.size() > 2 ? String.join(" ", words.subList(2, words.size())) : "");
				bean(words.get(0)).reset();
				break;
			case "event":
				event(words);
				break;
			case "reply":
				out.println("result " + session.reply(Integer.parseInt(words.get(0))));
				break;
			case "dialog":
				session.loadDialog(words.get(0));
				break;
			case "upload":
				// no path: the form is sent with no file chosen
				session.attachUpload(rest.isEmpty() ? new UploadFile("", new byte[0]) : new UploadFile(Paths.get(rest).getFileName().toString(), Files.readAllBytes(Paths.get(rest))));
				out.println("uploaded " + rest);
				break;
			case "select":
				DataBean bean = bean(words.get(0));
				for (String n : words.subList(1, words.size()))
				{
					bean.select(Integer.parseInt(n));
				}
				break;
			case "unselect":
				for (String n : words.subList(1, words.size()))
				{
					bean(words.get(0)).getMbo(Integer.parseInt(n)).unselect();
				}
				break;
			case "show":
				show(words);
				break;
			case "field":
				out.println("field " + words.get(1) + "=" + bean(words.get(0)).getMboValueData(words.get(1)).getData());
				break;
			default:
				out.println("unknown command " + head[0]);
			}
		}
		catch (MXException e)
		{
			session.showMessageBox(session.getCurrentEvent(), e);
		}
		catch (Exception e)
		{
			out.println("error " + e);
		}
	}

	private static List<String> words(String text)
	{
		List<String> words = new ArrayList<String>();
		Matcher m = WORD.matcher(text);
		while (m.find())
		{
			words.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		return words;
	}

	private DataBean bean(String id)
	{
		if (session.getCurrentApp() == null)
		{
			throw new IllegalStateException("no app is open");
		}
		DataBean bean = session.getDataBean(id);
		if (bean == null)
		{
			throw new IllegalArgumentException("no bean " + id);
		}
		return bean;
	}

	private void sql(String statement) throws SQLException
	{
		try (Connection c = MXServer.getMXServer().getDBManager().getConnection(null); Statement s = c.createStatement())
		{
			s.execute(statement);
		}
	}

	private void query(String select) throws SQLException
	{
		try (Connection c = MXServer.getMXServer().getDBManager().getConnection(null); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(select))
		{
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next())
			{
				StringBuilder row = new StringBuilder("row");
				for (int i = 1; i <= md.getColumnCount(); i++)
				{
					row.append(' ').append(md.getColumnName(i)).append('=').append(rs.getString(i));
				}
				out.println(row);
			}
		}
	}

	/** Makes a row current; picking a row of the list shows it on the main tab. */
	private void row(List<String> words) throws MXException, RemoteException
	{
		DataBean bean = bean(words.get(0));
		int row = -1;
		if (words.get(1).equals("where"))
		{
			MboSetRemote set = bean.getMboSet();
			String where = String.join(" ", words.subList(2, words.size()));
			List<Long> ids = new ArrayList<Long>();
			try (Connection c = MXServer.getMXServer().getDBManager().getConnection(null); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("select " + set.getMbo(0).getUniqueIDName() + " from " + set.getName() + " where " + where))
			{
				while (rs.next())
				{
					ids.add(rs.getLong(1));
				}
			}
			catch (SQLException e)
			{
				throw new IllegalArgumentException(e);
			}
			for (int i = 0; row < 0 && set.getMbo(i) != null; i++)
			{
				if (ids.contains(set.getMbo(i).getUniqueIDValue()))
				{
					row = i;
				}
			}
		}
		else
		{
			row = Integer.parseInt(words.get(1));
		}
		if (row < 0 || bean.moveTo(row) == null)
		{
			throw new IllegalArgumentException("no such row");
		}
		if (bean == session.getCurrentApp().getAppBean() || bean == session.getCurrentApp().getResultsBean())
		{
			session.getCurrentApp().setCurrentTab("main");
		}
		out.println("current " + bean.getId() + " " + row);
	}

	private void event(List<String> words) throws MXException
	{
		Object value = null;
		List<String[]> params = new ArrayList<String[]>();
		for (String word : words.subList(2, words.size()))
		{
			int eq = word.indexOf('=');
			if (eq > 0 && word.substring(0, eq).matches("[A-Za-z_][A-Za-z0-9_.]*"))
			{
				params.add(new String[] { word.substring(0, eq), word.substring(eq + 1) });
			}
			else
			{
				value = word;
			}
		}
		WebClientEvent event = new WebClientEvent(words.get(1), words.get(0), value, session);
		for (String[] p : params)
		{
			event.getParameters().put(p[0], p[1]);
		}
		out.println("result " + session.dispatch(event));
	}

	private void show(List<String> words) throws MXException, RemoteException
	{
		DataBean bean = bean(words.get(0));
		MboSetRemote set = bean.getMboSet();
		for (int i = 0; set != null && set.getMbo(i) != null; i++)
		{
			MboRemote mbo = set.getMbo(i);
			StringBuilder row = new StringBuilder("row " + i);
			for (String attr : words.subList(1, words.size()))
			{
				row.append(' ').append(attr).append('=').append(mbo.getString(attr));
			}
			if (mbo.toBeDeleted())
			{
				row.append(" (to be deleted)");
			}
			if (mbo.isSelected())
			{
				row.append(" (selected)");
			}
			out.println(row);
		}
	}
}
