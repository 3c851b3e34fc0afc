/*
 * Stand-in for the host's web container: an HTTP server at the address of the mxe.hostname setting
 * that runs the servlets web.xml maps to their URL patterns, below the one context path that the
 * first segment of a URL names. Port 0 in the setting takes a free port and writes it back into
 * the setting.
 */
package psdi.webclient.system.runtime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebContainer
{
	private static HttpServer server;

	/** Starts the server once per JVM, when web.xml and the setting are there. */
	public static synchronized void start(Properties settings)
	{
		String address = settings.getProperty("mxe.hostname");
		if (server != null || address == null)
		{
			return;
		}
		try (InputStream in = WebContainer.class.getResourceAsStream("/web.xml"))
		{
			if (in == null)
			{
				return;
			}
			// servlet name -> class, then URL pattern -> class
			Element app = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			Map<String, String> classes = new HashMap<String, String>();
			NodeList list = app.getElementsByTagName("servlet");
			for (int i = 0; i < list.getLength(); i++)
			{
				classes.put(text(list.item(i), "servlet-name"), text(list.item(i), "servlet-class"));
			}
			Map<String, String> servlets = new HashMap<String, String>();
			list = app.getElementsByTagName("servlet-mapping");
			for (int i = 0; i < list.getLength(); i++)
			{
				servlets.put(text(list.item(i), "url-pattern"), classes.get(text(list.item(i), "servlet-name")));
			}
			String host = address.replaceFirst(":\\d+$", "");
			int port = address.equals(host) ? 80 : Integer.parseInt(address.substring(host.length() + 1));
			server = HttpServer.create(new InetSocketAddress(host, port), 0);
			server.createContext("/", exchange -> serve(exchange, servlets));
			// started from a daemon thread, so that its own threads do not keep the JVM alive
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			settings.setProperty("mxe.hostname", host + ":" + server.getAddress().getPort());
		}
		catch (Exception e)
		{
			throw new IllegalStateException("web container at " + address, e);
		}
	}

	private static String text(org.w3c.dom.Node parent, String tag)
	{
		return ((Element) parent).getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	private static void serve(HttpExchange exchange, Map<String, String> servlets) throws IOException
	{
		String page = exchange.getRequestURI().getPath().replaceFirst("^/[^/]*", "");
		String className = servlets.get(page);
		if (className == null)
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		Map<String, String> parameters = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		// Parameters come only from the query string, and a repeated name keeps its last value; a
		// servlet container also reads POST form bodies and gives a name's first value.
		for (String pair : query == null ? new String[0] : query.split("&"))
		{
			int eq = pair.indexOf('=');
			parameters.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		Map<String, String> headers = new LinkedHashMap<String, String>();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int[] status = { 200 };
		try
		{
			// Each request gets a new servlet that is never initialised, unlike a servlet
			// container, which calls init once on an instance it keeps.
			HttpServlet servlet = (HttpServlet) Class.forName(className).getDeclaredConstructor().newInstance();
			servlet.service(request(exchange, parameters), response(headers, body, status));
		}
		catch (Exception e)
		{
			status[0] = 500;
			body.reset();
			body.write(e.toString().getBytes(StandardCharsets.UTF_8));
		}
		headers.forEach((name, value) -> exchange.getResponseHeaders().add(name, value));
		exchange.sendResponseHeaders(status[0], body.size() == 0 ? -1 : body.size());
		try (OutputStream out = exchange.getResponseBody())
		{
			body.writeTo(out);
		}
	}

	private static HttpServletRequest request(HttpExchange exchange, Map<String, String> parameters)
	{
		return (HttpServletRequest) Proxy.newProxyInstance(WebContainer.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
			switch (method.getName())
			{
			case "getMethod":
				return exchange.getRequestMethod();
			case "getParameter":
				return parameters.get(args[0]);
			default:
				// Every other method gives null here, getSession() included, which in a servlet
				// container creates a session when none exists.
				return null;
			}
		});
	}

	private static HttpServletResponse response(Map<String, String> headers, ByteArrayOutputStream body, int[] status)
	{
		ServletOutputStream out = new ServletOutputStream()
		{
			public void write(int b)
			{
				body.write(b);
			}

			public boolean isReady()
			{
				return true;
			}

			public void setWriteListener(WriteListener listener)
			{
			}
		};
		return (HttpServletResponse) Proxy.newProxyInstance(WebContainer.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
			switch (method.getName())
			{
			case "setContentType":
				headers.put("Content-Type", (String) args[0]);
				return null;
			case "setHeader":
				headers.put((String) args[0], (String) args[1]);
				return null;
			case "setStatus":
			case "sendError":
				status[0] = (Integer) args[0];
				return null;
			case "getOutputStream":
				return out;
			default:
				return null;
			}
		});
	}
}
