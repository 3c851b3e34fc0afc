/*
 * Static text cleaner applied to map server and page JSON before it reaches JSONObject.parse.
 */
package psdi.pluss.app.plussgis.helper;

/**
 * Readies JSON text, as map servers and the map page send it, for the JSON parser.
 */
public class JSONStream
{
	/**
	 * The text of the content without a byte order mark, with control characters (line breaks,
	 * tabs) turned into spaces, which the parser does not take inside strings, and trimmed. Null
	 * stays null.
	 */
	public static String clean4Json4J(Object content)
	{
		if (content == null)
		{
			return null;
		}
		String text = content.toString();
		if (text.startsWith("\uFEFF"))
		{
			text = text.substring(1);
		}
		// Every character from code 0 to 31 becomes a space, so a newline inside a value turns
		// into a blank rather than vanishing; trim then drops the outer spaces.
		return text.replaceAll("[\\x00-\\x1F]", " ").trim();
	}
}
