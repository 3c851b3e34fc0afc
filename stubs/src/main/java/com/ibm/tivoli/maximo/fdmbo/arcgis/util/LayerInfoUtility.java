/* Stand-in for the host's reader of a map server layer (its REST JSON): the layer's fields. */
package com.ibm.tivoli.maximo.fdmbo.arcgis.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import psdi.pluss.app.plussmngr.PlusSMapServiceRemote;

public class LayerInfoUtility
{
	private final Map<String, LayerPropertyInfo> fieldMap = new LinkedHashMap<String, LayerPropertyInfo>();
	private String layerUrl;

	/** The layer (or query) at the URL, read as JSON; null when the map server answers with an error. */
	public static LayerInfoUtility getLayerInfoFromURL(String layerUrl, PlusSMapServiceRemote service) throws IOException
	{
		JSONObject json;
		try (InputStream in = new URL(layerUrl + (layerUrl.contains("?") ? "&" : "?") + "f=json").openStream())
		{
			json = JSONObject.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		if (json.get("error") != null)
		{
			return null;
		}
		LayerInfoUtility info = new LayerInfoUtility();
		info.layerUrl = layerUrl;
		JSONArray fields = (JSONArray) json.get("fields");
		for (Object o : fields == null ? new JSONArray() : fields)
		{
			JSONObject field = (JSONObject) o;
			JSONObject domain = (JSONObject) field.get("domain");
			String name = (String) field.get("name");
			info.fieldMap.put(name, new LayerPropertyInfo(name, (String) field.get("alias"), (String) field.get("type"), domain == null ? null : (String) domain.get("name")));
		}
		return info;
	}

	public void setLayerUrl(String layerUrl)
	{
		this.layerUrl = layerUrl;
	}

	/** The fields of the layer by name, in the layer's order. */
	public Map<String, LayerPropertyInfo> getFieldMap()
	{
		return fieldMap;
	}
}
