/* Stand-in for the host's map page helper: the event's JSON value, and the JSON written back. */
package com.ibm.tivoli.maximo.map.dispatcher;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import com.ibm.json.java.JSONObject;

public class MapWebUtil
{
	/** The event's value as a JSON object, null when there is none. */
	public JSONObject getParamsAsJsonObject(String value)
	{
		if (value == null || value.trim().isEmpty())
		{
			return null;
		}
		try
		{
			return JSONObject.parse(value);
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("not JSON: " + value, e);
		}
	}

	public void writeResponse(HttpServletResponse response, String body, String contentType, String charset)
	{
		response.setContentType(contentType + "; charset=" + charset);
		try
		{
			PrintWriter writer = response.getWriter();
			writer.write(body);
			writer.flush();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
