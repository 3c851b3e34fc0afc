/*
 * Static helpers that tie records to GIS feature rows and project geometries through the geometry
 * service. A link between a record and a feature class is defined by the MAXRELATIONSHIP named
 * SPATIAL_ plus the feature class, whose where clause extractColumnMapping turns into
 * record-attribute to GIS-column pairs. linkFeature, removeLink, updateMaxObject and
 * updateGISFeature copy or clear values along those pairs, and setLinked keeps PLUSSISGIS and
 * PLUSSFEATURECLASS on the record in step. Projection builds a form body for the service's project
 * operation and posts it through MapUtil, wrapping failures in ProjectOperationException.
 */
package psdi.pluss.app.plussgis.helper;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.pluss.app.plussgis.exception.ProjectOperationException;
import psdi.pluss.mbo.helper.GISGeometry;
import psdi.pluss.util.BijectiveHashMap;
import psdi.pluss.util.BijectiveMap;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Links between records and GIS features, and the geometry service's operations they need.
 */
public class LinkUtil
{
	/**
	 * Projects points given as "x,y,x,y,..." from one spatial reference to another through the
	 * geometry service. Returns {"geometries":[{"x":..,"y":..},...]} in the order given.
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject projectPointGeometries(int fromWkid, int toWkid, String coords, String geometryServiceUrl, UserInfo userInfo) throws MXApplicationException
	{
		JSONArray points = new JSONArray();
		String[] values = coords.split(",");
		try
		{
			// Values are taken in pairs and an odd trailing value is ignored, so "1,2,3" yields
			// the single point (1, 2).
			for (int i = 0; i + 1 < values.length; i += 2)
			{
				JSONObject point = new JSONObject();
				// Each value is trimmed first, so "1, 2" parses; any value that is not a number
				// aborts with the two WKIDs as message parameters.
				point.put("x", Double.valueOf(values[i].trim()));
				point.put("y", Double.valueOf(values[i + 1].trim()));
				points.add(point);
			}
		}
		catch (NumberFormatException e)
		{
			throw new ProjectOperationException(new String[] { Integer.toString(fromWkid), Integer.toString(toWkid) }, e);
		}
		JSONObject geometries = new JSONObject();
		geometries.put("geometryType", "esriGeometryPoint");
		geometries.put("geometries", points);
		try
		{
			// Plain point projection passes no datum transformation.
			return projectGeometries(fromWkid, toWkid, null, geometries, geometryServiceUrl, userInfo);
		}
		catch (IOException e)
		{
			// An IOException escaping projectGeometries is reported with the same WKID pair as a
			// parse failure.
			throw new ProjectOperationException(new String[] { Integer.toString(fromWkid), Integer.toString(toWkid) }, e);
		}
	}

	/**
	 * Calls the geometry service's project operation on {"geometryType":..,"geometries":[..]},
	 * with a datum transformation when one is given. A failing service raises
	 * ProjectOperationException with the two WKIDs.
	 */
	public static JSONObject projectGeometries(int fromWkid, int toWkid, String transformation, JSONObject geometries, String geometryServiceUrl, UserInfo userInfo) throws MXApplicationException, IOException
	{
		StringBuilder body = new StringBuilder();
		// Spatial references go as bare WKID numbers in inSR and outSR.
		body.append("inSR=").append(fromWkid).append("&outSR=").append(toWkid);
		// The geometry JSON is URL-encoded as UTF-8 because its braces, quotes, commas and
		// ampersands would otherwise break the form body.
		body.append("&geometries=").append(URLEncoder.encode(geometries.toString(), "UTF-8"));
		if (transformation != null)
		{
			body.append("&transformation=").append(URLEncoder.encode(transformation, "UTF-8"));
		}
		// f=json asks the service for a JSON answer, which MapUtil parses.
		body.append("&f=json");
		try
		{
			// failOnError is true, so an answer holding an error object raises IOException, which
			// the catch below turns into ProjectOperationException.
			return MapUtil.getContentFromURLbyPOST(geometryServiceUrl + "/project", body.toString(), true, userInfo);
		}
		catch (MXApplicationException e)
		{
			// Application exceptions pass through unchanged instead of being wrapped again; this
			// catch must stay ahead of the broader MXException one.
			throw e;
		}
		catch (IOException | MXException e)
		{
			throw new ProjectOperationException(new String[] { Integer.toString(fromWkid), Integer.toString(toWkid) }, e);
		}
	}

	/** "COLUMN = :attribute" (or the other way round) in a SPATIAL_ where clause. */
	private static final Pattern PAIR = Pattern.compile("(\\w+)\\s*=\\s*:(\\w+)|:(\\w+)\\s*=\\s*(\\w+)");

	/**
	 * The columns a SPATIAL_ where clause matches: keys are the record's attributes, values the GIS
	 * columns, both upper case. "mxassetnum = :assetnum and mxsiteid = :siteid" gives
	 * ASSETNUM->MXASSETNUM, SITEID->MXSITEID.
	 */
	public static BijectiveMap extractColumnMapping(String whereClause)
	{
		BijectiveMap<String, String> mapping = new BijectiveHashMap<String, String>();
		// A null clause is matched as an empty string and yields an empty mapping.
		Matcher m = PAIR.matcher(whereClause == null ? "" : whereClause);
		while (m.find())
		{
			// Whichever alternative matched supplies the values, so ":siteid = mxsiteid" gives
			// SITEID->MXSITEID just like "mxsiteid = :siteid".
			String attr = m.group(2) != null ? m.group(2) : m.group(3);
			String column = m.group(1) != null ? m.group(1) : m.group(4);
			// Both sides are upper-cased, so the mapping does not depend on the case written in
			// the clause.
			mapping.associate(attr.toUpperCase(), column.toUpperCase());
		}
		return mapping;
	}

	/** The where clause of the relationship SPATIAL_<gisObject> from the object to the GIS object. */
	public static String getGISRelationshipWhereClause(String object, String gisObject, UserInfo userInfo) throws MXException, RemoteException
	{
		MboSetRemote relationships = MXServer.getMXServer().getMboSet("MAXRELATIONSHIP", userInfo);
		relationships.setQbeExactMatch(true);
		// Parent, relationship name and child must all match exactly.
		relationships.setQbe(new String[] { "PARENT", "NAME", "CHILD" }, new String[] { object, "SPATIAL_" + gisObject, gisObject });
		MboRemote relationship = relationships.moveFirst();
		if (relationship == null)
		{
			// A missing relationship is raised as a configuration error with its name and the GIS
			// object, so linkFeature and removeLink stop before touching any row.
			throw new MXApplicationException("plussgis", "missing_gisobject_relationship", new String[] { "SPATIAL_" + gisObject, gisObject });
		}
		return relationship.getString("WHERECLAUSE");
	}

	/** The feature the record is linked to (its feature class and SPATIAL_ relationship), null if none. */
	public static MboRemote getLinkedGISMbo(MboRemote record) throws MXException, RemoteException
	{
		// A record without a feature class counts as unlinked, so no relationship is built.
		if (record == null || record.isNull("PLUSSFEATURECLASS"))
		{
			return null;
		}
		// The relationship is named from the record's own feature class: a feature class of POLES
		// is looked up through SPATIAL_POLES.
		MboSetRemote features = record.getMboSet("SPATIAL_" + record.getString("PLUSSFEATURECLASS"));
		// read again unless it holds unsaved changes, so a link saved since is the one found
		if (!features.toBeSaved())
		{
			features.reset();
		}
		return features.moveFirst();
	}

	/**
	 * Links the feature to the record: the feature's link columns get the record's values, and the
	 * record names the feature's class as its feature class.
	 */
	public static void linkFeature(MboRemote feature, MboRemote record) throws MXException, RemoteException
	{
		// The pairs come from the record's SPATIAL_ relationship to the feature's object, so the
		// clause "mxassetnum = :assetnum" copies the record's ASSETNUM into the feature's
		// MXASSETNUM.
		Map<String, String> columns = extractColumnMapping(getGISRelationshipWhereClause(record.getName(), feature.getName(), record.getUserInfo()));
		for (Map.Entry<String, String> e : columns.entrySet())
		{
			feature.setValue(e.getValue(), record.getString(e.getKey()), MboConstants.NOACCESSCHECK);
		}
		// The record is flagged as linked with the feature's object name as its feature class;
		// nothing is saved here.
		setLinked(record, true, feature.getName());
	}

	/** Unlinks the feature from the record: its link columns are emptied. */
	public static void removeLink(MboRemote record, MboRemote feature) throws MXException, RemoteException
	{
		Map<String, String> columns = extractColumnMapping(getGISRelationshipWhereClause(record.getName(), feature.getName(), record.getUserInfo()));
		// Only the feature side is cleared; the record's PLUSSISGIS and PLUSSFEATURECLASS stay as
		// they are and nothing is saved.
		for (String column : columns.values())
		{
			feature.setValueNull(column, MboConstants.NOACCESSCHECK);
		}
	}

	/** Whether two spatial references are the same; the web mercator ids count as one. */
	public static boolean isEquivalentSpatialReference(int wkid1, int wkid2)
	{
		// Commas around every id and around the probe make the lookup whole-number: ",3857," is
		// found but ",385," is not.
		String mercator = ",102100,102113,3857,900913,";
		// Equal ids always match; 102100 and 3857 match because both are listed, while 4326 and
		// 3857 do not.
		return wkid1 == wkid2 || (mercator.contains("," + wkid1 + ",") && mercator.contains("," + wkid2 + ","));
	}

	/**
	 * The geometry drawn on the map (map JSON), in the spatial reference of the feature class: it is
	 * projected through the geometry service when the map's spatial reference is another.
	 */
	@SuppressWarnings("unchecked")
	public static GISGeometry getGeometryFromJSON(int srid, String geometryData, String geometryInfo, String geometryServiceUrl, UserInfo userInfo) throws MXException, RemoteException
	{
		JSONObject geometry;
		try
		{
			// The map's text is cleaned of control characters before parsing, and a parse failure
			// becomes an editing error.
			geometry = JSONObject.parse(JSONStream.clean4Json4J(geometryData));
		}
		catch (IOException e)
		{
			throw new MXApplicationException("pluss", "editing_failed_parsing_featuredata", e);
		}
		JSONObject sr = (JSONObject) geometry.get("spatialReference");
		// Without a spatialReference or its wkid, the geometry is taken to be in srid already, so
		// it is not projected.
		int wkid = sr == null || sr.get("wkid") == null ? srid : ((Number) sr.get("wkid")).intValue();
		if (!isEquivalentSpatialReference(wkid, srid))
		{
			JSONObject geometries = new JSONObject();
			// The geometry type is inferred from its keys: x means a point, paths a polyline,
			// rings a polygon, and anything else is sent as a multipoint.
			geometries.put("geometryType", geometry.containsKey("x") ? "esriGeometryPoint" : geometry.containsKey("paths") ? "esriGeometryPolyline"
					: geometry.containsKey("rings") ? "esriGeometryPolygon" : "esriGeometryMultipoint");
			JSONArray list = new JSONArray();
			list.add(geometry);
			geometries.put("geometries", list);
			try
			{
				// Exactly one geometry is sent, so the first projected geometry replaces the
				// original.
				geometry = (JSONObject) ((JSONArray) projectGeometries(wkid, srid, null, geometries, geometryServiceUrl, userInfo).get("geometries")).get(0);
			}
			catch (IOException e)
			{
				throw new ProjectOperationException(new String[] { Integer.toString(wkid), Integer.toString(srid) }, e);
			}
		}
		JSONObject inSr = new JSONObject();
		inSr.put("wkid", Long.valueOf(srid));
		// The result's spatialReference is always set to srid, also when no projection ran; with
		// wkid 102100 and srid 3857 nothing is projected and the JSON ends up marked 3857.
		geometry.put("spatialReference", inSr);
		return new GISGeometry(geometry.toString());
	}

	/**
	 * Checks a link being made to a feature of a layer whose system of record is the GIS: refused
	 * when another record already holds the feature's values.
	 */
	public static void checkGISFeature(MboRemote record, MboSetRemote recordSet, boolean link, BijectiveMap<String, String> columnMap, Map<String, String> gisAttributes, String featureClass) throws MXException, RemoteException
	{
		// Runs the same check as checkMaxObject; only the order of the arguments differs.
		checkLinkedRecord(record, recordSet, link, columnMap, gisAttributes, featureClass);
	}

	/**
	 * Checks a link being made to a feature of a layer whose system of record is not the GIS:
	 * refused when the feature already holds the values of another record.
	 */
	public static void checkMaxObject(String featureClass, MboSetRemote recordSet, MboRemote record, boolean link, BijectiveMap<String, String> columnMap, Map<String, String> gisAttributes) throws MXException, RemoteException
	{
		checkLinkedRecord(record, recordSet, link, columnMap, gisAttributes, featureClass);
	}

	/** plussgis#feature_already_linked [feature class, record] when a record other than this one has the feature's values. */
	private static void checkLinkedRecord(MboRemote record, MboSetRemote recordSet, boolean link, Map<String, String> columnMap, Map<String, String> gisAttributes, String featureClass) throws MXException, RemoteException
	{
		// Unlinking is never refused.
		if (!link)
		{
			return;
		}
		for (Map.Entry<String, String> e : columnMap.entrySet())
		{
			// Each record attribute's value is read from the feature's attributes under its mapped
			// GIS column.
			String value = gisAttributes.get(e.getValue());
			if (value == null || value.isEmpty() || "null".equals(value))
			{
				// the feature holds no link
				return;
			}
			// Each mapped value becomes a QBE on the record attribute, so the query finds records
			// holding all of the feature's values.
			recordSet.setQbe(e.getKey(), "=" + value);
		}
		recordSet.setQbeExactMatch(true);
		// reset requeries the set with the QBE just placed.
		recordSet.reset();
		for (int i = 0; recordSet.getMbo(i) != null; i++)
		{
			// A row with the caller's own unique id is allowed, so relinking a record to the
			// feature it already holds passes.
			if (recordSet.getMbo(i).getUniqueIDValue() != record.getUniqueIDValue())
			{
				// The message names the feature class and the other record's identifier.
				throw new MXApplicationException("plussgis", "feature_already_linked", new String[] { featureClass, recordSet.getMbo(i).getRecordIdentifer() });
			}
		}
	}

	/**
	 * Links the record to a feature of a layer whose system of record is the GIS: the record gets the
	 * feature's values, its GIS flag and feature class; unlinking clears them. The caller saves.
	 */
	public static void updateMaxObject(MboRemote record, MboSetRemote recordSet, boolean link, Map<String, String> columnMap, Map<String, String> gisAttributes, String featureClass) throws MXException, RemoteException
	{
		for (Map.Entry<String, String> e : columnMap.entrySet())
		{
			// When unlinking, the value is forced to null so every mapped attribute is cleared.
			String value = link ? gisAttributes.get(e.getValue()) : null;
			// An empty value or the text "null" clears the record's attribute just like a missing
			// one.
			if (value == null || value.isEmpty() || "null".equals(value))
			{
				record.setValueNull(e.getKey(), MboConstants.NOACCESSCHECK);
			}
			else
			{
				record.setValue(e.getKey(), value, MboConstants.NOACCESSCHECK);
			}
		}
		// Linking sets the GIS flag and feature class; unlinking sets the flag false and clears
		// the class.
		setLinked(record, link, featureClass);
	}

	/**
	 * Links the record to a feature of a layer whose system of record is not the GIS: the feature
	 * (the OBJECTID of the attributes) gets the record's values, the record its GIS flag and feature
	 * class. Unlinking (no attributes) clears the features that hold the record's values. The
	 * features are saved, the caller saves the record.
	 */
	public static void updateGISFeature(String featureClass, MboSetRemote recordSet, MboRemote record, boolean link, BijectiveMap<String, String> columnMap, Map<String, String> gisAttributes) throws MXException, RemoteException
	{
		// A fresh set of the feature class's rows is opened under the record's user.
		MboSetRemote features = MXServer.getMXServer().getMboSet(featureClass, record.getUserInfo());
		if (link)
		{
			features.setQbeExactMatch(true);
			// Linking targets exactly the one feature whose OBJECTID the attributes carry.
			features.setQbe("OBJECTID", "=" + gisAttributes.get("OBJECTID"));
		}
		else
		{
			StringBuilder where = new StringBuilder();
			// Unlinking builds a where clause from the pairs, so ASSETNUM->MXASSETNUM and
			// SITEID->MXSITEID give "MXASSETNUM = :ASSETNUM and MXSITEID = :SITEID", which
			// SqlFormat fills from the record to find every feature holding its values.
			for (Map.Entry<String, String> e : columnMap.entrySet())
			{
				where.append(where.length() == 0 ? "" : " and ").append(e.getValue()).append(" = :").append(e.getKey());
			}
			features.setWhere(new SqlFormat(record, where.toString()).format());
		}
		// Only a link requires a feature; an unlink that finds none just saves an empty set.
		if (link && features.getMbo(0) == null)
		{
			throw new MXApplicationException("plussgis", "feature_not_found", new String[] { featureClass, gisAttributes.get("OBJECTID") });
		}
		// Rows are walked by index until getMbo returns null.
		for (int i = 0; features.getMbo(i) != null; i++)
		{
			for (Map.Entry<String, String> e : columnMap.entrySet())
			{
				if (link)
				{
					features.getMbo(i).setValue(e.getValue(), record.getString(e.getKey()), MboConstants.NOACCESSCHECK);
				}
				else
				{
					features.getMbo(i).setValueNull(e.getValue(), MboConstants.NOACCESSCHECK);
				}
			}
		}
		// The features are saved here, before the record's flags change; the record itself is left
		// for the caller to save.
		features.save();
		setLinked(record, link, featureClass);
	}

	/**
	 * Keeps PLUSSISGIS and PLUSSFEATURECLASS together; getLinkedGISMbo later reads
	 * PLUSSFEATURECLASS to find the feature, so a cleared class means no feature is found.
	 */
	private static void setLinked(MboRemote record, boolean link, String featureClass) throws MXException, RemoteException
	{
		record.setValue("PLUSSISGIS", link, MboConstants.NOACCESSCHECK);
		if (link)
		{
			record.setValue("PLUSSFEATURECLASS", featureClass, MboConstants.NOACCESSCHECK);
		}
		else
		{
			record.setValueNull("PLUSSFEATURECLASS", MboConstants.NOACCESSCHECK);
		}
	}
}
