/* Stand-in for the host's user interface runtime: sends events to the session that dispatches them. */
package psdi.webclient.system.runtime;

import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.session.WebClientSession;

public class WebClientRuntime
{
	private static final WebClientRuntime RUNTIME = new WebClientRuntime();

	public static WebClientRuntime getWebClientRuntime()
	{
		return RUNTIME;
	}

	public static int sendEvent(WebClientEvent event) throws MXException
	{
		return event.getWebClientSession().dispatch(event);
	}

	public static int sendEvent(WebClientSession session, String targetId, String type, Object value) throws MXException
	{
		return sendEvent(new WebClientEvent(type, targetId, value, session));
	}

	/** The text of the warnings, one a line. */
	public static String createStatusText(MXException[] warnings, WebClientSession session)
	{
		StringBuilder text = new StringBuilder();
		for (MXException w : warnings)
		{
			text.append(text.length() == 0 ? "" : "\n").append(session.getMessage(w));
		}
		return text.toString();
	}

	/** A help topic "plugin,path" as its two parts. */
	public static String[] getHelpString(String topic)
	{
		String[] parts = topic.split(",", 2);
		return parts.length == 2 ? parts : new String[] { "", topic };
	}

	/** The help page of a topic, in the language. */
	public String getHelpUrl(String plugin, String path, String langCode)
	{
		return "/help/" + langCode.toLowerCase() + "/topic/" + plugin + "/" + path;
	}

	/** No licence key is held here: every licensed action is refused. */
	public boolean hasLicenseAccess(String licenseKey)
	{
		return false;
	}

	public static boolean isNull(String value)
	{
		return value == null || value.trim().isEmpty() || value.equalsIgnoreCase("null");
	}

	public String getWebClientProperty(String name)
	{
		return MXServer.getMXServer().getProperty(name);
	}

	/** The setting, else the default when it is not set. */
	public static String getWebClientProperty(String name, String defaultValue)
	{
		String value = MXServer.getMXServer().getProperty(name);
		return value == null ? defaultValue : value;
	}
}
