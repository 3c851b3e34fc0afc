/* Stand-in for the host's screen component: an element of a screen definition with its properties. */
package psdi.webclient.system.controller;

import java.util.Map;

import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.session.WebClientSession;

public class ComponentInstance
{
	private final String id;
	private final String tag;
	private final Map<String, String> properties;
	final AppInstance app;
	final String dataSourceId;

	ComponentInstance(String id, String tag, Map<String, String> properties, AppInstance app, String dataSourceId)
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
