/*
 * Static HTTP and configuration helpers for the map server. Requests are opened through
 * getURLInstance and read by readContent, which picks the success or error stream by status code,
 * and every answer passes through JSONStream before JSONObject.parse. The GET helpers append
 * f=json and, for secured services, a token from TokenAuthentication's shared map; the POST helper
 * sends a form body and can turn an error answer into IOException. The last methods read
 * mxe.pluss.map system properties.
 */
package psdi.pluss.app.plussgis.helper;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.map.mapman.app.MapManagerRemote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import psdi.pluss.app.plussmngr.PlusSMapServiceRemote;
import psdi.pluss.security.TokenAuthentication;
import psdi.pluss.util.SpatialLogger;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Access to the map server: URLs, and its JSON answers over HTTP.
 */
public class MapUtil
{
	public static URL getURLInstance(String url) throws MalformedURLException
	{
		return new URL(url);
	}

	/**
	 * Posts the form body to the URL and parses the JSON answer. With failOnError, an answer that
	 * carries an "error" object is thrown as IOException with its message.
	 */
	public static JSONObject getContentFromURLbyPOST(String url, String formBody, boolean failOnError, UserInfo userInfo) throws IOException, MXException
	{
		// The full URL and form body are logged, and only at debug level.
		if (SpatialLogger.getLogger().isDebugEnabled())
		{
			SpatialLogger.getLogger().debug("POST " + url + " " + formBody);
		}
		HttpURLConnection connection = (HttpURLConnection) getURLInstance(url).openConnection();
		connection.setRequestMethod("POST");
		// Output must be enabled before getOutputStream can send the body.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		// The body stream is closed before the answer is read, which completes the request.
		try (OutputStream out = connection.getOutputStream())
		{
			out.write(formBody.getBytes(StandardCharsets.UTF_8));
		}
		// Text that is not JSON, such as an HTML error page, makes the parse fail with an
		// exception.
		JSONObject content = JSONObject.parse(JSONStream.clean4Json4J(readContent(connection)));
		if (failOnError && content.get("error") != null)
		{
			// The error object's message goes into the IOException; without failOnError the caller
			// finds the error object inside the returned JSON.
			throw new IOException(url + ": " + ((JSONObject) content.get("error")).get("message"));
		}
		return content;
	}

	private static String readContent(HttpURLConnection connection) throws IOException
	{
		// For status 400 and above the error stream is read, so the server's error body can still
		// be parsed and checked for an error object.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		if (in == null)
		{
			// With no stream to read, the status code is reported instead.
			throw new IOException(connection.getURL() + ": HTTP " + connection.getResponseCode());
		}
		try (InputStream body = in)
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The whole body is buffered before decoding as UTF-8, so multi-byte characters split
			// across reads stay intact.
			body.transferTo(bytes);
			return bytes.toString("UTF-8");
		}
	}

	/** Integers without grouping, as option names hold them: 1234 is "1234". */
	public static NumberFormat getNumberFormatGroupFalse()
	{
		NumberFormat format = NumberFormat.getIntegerInstance();
		// Without this, grouping would turn 1234 into "1,234" in an English locale.
		format.setGroupingUsed(false);
		return format;
	}

	/**
	 * Reads the JSON of a map server resource (f=json, with the parameters given and the token of
	 * its service when the service is secured).
	 */
	public static JSONObject getJsonFromUrl(String url, Map<String, String> params, UserInfo userInfo) throws IOException, MXException
	{
		// f=json is joined with ? or & depending on whether the URL already has a query:
		// ".../MapServer" becomes ".../MapServer?f=json" and ".../query?where=1" becomes
		// ".../query?where=1&f=json".
		StringBuilder query = new StringBuilder(url).append(url.contains("?") ? "&" : "?").append("f=json");
		// A null parameter map adds nothing; each value is URL-encoded as UTF-8, while keys are
		// appended as given.
		for (Map.Entry<String, String> e : (params == null ? new HashMap<String, String>() : params).entrySet())
		{
			query.append('&').append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		for (Map.Entry<String, HashMap> e : TokenAuthentication.mapServiceTokenInfo.entrySet())
		{
			// A stored token is added when its service URL is a prefix of this URL and it holds a
			// tokenValue.
			if (url.startsWith(e.getKey()) && e.getValue().get("tokenValue") != null)
			{
				query.append("&token=").append(URLEncoder.encode(e.getValue().get("tokenValue").toString(), "UTF-8"));
			}
		}
		// Sent as a GET, the connection's default method.
		HttpURLConnection connection = (HttpURLConnection) getURLInstance(query.toString()).openConnection();
		return JSONObject.parse(JSONStream.clean4Json4J(readContent(connection)));
	}

	/** The ids of all layers of the map service, as the map server lists them. */
	public static Collection<Integer> readListOfLayers(PlusSMapServiceRemote service) throws MXException, RemoteException
	{
		// The ids come from the TreeMap's keys, so they are in ascending order, and a service that
		// cannot be read gives an empty list.
		return new ArrayList<Integer>(getLayersFromURL(service.getString("URL"), service).keySet());
	}

	/** The map server's JSON answer to a GET of the URL, with the token of its service when the service is secured. */
	public static Object getContentFromURLbyGET(String url, Map<String, String> params, PlusSMapServiceRemote service) throws IOException, MXException, RemoteException
	{
		// The service supplies only the user; the token is chosen by URL inside getJsonFromUrl.
		return getJsonFromUrl(url, params, service.getUserInfo());
	}

	/**
	 * The text of a web map (its item data) at the URL; with OAuth, the map's sign-in token
	 * (OAUTHTOKEN) goes with the request. Null when the portal cannot be reached.
	 */
	public static String getContentFromURLbyGET(String url, boolean oauth, MapManagerRemote mapManager) throws MXApplicationException
	{
		try
		{
			StringBuilder query = new StringBuilder(url).append(url.contains("?") ? "&" : "?").append("f=json");
			// The token goes only when OAuth is requested and the map holds a stored OAUTHTOKEN.
			if (oauth && !mapManager.isNull("OAUTHTOKEN"))
			{
				query.append("&token=").append(URLEncoder.encode(mapManager.getString("OAUTHTOKEN"), "UTF-8"));
			}
			// Returns the raw text, not parsed JSON, and an HTTP error with a body returns that
			// body rather than null, since readContent reads the error stream.
			return readContent((HttpURLConnection) getURLInstance(query.toString()).openConnection());
		}
		catch (IOException | MXException e)
		{
			SpatialLogger.getLogger().error("Cannot read the web map " + url, e);
			// Failures are logged and turned into null, so callers must check the result.
			return null;
		}
	}

	/** The layers of the map service by id (name and group layer); none when the service cannot be read. */
	public static Map<Integer, MapServiceLayerInfo> getLayersFromURL(String serviceUrl, PlusSMapServiceRemote service) throws MXException, RemoteException
	{
		// A TreeMap keeps the layers ordered by id.
		Map<Integer, MapServiceLayerInfo> layers = new TreeMap<Integer, MapServiceLayerInfo>();
		try
		{
			JSONArray list = (JSONArray) getJsonFromUrl(serviceUrl, null, service.getUserInfo()).get("layers");
			// A first pass maps every layer id to its name so the second pass can name each
			// layer's group, whatever order the layers are listed in.
			Map<Long, String> names = new HashMap<Long, String>();
			for (Object layer : list == null ? new JSONArray() : list)
			{
				names.put((Long) ((JSONObject) layer).get("id"), (String) ((JSONObject) layer).get("name"));
			}
			for (Object layer : list == null ? new JSONArray() : list)
			{
				JSONObject json = (JSONObject) layer;
				Object group = json.get("parentLayerId");
				// A parentLayerId that names no listed layer, or none at all, gives a null group.
				layers.put(((Long) json.get("id")).intValue(), new MapServiceLayerInfo((String) json.get("name"), names.get(group)));
			}
		}
		catch (IOException e)
		{
			// A read failure is logged and the map is returned as filled so far.
			SpatialLogger.getLogger().error("Cannot read the layers of " + serviceUrl, e);
		}
		return layers;
	}

	/** The zoom level of a found address (setting mxe.pluss.map.addresszoom). */
	public static Object getLocationAddressZoomNumber()
	{
		// The raw property value is returned without conversion.
		return MXServer.getMXServer().getProperty("mxe.pluss.map.addresszoom");
	}

	/** Whether the page reaches the map servers through the proxy (setting mxe.pluss.map.alwaysuseproxy). */
	public static Object getAlwaysUseProxyProperty()
	{
		return MXServer.getMXServer().getProperty("mxe.pluss.map.alwaysuseproxy");
	}

	/** Whether map contexts are not kept (setting mxe.pluss.map.persistencedisabled). */
	public static boolean isMapPersistenceDisabled()
	{
		// Only the text true, in any case, disables persistence; an unset property counts as
		// enabled.
		return "true".equalsIgnoreCase(MXServer.getMXServer().getProperty("mxe.pluss.map.persistencedisabled"));
	}
}
