/* Stand-in for the host's JSON entry point: parses JSON text into JSONObject/JSONArray (json-simple does the parsing). */
package com.ibm.json.java;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JSON
{
	private static final ContainerFactory CONTAINERS = new ContainerFactory()
	{
		public Map createObjectContainer()
		{
			return new JSONObject();
		}

		public List creatArrayContainer()
		{
			return new JSONArray();
		}
	};

	/** Returns a JSONObject or a JSONArray (or a plain value), as the text holds. */
	public static Object parse(String str) throws IOException
	{
		try
		{
			return new JSONParser().parse(str, CONTAINERS);
		}
		catch (ParseException e)
		{
			throw new IOException(e.toString(), e);
		}
	}
}
