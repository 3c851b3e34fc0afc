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
import psdi.mbo.NonPersistentMboSetRemote;
import psdi.mbo.MboValueData;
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
	protected ControlInstance creator;
	protected String id;
	protected String mboName;
	/** The user where clause the bean puts on its set whenever it makes or resets it. */
	protected String userWhereClause;
	private String returnComponentId;
	protected MboSetRemote mboSetRemote;
	/** The row the bean remembers as current, and how many times its record was saved or shown anew. */
	protected int currentRow;
	protected int saveCount;
	private MboRemote setOwner;
	private final TableStateFlags tableStateFlags = new TableStateFlags();
	/** The table's first row shown, the last row fetched, and the rows a page shows. */
	protected int startrow;
	protected int lastfetchedindex;
	protected int rowsperpage = 20;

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
		this.creator = control;
		this.id = control.getId();
		this.mboName = control.getProperty("mboname").isEmpty() ? null : control.getProperty("mboname").toUpperCase();
		setupBean(clientSession);
	}

	/** The host's own set-up step of a bean, once it is placed in its app; a bean made by code is placed here. */
	public void setupBean(WebClientSession session)
	{
		if (app == null)
		{
			this.clientSession = session;
			this.sessionContext = session;
			this.app = session.getCurrentApp();
		}
		setupBean((SessionContext) session);
	}

	public ControlInstance getCreator()
	{
		return creator;
	}

	public void setCreator(ControlInstance creator)
	{
		this.creator = creator;
		this.control = creator;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	/** Told by the host that the parent's current row changed. */
	public void structureChangedEvent(DataBean speaker)
	{
	}

	public void close()
	{
	}

	public void setupBean(SessionContext sessionContext)
	{
	}

	/** Called once the bean is set up. */
	protected void initialize() throws MXException, RemoteException
	{
	}

	public void callInitialize() throws MXException, RemoteException
	{
		if (control != null && control.getType().equals("dialog"))
		{
			// a dialog's set is made as it opens, before its bean is initialized
			getMboSet();
		}
		initialize();
	}

	public String getId()
	{
		return id;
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
	protected MboSetRemote getMboSetRemote() throws MXException, RemoteException
	{
		String mboName = control.getProperty("mboname");
		String relationship = control.getProperty("relationship");
		if (!mboName.isEmpty())
		{
			MboSetRemote set = MXServer.getMXServer().getMboSet(mboName, getUserInfo());
			if (set instanceof NonPersistentMboSetRemote && parent != null)
			{
				// a dialog's records are of the parent's current row
				set.setOwner(parent.getMbo());
			}
			set.setApp(app.getId());
			String where = control.getProperty("appwhere").isEmpty() ? control.getProperty("whereclause") : control.getProperty("appwhere");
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
		if (mboSetRemote == null || (parent != null && !control.getProperty("relationship").isEmpty() && parent.getMbo() != setOwner))
		{
			// only a relationship follows the parent's row; the parent's rows are not fetched otherwise
			setOwner = parent == null || control.getProperty("relationship").isEmpty() ? null : parent.getMbo();
			mboSetRemote = getMboSetRemote();
			if (mboSetRemote instanceof NonPersistentMboSetRemote && control.getType().equals("section") && mboSetRemote.isEmpty())
			{
				// a section shows one record: the host makes it
				mboSetRemote.add();
			}
			if (mboSetRemote != null && userWhereClause != null)
			{
				mboSetRemote.setUserWhere(userWhereClause);
			}
		}
		return mboSetRemote;
	}

	/** The row the bean shows: code that walks its set does not move it, and a reset of the set keeps it. */
	public MboRemote getMbo() throws MXException
	{
		try
		{
			MboSetRemote set = getMboSet();
			return set == null ? null : set.getMbo(((psdi.mbo.MboSet) set).getShownRow());
		}
		catch (RemoteException e)
		{
			throw new MXSystemException("system", "remote", e);
		}
	}

	public MboRemote getMbo(int row) throws MXException, RemoteException
	{
		MboSetRemote set = getMboSet();
		return set == null ? null : set.getMbo(row);
	}

	public int getCurrentRow()
	{
		try
		{
			MboSetRemote set = getMboSet();
			return set == null ? -1 : ((psdi.mbo.MboSet) set).getShownRow();
		}
		catch (MXException | RemoteException e)
		{
			return -1;
		}
	}

	public void setCurrentRow(int row) throws MXException, RemoteException
	{
		MboSetRemote set = getMboSet();
		if (set != null)
		{
			set.moveTo(row);
		}
	}

	/** Whether the row is a new one, not saved yet. */
	public boolean isNewRow(int row)
	{
		try
		{
			MboSetRemote set = getMboSet();
			MboRemote mbo = set == null ? null : set.getMbo(row);
			return mbo != null && mbo.toBeAdded();
		}
		catch (MXException | RemoteException e)
		{
			return false;
		}
	}

	/** The table's sort, null when it has none. */
	public String getOrderBy()
	{
		try
		{
			MboSetRemote set = getMboSet();
			return set == null || set.getOrderBy().isEmpty() ? null : set.getOrderBy();
		}
		catch (MXException | RemoteException e)
		{
			return null;
		}
	}

	/** Sorts the table anew: the rows are fetched again in that order. */
	public void setOrderBy(String orderBy) throws MXException, RemoteException
	{
		getMboSet().setOrderBy(orderBy);
		getMboSet().reset();
	}

	/** Fetches the rows of the table, if they are not fetched yet. */
	public void fetchTableData() throws MXException, RemoteException
	{
		MboSetRemote set = getMboSet();
		if (set != null)
		{
			set.getMbo(0);
		}
	}

	/** Moves the set back to the table's current row; false when there is none. */
	public boolean rePosition() throws MXException, RemoteException
	{
		MboSetRemote set = getMboSet();
		return set != null && set.moveTo(getCurrentRow()) != null;
	}

	public boolean isEmpty() throws MXException, RemoteException
	{
		return count() == 0;
	}

	/** The value of a field as the screen shows it. */
	public MboValueData getMboValueData(String attr) throws MXException, RemoteException
	{
		MboRemote mbo = getMbo();
		return mbo == null ? new MboValueData("", true) : mbo.getMboValueData(attr);
	}

	/** Makes the row current; the beans below this set are told. */
	public MboRemote moveTo(int row) throws MXException, RemoteException
	{
		MboRemote mbo = getMboSet().moveTo(row);
		app.fireStructureChanged(getMboSet());
		return mbo;
	}

	/** Makes the row of the unique id current, fetching it into the set if need be. */
	public MboRemote getMboForUniqueId(long uid) throws MXException, RemoteException
	{
		MboRemote mbo = getMboSet().getMboForUniqueId(uid);
		for (int i = 0; mbo != null && getMboSet().getMbo(i) != null; i++)
		{
			if (getMboSet().getMbo(i) == mbo)
			{
				return moveTo(i);
			}
		}
		return mbo;
	}

	/** Shows the given record: it becomes the current row of the set. */
	public void setCurrentRecordData(MboRemote mbo) throws MXException, RemoteException
	{
		if (mbo != null)
		{
			getMboForUniqueId(mbo.getUniqueIDValue());
		}
	}

	/** The next row becomes the current one; on the last row the bean stays there. */
	public int next() throws MXException, RemoteException
	{
		getMboSet().moveTo(getCurrentRow() + 1);
		return 1;
	}

	/** Drops the table data shown; the rows are read again when next shown. */
	public void invalidateTableData()
	{
	}

	/** The current row, else a row of the set's class without data. */
	public MboRemote getMboOrZombie() throws MXException
	{
		MboRemote mbo = getMbo();
		try
		{
			return mbo != null || getMboSet() == null ? mbo : getMboSet().getZombie();
		}
		catch (RemoteException e)
		{
			handleRemoteException(e);
			return null;
		}
	}

	public long getUniqueIdValue() throws MXException, RemoteException
	{
		MboRemote mbo = getMbo();
		return mbo == null ? -1 : mbo.getUniqueIDValue();
	}

	public String getUniqueIdName() throws MXException, RemoteException
	{
		return getMboSet().getZombie().getUniqueIDName();
	}

	public String[] getKeyAttributes() throws MXException, RemoteException
	{
		java.util.List<String> keys = new java.util.ArrayList<String>();
		for (java.util.Iterator<psdi.mbo.MboValueInfo> i = getMboSet().getMboSetInfo().getKeyAttributeIterator(); i.hasNext();)
		{
			keys.add(i.next().getAttributeName());
		}
		return keys.toArray(new String[0]);
	}

	public psdi.mbo.MboValueInfo getMboValueInfo(String attr) throws MXException, RemoteException
	{
		return getMboSet().getMboSetInfo().getMboValueInfo(attr);
	}

	public psdi.util.MXSession getMXSession()
	{
		return clientSession.getMXSession();
	}

	public String getUserAndQbeWhere() throws MXException, RemoteException
	{
		return ((psdi.mbo.MboSet) getMboSet()).getUserAndQbeWhere();
	}

	public void setUserWhere(String where) throws MXException, RemoteException
	{
		userWhereClause = where;
		getMboSet().setUserWhere(where);
	}

	public void clearfilter() throws MXException, RemoteException
	{
		resetQbe();
	}

	/** No query or filter settings are saved here. */
	public void clearSavedQbeSettings()
	{
	}

	public void clearSavedFilterSettings()
	{
	}

	/** The control (by id) whose field a lookup opened from this bean returns its value to. */
	public void setReturnComponentId(String componentId)
	{
		returnComponentId = componentId;
	}

	/** The value of the picked row, for the attribute of the return field, goes into that field. */
	public void returnLookupValue(MboRemote picked) throws MXException, RemoteException
	{
		String attr = app.findControl(returnComponentId).getProperty("dataattribute");
		setValue(attr, picked.getString(attr));
	}

	/**
	 * The selected rows go back to the return field: on a table or dialog list they filter it on the
	 * field's attribute, else the first one's value goes into the field.
	 */
	public void returnLookupValue(MboSetRemote picked) throws MXException, RemoteException
	{
		String attr = app.findControl(returnComponentId).getProperty("dataattribute");
		java.util.List<String> values = new java.util.ArrayList<String>();
		for (MboRemote mbo : picked.getSelection())
		{
			values.add("=" + mbo.getString(attr));
		}
		if (!(this instanceof ResultsBean || control.getType().equals("table") || control.getType().equals("dialog")))
		{
			setValue(attr, values.isEmpty() ? "" : values.get(0).substring(1));
			return;
		}
		setQbe(attr, String.join(",", values));
		reset();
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
		setValue(getCurrentRow(), attr, value, 0L);
	}

	/** Types a value into a field of a row of the table. */
	public void setValue(int row, String attr, String value, long flags) throws MXException
	{
		try
		{
			MboRemote mbo = getMbo(row);
			if (mbo == null)
			{
				throw new MXApplicationException("system", "norow", new Object[] { getId() });
			}
			mbo.setValue(attr, value, flags);
		}
		catch (RemoteException e)
		{
			handleRemoteException(e);
		}
	}

	/** The where clause of the bean's set with its filter, as text. */
	public String getCompleteWhere() throws MXException, RemoteException
	{
		return getMboSet().getCompleteWhere();
	}

	public void setQbe(String attr, String value) throws MXException, RemoteException
	{
		getMboSet().setQbe(attr, value);
	}

	public void resetQbe() throws MXException, RemoteException
	{
		getMboSet().resetQbe();
	}

	public void setQbeExactMatch(boolean exact) throws MXException, RemoteException
	{
		getMboSet().setQbeExactMatch(exact);
	}

	public Vector<MboRemote> getSelection() throws MXException, RemoteException
	{
		return getMboSet().getSelection();
	}

	public String getQbe(String attr) throws MXException, RemoteException
	{
		return getMboSet().getQbe(attr);
	}

	/** Clears the table's filter; the table is then refreshed. */
	public int clearqbe() throws MXException, RemoteException
	{
		resetQbe();
		return doRefresh();
	}

	/** Requeries the rows. */
	public int doRefresh() throws MXException, RemoteException
	{
		reset();
		return 1;
	}

	public TableStateFlags getTableStateFlags()
	{
		return tableStateFlags;
	}

	public void setTableFlag(long flag, boolean state)
	{
		tableStateFlags.setFlag(flag, state);
	}

	/** Selects a row for an action on the selected rows. */
	public void select(int row) throws MXException
	{
		try
		{
			MboRemote mbo = getMbo(row);
			if (mbo != null)
			{
				mbo.select();
				setTableFlag(TableStateFlags.TABLE_ROWS_SELECTED, true);
			}
		}
		catch (RemoteException e)
		{
			handleRemoteException(e);
		}
	}

	/** Whether rows are selected for an action. */
	public boolean hasRecordsForAction() throws MXException, RemoteException
	{
		return !getSelection().isEmpty();
	}

	/** The row an event is about: its value, else the current row. */
	public int getRowIndexFromEvent(WebClientEvent event)
	{
		try
		{
			return event.getValue() != null ? Integer.parseInt(event.getValueString()) : getCurrentRow();
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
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
				if (userWhereClause != null)
				{
					set.setUserWhere(userWhereClause);
				}
				set.reset();
			}
		}
		catch (RemoteException e)
		{
			handleRemoteException(e);
		}
	}

	/**
	 * An empty body in this stub, unlike the host's bean, which redraws the table from its set.
	 */
	public void refreshTable() throws MXException
	{
	}

	/** Fetches the rows again, on the same current row, and tells the beans below. */
	public void reloadTable() throws MXException
	{
		int row = getCurrentRow();
		reset();
		try
		{
			if (row > 0 && getMboSet() != null)
			{
				getMboSet().moveTo(row);
			}
		}
		catch (RemoteException e)
		{
			handleRemoteException(e);
		}
		fireStructureChangedEvent();
	}

	/** Tells the beans below this bean's set that its rows changed. */
	public void fireStructureChangedEvent()
	{
		try
		{
			app.fireStructureChanged(getMboSet());
		}
		catch (MXException | RemoteException e)
		{
			clientSession.print("error " + e.getMessage());
		}
	}

	/**
	 * Does nothing in this stub, unlike the host's bean, which passes the change on to the
	 * listening beans; only the overload without an argument notifies, through the app.
	 */
	public void fireStructureChangedEvent(DataBean bean)
	{
	}

	/**
	 * Does nothing in this stub, unlike the host's bean, which tells the controls and beans that
	 * listen that the data changed.
	 */
	public void fireDataChangedEvent()
	{
	}

	/**
	 * Does nothing in this stub, unlike the host's bean, which passes the change on to the beans
	 * that listen.
	 */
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
					delete(0);
				}
			}
		}
		catch (RemoteException e)
		{
			handleRemoteException(e);
		}
		return 1;
	}

	/** Deletes the current row: it is marked to be deleted on save. */
	public void delete(int clearance) throws MXException, RemoteException
	{
		getMbo().delete();
	}

	/** Deletes the row of the event at once. */
	public int instantdelete() throws MXException
	{
		try
		{
			deleteAndRemove(getRowIndexFromEvent(clientSession.getCurrentEvent()));
		}
		catch (RemoteException e)
		{
			handleRemoteException(e);
		}
		return 1;
	}

	/** Deletes the row; a row not saved yet is taken out of the table at once. */
	public void deleteAndRemove(int row) throws MXException, RemoteException
	{
		getMboSet().deleteAndRemove(getMbo(row));
	}

	/** The values of the attributes as the screen shows them: the attribute names first, then a line per row. */
	public String[][] getDataAsArray(String[] attrs) throws MXException, RemoteException
	{
		java.util.List<String[]> data = new java.util.ArrayList<String[]>();
		data.add(attrs);
		for (int i = 0; getMbo(i) != null; i++)
		{
			String[] line = new String[attrs.length];
			for (int a = 0; a < attrs.length; a++)
			{
				line[a] = getMbo(i).getString(attrs[a]);
			}
			data.add(line);
		}
		return data.toArray(new String[0][]);
	}

	/** Applies the table's filter: the rows are fetched again. */
	public int filterrows() throws MXException
	{
		reset();
		return 1;
	}

	/** Sorts the table by the column the event names. */
	public int sortcolumn() throws MXException
	{
		return sortcolumn(clientSession.getCurrentEvent().getValueString());
	}

	public int sortcolumn(String orderBy) throws MXException
	{
		sort(orderBy);
		return 1;
	}

	/** Fetches the rows again in the table's sort. */
	public void sort() throws MXException
	{
		reset();
	}

	public void sort(String orderBy) throws MXException
	{
		try
		{
			setOrderBy(orderBy);
		}
		catch (RemoteException e)
		{
			handleRemoteException(e);
		}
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

	/** What Cancel of a dialog does: it closes. */
	public int cancelDialog() throws MXException, RemoteException
	{
		clientSession.closeDialog(this);
		return 1;
	}

	/** Checks the current row as saving it would. */
	public void validate() throws MXException, RemoteException
	{
		MboRemote mbo = getMbo();
		if (mbo != null)
		{
			mbo.validate();
		}
	}

	/** The list of values of a field of the current row; null when it has none. */
	public MboSetRemote getList(String attr) throws MXException, RemoteException
	{
		MboRemote mbo = getMbo();
		return mbo == null ? null : mbo.getList(attr);
	}

	/** A click on a row of the table: the row of the event becomes the current one. */
	public int selectrecord() throws MXException, RemoteException
	{
		setCurrentRow(getRowIndexFromEvent(clientSession.getCurrentEvent()));
		return 1;
	}

	/** The attribute a lookup returns its value into: that of the field it was opened from, null when none. */
	public String getReturnAttribute()
	{
		ControlInstance source = creatingEvent == null ? null : creatingEvent.getSourceControlInstance();
		return source == null ? null : source.getProperty("dataattribute");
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
		return callMethod(event, new Class[0], new Object[0]);
	}

	/**
	 * Calls the public method named by the event (for OK of a dialog, the one its value names, if
	 * any) that takes these arguments, else the one that takes none; NOT_HANDLED when the bean has
	 * neither.
	 */
	public int callMethod(WebClientEvent event, Class[] paramTypes, Object[] params) throws MXException
	{
		Method method = null;
		for (Method m : getClass().getMethods())
		{
			if ((m.getName().equals(event.getType()) || event.getType().equals("dialogok") && m.getName().equals(event.getValue()))
					&& java.util.Arrays.equals(m.getParameterTypes(), paramTypes))
			{
				method = m;
			}
		}
		if (method == null)
		{
			return paramTypes.length == 0 ? NOT_HANDLED : callMethod(event, new Class[0], new Object[0]);
		}
		try
		{
			Object result = method.invoke(this, params);
			if (result != null && !(result instanceof Integer))
			{
				clientSession.print("response " + result);
			}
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
