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

	/** The beans made so far on the page. */
	public java.util.ArrayList<psdi.webclient.system.beans.DataBean> getBeans()
	{
		return new java.util.ArrayList<psdi.webclient.system.beans.DataBean>(app.getBeans());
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

	public ComponentInstance getComponent(String componentId)
	{
		return componentId == null ? null : app.findControl(componentId);
	}

	/** The component the user is in: the list table on the list tab, else the tab shown. */
	public String getFocusRenderId()
	{
		return app.onListTab() ? app.getProperty("resultstableid") : app.getCurrentTab();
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

	/** The screen element of the page. */
	public ControlInstance getElement()
	{
		return app.findControl(id);
	}

	/** The bean of the page: its dialog's, else the app's. */
	public psdi.webclient.system.beans.DataBean getDataBean()
	{
		psdi.webclient.system.beans.DataBean open = app.getOpenDialog();
		return open != null && open.getId().equalsIgnoreCase(id) ? open : app.getDataBean(id);
	}

	public ControlInstance createRuntimeControlInstance(String controlId, String type, PageInstance parentPage)
	{
		return app.addRuntimeControl(controlId, type);
	}

	/**
	 * Sends an event to the page: instantiatedatasrc opens its dialog, its data from the bean kept
	 * under the page's parentdatasrc (when set); other events are dispatched.
	 */
	public void broadcastEvent(WebClientEvent event) throws psdi.util.MXException
	{
		if (event.getType().equals("instantiatedatasrc"))
		{
			String parentId = getProperty("parentdatasrc");
			app.openDialog(id, event, parentId.isEmpty() ? null : (psdi.webclient.system.beans.DataBean) get(parentId));
			app.getWebClientSession().print("dialog opened " + id);
		}
		else if (!event.getType().equals("initialize"))
		{
			app.getWebClientSession().dispatch(event);
		}
	}
}
