/* Stand-in for the host's user interface event: a type sent to a target, with a value and request parameters. */
package psdi.webclient.system.controller;

import java.util.HashMap;
import java.util.Map;

import psdi.util.MXApplicationYesNoCancelException;
import psdi.webclient.system.session.WebClientSession;

public class WebClientEvent
{
	private final String type;
	private final String targetId;
	private final Object value;
	private final WebClientSession session;
	private final Map<String, String> parameters = new HashMap<String, String>();
	private final Map<String, Object> objectParameters = new HashMap<String, Object>();
	private int messageReturn = MXApplicationYesNoCancelException.NULL;
	private ControlInstance sourceControl;

	public WebClientEvent(String type, String targetId, Object value, SessionContext session)
	{
		this.type = type;
		this.targetId = targetId;
		this.value = value;
		this.session = (WebClientSession) session;
	}

	public String getType()
	{
		return type;
	}

	public String getTargetId()
	{
		return targetId;
	}

	public Object getValue()
	{
		return value;
	}

	public String getValueString()
	{
		return value == null ? null : value.toString();
	}

	public WebClientSession getWebClientSession()
	{
		return session;
	}

	public Map<String, String> getParameters()
	{
		return parameters;
	}

	/** The user's reply to the question this event raised, or NULL (-1) before any reply. */
	public int getMessageReturn()
	{
		return messageReturn;
	}

	public void setMessageReturn(int reply)
	{
		messageReturn = reply;
	}

	public ControlInstance getSourceControlInstance()
	{
		return sourceControl;
	}

	public ControlInstance getSourceControl()
	{
		return sourceControl;
	}

	public ComponentInstance getSourceComponentInstance()
	{
		return sourceControl;
	}

	public void setSourceControl(ControlInstance control)
	{
		sourceControl = control;
	}

	/** The app as the source: its own control. */
	public void setSourceControl(AppInstance app)
	{
		sourceControl = app.findControl(app.getId());
	}

	public void addParameter(String name, Object value)
	{
		parameters.put(name, value == null ? null : value.toString());
		objectParameters.put(name, value);
	}

	/** A parameter as it was added by code (an object), else as the request carries it (text). */
	public Object getParameter(String name)
	{
		return objectParameters.containsKey(name) ? objectParameters.get(name) : parameters.get(name);
	}
}
