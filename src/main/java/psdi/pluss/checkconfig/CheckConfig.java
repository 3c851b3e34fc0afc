/*
 * Walks every map's services and layers and records each problem as an error, counting errors
 * along the way. The calls go in order: setup opens the log, process runs the checks, and
 * endProcess writes the outcome and closes the log. Messages go to an in-memory buffer always and
 * to the log only once setup has run.
 */
package psdi.pluss.checkconfig;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.pluss.app.plussgis.helper.MapUtil;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Checks the spatial configuration: the services of every map answer from the map server and
 * have the layers the map names, and the feature class of each layer is an object with its
 * SPATIAL_ relationship. Every message is collected for the screen and written to the log
 * (checkconfig.log in the log folder).
 */
public class CheckConfig
{
	private final MXServer server;
	private final UserInfo userInfo;
	/**
	 * The buffer holds every message, including errors, one per line, for the screen.
	 */
	private final StringBuilder msg = new StringBuilder();
	private PrintWriter log;
	/**
	 * Counts the errors reported through error and showMXException. It is shown by endProcess.
	 */
	private int errors;

	public CheckConfig(MXServer server)
	{
		this.server = server;
		this.userInfo = server.getSystemUserInfo();
	}

	/** Opens the log in the folder, made if need be. */
	public void setup(String logPath) throws IOException
	{
		File folder = new File(logPath);
		// The folder is created if missing. If it exists, mkdirs simply returns false.
		folder.mkdirs();
		File file = new File(folder, "checkconfig.log");
		// FileWriter without append truncates any earlier checkconfig.log.
		log = new PrintWriter(new FileWriter(file));
		showMsg("Checking the spatial configuration, log " + file.getPath());
	}

	public void process() throws MXException, RemoteException
	{
		// Every map is read as the system user. A failing service only adds an error and does not
		// stop the loop.
		MboSetRemote maps = server.getMboSet("MAPMANAGER", userInfo);
		for (int m = 0; maps.getMbo(m) != null; m++)
		{
			showMsg("Map " + maps.getMbo(m).getString("MAPNAME"));
			MboSetRemote services = maps.getMbo(m).getMboSet("PLUSSMAPSERVICE");
			for (int s = 0; services.getMbo(s) != null; s++)
			{
				checkService(services.getMbo(s));
			}
		}
	}

	/** The service answers with its layers, and each layer of the map is one of them. */
	private void checkService(MboRemote service) throws MXException, RemoteException
	{
		String url = service.getString("URL");
		List<Long> layerIds = new ArrayList<Long>();
		try
		{
			JSONObject json = MapUtil.getJsonFromUrl(url, null, userInfo);
			// A service that answers with an error member is reported with that message, and its
			// layers are not checked.
			if (json.get("error") != null)
			{
				error("Map service " + service.getString("SERVICENAME") + " (" + url + ") answers: " + ((JSONObject) json.get("error")).get("message"));
				return;
			}
			for (Object layer : (JSONArray) json.get("layers"))
			{
				// JSON integers arrive as Long, and the ids are kept as Long so that contains
				// below compares equal values.
				layerIds.add((Long) ((JSONObject) layer).get("id"));
			}
		}
		catch (IOException e)
		{
			error("Map service " + service.getString("SERVICENAME") + " (" + url + ") cannot be reached: " + e.getMessage());
			// An unreachable service also skips its layers and feature classes.
			return;
		}
		showMsg("Map service " + service.getString("SERVICENAME") + ": " + layerIds.size() + " layers");
		MboSetRemote layers = service.getMboSet("PLUSSMAPSERVICELAYER");
		for (int i = 0; layers.getMbo(i) != null; i++)
		{
			MboRemote layer = layers.getMbo(i);
			// getLong boxes to Long, so a layer with id 3 matches a service id 3L.
			if (!layerIds.contains(layer.getLong("ID")))
			{
				error("Layer " + layer.getString("ID") + " (" + layer.getString("LAYERNAME") + ") is not a layer of map service " + service.getString("SERVICENAME"));
			}
			// The feature class is checked even when the layer itself was reported missing.
			if (!layer.isNull("OBJECTNAME"))
			{
				checkFeatureClass(layer.getString("OBJECTNAME"));
			}
		}
	}

	/** The feature class is an object and has a SPATIAL_ relationship with a where clause. */
	private void checkFeatureClass(String featureClass) throws MXException, RemoteException
	{
		// Both checks run, so one feature class can add two errors.
		if (server.getMaximoDD().getMboSetInfo(featureClass) == null)
		{
			error("Feature class " + featureClass + " is not an object");
		}
		MboSetRemote relationships = server.getMboSet("MAXRELATIONSHIP", userInfo);
		// Exact match keeps the SPATIAL_ name from being read as a pattern. The relationship must
		// also have the feature class as its CHILD.
		relationships.setQbeExactMatch(true);
		relationships.setQbe(new String[] { "NAME", "CHILD" }, new String[] { "SPATIAL_" + featureClass, featureClass });
		boolean found = false;
		for (int i = 0; relationships.getMbo(i) != null; i++)
		{
			// One relationship with a non-blank where clause is enough. Blank or whitespace-only
			// clauses do not count.
			found |= !relationships.getMbo(i).getString("WHERECLAUSE").trim().isEmpty();
		}
		if (!found)
		{
			error("Feature class " + featureClass + " has no relationship SPATIAL_" + featureClass + " with a where clause");
		}
	}

	private void error(String text)
	{
		errors++;
		showMsg("Error: " + text);
	}

	/** Ends the log with the outcome and closes it. */
	public void endProcess(boolean failed)
	{
		// A failed run reports that it stopped rather than the error count.
		showMsg(failed ? "The check stopped on a failure" : "The check is done: " + errors + " errors");
		if (log != null)
		{
			log.close();
		}
	}

	/** Every message of the check, a line each. */
	public StringBuilder getMsg()
	{
		return msg;
	}

	public void showMXException(MXApplicationException e)
	{
		error(e.getMessage());
	}

	/**
	 * Each message is appended to the buffer even when no log is open.
	 */
	public void showMsg(String text)
	{
		msg.append(text).append('\n');
		if (log != null)
		{
			log.println(text);
		}
	}
}
