/*
 * Collects named label settings and renders them as one JSON object for the map.
 */
package psdi.pluss.app.plussmngr.autolocate;

import com.ibm.json.java.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The style of the label that the map shows on an autolocated record.
 */
public class SpatialAutoLocateLabel
{
	/**
	 * Linked map, so the settings keep the order they were set in.
	 */
	private final Map<String, Object> settings = new LinkedHashMap<String, Object>();

	public void setSetting(String name, Object value)
	{
		// Setting the same name again replaces its earlier value.
		settings.put(name, value);
	}

	/**
	 * The settings as the map reads them: one JSON member each.
	 */
	@SuppressWarnings("unchecked")
	public Object toJson()
	{
		JSONObject json = new JSONObject();
		json.putAll(settings);
		return json;
	}
}
