/*
 * Stand-in for the host's user interface session of the signed-in user: the open app, the event
 * being handled, and what the user is shown (message boxes, questions, dialogs, URLs, responses),
 * printed one line each to the console's output.
 */
package psdi.webclient.system.session;

import java.io.PrintStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import psdi.server.MXServer;
import psdi.security.UserInfo;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.util.MXSystemException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.SessionContext;
import psdi.webclient.system.controller.UploadFile;
import psdi.webclient.system.controller.WebClientEvent;

public class WebClientSession extends SessionContext
{
	private final MXSession mxSession;
	private final PrintStream out;
	private AppInstance currentApp;
	private WebClientEvent currentEvent;
	private WebClientEvent questionEvent;
	private String questionId;
	private final HttpSession httpSession = Requests.session(new HashMap<String, Object>());
	private HttpServletRequest request;
	private WebClientEvent requestEvent;
	private UploadFile upload;
	private final List<MXException> warnings = new ArrayList<MXException>();
	private boolean longOpRunning;
	private boolean longOpCompleted;
	private final List<WebClientEvent> queued = new ArrayList<WebClientEvent>();

	public WebClientSession(PrintStream out)
	{
		this.out = out;
		this.mxSession = new MXSession(MXServer.getMXServer().getSystemUserInfo());
	}

	public void print(String line)
	{
		out.println(line);
	}

	public MXSession getMXSession()
	{
		return mxSession;
	}

	public UserInfo getUserInfo()
	{
		return mxSession.getUserInfo();
	}

	public String getUserLanguageCode()
	{
		return getUserInfo().getLangCode();
	}

	public Locale getLocale()
	{
		return Locale.getDefault();
	}

	public AppInstance getCurrentApp()
	{
		return currentApp;
	}

	public AppInstance openApp(String appName) throws MXException
	{
		currentApp = new AppInstance(this, appName);
		try
		{
			currentApp.getAppBean().initializeApp();
		}
		catch (RemoteException e)
		{
			throw new MXSystemException("system", "remote", e);
		}
		return currentApp;
	}

	public WebClientEvent getCurrentEvent()
	{
		return currentEvent;
	}

	public void setCurrentEvent(WebClientEvent event)
	{
		currentEvent = event;
	}

	public DataBean getDataBean(String id)
	{
		return currentApp.getDataBean(id);
	}

	public ControlInstance getControlInstance(String id)
	{
		return currentApp.findControl(id);
	}

	public ControlInstance findControl(String id)
	{
		return currentApp.findControl(id);
	}

	public void showMessageBox(WebClientEvent event, String group, String key, Object[] params)
	{
		print("message " + group + "#" + key + (params == null ? "" : " " + Arrays.toString(params)));
	}

	/** A message box of plain text, one line. */
	public void showMessageBox(WebClientEvent event, String title, String text, int buttons)
	{
		print("message " + (title.isEmpty() ? "" : title + ": ") + text.trim().replace("\n", " | "));
	}

	/**
	 * Shows an error; a question (a yes/no/cancel exception, or a message that the catalogue gives
	 * yes or no buttons) is kept with its event, so that a reply sends the event again.
	 */
	public void showMessageBox(WebClientEvent event, MXException e)
	{
		boolean yesNoCancel = e instanceof MXApplicationYesNoCancelException;
		int buttons = yesNoCancel ? 0 : MXServer.getMXServer().getMessageButtons(e.getErrorGroup(), e.getErrorKey());
		if (yesNoCancel || (buttons & (MXApplicationYesNoCancelException.YES | MXApplicationYesNoCancelException.NO)) != 0)
		{
			questionEvent = event;
			questionId = yesNoCancel ? ((MXApplicationYesNoCancelException) e).getId() : e.getErrorKey();
			print("question " + questionId + " " + e.getErrorGroup() + "#" + e.getErrorKey()
					+ (e.getErrorParams() == null ? "" : " " + Arrays.toString(e.getErrorParams())));
		}
		else
		{
			showMessageBox(event, e.getErrorGroup(), e.getErrorKey(), e.getErrorParams());
		}
	}

	/** The user's reply to the open question: the event that asked it is sent again with the reply. */
	public int reply(int answer) throws MXException
	{
		if (questionEvent == null)
		{
			print("no question is open");
			return 0;
		}
		WebClientEvent event = questionEvent;
		questionEvent = null;
		event.setMessageReturn(answer);
		MXApplicationYesNoCancelException.setUserInput(questionId, answer);
		return dispatch(event);
	}

	/** The request of the event being handled: its parameters, and the attached file if any. */
	public HttpServletRequest getRequest()
	{
		if (request == null || requestEvent != currentEvent)
		{
			Map<String, String> parameters = currentEvent == null ? new HashMap<String, String>() : currentEvent.getParameters();
			request = Requests.request(this, parameters, httpSession, upload);
			requestEvent = currentEvent;
		}
		return request;
	}

	/** The response to the event being handled: what is written to it is printed. */
	public HttpServletResponse getResponse()
	{
		return Requests.response(this);
	}

	public HttpSession getHttpSession()
	{
		return httpSession;
	}

	/** Attaches a file as the user's upload: to the following requests, the app and its page. */
	public void attachUpload(UploadFile file)
	{
		upload = file;
		request = null;
		currentApp.put("importfile", file);
		currentApp.getCurrentPage().put("uploadedfile", file);
	}

	public String getMessage(String group, String key)
	{
		return MXServer.getMXServer().getMessage(group, key);
	}

	public String getMessage(MXException e)
	{
		return e.getMessage();
	}

	public void addWarning(MXException warning)
	{
		warnings.add(warning);
	}

	public void addMXWarnings(MXException[] list)
	{
		if (list != null)
		{
			warnings.addAll(Arrays.asList(list));
		}
	}

	public boolean hasWarnings()
	{
		return !warnings.isEmpty();
	}

	/** Shows the warnings gathered so far, each as a message box. */
	public void handleMXWarnings(boolean forceMessagesToMainPage)
	{
		List<MXException> shown = new ArrayList<MXException>(warnings);
		warnings.clear();
		for (MXException w : shown)
		{
			showMessageBox(currentEvent, w);
		}
	}

	/**
	 * Runs a bean's method as a long operation, in place: the method is called again with this
	 * answering true (the operation's own pass), then once more with hasLongOpCompleted() true (the
	 * pass after completion). The call that starts it gets false.
	 */
	public boolean runLongOp(DataBean bean, String method) throws MXException
	{
		if (longOpRunning)
		{
			return true;
		}
		if (longOpCompleted)
		{
			return false;
		}
		WebClientEvent start = currentEvent;
		longOpRunning = true;
		try
		{
			callAgain(bean, method, start);
		}
		finally
		{
			longOpRunning = false;
		}
		print("long operation " + method + " completed");
		longOpCompleted = true;
		try
		{
			callAgain(bean, method, start);
		}
		finally
		{
			longOpCompleted = false;
		}
		return false;
	}

	private void callAgain(DataBean bean, String method, WebClientEvent start) throws MXException
	{
		WebClientEvent event = new WebClientEvent(method, bean.getId(), start == null ? null : start.getValue(), this);
		if (start != null)
		{
			event.setMessageReturn(start.getMessageReturn());
			event.getParameters().putAll(start.getParameters());
			event.setSourceControl(start.getSourceControlInstance());
		}
		WebClientEvent previous = currentEvent;
		currentEvent = event;
		try
		{
			bean.callMethod(event);
		}
		finally
		{
			currentEvent = previous;
		}
	}

	public boolean hasLongOpCompleted()
	{
		return longOpCompleted;
	}

	/** The screens are never being designed here. */
	public boolean getDesignmode()
	{
		return false;
	}

	/** The page of a dialog of the current app, null when it has none of that id. */
	public psdi.webclient.system.controller.PageInstance findDialog(String dialogId)
	{
		return currentApp.getDialogPage(dialogId);
	}

	/** Every message goes to the one console here. */
	public void forceMessagesToMainPage(boolean force)
	{
	}

	public void showMessageBox(MXException e)
	{
		showMessageBox(currentEvent, e);
	}

	public void showMessageBox(String group, String key, Object[] params)
	{
		showMessageBox(currentEvent, group, key, params);
	}

	public String getMessage(String group, String key, Object[] params)
	{
		return getMessage(group, key);
	}

	public psdi.mbo.MaxMessage getMaxMessage(String group, String key)
	{
		return MXServer.getMXServer().getMaxMessageCache().getMaxMessage(group, key);
	}

	public String getHelpLangCode()
	{
		return getUserInfo().getLangCode();
	}

	/** The address of the web client's page that the user is on. */
	public String getMaximoRequestURI()
	{
		return "/webclient/ui/";
	}

	/**
	 * Goes to an address of the web client: with event=gotoapp it opens the app its value names,
	 * the app's list filtered by the where clause the HTTP session holds as appstartupwhere (taken
	 * once).
	 */
	public void gotoApplink(String url) throws MXException, RemoteException
	{
		print("url " + url);
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : url.substring(url.indexOf('?') + 1).split("&"))
		{
			params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		if ("gotoapp".equals(params.get("event")))
		{
			Object where = httpSession.getAttribute("appstartupwhere");
			httpSession.removeAttribute("appstartupwhere");
			openApp(params.get("value"));
			print("app " + currentApp.getId());
			if (where != null)
			{
				currentApp.getAppBean().setUserWhere((String) where);
			}
		}
	}

	/** Sends an event once the event being handled is done. */
	public void queueEvent(WebClientEvent event)
	{
		queued.add(event);
	}

	/** Opens a dialog; one whose page carries a licence key opens only with that licence. */
	public DataBean loadDialog(String dialogId) throws MXException
	{
		ControlInstance dialog = currentApp.findControl(dialogId);
		if (dialog != null && !currentApp.isLicensed(dialog))
		{
			showMessageBox("system", "nolicenseforaction", null);
			return null;
		}
		DataBean bean = currentApp.openDialog(dialogId, currentEvent);
		if (bean != null)
		{
			print("dialog opened " + bean.getId());
		}
		return bean;
	}

	public void closeDialog()
	{
		closeDialog(currentApp.getOpenDialog());
	}

	/** Closes this dialog, else the one on top. */
	public void closeDialog(DataBean dialog)
	{
		DataBean bean = currentApp.getOpenDialog() == null ? null : currentApp.closeDialog(currentApp.isOpen(dialog) ? dialog : currentApp.getOpenDialog());
		if (bean != null)
		{
			print("dialog closed " + bean.getId());
		}
	}

	/**
	 * Sends an event as the host does: to the bean of the target (a data source, or the data
	 * source of a control), then to the app bean; the dialog events and the lookup of a field
	 * are the host's own; an event that names a dialog opens it.
	 */
	public int dispatch(WebClientEvent event) throws MXException
	{
		WebClientEvent previous = currentEvent;
		currentEvent = event;
		if (previous == null && event.getMessageReturn() == MXApplicationYesNoCancelException.NULL)
		{
			MXApplicationYesNoCancelException.clearUserInput();
		}
		try
		{
			String type = event.getType();
			ControlInstance control = currentApp.findControl(event.getTargetId() == null ? currentApp.getId() : event.getTargetId());
			if (control != null && !currentApp.isLicensed(control))
			{
				throw new IllegalArgumentException("no bean " + event.getTargetId());
			}
			DataBean bean = currentApp.getDataBean(event.getTargetId());
			if (bean == null && control != null)
			{
				bean = control.getDataBean();
				if (event.getSourceControlInstance() == null)
				{
					event.setSourceControl(control);
				}
				// a control of its own class (the map) handles its events itself
				int result = control.callMethod(event);
				if (result != DataBean.NOT_HANDLED)
				{
					return result;
				}
			}
			if (bean == null)
			{
				bean = currentApp.getOpenDialog() != null ? currentApp.getOpenDialog() : currentApp.getAppBean();
			}
			if (type.equals("lookup") && control != null && !control.getProperty("lookup").isEmpty())
			{
				return loadDialog(control.getProperty("lookup")) == null ? 0 : 1;
			}
			int result = bean.callMethod(event);
			if (result == DataBean.NOT_HANDLED && type.equals("dialogcancel"))
			{
				result = bean.cancelDialog();
			}
			else if (result == DataBean.NOT_HANDLED && type.equals("dialogclose"))
			{
				closeDialog(bean);
				result = 1;
			}
			else if (result == DataBean.NOT_HANDLED && type.equals("dialogok"))
			{
				result = bean.execute();
				closeDialog();
			}
			else if (result == DataBean.NOT_HANDLED && bean != currentApp.getAppBean())
			{
				result = currentApp.getAppBean().callMethod(event);
			}
			if (result == DataBean.NOT_HANDLED && currentApp.isDialog(type))
			{
				result = loadDialog(type) == null ? 0 : 1;
			}
			if (result == DataBean.NOT_HANDLED && type.equals("changetab"))
			{
				currentApp.setCurrentTab(event.getValueString());
				print("tab " + event.getValueString());
				result = 1;
			}
			if (hasWarnings())
			{
				handleMXWarnings(false);
			}
			return result;
		}
		catch (MXException e)
		{
			showMessageBox(event, e);
			return 1;
		}
		catch (RemoteException e)
		{
			print("error " + e.getMessage());
			return 1;
		}
		finally
		{
			currentEvent = previous;
			while (previous == null && !queued.isEmpty())
			{
				dispatch(queued.remove(0));
			}
		}
	}
}
