/*
 * Stand-in for the host's running application: reads presentations/<app>.xml, makes each data
 * source's bean on first use and keeps the open dialogs. An element with an id is a control; an
 * element with a bean class, object or relationship (and every table, dialog and lookup) is a data
 * source, and the controls inside it show its data. A control with a controlclass is of that class.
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
import psdi.webclient.controls.Tab;
import psdi.webclient.controls.Table;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.ResultsBean;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

/**
 * Builds a control tree from an XML file on the classpath, then makes beans on first use by
 * following each data source's parentOf entry up to the app bean. Open dialogs sit on a deque
 * whose head is the top one, and closing a dialog also drops the beans made under it.
 */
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

	private ControlInstance read(Element e, String dataSource, ControlInstance parentControl)
	{
		Map<String, String> props = new HashMap<String, String>();
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			props.put(attrs.item(i).getNodeName().toLowerCase(), attrs.item(i).getNodeValue());
		}
		// The document element always takes the app's id. Elements without an id make no control
		// but pass their data source and parent on to their children.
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
				// A table directly in the root records parentOf table to the app id, then becomes
				// the source of the controls inside it.
				parentOf.put(cid, source);
				source = cid;
			}
			// Controls that show the app's own set get a null source.
			String controlSource = source == null || source.equals(id) ? null : source;
			control = props.containsKey("controlclass") ? ControlInstance.make(props.get("controlclass"), cid, tag, props, this, controlSource)
					: tag.equals("table") ? new Table(cid, tag, props, this, controlSource)
					: tag.equals("tab") ? new Tab(cid, tag, props, this, controlSource)
					: isSource ? new DatasrcInstance(cid, tag, props, this, controlSource) : new ControlInstance(cid, tag, props, this, controlSource);
			control.parentInstance = parentControl;
			if (parentControl != null)
			{
				parentControl.children.add(control);
			}
			controls.put(cid, control);
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
			{
				read((Element) n, source, control != null ? control : parentControl);
			}
		}
		return control;
	}

	public String getId()
	{
		return id;
	}

	/** Tells each bean whose parent shows this set that the parent's current row changed. */
	public void fireStructureChanged(psdi.mbo.MboSetRemote set)
	{
		for (DataBean bean : new java.util.ArrayList<DataBean>(beans.values()))
		{
			DataBean parent = bean.getParent();
			try
			{
				if (parent != null && parent.getMboSet() == set)
				{
					bean.structureChangedEvent(parent);
				}
			}
			catch (MXException | java.rmi.RemoteException e)
			{
				session.print("error " + e.getMessage());
			}
		}
	}

	/** Whether the signed-in user has the sig option in this app (table APPLICATIONAUTH). */
	public boolean hasSigOptionAccess(String sigOption)
	{
		try
		{
			return psdi.security.Profile.isGranted(id, sigOption);
		}
		catch (MXException e)
		{
			return false;
		}
	}

	private final Map<String, PageInstance> dialogPages = new HashMap<String, PageInstance>();

	/** The page of a dialog of this app, null when there is no such dialog. */
	public PageInstance getDialogPage(String dialogId)
	{
		ControlInstance c = findControl(dialogId);
		if (c == null || !c.getType().equals("dialog"))
		{
			return null;
		}
		return dialogPages.computeIfAbsent(c.getId(), k -> new PageInstance(this, k));
	}

	/** The main page, then the page of each open dialog, the top one last. */
	public java.util.List<PageInstance> getPageStack()
	{
		java.util.List<PageInstance> stack = new java.util.ArrayList<PageInstance>();
		stack.add(page);
		for (java.util.Iterator<DataBean> i = dialogs.descendingIterator(); i.hasNext();)
		{
			stack.add(getDialogPage(i.next().getId()));
		}
		return stack;
	}

	/** Closes the page's dialog if it is open. */
	public void popPage(PageInstance dialogPage, boolean refresh)
	{
		for (DataBean bean : dialogs)
		{
			if (bean.getId().equalsIgnoreCase(dialogPage.getId()))
			{
				session.closeDialog(bean);
				return;
			}
		}
	}

	/** Opens a dialog whose data comes from the given bean (when not null) rather than from its place in the screen. */
	public DataBean openDialog(String dialogId, WebClientEvent creatingEvent, DataBean parent)
	{
		ControlInstance c = findControl(dialogId);
		// Dropping the old bean makes every opening build a fresh one.
		beans.remove(c.getId().toLowerCase());
		WebClientEvent current = session.getCurrentEvent();
		// The creating event is current only while the bean is made, so setupBean and initialize
		// see it.
		session.setCurrentEvent(creatingEvent);
		DataBean bean = parent == null ? getDataBean(c.getId()) : makeBean(c, parent, DataBean.class);
		session.setCurrentEvent(current);
		if (bean != null)
		{
			dialogs.push(bean);
		}
		return bean;
	}

	/** Adds a control made at run time. */
	ControlInstance addRuntimeControl(String controlId, String type)
	{
		Map<String, String> props = new HashMap<String, String>();
		ControlInstance c = type.equals("datasrc") ? new DatasrcInstance(controlId, type, props, this, null) : new ControlInstance(controlId, type, props, this, null);
		controls.put(controlId, c);
		return c;
	}

	public WebClientSession getWebClientSession()
	{
		return session;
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
			if (c == null || !parentOf.containsKey(c.getId()) || !isLicensed(c))
			{
				return null;
			}
			String parentId = parentOf.get(c.getId());
			// The table named by resultstableid gets a ResultsBean unless it names its own
			// beanclass.
			Class<? extends DataBean> base = c.getId().equals(root.getProperty("resultstableid")) ? ResultsBean.class : DataBean.class;
			bean = makeBean(c, getDataBean(parentId), base);
		}
		return bean;
	}

	/** False for a control of a dialog whose licence key the licence check refuses: such a dialog never opens. */
	public boolean isLicensed(ControlInstance c)
	{
		for (ControlInstance p = c; p != null; p = p.parentInstance)
		{
			String key = p.getProperty("licensekey");
			if (p.getType().equals("dialog") && !key.isEmpty() && !WebClientRuntime.getWebClientRuntime().hasLicenseAccess(key))
			{
				return false;
			}
		}
		return true;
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
		// The bean is stored before setupBean and initialize, so a lookup of the same id during
		// them finds it instead of making another.
		beans.put(c.getId().toLowerCase(), bean);
		if (c == root)
		{
			appBean = (AppBean) bean;
		}
		bean.setupBean(this, c, parent, session.getCurrentEvent());
		try
		{
			bean.callInitialize();
		}
		catch (MXException e)
		{
			session.showMessageBox(session.getCurrentEvent(), e);
			if (c.getType().equals("dialog"))
			{
				// a dialog that refuses to open is not shown
				beans.remove(c.getId().toLowerCase());
				return null;
			}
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
		return openDialog(dialogId, creatingEvent, null);
	}

	public DataBean closeDialog()
	{
		return closeDialog(dialogs.peek());
	}

	/** Closes the given open dialog, wherever it is among the open ones. */
	public DataBean closeDialog(DataBean bean)
	{
		if (bean != null && dialogs.remove(bean))
		{
			beans.remove(bean.getId().toLowerCase());
			// the beans inside the dialog go with it, but for the data sources of a dialog still open
			java.util.Set<DataBean> kept = new java.util.HashSet<DataBean>();
			for (DataBean d : dialogs)
			{
				for (DataBean p = d; p != null; p = p.getParent())
				{
					kept.add(p);
				}
			}
			for (DataBean b : new java.util.ArrayList<DataBean>(beans.values()))
			{
				// A bean is dropped when the closed dialog is among its ancestors, unless it lies
				// on the parent chain of a dialog still open.
				for (DataBean p = b.getParent(); p != null && !kept.contains(b); p = p.getParent())
				{
					if (p == bean)
					{
						beans.values().remove(b);
						break;
					}
				}
			}
		}
		return bean;
	}

	public DataBean getOpenDialog()
	{
		return dialogs.peek();
	}

	public boolean isOpen(DataBean dialog)
	{
		return dialogs.contains(dialog);
	}

	public boolean isDialog(String dialogId)
	{
		ControlInstance c = findControl(dialogId);
		return c != null && c.getType().equals("dialog");
	}

	/** The page under the open dialog: here the app's main page. */
	public PageInstance getPreviousPage()
	{
		return page;
	}

	java.util.Collection<DataBean> getBeans()
	{
		return beans.values();
	}

	public PageInstance getCurrentPage()
	{
		return page;
	}

	/** Opens a URL for the user: printed; a web page is fetched, directly, and what it returns saved to a file. */
	public void openURL(String url, boolean newWindow)
	{
		session.print("url " + url);
		// Only http: URLs are fetched, without a proxy, and other URLs are only printed; the host
		// instead has the browser open the URL.
		if (url.startsWith("http:"))
		{
			try
			{
				java.net.URLConnection c = new java.net.URL(url).openConnection(java.net.Proxy.NO_PROXY);
				// Only word characters, dots and dashes are kept from the header's filename, and a
				// missing header gives the name null.
				String name = String.valueOf(c.getHeaderField("Content-Disposition")).replaceFirst(".*filename=", "").replaceAll("[^\\w.-]", "");
				java.nio.file.Path file = java.nio.file.Files.createTempFile("page", "-" + name);
				try (InputStream in = c.getInputStream())
				{
					java.nio.file.Files.copy(in, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
				session.print("saved " + file);
			}
			catch (java.io.IOException e)
			{
				session.print("error " + e);
			}
		}
	}

	public void openURL(String url, boolean newWindow, String target, String options)
	{
		openURL(url, newWindow);
	}

	/** The open dialog on top, else the app's main page. */
	public String getCurrentPageId()
	{
		return dialogs.isEmpty() ? id : dialogs.peek().getId();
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

	/** The app's own element of the screen definition, with the app's properties. */
	public ControlInstance getDescriptorControl()
	{
		return root;
	}

	/** Keeps the bean that goes to another app, as the bean that app links back to. */
	public void setAppLinkBean(DataBean bean)
	{
		put("applinkbean", bean);
	}

	public void setProperty(String name, String value)
	{
		root.setProperty(name, value);
	}
}
