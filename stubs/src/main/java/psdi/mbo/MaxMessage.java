/* Stand-in for the host's message text: not looked up here, a message is its group and key with its parameters. */
package psdi.mbo;

import java.util.Arrays;

public class MaxMessage
{
	private final String group;
	private final String key;

	public MaxMessage(String group, String key)
	{
		this.group = group;
		this.key = key;
	}

	public String getMessage(Object... params)
	{
		return group + "#" + key + (params == null || params.length == 0 ? "" : " " + Arrays.toString(params));
	}
}
