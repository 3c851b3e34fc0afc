/*
 * Stand-in for the GIS map and geometry services (REST, JSON over HTTP) that the spatial add-on
 * calls. An HTTP server at the address of the setting mapserver.address (127.0.0.1, port 0: a free
 * one), made the JVM's HTTP proxy when it starts, so
 * the map service URLs of data and settings (any host, e.g. http://mapserver/arcgis/rest/services/
 * Electric/MapServer) reach it. It serves, from the database:
 *   <service>/MapServer|FeatureServer            the service and its layers (table MAPSERVERLAYER)
 *   <service>/MapServer/<id>                     a layer and its fields (columns of its FEATURETABLE)
 *   <service>/MapServer/<id>/query               features: where, objectIds, outFields, returnIdsOnly,
 *                                                returnGeometry, outSR (the SHAPE column holds the
 *                                                geometry JSON)
 *   <service>/FeatureServer/<id>/deleteFeatures  deletes the features of objectIds
 *   <service>/FeatureServer/<id>/updateFeatures  writes the attributes of features (OBJECTID picks each)
 *   <service>/FeatureServer/<id>/addFeatures     inserts features (attributes, geometry) under new object ids
 *   <service>/MapServer/export, ImageServer/exportImage   a blank image of the asked size and format
 *   <service>/GeometryServer/project             inSR to outSR, between WGS84 (4326) and Web Mercator
 *   .../items/<web map id>/data                  a web map's operational layers (table MAPSERVERWEBMAP)
 */
package mapserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import psdi.server.MXServer;

public class MapServer implements HttpHandler
{
	private static final double RADIUS = 6378137;
	private static final List<Integer> MERCATOR = Arrays.asList(3857, 102100, 102113, 900913);
	private static HttpServer server;

	/** Starts the server, once per JVM, and makes it the HTTP proxy. */
	public static synchronized void start()
	{
		if (server != null)
		{
			return;
		}
		try
		{
			String[] address = MXServer.getMXServer().getProperty("mapserver.address").split(":");
			server = HttpServer.create(new InetSocketAddress(address[0], Integer.parseInt(address[1])), 0);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		server.createContext("/", new MapServer());
		server.start();
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
	}

	public static synchronized void stop()
	{
		if (server != null)
		{
			server.stop(0);
			server = null;
		}
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> params = new HashMap<String, String>();
		readParams(exchange.getRequestURI().getRawQuery(), params);
		readParams(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
		List<String> path = new ArrayList<String>(Arrays.asList(exchange.getRequestURI().getPath().split("/")));
		int at = path.indexOf("services");
		int kind = at;
		while (kind >= 0 && kind < path.size() && !path.get(kind).endsWith("Server"))
		{
			kind++;
		}
		try
		{
			if (path.contains("items") && path.get(path.size() - 1).equals("data"))
			{
				reply(exchange, webMap(path.get(path.indexOf("items") + 1), params.get("token")));
				return;
			}
			if (at < 0 || kind >= path.size())
			{
				throw new IllegalArgumentException("Service not found");
			}
			String service = String.join("/", path.subList(at + 1, kind));
			List<String> rest = path.subList(kind + 1, path.size());
			String op = rest.isEmpty() ? "" : rest.get(rest.size() - 1);
			if (op.equals("project"))
			{
				reply(exchange, project(params));
			}
			else if (op.equals("export") || op.equals("exportImage"))
			{
				exportImage(exchange, params);
			}
			else if (rest.isEmpty())
			{
				reply(exchange, service(service));
			}
			else if (rest.size() == 1)
			{
				reply(exchange, layer(service, rest.get(0)));
			}
			else if (op.equals("query"))
			{
				reply(exchange, query(service, rest.get(0), params));
			}
			else if (op.equals("deleteFeatures") || op.equals("updateFeatures") || op.equals("addFeatures"))
			{
				reply(exchange, edit(service, rest.get(0), op, params));
			}
			else
			{
				throw new IllegalArgumentException("Requested operation is not supported");
			}
		}
		catch (Exception e)
		{
			JSONObject error = new JSONObject();
			error.put("code", 400);
			error.put("message", String.valueOf(e.getMessage()));
			JSONObject json = new JSONObject();
			json.put("error", error);
			reply(exchange, json);
		}
	}

	private static void readParams(String text, Map<String, String> params)
	{
		if (text == null || text.isEmpty())
		{
			return;
		}
		for (String pair : text.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static void reply(HttpExchange exchange, JSONObject json) throws IOException
	{
		byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	/** A blank image of the asked size; png unless gif or jpg is asked. */
	private static void exportImage(HttpExchange exchange, Map<String, String> params) throws IOException
	{
		// The real export draws the service's layers and honours the f parameter, so f=json
		// returns a JSON description of the image. In this stub f is ignored, and the answer is
		// always the bytes of a plain white image of the asked size.
		String[] size = params.getOrDefault("size", "400,400").split(",");
		String format = params.getOrDefault("format", "png").toLowerCase();
		// The real services also offer formats such as pdf and svg. Here any format that does not
		// start with gif or jp gives png, so format=pdf returns a png image.
		format = format.startsWith("gif") ? "gif" : format.startsWith("jp") ? "jpg" : "png";
		BufferedImage image = new BufferedImage(Integer.parseInt(size[0].trim()), Integer.parseInt(size[1].trim()), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, format, bytes);
		exchange.getResponseHeaders().set("Content-Type", "image/" + (format.equals("jpg") ? "jpeg" : format));
		exchange.sendResponseHeaders(200, bytes.size());
		try (OutputStream out = exchange.getResponseBody())
		{
			bytes.writeTo(out);
		}
	}

	private static Connection connection() throws SQLException
	{
		return MXServer.getMXServer().getDBManager().getConnection(null);
	}

	/** The layers of a service: id, name, geometry type, feature table, WKID. */
	private static List<Object[]> layers(String service, String layerId) throws SQLException
	{
		List<Object[]> layers = new ArrayList<Object[]>();
		String sql = "select LAYERID, LAYERNAME, GEOMETRYTYPE, FEATURETABLE, WKID from MAPSERVERLAYER where SERVICENAME = ?"
				+ (layerId == null ? "" : " and LAYERID = ?") + " order by LAYERID";
		try (Connection c = connection(); PreparedStatement ps = c.prepareStatement(sql))
		{
			ps.setString(1, service);
			if (layerId != null)
			{
				ps.setInt(2, Integer.parseInt(layerId));
			}
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					layers.add(new Object[] { rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getInt(5) });
				}
			}
		}
		if (layers.isEmpty())
		{
			throw new IllegalArgumentException(layerId == null ? "Service not found" : "Invalid or missing input parameters");
		}
		return layers;
	}

	/**
	 * The data of a web map item (table MAPSERVERWEBMAP, a row per operational layer; a layer of
	 * no OPACITY has none): an item shared with a token needs it (error 499 without a token, 498
	 * with another).
	 */
	private static JSONObject webMap(String id, String token) throws SQLException
	{
		JSONArray layers = new JSONArray();
		String itemToken = null;
		try (Connection c = connection(); PreparedStatement ps = c.prepareStatement("select TOKEN, URL, OPACITY, VISIBILITY from MAPSERVERWEBMAP where WEBMAPID = ? order by LAYERINDEX"))
		{
			ps.setString(1, id);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					itemToken = rs.getString(1);
					JSONObject layer = new JSONObject();
					layer.put("url", rs.getString(2));
					if (rs.getObject(3) != null)
					{
						layer.put("opacity", rs.getDouble(3));
					}
					layer.put("visibility", rs.getBoolean(4));
					layers.add(layer);
				}
			}
		}
		JSONObject json = new JSONObject();
		if (layers.isEmpty() || itemToken != null && !itemToken.equals(token))
		{
			JSONObject error = new JSONObject();
			error.put("code", layers.isEmpty() ? 400 : token == null ? 499 : 498);
			error.put("message", layers.isEmpty() ? "Item does not exist or is inaccessible." : token == null ? "Token Required" : "Invalid token.");
			json.put("error", error);
			return json;
		}
		json.put("operationalLayers", layers);
		return json;
	}

	private static JSONObject wkid(Object wkid)
	{
		JSONObject sr = new JSONObject();
		sr.put("wkid", wkid);
		return sr;
	}

	private static JSONObject service(String service) throws SQLException
	{
		JSONArray layers = new JSONArray();
		List<Object[]> rows = layers(service, null);
		for (Object[] row : rows)
		{
			JSONObject layer = new JSONObject();
			layer.put("id", row[0]);
			layer.put("name", row[1]);
			layer.put("parentLayerId", -1);
			layer.put("defaultVisibility", true);
			layer.put("subLayerIds", null);
			layer.put("geometryType", row[2]);
			layers.add(layer);
		}
		JSONObject json = new JSONObject();
		json.put("mapName", service);
		json.put("layers", layers);
		json.put("spatialReference", wkid(rows.get(0)[4]));
		return json;
	}

	private static JSONObject layer(String service, String layerId) throws SQLException
	{
		Object[] row = layers(service, layerId).get(0);
		JSONArray fields = new JSONArray();
		try (Connection c = connection(); PreparedStatement ps = c.prepareStatement("select * from " + row[3] + " where 1 = 0"); ResultSet rs = ps.executeQuery())
		{
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++)
			{
				// A real layer can list its shape field with type esriFieldTypeGeometry. Here the
				// SHAPE column is always left out of the fields.
				if (!md.getColumnName(i).equals("SHAPE"))
				{
					JSONObject field = new JSONObject();
					field.put("name", md.getColumnName(i));
					field.put("alias", md.getColumnName(i));
					field.put("type", fieldType(md.getColumnName(i), md.getColumnType(i)));
					fields.add(field);
				}
			}
		}
		JSONObject json = new JSONObject();
		json.put("id", row[0]);
		json.put("name", row[1]);
		// A real layer answer also carries its extent, drawing info and capabilities. This stub
		// gives only id, name, type, geometry type, fields and spatial reference.
		json.put("type", "Feature Layer");
		json.put("geometryType", row[2]);
		json.put("objectIdField", "OBJECTID");
		json.put("fields", fields);
		json.put("spatialReference", wkid(row[4]));
		return json;
	}

	private static String fieldType(String name, int sqlType)
	{
		if (name.equals("OBJECTID"))
		{
			return "esriFieldTypeOID";
		}
		// The real field types also include esriFieldTypeSmallInteger and esriFieldTypeSingle.
		// Here SMALLINT maps to esriFieldTypeInteger, and REAL and FLOAT map to
		// esriFieldTypeDouble.
		switch (sqlType)
		{
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.BIGINT:
				return "esriFieldTypeInteger";
			case Types.DECIMAL:
			case Types.NUMERIC:
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
				return "esriFieldTypeDouble";
			case Types.DATE:
			case Types.TIMESTAMP:
				return "esriFieldTypeDate";
			default:
				return "esriFieldTypeString";
		}
	}

	/** The features of a layer that match the where clause (the service's query language) and the object ids. */
	private static JSONObject query(String service, String layerId, Map<String, String> params) throws Exception
	{
		Object[] row = layers(service, layerId).get(0);
		String where = params.getOrDefault("where", "");
		List<Long> ids = new ArrayList<Long>();
		for (String id : params.getOrDefault("objectIds", "").split(","))
		{
			if (!id.trim().isEmpty())
			{
				ids.add(Long.valueOf(id.trim()));
			}
		}
		// The real query can also filter by a geometry and honours parameters such as
		// orderByFields, resultRecordCount and returnCountOnly. In this stub only where and
		// objectIds pick rows, and features always come in OBJECTID order.
		StringBuilder sql = new StringBuilder("select * from ").append(row[3]).append(" where ");
		sql.append(where.trim().isEmpty() ? "1 = 1" : "(" + where + ")");
		if (!ids.isEmpty())
		{
			sql.append(" and OBJECTID in (").append(String.join(",", java.util.Collections.nCopies(ids.size(), "?"))).append(")");
		}
		sql.append(" order by OBJECTID");
		List<String> outFields = Arrays.asList(params.getOrDefault("outFields", "").toUpperCase().replace(" ", "").split(","));
		boolean geometry = !"false".equalsIgnoreCase(params.get("returnGeometry"));
		int outSR = params.containsKey("outSR") ? Integer.parseInt(wkidOf(params.get("outSR"))) : (Integer) row[4];
		JSONArray features = new JSONArray();
		JSONArray objectIds = new JSONArray();
		try (Connection c = connection(); PreparedStatement ps = c.prepareStatement(sql.toString()))
		{
			for (int i = 0; i < ids.size(); i++)
			{
				ps.setLong(i + 1, ids.get(i));
			}
			try (ResultSet rs = ps.executeQuery())
			{
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next())
				{
					objectIds.add(rs.getLong("OBJECTID"));
					JSONObject attributes = new JSONObject();
					JSONObject feature = new JSONObject();
					for (int i = 1; i <= md.getColumnCount(); i++)
					{
						String name = md.getColumnName(i);
						if (name.equals("SHAPE"))
						{
							if (geometry && rs.getString(i) != null)
							{
								feature.put("geometry", project((Integer) row[4], outSR, JSON.parse(rs.getString(i))));
							}
						}
						else if (outFields.contains("*") || outFields.contains(name) || name.equals("OBJECTID"))
						{
							Object value = rs.getObject(i);
							// The real services send date attributes as milliseconds since the
							// epoch. Here a date column is sent as the text of its toString.
							attributes.put(name, value instanceof Number ? (Object) jsonNumber((Number) value) : value == null ? null : value.toString());
						}
					}
					feature.put("attributes", attributes);
					features.add(feature);
				}
			}
		}
		JSONObject json = new JSONObject();
		json.put("objectIdFieldName", "OBJECTID");
		if ("true".equalsIgnoreCase(params.get("returnIdsOnly")))
		{
			json.put("objectIds", objectIds.isEmpty() ? null : objectIds);
			return json;
		}
		json.put("geometryType", row[2]);
		json.put("spatialReference", wkid(outSR));
		json.put("features", features);
		return json;
	}

	/**
	 * Deletes the features of objectIds, updates the attributes of features, or adds features (their
	 * geometry in SHAPE) under the next object ids of the table; one result each.
	 */
	private static JSONObject edit(String service, String layerId, String op, Map<String, String> params) throws Exception
	{
		String table = (String) layers(service, layerId).get(0)[3];
		JSONArray results = new JSONArray();
		try (Connection c = connection())
		{
			// The real deleteFeatures can also pick features by a where clause or a geometry. In
			// this stub only objectIds are read.
			List<Object> features = op.equals("deleteFeatures") ? new ArrayList<Object>(Arrays.asList(params.getOrDefault("objectIds", "").split(",")))
					: (JSONArray) JSON.parse(params.get("features"));
			for (Object feature : features)
			{
				JSONObject attributes = feature instanceof JSONObject ? (JSONObject) ((JSONObject) feature).get("attributes") : new JSONObject();
				Object id = feature instanceof JSONObject ? attributes.remove("OBJECTID") : ((String) feature).trim();
				if (op.equals("addFeatures"))
				{
					try (PreparedStatement ps = c.prepareStatement("select coalesce(max(OBJECTID), 0) + 1 from " + table); ResultSet rs = ps.executeQuery())
					{
						rs.next();
						id = rs.getLong(1);
					}
					Object geometry = ((JSONObject) feature).get("geometry");
					attributes.put("SHAPE", geometry == null ? null : geometry.toString());
				}
				List<String> columns = new ArrayList<String>(attributes.keySet());
				String sql = op.equals("deleteFeatures") ? "delete from " + table + " where OBJECTID = ?"
						: op.equals("addFeatures") ? "insert into " + table + " (" + String.join(", ", columns) + ", OBJECTID) values (" + "?, ".repeat(columns.size()) + "?)"
						: "update " + table + " set " + String.join(" = ?, ", columns) + " = ? where OBJECTID = ?";
				try (PreparedStatement ps = c.prepareStatement(sql))
				{
					for (int i = 0; i < columns.size(); i++)
					{
						ps.setObject(i + 1, attributes.get(columns.get(i)));
					}
					ps.setObject(columns.size() + 1, id);
					JSONObject result = new JSONObject();
					result.put("objectId", id);
					// A failed real edit also reports an error object with a code and a
					// description beside success false. Here each result carries only objectId and
					// success.
					result.put("success", ps.executeUpdate() == 1);
					results.add(result);
				}
			}
		}
		JSONObject json = new JSONObject();
		json.put(op.replace("Features", "Results"), results);
		return json;
	}

	private static Number jsonNumber(Number n)
	{
		return n.doubleValue() == Math.rint(n.doubleValue()) ? (Number) n.longValue() : (Number) n.doubleValue();
	}

	/** A spatial reference given as a WKID or as {"wkid":..}. */
	private static String wkidOf(String sr) throws IOException
	{
		return sr.trim().startsWith("{") ? ((JSONObject) JSON.parse(sr)).get("wkid").toString() : sr.trim();
	}

	private static JSONObject project(Map<String, String> params) throws Exception
	{
		int from = Integer.parseInt(wkidOf(params.get("inSR")));
		int to = Integer.parseInt(wkidOf(params.get("outSR")));
		JSONObject input = (JSONObject) JSON.parse(params.get("geometries"));
		JSONArray geometries = new JSONArray();
		for (Object g : (JSONArray) input.get("geometries"))
		{
			geometries.add(project(from, to, g));
		}
		JSONObject json = new JSONObject();
		json.put("geometries", geometries);
		return json;
	}

	/** The geometry (point, multipoint, polyline, polygon, or a coordinate array) with every x,y projected. */
	private static Object project(int from, int to, Object geometry)
	{
		if (geometry instanceof JSONObject)
		{
			JSONObject g = (JSONObject) geometry;
			JSONObject result = new JSONObject();
			result.putAll(g);
			if (g.containsKey("x"))
			{
				double[] xy = project(from, to, ((Number) g.get("x")).doubleValue(), ((Number) g.get("y")).doubleValue());
				result.put("x", xy[0]);
				result.put("y", xy[1]);
			}
			for (String key : new String[] { "points", "paths", "rings" })
			{
				if (g.containsKey(key))
				{
					result.put(key, project(from, to, g.get(key)));
				}
			}
			if (g.containsKey("spatialReference"))
			{
				result.put("spatialReference", wkid(to));
			}
			return result;
		}
		JSONArray a = (JSONArray) geometry;
		JSONArray result = new JSONArray();
		if (!a.isEmpty() && a.get(0) instanceof Number)
		{
			double[] xy = project(from, to, ((Number) a.get(0)).doubleValue(), ((Number) a.get(1)).doubleValue());
			result.add(xy[0]);
			result.add(xy[1]);
			return result;
		}
		for (Object o : a)
		{
			result.add(project(from, to, o));
		}
		return result;
	}

	private static double[] project(int from, int to, double x, double y)
	{
		// The real geometry service projects between any supported spatial references and can
		// apply datum transformations. This stub knows only 4326 and the listed Web Mercator
		// WKIDs, and any other pair throws.
		if (from == to || MERCATOR.contains(from) && MERCATOR.contains(to))
		{
			return new double[] { x, y };
		}
		if (from == 4326 && MERCATOR.contains(to))
		{
			return new double[] { RADIUS * Math.toRadians(x), RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(y) / 2)) };
		}
		if (MERCATOR.contains(from) && to == 4326)
		{
			return new double[] { Math.toDegrees(x / RADIUS), Math.toDegrees(2 * Math.atan(Math.exp(y / RADIUS)) - Math.PI / 2) };
		}
		throw new IllegalArgumentException("Invalid spatial reference: " + from + " to " + to);
	}
}
