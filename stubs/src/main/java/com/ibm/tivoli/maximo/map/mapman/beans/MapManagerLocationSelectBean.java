/*
 * Stand-in for the host's dialog of the map manager that picks a location on a map. The dialog's
 * map reports where the user is (event userlocation with lat, lng and level); the host keeps it
 * in the session's map state (attribute mxmap) under lastUserLocation, as JSON.
 */
package com.ibm.tivoli.maximo.map.mapman.beans;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.ibm.json.java.JSONObject;

import psdi.webclient.system.beans.DataBean;

public class MapManagerLocationSelectBean extends DataBean
{
	public int userlocation()
	{
		HttpServletRequest request = clientSession.getRequest();
		HttpSession session = request.getSession();
		@SuppressWarnings("unchecked")
		Map<String, Object> mxMap = (Map<String, Object>) session.getAttribute("mxmap");
		if (mxMap == null)
		{
			mxMap = new HashMap<String, Object>();
			session.setAttribute("mxmap", mxMap);
		}
		JSONObject location = new JSONObject();
		location.put("lat", Double.valueOf(request.getParameter("lat")));
		location.put("lng", Double.valueOf(request.getParameter("lng")));
		location.put("level", Long.valueOf(request.getParameter("level")));
		mxMap.put("lastUserLocation", location.toString());
		return 1;
	}
}
