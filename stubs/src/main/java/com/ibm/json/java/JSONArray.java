/* Stand-in for the host's JSON array: a list whose text is JSON. */
package com.ibm.json.java;

import java.io.IOException;
import java.util.ArrayList;

import org.json.simple.JSONValue;

public class JSONArray extends ArrayList
{
	public JSONArray()
	{
	}

	public JSONArray(int initialCapacity)
	{
		super(initialCapacity);
	}

	public static JSONArray parse(String str) throws IOException
	{
		return (JSONArray) JSON.parse(str);
	}

	public String toString()
	{
		return JSONValue.toJSONString(this);
	}
}
