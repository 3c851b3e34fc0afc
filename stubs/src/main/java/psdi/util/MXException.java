/* Stand-in for the host application server's class: a message, by group and key, with its parameters. */
package psdi.util;

public class MXException extends Exception
{
	private final String group;
	private final String key;
	private final Object[] params;

	public MXException(String group, String key)
	{
		this(group, key, null, null);
	}

	public MXException(String group, String key, Object[] params)
	{
		this(group, key, params, null);
	}

	public MXException(String group, String key, Throwable cause)
	{
		this(group, key, null, cause);
	}

	public MXException(String group, String key, Object[] params, Throwable cause)
	{
		super(group + "#" + key, cause);
		this.group = group;
		this.key = key;
		this.params = params;
	}

	public String getErrorGroup()
	{
		return group;
	}

	public String getErrorKey()
	{
		return key;
	}

	public Object[] getErrorParams()
	{
		return params;
	}

	/** The parameters; none is an empty array. */
	public Object[] getParameters()
	{
		return params == null ? new Object[0] : params;
	}

	@Override
	public String getMessage()
	{
		// Gives group#key and the parameters here; the host's class gives the message text stored
		// for that group and key.
		return group + "#" + key + (params == null ? "" : " " + java.util.Arrays.toString(params));
	}
}
