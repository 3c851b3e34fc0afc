/*
 * Resolves a show-related action name through the bean when constructed. execute asks the bean for
 * the related records of this action. It turns their keys into a comma-joined id list, wraps that
 * in a highlight command, and leaves the command's JSON on the current request. The title and
 * error message must be set before execute, which passes this object to the bean and uses the
 * error key.
 */
package psdi.pluss.common.action;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import psdi.pluss.common.MxIdHolder;
import psdi.pluss.common.command.HighlightFeaturesCmd;
import psdi.pluss.webclient.beans.common.GISDataBean;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.session.WebClientSession;

/**
 * "Show related records" of a record picked on the map: one of the map bean's show-related
 * actions, for the record of the unique id. The bean finds the related records; the map highlights
 * their features, or the user gets the action's error when there are none.
 */
public class ShowRelatedAction
{
	private final GISDataBean bean;
	private final WebClientSession session;
	private final String currentAction;
	private final String idField;
	private String relatedRecordTitle;
	private String errorMessage;

	/** The action by its name in the bean's show-related actions, for the record of the unique id. */
	public ShowRelatedAction(GISDataBean bean, String actionName, String idField, WebClientSession session)
	{
		this.bean = bean;
		this.session = session;
		// Looked up by name in the bean's map of show-related actions. An unknown name leaves it
		// null.
		this.currentAction = bean.getShowRelatedActions().get(actionName);
		this.idField = idField;
	}

	public String getCurrentAction()
	{
		return currentAction;
	}

	public String getIdField()
	{
		return idField;
	}

	public void setRelatedRecordTitle(String relatedRecordTitle)
	{
		this.relatedRecordTitle = relatedRecordTitle;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	/**
	 * Sends the map the command that highlights the related records' features (request attribute
	 * gisJsonCommand); without related records, throws plussgis#<error key> naming the record.
	 */
	public void execute() throws MXException, RemoteException
	{
		HashMap related = bean.getRelatedRecords(this);
		// No related records raises the error whose key was set through setErrorMessage. The
		// parameter is the caller's MAINFIELDVALUE, or the id field itself when the bean has no
		// caller data.
		if (related == null)
		{
			Map<String, String> caller = bean.getCallerData(idField);
			throw new MXApplicationException("plussgis", errorMessage, new String[] { caller == null ? idField : caller.get("MAINFIELDVALUE") });
		}
		MxIdHolder ids = new MxIdHolder();
		// The map's keys are the unique ids and must be Long. Their order follows the HashMap, not
		// the bean's result order.
		for (Object id : related.keySet())
		{
			ids.add((Long) id);
		}
		HighlightFeaturesCmd command = new HighlightFeaturesCmd();
		command.setIdHolder(ids);
		// The command travels as a JSON string in the request attribute gisJsonCommand. A later
		// request would not see it.
		session.getRequest().setAttribute("gisJsonCommand", command.toJson().toString());
	}
}
