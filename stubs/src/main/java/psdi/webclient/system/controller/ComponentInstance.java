/* Stand-in for the host's screen component: an element of a screen definition with its properties. */
package psdi.webclient.system.controller;

import java.util.Map;

import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.session.WebClientSession;

public class ComponentInstance
{
	private String id;
	private String tag;
	private Map<String, String> properties;
	AppInstance app;
	String dataSourceId;
	final java.util.List<ControlInstance> children = new java.util.ArrayList<ControlInstance>();

	ComponentInstance(String id, String tag, Map<String, String> properties, AppInstance app, String dataSourceId)
	{
		setup(id, tag, properties, app, dataSourceId);
	}

	/** A control of its own class is made first and placed in its screen here. */
	ComponentInstance()
	{
	}

	void setup(String id, String tag, Map<String, String> properties, AppInstance app, String dataSourceId)
	{
		this.id = id;
		this.tag = tag;
		this.properties = properties;
		this.app = app;
		this.dataSourceId = dataSourceId;
	}

	public String getId()
	{
		return id;
	}

	public String getType()
	{
		return tag;
	}

	public String getProperty(String name)
	{
		String value = properties.get(name.toLowerCase());
		return value == null ? "" : value;
	}

	public void setProperty(String name, String value)
	{
		properties.put(name.toLowerCase(), value);
	}

	/** The element's attribute: its property. */
	public void setAttribute(String name, String value)
	{
		setProperty(name, value);
	}

	/** The controls inside this one, in screen order. */
	public java.util.List<ControlInstance> getChildren()
	{
		return children;
	}

	/** The bean of the data source this control shows. */
	public DataBean getDataBean()
	{
		return dataSourceId == null ? app.getAppBean() : app.getDataBean(dataSourceId);
	}

	public WebClientSession getWebClientSession()
	{
		return app.getWebClientSession();
	}
}
