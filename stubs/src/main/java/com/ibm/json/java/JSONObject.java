/* Stand-in for the host's JSON object: a map whose text is JSON; parsing is done by json-simple. */
package com.ibm.json.java;

import java.io.IOException;
import java.util.HashMap;

import org.json.simple.JSONValue;

public class JSONObject extends HashMap
{
	/** Parses JSON text: objects come back as JSONObject, arrays as JSONArray, integers as Long, decimals as Double. */
	public static JSONObject parse(String str) throws IOException
	{
		return (JSONObject) JSON.parse(str);
	}

	public String toString()
	{
		return JSONValue.toJSONString(this);
	}
}
