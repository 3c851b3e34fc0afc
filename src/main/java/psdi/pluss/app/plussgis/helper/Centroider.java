/*
 * Computes the centre of the axis-aligned bounding box of points given as two parallel coordinate
 * arrays, not the mean of the points.
 */
package psdi.pluss.app.plussgis.helper;

/**
 * The centre of a set of points.
 */
public class Centroider
{
	/** The centre {x, y} of the points' bounding box, null when there are no points. */
	public double[] calculateBoundariesCenter(double[] xs, double[] ys)
	{
		if (xs == null || xs.length == 0)
		{
			return null;
		}
		// ys must have at least as many entries as xs; only xs is checked for null or empty.
		double minX = xs[0], maxX = xs[0], minY = ys[0], maxY = ys[0];
		for (int i = 1; i < xs.length; i++)
		{
			minX = Math.min(minX, xs[i]);
			maxX = Math.max(maxX, xs[i]);
			minY = Math.min(minY, ys[i]);
			maxY = Math.max(maxY, ys[i]);
		}
		// For xs {0, 4, 2} and ys {1, 1, 5} the box spans 0..4 by 1..5, giving {2, 3}.
		return new double[] { (minX + maxX) / 2, (minY + maxY) / 2 };
	}
}
