/* Stand-in for the host's screen control. */
package psdi.webclient.system.controller;

import java.util.Map;

public class ControlInstance extends ComponentInstance implements ControlHandler
{
	ControlInstance parentInstance;

	protected ControlInstance(String id, String tag, Map<String, String> properties, AppInstance app, String dataSourceId)
	{
		super(id, tag, properties, app, dataSourceId);
	}

	protected ControlInstance()
	{
	}

	/** A control of the class the screen names (controlclass), made by its no-arg constructor as the host does. */
	static ControlInstance make(String className, String id, String tag, Map<String, String> properties, AppInstance app, String dataSourceId)
	{
		try
		{
			ControlInstance c = (ControlInstance) Class.forName(className).getDeclaredConstructor().newInstance();
			c.setup(id, tag, properties, app, dataSourceId);
			return c;
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("control class " + className, e);
		}
	}

	/** Calls the control's public int method named by the event; DataBean.NOT_HANDLED when it has none. */
	public int callMethod(WebClientEvent event) throws psdi.util.MXException
	{
		java.lang.reflect.Method method;
		try
		{
			method = getClass().getMethod(event.getType());
		}
		catch (NoSuchMethodException e)
		{
			return psdi.webclient.system.beans.DataBean.NOT_HANDLED;
		}
		if (method.getReturnType() != int.class)
		{
			return psdi.webclient.system.beans.DataBean.NOT_HANDLED;
		}
		try
		{
			return (Integer) method.invoke(this);
		}
		catch (java.lang.reflect.InvocationTargetException e)
		{
			if (e.getCause() instanceof psdi.util.MXException)
			{
				throw (psdi.util.MXException) e.getCause();
			}
			if (e.getCause() instanceof RuntimeException)
			{
				throw (RuntimeException) e.getCause();
			}
			throw new psdi.util.MXSystemException("system", "remote", e.getCause());
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The control this one sits in, null for the app's own. */
	public ControlInstance getParentInstance()
	{
		return parentInstance;
	}
}
