/*
 * Part of the host stand-in: the servlet request of an event (its parameters, the attached upload,
 * attributes the beans set for the page, printed as they are set), its response (what is written,
 * printed) and the user's HTTP session.
 */
package psdi.webclient.system.session;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

class Requests
{
	static HttpSession session(Map<String, Object> attributes)
	{
		return (HttpSession) Proxy.newProxyInstance(Requests.class.getClassLoader(), new Class<?>[] { HttpSession.class }, (proxy, method, args) -> {
			switch (method.getName())
			{
			case "getAttribute":
				return attributes.get(args[0]);
			case "setAttribute":
				attributes.put((String) args[0], args[1]);
				return null;
			case "removeAttribute":
				attributes.remove(args[0]);
				return null;
			case "getAttributeNames":
				return Collections.enumeration(attributes.keySet());
			default:
				// getId always gives the same fixed text here, while a servlet container gives
				// each session its own identifier.
				return method.getName().equals("getId") ? "session" : null;
			}
		});
	}

	/** A response whose text, once flushed, is printed as "response TEXT". */
	static HttpServletResponse response(WebClientSession owner)
	{
		java.io.StringWriter text = new java.io.StringWriter();
		java.io.PrintWriter writer = new java.io.PrintWriter(text)
		{
			public void flush()
			{
				super.flush();
				owner.print("response " + text);
				text.getBuffer().setLength(0);
			}
		};
		return (HttpServletResponse) Proxy.newProxyInstance(Requests.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class },
				(proxy, method, args) -> method.getName().equals("getWriter") ? writer : null);
	}

	static HttpServletRequest request(WebClientSession owner, Map<String, String> parameters, HttpSession session, Object upload)
	{
		Map<String, Object> attributes = new HashMap<String, Object>();
		if (upload != null)
		{
			attributes.put(upload.getClass().getName(), upload);
		}
		return (HttpServletRequest) Proxy.newProxyInstance(Requests.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
			switch (method.getName())
			{
			case "getParameter":
				return parameters.get(args[0]);
			case "getParameterMap":
				// The map holds one string per name, whereas the servlet API's getParameterMap
				// gives an array of values per name.
				return parameters;
			case "getAttribute":
				return attributes.get(args[0]);
			case "setAttribute":
				attributes.put((String) args[0], args[1]);
				owner.print("request " + args[0] + " = " + args[1]);
				return null;
			case "removeAttribute":
				attributes.remove(args[0]);
				return null;
			case "getSession":
				return session;
			case "getLocale":
				return java.util.Locale.getDefault();
			default:
				return null;
			}
		});
	}
}
