/*
 * Builds SQL fragments for feature class tables; so far only date literals.
 */
package psdi.pluss.mbo.interfaces;

import java.sql.Timestamp;

/**
 * The SQL that the feature class tables of the database take.
 */
public class SDEHelper
{
	/** Nothing is kept of the feature classes here: each use reads them from their definitions. */
	public static void clearFcInfoCache()
	{
	}

	/** A date of the map (milliseconds since 1970) as a timestamp literal. */
	public String getDateColumnFormat(String value)
	{
		// Parses epoch milliseconds and formats them in the JVM's time zone, e.g. 86400000 under
		// UTC gives TIMESTAMP '1970-01-02 00:00:00.0'; non-numeric text throws
		// NumberFormatException.
		return "TIMESTAMP '" + new Timestamp(Long.parseLong(value.trim())) + "'";
	}
}
