/*
 * Stand-in for the host's running application: reads presentations/<app>.xml, makes each data
 * source's bean on first use and keeps the open dialogs. An element with an id is a control; an
 * element with a bean class, object or relationship (and every table, dialog and lookup) is a data
 * source, and the controls inside it show its data.
 */
package psdi.webclient.system.controller;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.ResultsBean;
import psdi.webclient.system.session.WebClientSession;

public class AppInstance
{
	private final WebClientSession session;
	private final String id;
	private final Map<String, ControlInstance> controls = new LinkedHashMap<String, ControlInstance>();
	private final Map<String, String> parentOf = new HashMap<String, String>();
	private final Map<String, DataBean> beans = new HashMap<String, DataBean>();
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private final Deque<DataBean> dialogs = new ArrayDeque<DataBean>();
	private final ControlInstance root;
	private AppBean appBean;
	private String currentTab = "list";
	private final PageInstance page;

	public AppInstance(WebClientSession session, String id) throws MXException
	{
		this.session = session;
		this.id = id.toLowerCase();
		try (InputStream in = AppInstance.class.getResourceAsStream("/presentations/" + this.id + ".xml"))
		{
			if (in == null)
			{
				throw new MXSystemException("system", "noapp", new Object[] { id });
			}
			Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			root = read(e, null, null);
			page = new PageInstance(this, this.id);
		}
		catch (MXException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new MXSystemException("system", "presentation", new Object[] { id }, e);
		}
	}

	private ControlInstance read(Element e, String dataSource, String parentSource)
	{
		Map<String, String> props = new HashMap<String, String>();
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			props.put(attrs.item(i).getNodeName().toLowerCase(), attrs.item(i).getNodeValue());
		}
		String cid = e.getParentNode() instanceof Element ? props.get("id") : id;
		String tag = e.getTagName();
		boolean isSource = e == e.getOwnerDocument().getDocumentElement() || props.containsKey("beanclass") || props.containsKey("mboname")
				|| props.containsKey("relationship") || tag.equals("table") || tag.equals("dialog") || tag.equals("lookup");
		String source = props.containsKey("datasrc") ? props.get("datasrc") : dataSource;
		ControlInstance control = null;
		if (cid != null)
		{
			if (isSource)
			{
				parentOf.put(cid, source);
				source = cid;
			}
			control = new ControlInstance(cid, tag, props, this, source == null || source.equals(id) ? null : source);
			controls.put(cid, control);
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
			{
				read((Element) n, source, null);
			}
		}
		return control;
	}

	public String getId()
	{
		return id;
	}

	public WebClientSession getWebClientSession()
	{
		return session;
	}

	public ControlInstance getControlInstance(String controlId)
	{
		return controls.get(controlId);
	}

	/** A control or data source of this app by id, ignoring case. */
	public ControlInstance findControl(String controlId)
	{
		for (ControlInstance c : controls.values())
		{
			if (c.getId().equalsIgnoreCase(controlId))
			{
				return c;
			}
		}
		return null;
	}

	public AppBean getAppBean()
	{
		if (appBean == null)
		{
			appBean = (AppBean) makeBean(root, null, AppBean.class);
		}
		return appBean;
	}

	/** The app's main bean. */
	public DataBean getDataBean()
	{
		return getAppBean();
	}

	/** The bean of a data source, made on first use; the app bean for the app's own id. */
	public DataBean getDataBean(String beanId)
	{
		if (beanId == null || beanId.equalsIgnoreCase(id))
		{
			return getAppBean();
		}
		DataBean bean = beans.get(beanId.toLowerCase());
		if (bean == null)
		{
			ControlInstance c = findControl(beanId);
			if (c == null || !parentOf.containsKey(c.getId()))
			{
				return null;
			}
			String parentId = parentOf.get(c.getId());
			Class<? extends DataBean> base = c.getId().equals(root.getProperty("resultstableid")) ? ResultsBean.class : DataBean.class;
			bean = makeBean(c, getDataBean(parentId), base);
		}
		return bean;
	}

	private DataBean makeBean(ControlInstance c, DataBean parent, Class<? extends DataBean> base)
	{
		String className = c.getProperty("beanclass");
		DataBean bean;
		try
		{
			bean = className.isEmpty() ? base.getDeclaredConstructor().newInstance() : (DataBean) Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("bean class " + className, e);
		}
		beans.put(c.getId().toLowerCase(), bean);
		bean.setupBean(this, c, parent, session.getCurrentEvent());
		try
		{
			bean.callInitialize();
		}
		catch (MXException e)
		{
			session.showMessageBox(session.getCurrentEvent(), e);
		}
		catch (java.rmi.RemoteException e)
		{
			throw new IllegalStateException(e);
		}
		return bean;
	}

	public ResultsBean getResultsBean()
	{
		return (ResultsBean) getDataBean(root.getProperty("resultstableid"));
	}

	/** Opens a dialog or lookup: a new bean for it each time, on top of the open ones. */
	public DataBean openDialog(String dialogId, WebClientEvent creatingEvent) throws MXException
	{
		ControlInstance c = findControl(dialogId);
		if (c == null || !(c.getType().equals("dialog") || c.getType().equals("lookup")))
		{
			return null;
		}
		beans.remove(c.getId().toLowerCase());
		WebClientEvent current = session.getCurrentEvent();
		session.setCurrentEvent(creatingEvent);
		DataBean bean = getDataBean(c.getId());
		session.setCurrentEvent(current);
		dialogs.push(bean);
		return bean;
	}

	public DataBean closeDialog()
	{
		DataBean bean = dialogs.poll();
		if (bean != null)
		{
			beans.remove(bean.getId().toLowerCase());
		}
		return bean;
	}

	public DataBean getOpenDialog()
	{
		return dialogs.peek();
	}

	public boolean isDialog(String dialogId)
	{
		ControlInstance c = findControl(dialogId);
		return c != null && c.getType().equals("dialog");
	}

	public PageInstance getCurrentPage()
	{
		return page;
	}

	/** Opens a URL for the user: printed. */
	public void openURL(String url, boolean newWindow)
	{
		session.print("url " + url);
	}

	public void openURL(String url, boolean newWindow, String target, String options)
	{
		openURL(url, newWindow);
	}

	public String getCurrentPageId()
	{
		return id;
	}

	public boolean onListTab()
	{
		return "list".equals(currentTab);
	}

	public String getCurrentTab()
	{
		return currentTab;
	}

	public void setCurrentTab(String tab)
	{
		currentTab = tab;
	}

	public Object get(String key)
	{
		return attributes.get(key);
	}

	public void put(String key, Object value)
	{
		attributes.put(key, value);
	}

	public String getProperty(String name)
	{
		return root.getProperty(name);
	}

	public void setProperty(String name, String value)
	{
		root.setProperty(name, value);
	}
}
