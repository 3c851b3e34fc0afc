/*
 * Builds point JSON from two doubles, e.g. (1.5, 2) gives {"x":1.5,"y":2.0}.
 */
package psdi.pluss.mbo.helper;

/**
 * A point geometry.
 */
public class GISPoint extends GISGeometry
{
	public GISPoint(double x, double y)
	{
		super("{\"x\":" + x + ",\"y\":" + y + "}");
	}
}
