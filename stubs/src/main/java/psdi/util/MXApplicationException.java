/* Stand-in for the host application server's class of the same name. */
package psdi.util;

public class MXApplicationException extends MXException
{
	public MXApplicationException(String group, String key)
	{
		super(group, key);
	}

	public MXApplicationException(String group, String key, Object[] params)
	{
		super(group, key, params);
	}

	public MXApplicationException(String group, String key, Throwable cause)
	{
		super(group, key, cause);
	}

	public MXApplicationException(String group, String key, Object[] params, Throwable cause)
	{
		super(group, key, params, cause);
	}
}
