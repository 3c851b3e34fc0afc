/* Stand-in for the host's cache of message texts. */
package psdi.mbo;

public class MaxMessageCache
{
	public MaxMessage getMaxMessage(String group, String key)
	{
		return new MaxMessage(group, key);
	}
}
