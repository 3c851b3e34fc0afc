/*
 * Stand-in for the host's set of a feature class kept in an ArcGIS feature service (an object
 * without a table, MAXOBJECT.PERSISTENT = 0, its attributes in MAXATTRIBUTE): the features of the
 * map service layer that shows the feature class (PLUSSMAPSERVICELAYER.OBJECTNAME), asked of the
 * feature service beside that map service by the set's where clause and query by example; saving
 * sends the added features with their geometry (addFeatures; each then holds the object id the
 * service gave it) and the changed features (updateFeatures).
 */
package com.ibm.tivoli.maximo.fdmbo.arcgis;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class ArcGISMboSet extends MboSet
{
	private String resourceName;
	private final List<String> attributes = new ArrayList<String>();

	protected Mbo getMboInstance(MboSet ms)
	{
		return new ArcGISMbo(ms);
	}

	/** The feature class whose layer the set reads; the set's object by default. */
	public void setResourceName(String resourceName)
	{
		this.resourceName = resourceName;
	}

	/** The feature service layer: the layer's map service URL with FeatureServer for MapServer, and the layer id. */
	String getLayerURL() throws MXException, RemoteException
	{
		MboSetRemote layers = MXServer.getMXServer().getMboSet("PLUSSMAPSERVICELAYER", getUserInfo());
		layers.setQbeExactMatch(true);
		layers.setQbe("OBJECTNAME", resourceName == null ? getName() : resourceName);
		MboRemote layer = layers.moveFirst();
		if (layer == null)
		{
			throw new MXSystemException("system", "remote", new Object[] { "no map service layer for " + getName() });
		}
		MboSetRemote services = MXServer.getMXServer().getMboSet("PLUSSMAPSERVICE", getUserInfo());
		services.setQbeExactMatch(true);
		services.setQbe(new String[] { "MAPNAME", "SERVICENAME" }, new String[] { layer.getString("MAPNAME"), layer.getString("SERVICENAME") });
		MboRemote service = services.moveFirst();
		return service.getString("URL").replace("/MapServer", "/FeatureServer") + "/" + layer.getString("ID");
	}

	/** The features that match, asked of the feature service when the rows are first wanted. */
	protected void setup() throws MXException, RemoteException
	{
		String where = getUserAndQbeWhere();
		if (!getWhere().isEmpty())
		{
			where = "(" + getWhere() + ")" + (where.isEmpty() ? "" : " and " + where);
		}
		JSONObject result = post(getLayerURL() + "/query", "where=" + encode(where.isEmpty() ? "1=1" : where) + "&outFields=*&returnGeometry=false&f=json");
		attributes.clear();
		for (Object feature : (JSONArray) result.get("features"))
		{
			Map<String, Object> values = (Map<String, Object>) ((JSONObject) feature).get("attributes");
			if (attributes.isEmpty())
			{
				attributes.addAll(values.keySet());
			}
			addFetched(values);
		}
	}

	/** The features that match; they are asked for first. */
	public int count() throws MXException, RemoteException
	{
		getMbo(0);
		return super.count();
	}

	/** Sends the added features, with their attributes and geometry, and the changed features to the feature service. */
	public void save(long accessFlags) throws MXException, RemoteException
	{
		JSONArray features = new JSONArray();
		JSONArray adds = new JSONArray();
		List<MboRemote> added = new ArrayList<MboRemote>();
		for (int i = 0; getMbo(i) != null; i++)
		{
			MboRemote mbo = getMbo(i);
			if (mbo.toBeAdded() && !mbo.toBeDeleted())
			{
				adds.add(newFeature((ArcGISMbo) mbo));
				added.add(mbo);
			}
			else if (mbo.isModified() && !mbo.toBeDeleted())
			{
				JSONObject values = new JSONObject();
				for (String attr : attributes)
				{
					values.put(attr, mbo.isNull(attr) ? null : mbo.getString(attr));
				}
				JSONObject feature = new JSONObject();
				feature.put("attributes", values);
				features.add(feature);
			}
		}
		if (!adds.isEmpty())
		{
			// The service gives each new feature its object id, answered in the order sent.
			JSONArray results = (JSONArray) post(getLayerURL() + "/addFeatures", "features=" + encode(adds.toString()) + "&f=json").get("addResults");
			for (int i = 0; i < added.size(); i++)
			{
				added.get(i).setValue("OBJECTID", ((Number) ((JSONObject) results.get(i)).get("objectId")).longValue(), NOACCESSCHECK);
			}
		}
		if (!features.isEmpty())
		{
			post(getLayerURL() + "/updateFeatures", "features=" + encode(features.toString()) + "&f=json");
		}
		super.save(accessFlags);
	}

	/** A new feature: the attributes of the feature class (MAXATTRIBUTE) that have a value, and the geometry set on it. */
	private JSONObject newFeature(ArcGISMbo mbo) throws MXException, RemoteException
	{
		JSONObject values = new JSONObject();
		MboSetRemote attrs = MXServer.getMXServer().getMboSet("MAXATTRIBUTE", getUserInfo());
		attrs.setQbeExactMatch(true);
		attrs.setQbe("OBJECTNAME", getName());
		for (MboRemote attr = attrs.moveFirst(); attr != null; attr = attrs.moveNext())
		{
			if (!mbo.isNull(attr.getString("ATTRIBUTENAME")))
			{
				values.put(attr.getString("ATTRIBUTENAME"), mbo.getString(attr.getString("ATTRIBUTENAME")));
			}
		}
		JSONObject feature = new JSONObject();
		feature.put("attributes", values);
		if (mbo.geometry != null)
		{
			try
			{
				feature.put("geometry", JSONObject.parse(mbo.geometry.toJson()));
			}
			catch (IOException e)
			{
				throw new MXSystemException("system", "remote", new Object[] { mbo.geometry.toJson() }, e);
			}
		}
		return feature;
	}

	private static String encode(String text)
	{
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	/** The spatial reference (WKID) of the layer that shows the feature class, -1 when it cannot be read. */
	public static int getFeatureClassSpatialReferenceID(String featureClass, UserInfo userInfo)
	{
		try
		{
			ArcGISMboSet set = (ArcGISMboSet) MXServer.getMXServer().getMboSet(featureClass, userInfo);
			return ((Number) ((JSONObject) post(set.getLayerURL(), "f=json").get("spatialReference")).get("wkid")).intValue();
		}
		catch (MXException | RemoteException e)
		{
			return -1;
		}
	}

	/** Posts a request to the service; an error it answers is raised. */
	static JSONObject post(String url, String body) throws MXException
	{
		try
		{
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream())
			{
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			JSONObject result;
			try (InputStream in = c.getInputStream())
			{
				result = JSONObject.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			if (result.get("error") != null)
			{
				throw new MXSystemException("system", "remote", new Object[] { ((JSONObject) result.get("error")).get("message") });
			}
			return result;
		}
		catch (IOException e)
		{
			throw new MXSystemException("system", "remote", new Object[] { url }, e);
		}
	}
}
