/*
 * Immutable pair of a map service layer's name and its group layer's name, built by
 * MapUtil.getLayersFromURL from the service's layer list.
 */
package psdi.pluss.app.plussgis.helper;

/**
 * A layer of a map service: its name, and the name of the group layer it is in.
 */
public class MapServiceLayerInfo
{
	private final String layerName;
	private final String layerGroup;

	public MapServiceLayerInfo(String layerName, String layerGroup)
	{
		this.layerName = layerName;
		this.layerGroup = layerGroup;
	}

	public String getLayerName()
	{
		return layerName;
	}

	/** The group layer's name, null for a layer at the top. */
	public String getLayerGroup()
	{
		return layerGroup;
	}
}
