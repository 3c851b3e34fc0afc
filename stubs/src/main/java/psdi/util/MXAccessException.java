/* Stand-in for the host application server's class of the same name. */
package psdi.util;

public class MXAccessException extends MXApplicationException
{
	public MXAccessException(String group, String key)
	{
		super(group, key);
	}

	public MXAccessException(String group, String key, Object[] params)
	{
		super(group, key, params);
	}

	public MXAccessException(String group, String key, Throwable cause)
	{
		super(group, key, cause);
	}

	public MXAccessException(String group, String key, Object[] params, Throwable cause)
	{
		super(group, key, params, cause);
	}
}
