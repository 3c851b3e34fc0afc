/*
 * Adds the language's bidirectional marks to message parameters when the platform's bidi support
 * is on; it writes into a new array and never alters the one passed in.
 */
package psdi.pluss.util;

import psdi.util.BidiUtils;

/**
 * Bidirectional text support for message parameters.
 */
public class BidiHelper
{
	/**
	 * Returns a copy of the parameters with the bidirectional marks of the language added to each,
	 * when bidi support is on; the parameters as they are otherwise.
	 */
	public static String[] bidiHandler(String langCode, String[] params)
	{
		if (params == null || !BidiUtils.isBidiEnabled())
		{
			return params;
		}
		String[] result = new String[params.length];
		for (int i = 0; i < params.length; i++)
		{
			// Null entries stay null at their index, so the result lines up one for one with
			// params.
			result[i] = params[i] == null ? null : BidiUtils.buildAndPush(params[i], langCode);
		}
		return result;
	}
}
