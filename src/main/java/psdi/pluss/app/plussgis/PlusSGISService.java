/*
 * Finds the map manager row for a user's site and describes, as JSON, how each GIS object in a
 * map's layers links to its records. getMap resolves the user's insert site through getMapOfSite,
 * which looks the site up first in PLUSSMAPSITES, falls back to MAPSITES, and then loads the
 * MAPMANAGER row of the MAPNAME found. getGlobalLinkingInfo walks the map's services and their
 * layers and, per layer object, reads the SPATIAL_ relationship whose where clause LinkUtil turns
 * into a column mapping.
 */
package psdi.pluss.app.plussgis;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.map.mapman.app.MapManagerRemote;

import java.rmi.RemoteException;
import java.util.Map;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.pluss.app.plussgis.helper.LinkUtil;
import psdi.pluss.mbo.IterableMboSet;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The spatial service, registered as PLUSSGIS.
 */
public class PlusSGISService implements PlusSGISServiceRemote
{
	public MapManagerRemote getMap(UserInfo userInfo) throws MXException, RemoteException
	{
		return getMapOfSite(userInfo.getInsertSite(), userInfo);
	}

	/** The map that PLUSSMAPSITES, else the host's MAPSITES, gives the site, null when none. */
	public static MapManagerRemote getMapOfSite(String siteid, UserInfo userInfo) throws MXException, RemoteException
	{
		// A user with no insert site gets no map rather than a query on a null site.
		if (siteid == null)
		{
			return null;
		}
		MboSetRemote sites = MXServer.getMXServer().getMboSet("PLUSSMAPSITES", userInfo);
		// Exact matching keeps the QBE from doing a partial match on the site id.
		sites.setQbeExactMatch(true);
		sites.setQbe("SITEID", siteid);
		MboRemote site = sites.moveFirst();
		if (site == null)
		{
			// MAPSITES is consulted only when PLUSSMAPSITES has no row for the site, so an entry
			// in PLUSSMAPSITES takes precedence.
			sites = MXServer.getMXServer().getMboSet("MAPSITES", userInfo);
			sites.setQbeExactMatch(true);
			sites.setQbe("SITEID", siteid);
			site = sites.moveFirst();
		}
		if (site == null)
		{
			return null;
		}
		MboSetRemote maps = MXServer.getMXServer().getMboSet("MAPMANAGER", userInfo);
		maps.setQbeExactMatch(true);
		maps.setQbe("MAPNAME", site.getString("MAPNAME"));
		// Null when no MAPMANAGER row has that map name.
		return (MapManagerRemote) maps.moveFirst();
	}

	/**
	 * For each GIS object of the map's layers: the object it is linked to and the column mapping,
	 * {"GISOBJECT":{"parent":"ASSET","columns":{"ASSETNUM":"MXASSETNUM",...}}}.
	 */
	@SuppressWarnings("unchecked")
	public Object getGlobalLinkingInfo(MapManagerRemote mapManager) throws MXException, RemoteException
	{
		JSONObject info = new JSONObject();
		for (MboRemote service : new IterableMboSet(mapManager.getMboSet("PLUSSMAPSERVICE")))
		{
			for (MboRemote layer : new IterableMboSet(service.getMboSet("PLUSSMAPSERVICELAYER")))
			{
				String gisObject = layer.getString("OBJECTNAME");
				// A fresh relationship query is built for every layer, matched exactly on CHILD
				// and on the SPATIAL_ name.
				MboSetRemote relationships = MXServer.getMXServer().getMboSet("MAXRELATIONSHIP", mapManager.getUserInfo());
				relationships.setQbeExactMatch(true);
				relationships.setQbe(new String[] { "CHILD", "NAME" }, new String[] { gisObject, "SPATIAL_" + gisObject });
				// An empty object name skips the query; such a layer, like one without a matching
				// relationship, is left out of the result.
				MboRemote relationship = gisObject.isEmpty() ? null : relationships.moveFirst();
				if (relationship != null)
				{
					JSONObject link = new JSONObject();
					JSONObject columns = new JSONObject();
					columns.putAll((Map<String, String>) LinkUtil.extractColumnMapping(relationship.getString("WHERECLAUSE")));
					link.put("parent", relationship.getString("PARENT"));
					link.put("columns", columns);
					// A later layer with the same object name replaces the earlier entry, so each
					// object appears once.
					info.put(gisObject, link);
				}
			}
		}
		return info;
	}
}
