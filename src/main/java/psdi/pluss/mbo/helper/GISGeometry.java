/*
 * Wraps a geometry's JSON text; toJson and toString both return the constructor's string
 * unchanged, null included.
 */
package psdi.pluss.mbo.helper;

/**
 * A geometry as the map server writes it (JSON with x/y, paths, rings or points).
 */
public class GISGeometry
{
	private final String json;

	public GISGeometry(String json)
	{
		this.json = json;
	}

	public String toJson()
	{
		return json;
	}

	public String toString()
	{
		return json;
	}
}
