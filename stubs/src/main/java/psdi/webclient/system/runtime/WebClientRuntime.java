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

	public static boolean isNull(String value)
	{
		return value == null || value.trim().isEmpty() || value.equalsIgnoreCase("null");
	}

	public String getWebClientProperty(String name)
	{
		return MXServer.getMXServer().getProperty(name);
	}
}
