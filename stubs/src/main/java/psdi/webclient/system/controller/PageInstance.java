/* Stand-in for the host's page: the app's main page, or an open dialog, with its attributes. */
package psdi.webclient.system.controller;

import java.util.HashMap;
import java.util.Map;

public class PageInstance
{
	private final AppInstance app;
	private final String id;
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	PageInstance(AppInstance app, String id)
	{
		this.app = app;
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public Object get(String key)
	{
		return attributes.get(key);
	}

	public void put(String key, Object value)
	{
		attributes.put(key, value);
	}

	public void remove(String key)
	{
		attributes.remove(key);
	}

	public ControlInstance getControlInstance(String controlId)
	{
		return app.findControl(controlId);
	}

	public String getProperty(String name)
	{
		ControlInstance c = app.findControl(id);
		return c == null ? "" : c.getProperty(name);
	}

	public void setProperty(String name, String value)
	{
		ControlInstance c = app.findControl(id);
		if (c != null)
		{
			c.setProperty(name, value);
		}
	}
}
