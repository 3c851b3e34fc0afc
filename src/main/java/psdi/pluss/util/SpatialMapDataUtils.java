/*
 * Reads map manager data for the map tools. getSiteListFromMapManager finds the map of the user's
 * insert site and lists every site assigned to that map. deleteAllSavedToolsConfiguration takes a
 * map record's own PLUSSMAPSITES rows and marks for deletion each kept tool setting whose SITELIST
 * shares at least one of those sites. Both walk Mbo sets by index until getMbo returns null.
 */
package psdi.pluss.util;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.pluss.app.plussgis.PlusSGISService;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The map manager's data as the map tools need it.
 */
public class SpatialMapDataUtils
{
	public SpatialMapDataUtils()
	{
	}

	/** The sites of the map the user's site uses (PLUSSMAPSITES); none when the site has no map. */
	public List<String> getSiteListFromMapManager(UserInfo userInfo) throws MXException, RemoteException
	{
		List<String> siteList = new ArrayList<String>();
		// The user's insert site picks the map; a site with no map gives an empty list, never
		// null.
		MboRemote map = PlusSGISService.getMapOfSite(userInfo.getInsertSite(), userInfo);
		if (map != null)
		{
			MboSetRemote sites = MXServer.getMXServer().getMboSet("PLUSSMAPSITES", userInfo);
			// Exact match makes the MAPNAME filter an equality test, so only the sites of exactly
			// this map are listed.
			sites.setQbeExactMatch(true);
			sites.setQbe("MAPNAME", map.getString("MAPNAME"));
			for (int i = 0; sites.getMbo(i) != null; i++)
			{
				siteList.add(sites.getMbo(i).getString("SITEID"));
			}
		}
		return siteList;
	}

	/**
	 * Deletes the map tools that users kept for this map (PLUSSTOOLPERSISTENCE rows whose site list
	 * holds a site of the map); they go when the map's record is saved.
	 */
	public static void deleteAllSavedToolsConfiguration(MboRemote mapManager) throws MXException, RemoteException
	{
		List<String> mapSites = new ArrayList<String>();
		MboSetRemote sites = mapManager.getMboSet("PLUSSMAPSITES");
		for (int i = 0; sites.getMbo(i) != null; i++)
		{
			mapSites.add(sites.getMbo(i).getString("SITEID"));
		}
		MboSetRemote tools = mapManager.getMboSet("PLUSSTOOLPERSISTENCE");
		for (int i = 0; tools.getMbo(i) != null; i++)
		{
			try
			{
				// TOOLSCONFIG is parsed as a JSON object; when the SITELIST key is missing, get
				// returns null and the row is kept.
				JSONArray toolSites = (JSONArray) ((JSONObject) JSON.parse(tools.getMbo(i).getString("TOOLSCONFIG"))).get("SITELIST");
				// disjoint compares with equals, so a single site present in both lists is enough
				// for the row to be deleted.
				if (toolSites != null && !Collections.disjoint(toolSites, mapSites))
				{
					tools.getMbo(i).delete();
				}
			}
			catch (IOException e)
			{
				// An unreadable TOOLSCONFIG is logged and its row left in place, so one bad row
				// does not stop the loop over the rest.
				SpatialLogger.getLogger().error("Kept map tools that cannot be read: " + tools.getMbo(i).getString("TOOLSCONFIG"), e);
			}
		}
	}
}
