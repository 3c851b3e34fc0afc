/* Stand-in for the host's locale formatter. */
package psdi.util;

import java.text.NumberFormat;
import java.util.Locale;

public class MXFormat
{
	public static String getDisplayNoValue(Locale locale)
	{
		return "N";
	}

	public static String longToString(long value, Locale locale)
	{
		return String.valueOf(value);
	}

	public static String doubleToString(double value, Locale locale)
	{
		// The locale argument is ignored here, unlike the host's formatter, which formats for that
		// locale.
		NumberFormat format = NumberFormat.getInstance(Locale.US);
		format.setGroupingUsed(false);
		format.setMaximumFractionDigits(10);
		return format.format(value);
	}
}
