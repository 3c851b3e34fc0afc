/*
 * Turns a feature's ArcGIS JSON geometry into flat x and y arrays and hands them to Centroider for
 * a centre. Points are first gathered as {x, y} pairs from the shape that the geometry type
 * selects.
 */
package psdi.pluss.app.plussmngr.autocreate;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import psdi.pluss.app.plussgis.helper.Centroider;

/**
 * Helpers of the autocreate of features.
 */
public class AutoCreateUtils
{
	/**
	 * The centre {x, y} of the feature's geometry (ArcGIS JSON) of the given geometry type: the point
	 * itself, else the centre of the bounding box of its points, paths or rings. Null for a type
	 * that is not one of these.
	 */
	public static double[] getCenter(JSONObject feature, String geometryType)
	{
		JSONObject geometry = (JSONObject) feature.get("geometry");
		List<Number[]> points = new ArrayList<Number[]>();
		if ("esriGeometryPoint".equals(geometryType))
		{
			// A point contributes its single x and y members.
			points.add(new Number[] { (Number) geometry.get("x"), (Number) geometry.get("y") });
		}
		else if ("esriGeometryMultipoint".equals(geometryType))
		{
			addPoints((JSONArray) geometry.get("points"), points);
		}
		else if ("esriGeometryPolyline".equals(geometryType) || "esriGeometryPolygon".equals(geometryType))
		{
			// Polylines store their parts under paths and polygons under rings. For example, one
			// ring [[0,0],[4,0],[4,2],[0,0]] adds four pairs.
			for (Object part : (JSONArray) geometry.get("esriGeometryPolyline".equals(geometryType) ? "paths" : "rings"))
			{
				addPoints((JSONArray) part, points);
			}
		}
		// The pairs are split into parallel arrays. For the ring above, xs is {0,4,4,0} and ys is
		// {0,0,2,0}.
		double[] xs = new double[points.size()];
		double[] ys = new double[points.size()];
		for (int i = 0; i < xs.length; i++)
		{
			xs[i] = points.get(i)[0].doubleValue();
			ys[i] = points.get(i)[1].doubleValue();
		}
		return new Centroider().calculateBoundariesCenter(xs, ys);
	}

	/**
	 * Appends the first two entries of each coordinate array as one pair. Any further entries,
	 * such as z or m, are ignored.
	 */
	private static void addPoints(JSONArray coordinates, List<Number[]> points)
	{
		for (Object point : coordinates)
		{
			points.add(new Number[] { (Number) ((JSONArray) point).get(0), (Number) ((JSONArray) point).get(1) });
		}
	}
}
