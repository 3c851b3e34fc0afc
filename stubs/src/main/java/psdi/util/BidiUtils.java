/* Stand-in for the host's bidirectional text support; it is off here, so values pass unchanged. */
package psdi.util;

public class BidiUtils
{
	public static boolean isBidiEnabled()
	{
		return false;
	}

	public static String buildAndPush(String value, String langCode)
	{
		return value;
	}

	public static String buildAndPush(String objectName, String attributeName, String value, String langCode)
	{
		return value;
	}

	public static String buildAndPush(String objectName, String attributeName, String value, MXSession session)
	{
		return value;
	}
}
