package psdi.pluss.webclient.beans.common;

import com.ibm.json.java.JSONArray;

import java.util.StringTokenizer;

import psdi.webclient.system.controller.ControlInstance;

/**
 * Utility class for JavaScripting
 *
 */
public class JSUtil {

	/**
	 * Convert an Iterable Collection of objects to a JSONArray
	 * @param ac iterable collection of objects
	 * @return the JSONArray containing the objects
	 */
	@SuppressWarnings("unchecked")
	public static JSONArray toJSONArray(final Iterable<?> ac) {
		final JSONArray ja = new JSONArray();
		for (final Object o : ac)
			ja.add(o);
		return ja;
	}

	/**
	 * Convert an array of objects to a JSONArray
	 * @param params array of objects to put in the JSONArray
	 * @return JSONArray via the IBM JSON parser
	 */
	@SuppressWarnings("unchecked")
	public static JSONArray toJSONArray(final Object[] params) {
		final JSONArray ja = new JSONArray(params.length);
		for (final Object o : params)
			ja.add(o);
		return ja;
	}

	/**
	 * Convert the JSONArray to an array of Strings
	 * @param ja JSONArray data to convert
	 * @return an array of strings from the conversion
	 */
	public static String[] fromJSONArray(final JSONArray ja) {
		final String[] results = new String[ja.size()]; 
		for (int i = 0; i < ja.size(); i++)
			results[i] = (String)ja.get(i);
		return results;
	}

	/**
	 * Send a comma delimited list of controls attributes via JavaScript
	 * to the UI servlet to parent.sendEvent. With this, we can push a set
	 * of properties(attributes) to send to the controls on their screen.
	 * @param type string name of the event type to send as in refresh or focus
	 * @param controllist comma delimited list of controls
	 * @param source name of what is sending the list of controls
	 * @return the JavaScript Code
	 */
	public static String generateJS(final String type, final String controllist, final String source) {
		// Returns null for a null or blank list. Otherwise it emits one parent.sendEvent call per
		// control. A null source is sent as ''.
		String results = null;
		if (controllist != null) {
			final String clist = controllist.trim();
			if (clist.trim().length() > 0) {
				final String s = (source != null) ? source : "";
				final StringBuffer sb = new StringBuffer();
				if (clist.indexOf(',') < 0) {
					sb.append("\n\tparent.sendEvent('" + type + "','" + clist + "', '" + s 
							+ "');");
				} else {
					// StringTokenizer skips empty tokens, so "a,,b" gives a and b. Tokens are not
					// trimmed.
					final StringTokenizer toker = new StringTokenizer(clist, ",", false);
					while (toker.hasMoreTokens()) {
						String targetid = toker.nextToken();
						sb.append("\n\tparent.sendEvent('").append(type).append("','").append(targetid)
						.append("', '").append(s).append("');");						
					}
				}
				results = sb.toString();
			}
		}
		return results;
	}

	public static String getRefreshJavaScript(final ControlInstance ci) {
		if (ci != null)
			return generateJS("refresh", ci.getProperty("refreshcontrollist"), null);
		return null;
	}

	/**
	 * Escape a given Java String for JavaScript usage.
	 *
	 * @param in string to escape
	 * @return escaped string
	 */
	public static String javaScriptEscape(final String in)
	{
		if (in == null)
		{
			return in;
		}

		final StringBuffer b = new StringBuffer(in.length());

		char last = 0;
		for (int i = 0; i < in.length(); i++)
		{
			final char c = in.charAt(i);
			if (c == '"')
			{
				b.append("\\\"");
			}
			else if (c == '\'')
			{
				b.append("\\'");
			}
			else if (c == '\\')
			{
				b.append("\\\\");
			}
			else if (c == '\t')
			{
				b.append("\\t");
			}
			else if (c == '\n')
			{
				// Avoid putting out a newline followed by carriage return
				if (last != '\r')
				{
					b.append("\\n");
				}
			}
			else if (c == '\r')
			{
				b.append("\\n");
			}
			else if (c == '\f')
			{
				b.append("\\f");
			}
			else
			{
				b.append(c);
			}
			last = c;
		}
		return b.toString();
	}

	public static String htmlEntityDecodeForJSON(String a_strIn)
	{
		return a_strIn.replaceAll("&quot;", "\"").replaceAll("&#039;", "'").replaceAll("&#040;","(").replaceAll("&#041;", ")");
	}
}
