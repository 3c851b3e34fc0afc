/*
 * Stand-in for the host's data bean: the set behind one data source of a screen (its own object,
 * a relationship from the parent bean's current row, or the parent's set), its current row, and
 * the events a user sends to it, dispatched by name through callMethod.
 */
package psdi.webclient.system.beans;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Vector;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.SessionContext;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.session.WebClientSession;

public class DataBean
{
	/** What callMethod answers when the bean has no method for the event. */
	public static final int NOT_HANDLED = Integer.MIN_VALUE;

	protected AppInstance app;
	protected WebClientSession clientSession;
	protected SessionContext sessionContext;
	protected DataBean parent;
	protected WebClientEvent creatingEvent;
	protected ControlInstance control;
	private MboSetRemote mboSet;
	private MboRemote setOwner;

	public DataBean()
	{
	}

	public void setupBean(AppInstance app, ControlInstance control, DataBean parent, WebClientEvent creatingEvent)
	{
		this.app = app;
		this.control = control;
		this.clientSession = app.getWebClientSession();
		this.sessionContext = clientSession;
		this.parent = parent;
		this.creatingEvent = creatingEvent;
	}

	/** Called once the bean is set up. */
	protected void initialize() throws MXException, RemoteException
	{
	}

	public void callInitialize() throws MXException, RemoteException
	{
		initialize();
	}

	public String getId()
	{
		return control.getId();
	}

	public DataBean getParent()
	{
		return parent;
	}

	public String getMboName()
	{
		String name = control.getProperty("mboname");
		if (name.isEmpty())
		{
			try
			{
				return getMboSet().getName();
			}
			catch (MXException | RemoteException e)
			{
				return "";
			}
		}
		return name.toUpperCase();
	}

	public UserInfo getUserInfo()
	{
		return clientSession.getUserInfo();
	}

	/** The set of this bean: its own object, the relationship from the parent's current row, else the parent's set. */
	public MboSetRemote getMboSetRemote() throws MXException, RemoteException
	{
		String mboName = control.getProperty("mboname");
		String relationship = control.getProperty("relationship");
		if (!mboName.isEmpty())
		{
			MboSetRemote set = MXServer.getMXServer().getMboSet(mboName, getUserInfo());
			set.setApp(app.getId());
			String where = control.getProperty("appwhere");
			if (!where.isEmpty())
			{
				set.setWhere(where);
			}
			String orderBy = control.getProperty("orderby");
			if (!orderBy.isEmpty())
			{
				set.setOrderBy(orderBy);
			}
			return set;
		}
		if (parent == null)
		{
			return null;
		}
		if (!relationship.isEmpty())
		{
			MboRemote owner = parent.getMbo();
			return owner == null ? null : owner.getMboSet(relationship);
		}
		return parent.getMboSet();
	}

	/** The bean's set; a relationship set follows the parent's current row. */
	public MboSetRemote getMboSet() throws MXException, RemoteException
	{
		if (mboSet == null || (parent != null && !control.getProperty("relationship").isEmpty() && parent.getMbo() != setOwner))
		{
			setOwner = parent == null ? null : parent.getMbo();
			mboSet = getMboSetRemote();
		}
		return mboSet;
	}

	public MboRemote getMbo() throws MXException
	{
		try
		{
			MboSetRemote set = getMboSet();
			return set == null ? null : set.getMbo();
		}
		catch (RemoteException e)
		{
			throw new MXSystemException("system", "remote", e);
		}
	}

	public MboRemote getMbo(int row) throws MXException
	{
		try
		{
			MboSetRemote set = getMboSet();
			return set == null ? null : set.getMbo(row);
		}
		catch (RemoteException e)
		{
			throw new MXSystemException("system", "remote", e);
		}
	}

	public int getCurrentRow() throws MXException, RemoteException
	{
		MboSetRemote set = getMboSet();
		return set == null ? -1 : set.getCurrentPosition();
	}

	public void setCurrentRow(int row) throws MXException, RemoteException
	{
		getMboSet().moveTo(row);
	}

	public MboRemote moveTo(int row) throws MXException, RemoteException
	{
		return getMboSet().moveTo(row);
	}

	public int count() throws MXException, RemoteException
	{
		MboSetRemote set = getMboSet();
		return set == null ? 0 : set.count();
	}

	public String getString(String attr) throws MXException, RemoteException
	{
		MboRemote mbo = getMbo();
		return mbo == null ? "" : mbo.getString(attr);
	}

	public int getInt(String attr) throws MXException, RemoteException
	{
		MboRemote mbo = getMbo();
		return mbo == null ? 0 : mbo.getInt(attr);
	}

	/** Types a value into a field of the current row, as a user does. */
	public void setValue(String attr, String value) throws MXException, RemoteException
	{
		MboRemote mbo = getMbo();
		if (mbo == null)
		{
			throw new MXApplicationException("system", "norow", new Object[] { getId() });
		}
		mbo.setValue(attr, value);
	}

	public void setQbe(String attr, String value) throws MXException, RemoteException
	{
		getMboSet().setQbe(attr, value);
	}

	public void resetQbe() throws MXException, RemoteException
	{
		getMboSet().resetQbe();
	}

	public Vector<MboRemote> getSelection() throws MXException, RemoteException
	{
		return getMboSet().getSelection();
	}

	/** Saves this bean's own set, or the app's set that this bean's rows belong to. */
	public void save() throws MXException
	{
		try
		{
			if (!control.getProperty("mboname").isEmpty() || parent == null)
			{
				getMboSet().save();
			}
			else
			{
				app.getAppBean().save();
			}
		}
		catch (RemoteException e)
		{
			handleRemoteException(e);
		}
	}

	/** Drops the rows and their changes; the next use fetches them again. */
	public void reset() throws MXException
	{
		try
		{
			MboSetRemote set = getMboSet();
			if (set != null)
			{
				set.reset();
			}
		}
		catch (RemoteException e)
		{
			handleRemoteException(e);
		}
	}

	public void refreshTable() throws MXException
	{
	}

	public void reloadTable() throws MXException
	{
		reset();
	}

	public void fireStructureChangedEvent()
	{
	}

	public void fireDataChangedEvent()
	{
	}

	public void fireChildChangedEvent()
	{
	}

	/** Marks the current row to be deleted on save, or takes the mark back. */
	public int toggledeleterow() throws MXException
	{
		try
		{
			MboRemote mbo = getMbo();
			if (mbo != null)
			{
				if (mbo.toBeDeleted())
				{
					mbo.undelete();
				}
				else
				{
					mbo.delete();
				}
			}
		}
		catch (RemoteException e)
		{
			handleRemoteException(e);
		}
		return 1;
	}

	public int addrow() throws MXException
	{
		try
		{
			getMboSet().add();
		}
		catch (RemoteException e)
		{
			handleRemoteException(e);
		}
		return 1;
	}

	/** What OK of a dialog does. */
	public int execute() throws MXException, RemoteException
	{
		return 1;
	}

	public void handleRemoteException(RemoteException e) throws MXException
	{
		throw new MXSystemException("system", "remote", e);
	}

	/** Calls the public method named by the event; NOT_HANDLED when the bean has none. */
	public int callMethod(WebClientEvent event) throws MXException
	{
		Method method = null;
		for (Method m : getClass().getMethods())
		{
			if (m.getParameterCount() == 0 && m.getName().equals(event.getType()))
			{
				method = m;
			}
		}
		if (method == null)
		{
			return NOT_HANDLED;
		}
		try
		{
			Object result = method.invoke(this);
			return result instanceof Integer ? (Integer) result : 1;
		}
		catch (InvocationTargetException e)
		{
			Throwable cause = e.getCause();
			if (cause instanceof MXException)
			{
				throw (MXException) cause;
			}
			if (cause instanceof RuntimeException)
			{
				throw (RuntimeException) cause;
			}
			throw new MXSystemException("system", "remote", cause);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
