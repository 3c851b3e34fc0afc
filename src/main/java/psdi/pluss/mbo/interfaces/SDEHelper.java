package psdi.pluss.mbo.interfaces;

import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SQL that the feature class tables of the database take.
 */
public class SDEHelper
{
	/** What is kept of each feature class (e.g. its table's columns), by feature class. */
	protected static final Map<String, Object> FC_INFO_CACHE = new ConcurrentHashMap<String, Object>();

	/** Drops what is kept of the feature classes, so that they are read again from their definitions. */
	public static void clearFcInfoCache()
	{
		FC_INFO_CACHE.clear();
	}

	/** A date of the map (milliseconds since 1970) as a timestamp literal. */
	public String getDateColumnFormat(String value)
	{
		return "TIMESTAMP '" + new Timestamp(Long.parseLong(value.trim())) + "'";
	}
}
