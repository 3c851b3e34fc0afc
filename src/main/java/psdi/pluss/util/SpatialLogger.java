/*
 * Gives the spatial classes one shared logger, named pluss.spatial, created once when the class
 * loads.
 */
package psdi.pluss.util;

import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * The logger of the spatial add-on.
 */
public class SpatialLogger
{
	private static final MXLogger LOGGER = MXLoggerFactory.getLogger("pluss.spatial");

	public static MXLogger getLogger()
	{
		return LOGGER;
	}
}
