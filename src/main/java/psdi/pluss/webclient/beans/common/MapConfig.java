/*
 * Builds the JSON map configuration that the client map widget loads, from the map manager record
 * returned for the session user: map services with their allowed layers, toolbar tools with
 * per-tool settings, geocoders, extents, token state, field aliases and the layer-to-object links.
 * getMapConfiguration drives the whole flow and returns a MapData holding the JSON together with
 * lookup maps from GIS objects to layers. The order of its steps matters. setMapDataMappings fills
 * the MapData maps that the edit tool reads. getMapServicesArray runs the layer security check,
 * which also fetches field aliases into an HTTP-session map and records OID aliases in MapData,
 * and getLayerToMaximoObject and updateReturnAttrs read those results afterwards. Instance state
 * lasts across calls: removeTool rebuilds the tool arrays, two caches are keyed by
 * "map|serviceId", and layerToObject keeps adding entries; setFeatureClassToEdit and setSigOptions
 * must be called before getMapConfiguration to take effect.
 */
package psdi.pluss.webclient.beans.common;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.map.mapman.app.MapManagerRemote;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import psdi.app.configure.MaxRelationshipSetRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.pluss.app.plussgis.PlusSGISServiceRemote;
import psdi.pluss.app.plussgis.helper.LinkUtil;
import psdi.pluss.app.plussgis.helper.MapUtil;
import psdi.pluss.app.plussmngr.PlusSGeocodeServiceSetRemote;
import psdi.pluss.app.plussmngr.PlusSMapServiceRemote;
import psdi.pluss.app.plussmngr.PlusSMapServiceSetRemote;
import psdi.pluss.common.command.ShowCurRecCommand;
import psdi.pluss.gis.util.MapTool;
import psdi.pluss.gis.util.OpenMapContext;
import psdi.pluss.mbo.IterableMboSet;
import psdi.pluss.security.TokenAuthentication;
import psdi.pluss.util.BidiHelper;
import psdi.pluss.util.BijectiveHashMap;
import psdi.pluss.util.BijectiveMap;
import psdi.pluss.util.SpatialLogger;
import psdi.security.ProfileRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.BidiUtils;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.session.WebClientSession;

public class MapConfig
{
	/**
	 * Tools for the map tab toolbar, in the order the client shows them; createToolbar keeps this
	 * order, and removeTool replaces this array, so a removed tool stays removed for later calls
	 * on the same instance.
	 */
	private MapTool[] mapTab = new MapTool[] { 
		    MapTool.NAVIGATION,
			MapTool.IDENTIFY,
			MapTool.MAP_CONTENT,
			MapTool.DRAW_AND_MEASURE,
			MapTool.OVERVIEW,
			MapTool.SELECTION,
			MapTool.QUERY_BY_ATTRIBUTE,
			MapTool.FIND_ADDRESS, 
			MapTool.RESULT_TREE_VIEW,
			MapTool.EXPORT,
			MapTool.UPDATE_GIS_LIST,
			MapTool.UPDATE_MX_LIST,
			MapTool.MERGE_LIST,
			MapTool.LINK, 
			MapTool.PRINT,
			MapTool.HELP  };
	
	/**
	 * Tool set for the plain open-map dialog: the map tab set without the export, list update,
	 * merge and link tools.
	 */
	private MapTool[] openMapDialog = new MapTool[] { 
			MapTool.NAVIGATION,
			MapTool.IDENTIFY,
			MapTool.MAP_CONTENT,
			MapTool.DRAW_AND_MEASURE,
			MapTool.OVERVIEW,
			MapTool.SELECTION,
			MapTool.QUERY_BY_ATTRIBUTE,
			MapTool.FIND_ADDRESS, 
			MapTool.RESULT_TREE_VIEW,
			MapTool.PRINT,
			MapTool.HELP  };
	
	/**
	 * Used by getMapConfiguration for both the OPEN_MAP_DIALOG_QUERY_FILTER and
	 * OPEN_MAP_DIALOG_FILTER_AUTO_SELECT contexts; it adds UPDATE_GIS_LIST to the dialog set.
	 */
	private MapTool[] openMapDialogQueryFilter = new MapTool[] { 
			MapTool.NAVIGATION,
			MapTool.IDENTIFY,
			MapTool.MAP_CONTENT,
			MapTool.DRAW_AND_MEASURE,
			MapTool.OVERVIEW,
			MapTool.SELECTION,
			MapTool.QUERY_BY_ATTRIBUTE,
			MapTool.FIND_ADDRESS, 
			MapTool.RESULT_TREE_VIEW,
			MapTool.UPDATE_GIS_LIST,
			MapTool.PRINT,
			MapTool.HELP  };
	
	/**
	 * The only tool array that holds EDIT_TOOL, so the edit tool config built by
	 * getEditingToolJSON reaches the toolbar only in the feature class dialog context.
	 */
	private MapTool[] openMapDialogFeatureClass = new MapTool[] { 
			MapTool.NAVIGATION,
			MapTool.IDENTIFY,
			MapTool.MAP_CONTENT,
			MapTool.DRAW_AND_MEASURE,
			MapTool.OVERVIEW,
			MapTool.SELECTION,
			MapTool.QUERY_BY_ATTRIBUTE,
			MapTool.FIND_ADDRESS, 
			MapTool.RESULT_TREE_VIEW,
			MapTool.PRINT,
			MapTool.EDIT_TOOL,
			MapTool.HELP };

	/**
	 * Sent to the client together with the regex form on the next line, which is the same text
	 * with its braces escaped; if one changes, the other must change with it.
	 */
	protected String elementSeparatorString = "{separator}";
	protected String elementSeparatorRegex = "\\{separator\\}";
	
	/**
	 * Object names passed to the client unchanged as the "relatedObjects" array.
	 */
	protected String[] relatedObjects = new String[] {"ASSET","WORKORDER","SR","LOCATIONS"};
	
	/**
	 * Result of getMapConfiguration. setMapDataMappings fills the four lookup maps before mapConf
	 * is set at the end, so isLayerVisible works only on a fully built instance. Layer keys in
	 * these maps take the form "serviceName|layerId".
	 */
	public class MapData
	{
		public JSONObject mapConf;
		/**
		 * GIS object name to layer URLs, each built as the service URL plus "/" plus the layer id.
		 */
		public Map<String, List<String>> gisObjectToLayers;		
		public Map<String, List<LayerInfo>> gisObjectToLayerInfos;		
		/**
		 * "serviceName|layerId" to GIS object name, for configured layers only (layers with a
		 * blank OBJECTNAME are skipped).
		 */
		public Map<String, String> layersToGisObject;
		/**
		 * Parent object of each SPATIAL_ relationship to the LayerInfos of its child GIS object; a
		 * parent whose child has no configured layer still maps to an empty list.
		 */
		public Map<String, List<LayerInfo>> maxObjectToLayers;
		
		/**
		 * Finds the services in mapConf whose URL matches the layer's URL, ignoring case. A
		 * service whose first visibleLayers entry is "all" makes the result true. Otherwise the
		 * layer ids are compared as strings. For example, visibleLayers [0, 3] and a layer with
		 * service layer id 3 give true. If several services share the URL, any one marking the
		 * layer visible is enough.
		 */
		public boolean isLayerVisible(LayerInfo li)
		{
			boolean r = false;
			
			JSONArray mapservices = (JSONArray) this.mapConf.get("mapservices");
			for (Iterator iterator = mapservices.iterator(); iterator.hasNext();)
			{
				JSONObject ms = (JSONObject) iterator.next();
				String url = (String) ms.get("url");
				if (!url.equalsIgnoreCase(li.getMapServiceUrl())) continue;
				
				// good, we are in the right service, lets see if the layer is visible
				JSONArray vl = (JSONArray) ms.get("visibleLayers");
				// The "all" sentinel is what getMapServicesArray writes when no layer of the
				// service was denied.
				if ("all".equalsIgnoreCase(vl.get(0) + "")) {
					r = true;
					continue;
				}
				for (Object v : vl) {
					// Entries other than the "all" sentinel are cast to Integer, matching the ids
					// that getFilteredVisibleLayers returns.
					String layId = (Integer) v + "";
					if (layId.equals(li.getMapServiceLayerID() + "")) {
						r = true;
						break;
					}
				}
			}
			
			return r;
		}
		
		/**
		 * The key format must match the one setMapDataMappings writes into layersToGisObject.
		 */
		public String getGisObjectFromLayer(String serviceName, String layerId)
		{
			return layersToGisObject.get(serviceName + "|" + layerId);
		}
		
		private Map<String, String> layerOids = new HashMap<String, String>();
		/**
		 * Both overloads ignore their arguments and layerOids, and return the fixed attribute
		 * name, so getLayerToMaximoObject and prefetchLayerAliases always work with "OBJECTID".
		 */
		public String layerOid(String serviceName, String layername)
		{
			return "OBJECTID";  // just use OBJECTID for everything..
		}
		
		public String layerOid(String serviceName, int layerId)
		{
			return "OBJECTID";
		}
				
		/**
		 * Called by prefetchLayerAliases with the name of the field whose type marks it as the
		 * object id field.
		 */
		public void setLayerOid(String serviceName, int layerId, String oid)
		{
			String luid = getLayerUid(serviceName, layerId);
			layerOids.put(luid, oid);
		}
		
		/**
		 * Filled per MapData instance by prefetchLayerAliases; the lookup returns null for a layer
		 * whose aliases were not prefetched into this instance.
		 */
		private Map<String, String> layerOidAliases = new HashMap<String, String>();
		public String layerOidAlias(String serviceName, int layerId)
		{
			String luid = getLayerUid(serviceName, layerId);
			return layerOidAliases.get(luid);
		}

		/**
		 * The key is "serviceName|layername", so it finds an entry only when the name equals the
		 * layer id text used by setLayerOidAlias.
		 */
		public String layerOidAlias(String serviceName, String layername)
		{
			String luid = getLayerUid(serviceName, layername);
			return layerOidAliases.get(luid);
		}

		public void setLayerOidAlias(String serviceName, int layerId, String oidAlias)
		{
			String luid = getLayerUid(serviceName, layerId);
			layerOidAliases.put(luid, oidAlias);
		}

		
		/**
		 * Same "serviceName|layerId" format used for the session alias map keys and for the
		 * layerToMaximoObject keys, which lets updateReturnAttrs join them.
		 */
		public String getLayerUid(String serviceName, int layerId)
		{
			return serviceName + "|" + layerId;
		}
		
		public String getLayerUid(String serviceName, String layerName)
		{
			return serviceName + "|" + layerName;
		}
	}
	/**
	 * HTTP-session attribute under which getAliasesMap keeps the per-layer alias maps, so aliases
	 * fetched once are reused by later requests in the same session.
	 */
	public static final String GIS_ALIASES_MAP = "GIS_ALIASES_MAP";
	
	/**
	 * Builds a show-current-record command for the GIS feature linked to the given record. It
	 * returns null when there is no record, when PLUSSFEATURECLASS is null, or when no linked GIS
	 * record exists. The command's layers come from gisObjectToLayers, so setMapDataMappings must
	 * already have run on mapData.
	 */
	private ShowCurRecCommand getCurrent(MboRemote main, MapData mapData)
	throws RemoteException, MXException
	{
		if (main == null ) return null;
		
		if(main.isNull("PLUSSFEATURECLASS")) return null;
		
		String featureClass = main.getString("PLUSSFEATURECLASS");
		
		MboRemote linkedRecord = LinkUtil.getLinkedGISMbo(main);
		
		if(linkedRecord != null)
		{
			ShowCurRecCommand cmd = new ShowCurRecCommand();
			cmd.setLayers(mapData.gisObjectToLayers.get(featureClass));
			GISDataBean.setShowCurrentCommandAttributes(main, cmd, linkedRecord);
			return cmd;
		}
		
		return null;
	}
	

	
	/**
	 * Builds the edit tool config. featureSelected reflects whether setFeatureClassToEdit gave a
	 * non-empty class. Only the first LayerInfo of that class is used. A missing layer or a failed
	 * app option check returns the object with only featureSelected set. A RemoteException is
	 * logged at debug level and the partial object is returned, while MXException, including
	 * MXAccessException, goes to getMapConfiguration, which drops the edit tool on access errors.
	 */
	private JSONObject getEditingToolJSON(Map<String,List> layers, String parentMboName,
			MboRemote mapManagerMboRemote, MapData mapData, DataBean beanParent) throws MXException
	{
		JSONObject result = new JSONObject();		
		if( (featureClassToEdit == null) || (featureClassToEdit.length() == 0) )
			result.put("featureSelected", "false");
		else
			result.put("featureSelected", "true");
		
		try
		{
			List linfos = mapData.gisObjectToLayerInfos.get(featureClassToEdit);
			if(linfos == null || linfos.size() < 1) return result;			
			LayerInfo info = (LayerInfo)linfos.get(0);

			String serviceName = info.getMapServiceName();
			String app = beanParent.getId();

			// check security
			String layerId = "PLUSSL-" + MapUtil.getNumberFormatGroupFalse().format(info.getPlussLayerId());
			ProfileRemote profile = beanParent.getMboSet().getProfile();
			String siteId = profile.getInsertSite();      
			// The option is checked for the bean's app id and the profile's insert site, unlike
			// getNotAllowedLayers, which uses the default site.
			if (!profile.getAppOptionAuth(app, layerId, siteId)){
				return result;
			}

			result.put("mapServiceId", serviceName);
			result.put("layerId", Integer.toString(info.getMapServiceLayerID()));

			// Add linkableInfo
			JSONArray linkable = getLinkableJSON((MapManagerRemote)mapManagerMboRemote, parentMboName);
			result.put("linkableInfo", linkable);

			JSONArray layerList = new JSONArray(0);
			JSONObject attrsIn = new JSONObject();

			MboRemote mbo = beanParent.getMbo();
			// The current record of the app bean decides which layers and match attributes are
			// preselected; without a linked feature, layers stays empty and matchAttributes stays
			// an empty object.
			ShowCurRecCommand cmd = getCurrent(mbo ,mapData);
			if(cmd != null)
			{
				List theList = cmd.getLayers();
				if(theList != null)
				{					
					layerList = new JSONArray(theList.size());
					for(String str : (List<String>)theList)
						layerList.add(str);
				}
										
				JSONObject jsonObject = cmd.toJson();				
				JSONObject parms = (JSONObject) jsonObject.get("params");		
				// matchAttributes is taken from the command's own JSON so that it uses the same
				// structure as the show-current-record command sent elsewhere.
				attrsIn = (JSONObject) parms.get("matchAttributes");				
			}

			result.put("layers", layerList);
			result.put("matchAttributes", attrsIn);
		}
		catch (RemoteException e)
		{
			SpatialLogger.getLogger().debug(e.getMessage(),e);
		}	

		return result;
	}

	/**
	 * Entry point. It throws when the user profile has no default site and returns null when the
	 * GIS service finds no map for the user. Otherwise it builds each section of mapConf in turn
	 * and stores it in the returned MapData. The debug timing is measured only when debug logging
	 * is on.
	 */
	public MapData getMapConfiguration(WebClientSession wSession, String parentMboName, String gisMode) throws RemoteException, MXException 
	{
		// get the default site
		String defaultSite = wSession.getMXSession().getProfile().getDefaultSite();
		if(defaultSite == null) 
			throw new MXApplicationException("plussgis", "no_default_site_found"); 

		
		long startTime = -1;
		if(SpatialLogger.getLogger().isDebugEnabled())
			startTime = System.currentTimeMillis();
		
		PlusSGISServiceRemote sgisService = (PlusSGISServiceRemote)MXServer.getMXServer().lookup("PLUSSGIS");
		MapData returnData = new MapData();

		// open the Map
		MapManagerRemote mapManagerMboRemote;
		// get the map configuration
		mapManagerMboRemote = sgisService.getMap(wSession.getUserInfo());
		if(mapManagerMboRemote == null) return null;

		// Must run before the edit tool config is built, because getEditingToolJSON and getCurrent
		// read the layer maps set here.
		setMapDataMappings(mapManagerMboRemote, returnData);

		// Maps each service name to the IDs of layers whose SPATIAL_ relationship parent is the
		// current app's Mbo; the IDENTIFY, LINK and EDIT_TOOL configs all receive it.
		Map editPermissionList = getEditPermissionList(mapManagerMboRemote, wSession);

		JSONObject mapConf = new JSONObject();				

		// Must come before getLayerToMaximoObject: building the services runs getNotAllowedLayers,
		// which prefetches aliases and records the OID aliases in returnData that the
		// layer-to-object entries read.
		JSONArray mapservices = getMapServicesArray(wSession, mapManagerMboRemote, returnData);
		JSONObject geocoders = getGeocodesObject(mapManagerMboRemote);
		JSONObject layerToMaximoObjectJSONObj = getLayerToMaximoObject(mapManagerMboRemote, returnData);
				
		JSONObject mapInfo = new JSONObject();
		mapInfo.put("parentMboType", parentMboName);
		mapInfo.put("mapName", mapManagerMboRemote.getString("MAPNAME"));
		mapInfo.put("siteID", defaultSite);
		mapInfo.put("currentAppMbo", wSession.getCurrentApp().getAppBean().getMboName());
		mapInfo.put("currentBeanMbo", parentMboName);

		Map<MapTool, JSONObject> toolsConfig = new HashMap<MapTool, JSONObject>();
		// IDENTIFY gets linkable info for the bean's parent Mbo, while LINK gets it for the
		// current app's main Mbo; both use the same allowed-layer map.
		toolsConfig.put(MapTool.IDENTIFY, getLinkerToolsJSON(editPermissionList, parentMboName, mapManagerMboRemote));
		toolsConfig.put(MapTool.LINK, getLinkerToolsJSON(editPermissionList, wSession.getCurrentApp().getAppBean().getMboName(), mapManagerMboRemote));
		// Only MXAccessException is caught; the edit tool is then dropped from the tool arrays and
		// its config entry stays absent.
		try {
			toolsConfig.put(MapTool.EDIT_TOOL, getEditingToolJSON(editPermissionList, wSession.getCurrentApp().getAppBean().getMboName(), mapManagerMboRemote, returnData,wSession.getCurrentApp().getAppBean()));
		} catch (MXAccessException e) {
			//there might not be sufficient permissions to access the edit tool Mbo's
			//in this case just remove edit tool from gis app
			removeTool(MapTool.EDIT_TOOL);
		}
		toolsConfig.put(MapTool.FIND_ADDRESS, geocoders);
		toolsConfig.put(MapTool.HELP, getHelpDataJson(wSession));

		// With no geocode services configured, the find address tool is removed instead of being
		// shown with an empty list.
		if(((JSONArray) geocoders.get("geocoders")).size()==0)
		  removeTool(MapTool.FIND_ADDRESS);

		// checkSigoption treats a missing option as not granted, so without a prior setSigOptions
		// call both LINK and EDIT_TOOL are removed.
		if(!checkSigoption("PLUSSLINKTOOL"))
			removeTool(MapTool.LINK);
		if(!checkSigoption("PLUSSEDIT"))
			removeTool(MapTool.EDIT_TOOL);

		JSONArray mapTools = new JSONArray();
		List toolsList = null;
		// Picks the tool array for the requested context; the auto-select filter context reuses
		// the query filter array.
		switch (OpenMapContext.fromValue(gisMode)) {
		case MAP_TAB:
			toolsList = createToolbar(mapTab, toolsConfig);
			break;
		case OPEN_MAP_DIALOG:
			toolsList = createToolbar(openMapDialog, toolsConfig);
			break;
		case OPEN_MAP_DIALOG_QUERY_FILTER:
			toolsList = createToolbar(openMapDialogQueryFilter, toolsConfig);
			break;
		case OPEN_MAP_DIALOG_FEATURE_CLASS:
			toolsList = createToolbar(openMapDialogFeatureClass, toolsConfig);
			break;
		case OPEN_MAP_DIALOG_FILTER_AUTO_SELECT:
			toolsList = createToolbar(openMapDialogQueryFilter, toolsConfig);
			break;
		}
		// Each entry is an object with the tool's JavaScript type and its config from toolsConfig,
		// or null when no config was built for that tool.
		mapTools.addAll(toolsList);
		
		JSONObject geometryService = getGeometryObject(mapManagerMboRemote);
		
		mapConf.put("gisMode", OpenMapContext.fromValue(gisMode).toString());
		mapConf.put("mapInfo", mapInfo);
		mapConf.put("mapservices", mapservices);
		mapConf.put("tools", mapTools);
		mapConf.put("geometryService", geometryService);
		mapConf.put("layerToMaximoObject", layerToMaximoObjectJSONObj);
		mapConf.put("elementSeparatorString", elementSeparatorString);
		mapConf.put("elementSeparatorRegex", elementSeparatorRegex);				
		// The map manager's LENGTHUNIT value is converted to its internal value through the
		// value-list translator before it goes to the client.
		mapConf.put("lengthunit", MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("LENGTHUNIT", mapManagerMboRemote.getString("LENGTHUNIT"), mapManagerMboRemote));

		addExternalServices(mapConf, mapManagerMboRemote, wSession);
		addExtents(mapConf, mapManagerMboRemote, wSession);		
		
		JSONArray robjs = new JSONArray(relatedObjects.length);
		
		for(String ro : relatedObjects)
			robjs.add(ro);
		
		mapConf.put("relatedObjects", robjs);
		
		// Reads the layerToMaximoObject entry put above, so it must stay after that put.
		updateReturnAttrs(mapConf, wSession);

		mapConf.put("aliasesMap", aliasesToJson(wSession));
		mapConf.put("advMapTipsConf", PlussMaptipCfgUtil.getInstance().getJsonAdvancedMapTipsConf(wSession, mapManagerMboRemote).toString());
		mapConf.put("globalLinkingInfo", sgisService.getGlobalLinkingInfo(mapManagerMboRemote).toString());
		
		JSONObject maptokenInfo = new JSONObject();
		JSONObject curUrlTokenInfo = new JSONObject();
		ArrayList<String> listOfUrlsToRemove = new ArrayList<String>();
		// get all current tokens, and clone them into the JSONClass;
		// expired tokens are collected for removal
		
		SpatialLogger.getLogger().debug("mapServiceTokenInfo - Iterator begins");
		// mapServiceTokenInfo is a static map shared by all sessions. Expired URLs are only
		// collected during the loop and removed after it, because removing through the map while
		// iterating its entry set would fail the iteration.
		Iterator iter = TokenAuthentication.mapServiceTokenInfo.entrySet().iterator();
		SpatialLogger.getLogger().debug("mapServiceTokenInfo - Iterator before While loop");
		while(iter.hasNext()) {
			SpatialLogger.getLogger().debug("mapServiceTokenInfo - Iterator IN While loop");
			Map.Entry pairs = (Map.Entry) iter.next();
			curUrlTokenInfo = new JSONObject();
			HashMap curTokenInfoArgs = (HashMap) pairs.getValue();
			long dateMSecNow = 0;
            
			try {
				// The reset limit is added to the server time, so a token expiring within that
				// limit already counts as expired. Example: time 1,000,000 ms and limit 60,000
				// give 1,060,000, and a token expiring at 1,050,000 is removed. If reading the
				// server date fails, the value stays 0 and no token is treated as expired.
				dateMSecNow = MXServer.getMXServer().getDate().getTime() + TokenAuthentication.tokenExpireResetLimit;
			}
			catch(RemoteException e) {
				SpatialLogger.getLogger().debug("Error in getting Maximo date (MapConfig.java): " + e);
			}
			
			SpatialLogger.getLogger().debug("re-Checking Token on urlService (MapConfig.java): " + (String) pairs.getKey());
			SpatialLogger.getLogger().debug("dateMSecNow in milliseconds (MapConfig.java): " + dateMSecNow);
			SpatialLogger.getLogger().debug("Token expires in milliseconds (MapConfig.java): " + curTokenInfoArgs.get("expires"));		
			
			// lets remove the token out of our internal tokenInfo hashmap is token has expired
			if(dateMSecNow >= (long) curTokenInfoArgs.get("expires")) {
				listOfUrlsToRemove.add((String) pairs.getKey());
				SpatialLogger.getLogger().debug("urlService has expired and has been added too the delete list in MapConfig.java: " + (String) pairs.getKey());
			}
			else {
				// The token value itself is sent only for secure URLs; the other fields are sent
				// in both cases.
				if((boolean) curTokenInfoArgs.get("urlTokenSecure"))
					curUrlTokenInfo.put("tokenValue", curTokenInfoArgs.get("tokenValue"));
                curUrlTokenInfo.put("expires", curTokenInfoArgs.get("expires"));   
                // The added limit cancels the one in dateMSecNow, so tokenLife equals expiry minus
                // server time: expiry 1,200,000 at time 1,000,000 with limit 60,000 gives 140,000
                // + 60,000 = 200,000 ms.
                curUrlTokenInfo.put("tokenLife", ((long) curTokenInfoArgs.get("expires") - dateMSecNow) + TokenAuthentication.tokenExpireResetLimit);
                curUrlTokenInfo.put("urlTokenSecure", curTokenInfoArgs.get("urlTokenSecure"));            
                maptokenInfo.put((String) pairs.getKey(), curUrlTokenInfo);				
			}
		}
		// remove the tokens out of our internal tokenInfo hashmap
		for(String urlId : listOfUrlsToRemove) {
			TokenAuthentication.mapServiceTokenInfo.remove(urlId);
			SpatialLogger.getLogger().debug("urlService has expired and has been removed in MapConfig.java: " + urlId);			
		}
		SpatialLogger.getLogger().debug("mapServiceTokenInfo - mapConf.put");
		mapConf.put("mapServiceTokenInfo", maptokenInfo);		
		
		
		// The flag defaults to false and is taken from SPATIALTOKENSECURITY only when a map
		// manager record exists for the default site.
		MboRemote TokenAuthMboRemote = TokenAuthentication.getMapManMbo(defaultSite);
		mapConf.put("tokenAuthSecurityEnabled", new Boolean(false));
		if (TokenAuthMboRemote != null) {
			mapConf.put("tokenAuthSecurityEnabled", new Boolean(TokenAuthMboRemote.getBoolean("SPATIALTOKENSECURITY")));			
		}
		mapConf.put("nonSecureTimeLife", TokenAuthentication.nonSecureResetLimit);   
		mapConf.put("tokenExpireResetLimit", TokenAuthentication.tokenExpireResetLimit);   
		mapConf.put("locationAddressZoomNumber", MapUtil.getLocationAddressZoomNumber());
		
		returnData.mapConf = mapConf;
		
		long endTime = -1;
		if(SpatialLogger.getLogger().isDebugEnabled())
		{
			endTime = System.currentTimeMillis();
			SpatialLogger.getLogger().debug("Seconds to load the map conf :" + (endTime - startTime) + " (ms)");		    
		}
		return returnData;
	}
	
	/**
	 * Each extent is added only when all four of its corner fields are set; otherwise its key is
	 * left out of mapConf.
	 */
	private void addExtents(JSONObject mapConf, MapManagerRemote mapManagerMboRemote, WebClientSession wSession) throws RemoteException, MXException
	{
		if ( !mapManagerMboRemote.isNull("IEMAXX") && !mapManagerMboRemote.isNull("IEMAXY") && !mapManagerMboRemote.isNull("IEMINX") && !mapManagerMboRemote.isNull("IEMINY") ) {
			JSONObject initialExtent = new JSONObject();
			initialExtent.put("type", "extent");
			double xmin = mapManagerMboRemote.getDouble("IEMINX");
			double ymin = mapManagerMboRemote.getDouble("IEMINY");
			double xmax = mapManagerMboRemote.getDouble("IEMAXX");
			double ymax = mapManagerMboRemote.getDouble("IEMAXY");
			initialExtent.put("xmin", xmin);
			initialExtent.put("ymin", ymin);
			initialExtent.put("xmax", xmax);
			initialExtent.put("ymax", ymax);
			mapConf.put("initialExtent", initialExtent);
		}

		if ( !mapManagerMboRemote.isNull("FEMAXX") && !mapManagerMboRemote.isNull("FEMAXY") && !mapManagerMboRemote.isNull("FEMINX") && !mapManagerMboRemote.isNull("FEMINY") ) {
			JSONObject fullExtent = new JSONObject();
			fullExtent.put("type", "extent");
			double xmin = mapManagerMboRemote.getDouble("FEMINX");
			double ymin = mapManagerMboRemote.getDouble("FEMINY");
			double xmax = mapManagerMboRemote.getDouble("FEMAXX");
			double ymax = mapManagerMboRemote.getDouble("FEMAXY");
			fullExtent.put("xmin", xmin);
			fullExtent.put("ymin", ymin);
			fullExtent.put("xmax", xmax);
			fullExtent.put("ymax", ymax);
			mapConf.put("fullExtent", fullExtent);	
		}					
	}

	/**
	 * When Bing is enabled, the key goes into mapConf and the three localized basemap button
	 * labels are stored as HTTP-session attributes for the client page to read; both flags are
	 * always written as booleans.
	 */
	private void addExternalServices(JSONObject mapConf, MapManagerRemote mapManagerMboRemote, WebClientSession wSession) throws RemoteException, MXException
	{
		if(mapManagerMboRemote.getBoolean( "BING" )) {
			mapConf.put("bingMaps", true);
			mapConf.put("bingMapsKey", mapManagerMboRemote.getString("BINGMAPSKEY") );
			wSession.getHttpSession().setAttribute("PLUSS_BING_MESSAGE1",wSession.getMaxMessage("plussmap", "bing_button_aerial").getMessage() );
			wSession.getHttpSession().setAttribute("PLUSS_BING_MESSAGE2",wSession.getMaxMessage("plussmap", "bing_button_aerialwithlabels").getMessage() );
			wSession.getHttpSession().setAttribute("PLUSS_BING_MESSAGE3",wSession.getMaxMessage("plussmap", "bing_button_roads").getMessage() );
		} else {
			mapConf.put("bingMaps", false );
		}

		if(mapManagerMboRemote.getBoolean( "OPENSTREETMAP" )) {
			mapConf.put("openStreetMap", true );
		} else {
			mapConf.put("openStreetMap", false );
		}

	}
	
	/**
	 * Rebuilds mapTab, openMapDialog and openMapDialogFeatureClass without the tool.
	 * List.remove(Object) drops only the first match and does nothing when the tool is absent, so
	 * repeated calls are harmless.
	 */
	private void removeTool(MapTool tool){
		List mapTabList = new ArrayList(Arrays.asList(mapTab));
		mapTabList.remove(tool);
		mapTab = new MapTool[mapTabList.size()];
		mapTab = (MapTool[])mapTabList.toArray(mapTab);
		List openMapDialogList = new ArrayList(Arrays.asList(openMapDialog));
		openMapDialogList.remove(tool);
		openMapDialog = new MapTool[openMapDialogList.size()];
		openMapDialog = (MapTool[])openMapDialogList.toArray(openMapDialog);		
		List openMapDialogFeatureClassList = new ArrayList(Arrays.asList(openMapDialogFeatureClass));		
		openMapDialogFeatureClassList.remove(tool);
		openMapDialogFeatureClass = new MapTool[openMapDialogFeatureClassList.size()];
		openMapDialogFeatureClass = (MapTool[])openMapDialogFeatureClassList.toArray(openMapDialogFeatureClass);			
	}
	
	/**
	 * Turns each tool into a {type, config} object in array order; a tool with no entry in
	 * toolConf gets a null config.
	 */
	private List<JSONObject> createToolbar(MapTool[] maptools, Map<MapTool, JSONObject> toolConf)
	{
		List<JSONObject> tools = new ArrayList<JSONObject>(maptools.length);
		for (int i = 0; i < maptools.length; i++) {
			MapTool maptool = maptools[i];			
			tools.add(getToolsObject(maptool.getJavascriptToolName(),toolConf.get(maptool)));
		}
		return tools;
	}

	/**
	 * For each service, collects the IDs of configured layers whose SPATIAL_ relationship parent
	 * equals the current app's main Mbo name. A service with no such layer gets no key. Each
	 * configured layer costs one relationship query.
	 */
	private Map<String, List> getEditPermissionList(MapManagerRemote mapManagerMbo, WebClientSession wSession) throws RemoteException, MXException
	{
		String currentAppId = wSession.getCurrentApp().getAppBean().getMboName();

		Map map = new HashMap();
		for (Iterator mapServicesIterator = new IterableMboSet(mapManagerMbo.getMboSet("PLUSSMAPSERVICE")).iterator(); mapServicesIterator.hasNext();) 
		{
			MboRemote mapService = (MboRemote) mapServicesIterator.next();
			String serviceName = mapService.getString("SERVICENAME");

			for (Iterator layersIterator = new IterableMboSet(mapService.getMboSet("PLUSSMAPSERVICELAYER")).iterator(); layersIterator.hasNext();) 
			{
				MboRemote layer = (MboRemote) layersIterator.next();
				String mboName = layer.getString("OBJECTNAME");
				if(mboName == null || mboName.length() == 0) continue; // not configured layer

				String parentObjName = getParentObjectNameForLayer(layer);	            
				if(!currentAppId.equals(parentObjName))
					continue;

				Integer layerId = layer.getInt("ID");
				List lst = (List)map.get(serviceName);
				if(lst == null)
				{
					List ids = new ArrayList(1);
					ids.add(layerId);
					map.put(serviceName, ids);
				}
				else
					lst.add(layerId);
			}
		}

		return map;
	}

	/**
	 * Cache of allowed layer ids per "mapname|serviceId", kept for the life of this instance.
	 */
	private Map<String, Collection<Integer>> allowdLayersCache = new HashMap<String, Collection<Integer>>();
	/**
	 * On a cache miss with a non-empty denied list, it reads every layer id of the service and
	 * removes the denied ones. With an empty denied list, null is cached and returned;
	 * getMapServicesArray only calls this with a non-empty list.
	 */
	private Collection<Integer> getFilteredVisibleLayers(WebClientSession wSession, MboRemote service, String mapname, MapData mapData, List<Integer> layersNotAllowed)
	throws RemoteException, MXException
	{
		// let's first see if it is loadeded
		Collection<Integer> allowedlayers;
		String serviceid = service.getString("PLUSSMAPSERVICEID");

		allowedlayers = allowdLayersCache.get(mapname + "|" + serviceid);
		if( SpatialLogger.getLogger().isDebugEnabled()) {
			if(allowedlayers != null)
				SpatialLogger.getLogger().debug("Allowedlayers cache hit for '" + mapname + "|" + serviceid + "'");
			else
				SpatialLogger.getLogger().debug("Loading Allowedlayers for '" + mapname + "|" + serviceid + "'");
		}
		if(allowedlayers == null)
		{
			if(layersNotAllowed.size() > 0)
			{
				allowedlayers = MapUtil.readListOfLayers((PlusSMapServiceRemote) service);
				// removeAll works by equals, so the Integer ids from getNotAllowedLayers must
				// match the element type MapUtil returns.
				allowedlayers.removeAll(layersNotAllowed);
			}

			allowdLayersCache.put(mapname + "|" + serviceid, allowedlayers);
		}

		return allowedlayers;
	}

	/**
	 * Cache of denied layer IDs per "mapname|serviceId". Because of it, the alias prefetch below
	 * runs only on the first load of each key for this instance.
	 */
	private Map<String, List<Integer>> notAllowdLayersCache = new HashMap<String, List<Integer>>();
	/**
	 * For each layer of the service, checks the app option built from PLUSSMAPSERVICELAYERID for
	 * the current app and default site, while denied layers are recorded by their ID field. An
	 * authorized layer with an OBJECTNAME has its field aliases prefetched. An access exception,
	 * or any other exception (including a failed layer fetch during the prefetch), marks the layer
	 * as denied; only the other exceptions are logged.
	 */
	private List<Integer> getNotAllowedLayers(MboRemote service, WebClientSession wSession, String mapname, MapData mapData)
	throws RemoteException, MXException
	{	
		// let's first see if it is loadeded
		String serviceid = service.getString("PLUSSMAPSERVICEID");
		List<Integer> notAllowed = notAllowdLayersCache.get(mapname + "|" + serviceid);
		if( SpatialLogger.getLogger().isDebugEnabled()) {
			if(notAllowed != null)
				SpatialLogger.getLogger().debug("layersNotAllowed cache hit for '" + mapname + "|" + serviceid + "'");
			else
				SpatialLogger.getLogger().debug("Loading layersNotAllowed for '" + mapname + "|" + serviceid + "'");
		}
		if(notAllowed == null)
		{
			notAllowed = new ArrayList<Integer>();
			for (Iterator layersIterator = new IterableMboSet(service.getMboSet("PLUSSMAPSERVICELAYER")).iterator(); layersIterator.hasNext();) 
			{
				MboRemote layer = (MboRemote) layersIterator.next();
				int layerId = layer.getInt("ID");
				String authOption = "PLUSSL-" + MapUtil.getNumberFormatGroupFalse().format(layer.getInt("PLUSSMAPSERVICELAYERID"));

				// check security
				try
				{
					String currentAppId = wSession.getCurrentApp().getId();
					String defaultSite = wSession.getMXSession().getProfile().getDefaultSite();
					ProfileRemote profile = wSession.getCurrentApp().getAppBean().getMboSet().getProfile();

					if (!profile.getAppOptionAuth(currentAppId, authOption, defaultSite)){

						notAllowed.add(layerId);	            
						continue;
					}

					// only pull aliases if layer is configured for a parentobject
					if(layer.isNull("OBJECTNAME")) continue; // not configured layer

					// fetch aliases for the authorized layer
					prefetchLayerAliases(service, layerId, wSession, mapData);
				} catch (MXAccessException e) {
					notAllowed.add(layerId);	            
					continue;
				} catch (Exception e) {
					SpatialLogger.getLogger().error("Exception when getting authorization data", e);
					notAllowed.add(layerId);	            
					continue;
				}

			}

			notAllowdLayersCache.put(mapname + "|" + serviceid, notAllowed);
		}

		return notAllowed;
	}
	
	/**
	 * Instance-wide layer key to object data map; getLayerToMaximoObject keeps adding to it across
	 * calls and replaces entries with the same key.
	 */
	protected JSONObject layerToObject = new JSONObject();
	public JSONObject getLayerToObject()
	{
		return layerToObject;
	}
	
	/**
	 * For every configured layer, adds an entry keyed "serviceName|layerId" with the parent object
	 * data plus the OID attribute and its alias. The alias is null when this MapData got none from
	 * the prefetch. Errors from getParentObjectDataForLayer for any layer stop the whole build.
	 */
	public JSONObject getLayerToMaximoObject(MapManagerRemote mapManagerMbo, MapData mapData) throws RemoteException, MXException 
	{
		for (Iterator mapServicesIterator = new IterableMboSet(mapManagerMbo.getMboSet("PLUSSMAPSERVICE")).iterator(); mapServicesIterator.hasNext();) 
		{
			MboRemote mapService = (MboRemote) mapServicesIterator.next();	            
			String serviceName = mapService.getString("SERVICENAME");            
			for (Iterator layersIterator = new IterableMboSet(mapService.getMboSet("PLUSSMAPSERVICELAYER")).iterator(); layersIterator.hasNext();) 
			{
				MboRemote layer = (MboRemote) layersIterator.next();	                
				String mboName = layer.getString("OBJECTNAME");	                
				if(mboName == null || mboName.length() == 0) continue; // not configured layer
				int layerId = layer.getInt("ID");
				String layerUidKey = serviceName + "|" + layerId;
				
				JSONObject objData = getParentObjectDataForLayer(layer);
				layerToObject.put(layerUidKey, objData);
				objData.put("oidAttr", mapData.layerOid(serviceName, layerId));
				objData.put("oidAttrAlias", mapData.layerOidAlias(serviceName, layerId));
				
			}
		}
		return layerToObject;
	}

	/**
	 * Looks up the SPATIAL_<object> relationship with the layer's object as child. It throws when
	 * that relationship or its where clause is missing. It logs, without failing, key attributes
	 * that the GIS object lacks. It returns the parent name, the key attributes and, as
	 * returnAttr, the index of the attribute that maps to the parent's main key. Example: a
	 * mapping whose left side ASSETNUM pairs with one right-side attribute at position 0, for
	 * parent ASSET, gives returnAttr 0.
	 */
	private JSONObject getParentObjectDataForLayer(MboRemote layer) throws RemoteException, MXException 
	{
		JSONObject info = new JSONObject();

		String gisObjName = layer.getString("OBJECTNAME");
		MaxRelationshipSetRemote ms = (MaxRelationshipSetRemote)MXServer.getMXServer().getMboSet("MAXRELATIONSHIP", layer.getUserInfo());

		try {
			ms.setQbe(new String[] { "CHILD", "NAME" }, new String[] { gisObjName, "SPATIAL_" + gisObjName });
			ms.setQbeExactMatch(true);
			ms.reset();

			MboRemote relationship = ms.moveFirst();
			if (relationship == null || relationship.getString("WHERECLAUSE") == null || relationship.getString("WHERECLAUSE").equals("")) {
				SpatialLogger.getLogger().error("Check if relationship called SPATIAL_" + gisObjName + " with child " + gisObjName + " is created according to documentation");
				String[] strarray = new String[] { "SPATIAL_" + gisObjName, gisObjName };
				if(BidiUtils.isBidiEnabled()){
					String langCode = layer.getUserInfo().getLangCode();
					strarray[0] = BidiUtils.buildAndPush(strarray[0],langCode);
					strarray[1] = BidiUtils.buildAndPush(strarray[1],langCode);
				}
				throw new MXApplicationException("plussgis", "missing_gisobject_relationship", strarray);
			}
		
			String parentName = relationship.getString("PARENT");
			String whereClause = relationship.getString("WHERECLAUSE");

			JSONArray atributesFromWhereClause = getAttributesFromWhereClause(whereClause);

			MboSetRemote gisObjSet = MXServer.getMXServer().getMboSet(gisObjName, layer.getUserInfo());
			MboSetInfo mboSetInfo = gisObjSet.getMboSetInfo();
			// The set is opened only to read its metadata, so it is closed at once.
			gisObjSet.close();
			for (Iterator iterator = atributesFromWhereClause.iterator(); iterator.hasNext();) {
				String attrib = (String) iterator.next();
				if (mboSetInfo.getAttribute(attrib) == null) {
					SpatialLogger.getLogger().error("Check the attributes " + atributesFromWhereClause.toString() + " in relationship named SPATIAL_" + gisObjName + " with child " + gisObjName + " is created according to documentation.");
				}
			}

			info.put("maximoObject", parentName);
			String mainKey = getMainAttribute(parentName);

			if (mainKey == null) {
				// The message arguments go through the bidi helper so the object name displays
				// correctly in bidirectional languages.
				String[] strarray = BidiHelper.bidiHandler(relationship.getUserInfo().getLangCode(), new String[] {gisObjName});
				throw new MXApplicationException("plussgis", "spatial_object_without_main_attr", strarray);
			}

			int ind = -1;
			BijectiveMap bijectiveMap = LinkUtil.extractColumnMapping(whereClause);
			// Each right-side attribute is mapped back to its left-side name and compared,
			// ignoring case, with the main key; the first match sets the index.
			for (int colInd = 0; colInd < atributesFromWhereClause.size(); colInd++) {
				String maxAttr = (String) bijectiveMap.rightToLeft(atributesFromWhereClause.get(colInd));
				if (mainKey.equalsIgnoreCase(maxAttr)) {
					ind = colInd;
					break;
				}
			}

			if (ind >= 0) {
				info.put("returnAttr", ind);
				info.put("keyAttrs", atributesFromWhereClause);
			} else {
				String[] strarray = new String[] {gisObjName};
				if(BidiUtils.isBidiEnabled()){
					String langCode = relationship.getUserInfo().getLangCode();
					strarray[0] = BidiUtils.buildAndPush(relationship.getThisMboSet().getName(), "PARENT", strarray[0],langCode);
				}
				SpatialLogger.getLogger().error("Error reading relationship from " + parentName + " object with " + gisObjName + " GIS Object");
				throw new MXApplicationException("plussgis", "spatial_object_without_main_attr", strarray);
			}

			return info;
		} finally {
			ms.close();
		}
	}

	/**
	 * Six objects have fixed main attributes. For any other object, it returns the first data
	 * dictionary key attribute that is not SITEID, ORGID or CLASS, so keys ORGID and ITEMNUM would
	 * give ITEMNUM. It returns null when no key attribute is left.
	 */
	public static String getMainAttribute(String maximoObject) throws RemoteException 
	{
		if ("ASSET".equalsIgnoreCase(maximoObject)) return "ASSETNUM";
		if ("LOCATIONS".equalsIgnoreCase(maximoObject)) return "LOCATION";
		if ("WORKORDER".equalsIgnoreCase(maximoObject)) return "WONUM";
		if ("SR".equalsIgnoreCase(maximoObject)) return "TICKETID";
		if ("PLUSSSERVICEADDRESS".equalsIgnoreCase(maximoObject)) return "ADDRESSCODE";
		if ("SERVICEADDRESS".equalsIgnoreCase(maximoObject)) return "ADDRESSCODE";

		MboSetInfo mboSetInfo = MXServer.getMXServer().getMaximoDD().getMboSetInfo(maximoObject);

		Iterator keyAttIterator = mboSetInfo.getKeyAttributeIterator();
		for (; keyAttIterator.hasNext();) {
			String keyName = ((MboValueInfo) keyAttIterator.next()).getAttributeName();
			if ("SITEID".equals(keyName) || "ORGID".equals(keyName) || "CLASS".equals(keyName))
				continue;
			return keyName;
		}

		return null;
	}
	
	/**
	 * Returns the parent of the SPATIAL_<object> relationship, or null when none exists; the
	 * relationship set is closed in every case.
	 */
	private String getParentObjectNameForLayer(MboRemote layer) throws RemoteException, MXException 
	{
		String gisObjName = layer.getString("OBJECTNAME");
		MaxRelationshipSetRemote ms = (MaxRelationshipSetRemote)MXServer.getMXServer().getMboSet("MAXRELATIONSHIP", layer.getUserInfo());
		try {
			ms.setQbe(new String[] { "CHILD", "NAME" }, new String[] { gisObjName, "SPATIAL_" + gisObjName });
			ms.setQbeExactMatch(true);
			ms.reset();

			String parentName = null;
			MboRemote relationship = ms.moveFirst();
			if (relationship != null) {
				parentName = relationship.getString("PARENT");
			}

			return parentName;
		} finally {
			ms.close();
		}
	}
	
	/**
	 * Collects the right-side values of the where clause column mapping in the map's iteration
	 * order. returnAttr from getParentObjectDataForLayer is an index into this array, so both rely
	 * on the same clause giving the same order.
	 */
	private JSONArray getAttributesFromWhereClause(String whereClause) 
	{		
		Map bijectiveMap = LinkUtil.extractColumnMapping(whereClause);
		JSONArray atributesFromWhereClause = new JSONArray(bijectiveMap.size());
		for (Iterator iterator = bijectiveMap.values().iterator(); iterator.hasNext();) 
		{
			String maxAttr = (String) iterator.next();
			atributesFromWhereClause.add(maxAttr);
		}
		return atributesFromWhereClause;
	}

	/**
	 * One pass over all services and configured layers builds the GIS object maps, keyed by layer
	 * URL, LayerInfo and "service|id". A second pass over every SPATIAL_ relationship links each
	 * parent object to the LayerInfos of its child. The maps are put into returnData only at the
	 * end, after the relationship set is closed.
	 */
	private void setMapDataMappings(MapManagerRemote mapManagerMbo, MapData returnData) throws RemoteException, MXException
	{
		Map<String, List<String>> gisObjectToLayers = new HashMap<String, List<String>>();
		Map<String, List<LayerInfo>> gisObjectToLayersInfo = new HashMap<String, List<LayerInfo>>();
		Map<String, List<LayerInfo>> maxObjectToLayersInfo = new HashMap<String, List<LayerInfo>>();		
		Map<String, String> layerToGISObjects = new HashMap<String, String>();
		
		for (Iterator mapServicesIterator = new IterableMboSet(mapManagerMbo.getMboSet("PLUSSMAPSERVICE")).iterator(); mapServicesIterator.hasNext();) 
		{
			MboRemote mapService = (MboRemote) mapServicesIterator.next();
	        String mapServiceURL = mapService.getString("URL");
        	String serviceName = mapService.getString("SERVICENAME");
	            
	        // Service URL plus "/" so each layer entry becomes the URL followed by its id, such as
	        // the URL and then "/3" for layer 3.
	        String tmpServicePath = mapServiceURL + "/";	            
			for (Iterator layersIterator = new IterableMboSet(mapService.getMboSet("PLUSSMAPSERVICELAYER")).iterator(); layersIterator.hasNext();) 
			{
				MboRemote layer = (MboRemote) layersIterator.next();
				String gisObject = layer.getString("OBJECTNAME");
				int layerId = layer.getInt("ID");
				if(gisObject == null || gisObject.length() == 0) continue; // not configured layer

				String layerUid = serviceName + "|" + layerId;
				layerToGISObjects.put(layerUid , gisObject);	                

				if(gisObjectToLayers.get(gisObject) == null)
				{
					List lst = new ArrayList(1);
					lst.add(tmpServicePath + layerId);
					gisObjectToLayers.put(gisObject, lst);
				}	
				else
				{
					gisObjectToLayers.get(gisObject).add(tmpServicePath + layerId);	
				}

				if(gisObjectToLayersInfo.get(gisObject) == null)
				{
					List lst = new ArrayList(1);
					lst.add(new LayerInfo(layerId, serviceName, mapServiceURL, layer.getInt("PLUSSMAPSERVICELAYERID")));
					gisObjectToLayersInfo.put(gisObject, lst);
				}	
				else
				{
					LayerInfo linfo = new LayerInfo(layerId, serviceName, mapServiceURL, layer.getInt("PLUSSMAPSERVICELAYERID"));
					gisObjectToLayersInfo.get(gisObject).add(linfo);	
				}
			}
		}

		MaxRelationshipSetRemote ms = (MaxRelationshipSetRemote)MXServer.getMXServer().getMboSet("MAXRELATIONSHIP", mapManagerMbo.getUserInfo());			
		try {
			// Matches every relationship whose name starts with "SPATIAL_". A parent with several
			// such relationships collects the layers of all its children in one list.
			ms.setQbe(new String[] { "NAME" }, new String[] { "SPATIAL_%" });
			ms.reset();

			for (Iterator relatioIt = new IterableMboSet(ms).iterator(); relatioIt.hasNext();) 
			{
				MboRemote relatioMbo = (MboRemote) relatioIt.next();
				String parentName = relatioMbo.getString("PARENT");	
				String childName = relatioMbo.getString("CHILD");

				if(!maxObjectToLayersInfo.containsKey(parentName))
					maxObjectToLayersInfo.put(parentName, new LinkedList<LayerInfo>());

				List<LayerInfo> lst = gisObjectToLayersInfo.get(childName);
				if(lst != null)
					maxObjectToLayersInfo.get(parentName).addAll(lst);
			}
		} finally {
			ms.close();
		}
		
		returnData.gisObjectToLayers = gisObjectToLayers;
		returnData.layersToGisObject = layerToGISObjects;
		returnData.gisObjectToLayerInfos = gisObjectToLayersInfo;
		returnData.maxObjectToLayers = maxObjectToLayersInfo;
	}
	

	/**
	 * Lists every geocode service with its URL and name; the minimum score of 3 is the same for
	 * each one.
	 */
	private JSONObject getGeocodesObject(MapManagerRemote mapManagerMbo) throws RemoteException, MXException
	{
		MboRemote geocodeService;
		PlusSGeocodeServiceSetRemote geocodeServices = (PlusSGeocodeServiceSetRemote) mapManagerMbo.getMboSet("PLUSSGEOCODESERVICE");
		geocodeServices.reset();
		JSONObject geocodes = new JSONObject();
        JSONArray geocodesArray = new JSONArray(geocodeServices.count());
        // fixed minimum acceptable geocode score
        int minGeocodeScore = 3;
		for (Iterator iterGeocodeServices = new IterableMboSet(geocodeServices).iterator(); iterGeocodeServices.hasNext();) {
            geocodeService = (MboRemote) iterGeocodeServices.next();
            String url = geocodeService.getString("url");
        	String name = geocodeService.getString("GEOCODENAME");
            JSONObject geocode = new JSONObject();
            geocode.put("url", url);
            geocode.put("name", name);
            geocode.put("minGeocodeScore", minGeocodeScore);
            geocodesArray.add(geocode);
		}
    
		geocodes.put("geocoders", geocodesArray);
		return geocodes;
	}
	
	/**
	 * The url key is null when the map manager has no geometry service URL.
	 */
	private JSONObject getGeometryObject(MapManagerRemote mapManagerMbo) throws RemoteException, MXException 
	{
		JSONObject geometryServiceObj = new JSONObject();
        geometryServiceObj.put("name", "Geometry");
        String geometryUrl = null;
        if (mapManagerMbo.getString("plussgeomservurl") != null ) {
        	geometryUrl = mapManagerMbo.getString("plussgeomservurl");
        } else {
        	SpatialLogger.getLogger().error("NO Geometry server configured. Using default one from ESRI.");        	
        }        
		geometryServiceObj.put("url", geometryUrl);
        
        return geometryServiceObj;
	}

	/**
	 * Emits one JSON object per service in descending SERVICEORDER. The stored transparency
	 * percentage becomes an opacity string: 30 gives "0.7" and 0 gives "1.0". visibleLayers holds
	 * either the allowed layer ids or the single sentinel "all" when no layer was denied.
	 */
	private JSONArray getMapServicesArray(WebClientSession wSession, MapManagerRemote mapManagerMbo, MapData mapData) throws RemoteException, MXException 
	{
		MboRemote mapService;
		PlusSMapServiceSetRemote mapservices = (PlusSMapServiceSetRemote) mapManagerMbo.getMboSet("PLUSSMAPSERVICE");
		// load the services in descending service order
		mapservices.setOrderBy("SERVICEORDER desc");
		mapservices.reset();
        JSONArray mapservicesJsonArr = new JSONArray(mapservices.count());

        for (Iterator iterMapServices = new IterableMboSet(mapservices).iterator(); iterMapServices.hasNext();) {
            mapService = (MboRemote) iterMapServices.next();
            float transparency = 1.0f - mapService.getInt("TRANSPARENCY") / 100f;
            String transparencies = transparency + "";
            JSONObject mapObjects = new JSONObject();
            mapObjects.put("name", mapService.getString("SERVICENAME"));
            mapObjects.put("url", mapService.getString("URL"));
            mapObjects.put("transparency", transparencies); 
            mapObjects.put("visible", mapService.getBoolean("VISIBLE"));
            mapObjects.put("order", mapService.getString("SERVICEORDER"));
            
            String mapname = mapManagerMbo.getString("MAPNAME");            
			List<Integer> notAllowedLayers = getNotAllowedLayers(mapService, wSession, mapname, mapData);
			if(notAllowedLayers.size() > 0)
			{
				Collection<Integer> allowedLayers = getFilteredVisibleLayers(wSession, mapService, mapname, mapData, notAllowedLayers);			
				JSONArray jsonAllowedLayers = new JSONArray(allowedLayers.size());
				jsonAllowedLayers.addAll(allowedLayers);				
				mapObjects.put("visibleLayers", jsonAllowedLayers);
			}
			else
			{
				JSONArray jsonAllowedLayers = new JSONArray(1);
				jsonAllowedLayers.add("all");
				mapObjects.put("visibleLayers", jsonAllowedLayers);
			}

            mapObjects.put("id", mapService.getString("MAPSERVICEUID"));
            mapservicesJsonArr.add(mapObjects);
        }
    
        return mapservicesJsonArr;
	}
	
	/**
	 * The "=" prefix makes the parent and child criteria exact matches while the name keeps its
	 * SPATIAL_ prefix pattern. It returns the right-side attributes of the first matching
	 * relationship, or null when there is none.
	 */
	private JSONArray getLinkableLayers(MboRemote mapManagerMbo, String parentName, String gisObjName) throws RemoteException, MXException 
	{
		MaxRelationshipSetRemote ms = (MaxRelationshipSetRemote)MXServer.getMXServer().getMboSet("MAXRELATIONSHIP", mapManagerMbo.getUserInfo());			
		try {
			ms.setQbe(new String[] { "PARENT", "NAME", "CHILD" }, new String[] { "=" + parentName, "SPATIAL_%" , "=" + gisObjName });
			ms.reset();

			MboRemote relationship = ms.moveFirst();
			if (relationship != null) {
				String whereClause = relationship.getString("WHERECLAUSE");			
				return getAttributesFromWhereClause(whereClause);
			}

			return null;
		} finally {
			ms.close();
		}
	}
	
	/**
	 * For every service, lists the layers whose object has a SPATIAL_ relationship under the given
	 * parent, with their linkable columns. A service with no such layer is still included with an
	 * empty layers array. Each layer costs one relationship query.
	 */
	private JSONArray getLinkableJSON(MapManagerRemote mapManagerMbo, String parentName) throws RemoteException, MXException 
	{
		MboSetRemote mapservices = mapManagerMbo.getMboSet("PLUSSMAPSERVICE");
		JSONArray linkableArr = new JSONArray(mapservices.count());  //array of services
		for (Iterator iterMapServices = new IterableMboSet(mapservices).iterator(); iterMapServices.hasNext();) 
		{
			MboRemote mapService = (MboRemote) iterMapServices.next();
			JSONObject serviceObj = new JSONObject();  //service objects
			String sUrl = mapService.getString("URL");
			String serviceName = mapService.getString("servicename");

			MboSetRemote layerset = mapService.getMboSet("PLUSSMAPSERVICELAYER");
			JSONArray layerArr = new JSONArray(layerset.count());  //array of layers
			for (Iterator iterLayerSet = new IterableMboSet(layerset).iterator(); iterLayerSet.hasNext();) 
			{
				MboRemote layer = (MboRemote) iterLayerSet.next();
				int lId = layer.getInt("ID");

				JSONObject layerObj = new JSONObject();
				JSONArray linkableColumnsArr = getLinkableLayers(mapManagerMbo, parentName, layer.getString("OBJECTNAME")); //array of linkable columns
				if (linkableColumnsArr != null) {
					layerObj.put("layerId", lId);
					layerObj.put("linkableColumns", linkableColumnsArr);
					layerArr.add(layerObj);
				}
			}
			serviceObj.put("url", sUrl);
			serviceObj.put("serviceName", serviceName);
			serviceObj.put("layers", layerArr);
			
			linkableArr.add(serviceObj);
		}

		return linkableArr;
	}	

	private JSONArray getFromList(List lst)
	{
		JSONArray arr = new JSONArray(lst.size());
		for(Object o : lst)
			arr.add(o);

		return arr;
	}
	
	/**
	 * The url is always an empty string; only the window name comes from the "morehelp" message.
	 */
	private JSONObject getHelpDataJson(WebClientSession wSession)
	{
		JSONObject helpDataJson = new JSONObject();
		String [] values = {""};
		SpatialLogger.getLogger().debug ("WORKAROUND - morehelplink issue.");
		String helpUrl = "";
		String windowName = wSession.getMessage ("jspmessages", "morehelp", values);
		
		helpDataJson.put("url", helpUrl);
		helpDataJson.put("windowName", windowName);
		
		return helpDataJson;		
	}

	/**
	 * Lists the allowed layer ids per service from the map built by getEditPermissionList.
	 * currentLink is sent as a fixed string, not as a JSON object. If reading the linkable info
	 * fails, the error is logged at debug level and linkableInfo is left out.
	 */
	private JSONObject getLinkerToolsJSON(Map<String,List> layers, String parentMboName, MboRemote mapManagerMboRemote)
	{
		JSONArray linkableLayers = new JSONArray(layers.size());
		for(Map.Entry<String, List> e : layers.entrySet())
		{
			String serviceName = e.getKey();
			List ids = e.getValue();

			JSONObject serviceLayers = new JSONObject();
			JSONArray layerArr = getFromList(ids);
			serviceLayers.put("serviceName", serviceName);
			serviceLayers.put("layerIds", layerArr);
			linkableLayers.add(serviceLayers);
		}

		JSONObject linkerTools = new JSONObject();
		linkerTools.put("allowedLayers", linkableLayers);
		linkerTools.put("currentLink", "{ idName: 'OBJECTID', idValue: null  } ");
		
		try {
			JSONArray linkable = getLinkableJSON((MapManagerRemote) mapManagerMboRemote, parentMboName);
			linkerTools.put("linkableInfo", linkable);
		}
		catch (RemoteException e) {
			SpatialLogger.getLogger().debug(e.getMessage(),e);
		}
		catch (MXException e) {
			SpatialLogger.getLogger().debug(e.getMessage(),e);
		}
		return linkerTools;
	}

	/**
	 * String-config overload; a null config becomes the literal text "{}" rather than an object.
	 */
	private JSONObject getToolsObject(String type, String config)
	{
		String s = config;
		if(s == null) s = "{}";
		JSONObject toolObj = new JSONObject();
		toolObj.put("type", type);
		toolObj.put("config", s);		

		return toolObj;
	}

	/**
	 * createToolbar passes a JSONObject, so this overload is chosen and a null config stays null.
	 */
	private JSONObject getToolsObject(String type, JSONObject config)
	{
		JSONObject toolConfObj = new JSONObject();
		toolConfObj.put("type", type);
		toolConfObj.put("config", config);

		return toolConfObj;		
	}
	
	/**
	 * Must be called before getMapConfiguration; getEditingToolJSON reads the value to decide
	 * featureSelected and which layer to edit.
	 */
	public void setFeatureClassToEdit(String objectName)
	{
		featureClassToEdit = objectName;
	}	
	private String featureClassToEdit;
	
	//Map of sig option names to whether they are granted.
	private Map <String, Boolean> sigoptions = new HashMap<String, Boolean> ();
	
	
	/**
	 * Keeps the given map itself, not a copy, so later changes the caller makes to it are seen by
	 * checkSigoption.
	 */
	public void setSigOptions(Map<String, Boolean> sigoptions) {
		this.sigoptions = sigoptions;
	}

	/**
	 * Returns true only when the option is present and mapped to TRUE; an absent option or a null
	 * or FALSE value counts as not granted.
	 */
	private boolean checkSigoption(String sigoption) {
		if (sigoptions.get(sigoption) == null)
			return false;
		else if (sigoptions.get(sigoption).equals(Boolean.TRUE))   
		    return true;		
	 return false;
	
	}
	
	/**
	 * For each layer key in the session alias map, turns alias-to-attribute pairs into
	 * attribute-to-alias pairs; for example {"Asset Number" -> "ASSETNUM"} becomes {"ASSETNUM":
	 * "Asset Number"}.
	 */
	public JSONObject aliasesToJson(WebClientSession wSession)
	{
		Map<String, BijectiveMap<String, String>> amap = getAliasesMap(wSession);
		JSONObject json = new JSONObject();
		for(Map.Entry<String, BijectiveMap<String, String>> e : amap.entrySet())
		{
			// Entry.key layId
			// entry.value BijectiveMap<String, String> (alias -> attr name)
			
			JSONObject jLay = new JSONObject();
			Map<String, String> bimap = e.getValue();
			for(Map.Entry<String,String> a : bimap.entrySet())
				jLay.put(a.getValue(), a.getKey());  // inverse key/value to get the correct json structure
			
			json.put(e.getKey(), jLay);
		}
		
		return json;
	}
	
	/**
	 * When the layer's aliases are already in the session, it only records in this MapData the
	 * alias of the OID attribute, and does not fetch again. Otherwise it fetches the layer
	 * description as JSON from the service URL plus "/" plus the layer id. It maps each field
	 * alias to its field name with any dotted qualifier removed, so "SCHEMA.ASSETNUM" becomes
	 * "ASSETNUM". It records the OID field's name and alias, and then stores the map in the
	 * session under "serviceName|layerId".
	 */
	public void prefetchLayerAliases(MboRemote service, int layerId, WebClientSession wSession, MapData mapData) throws IOException, MXException
	{
		String serviceName = service.getString("SERVICENAME");
		String layerUid = mapData.getLayerUid(serviceName, layerId);
		Map<String, BijectiveMap<String, String>> aliases = getAliasesMap(wSession);
		UserInfo uinfo = service.getUserInfo(); 
		if(aliases.containsKey(layerUid)) { // already fetched: this map data gets its OID alias from them
			mapData.setLayerOidAlias(serviceName, layerId, (String) aliases.get(layerUid).rightToLeft(mapData.layerOid(serviceName, layerId)));
			return;
		}
		
		String urlS = service.getString("URL");
		urlS = urlS + "/" + layerId;
		
		JSONObject data = MapUtil.getJsonFromUrl(urlS, null, uinfo);		
		JSONArray fields = (JSONArray) data.get("fields");
		// A layer description without a fields array is logged with its URL to help find a wrong
		// layer id mapping.
		if (fields == null){
			SpatialLogger.getLogger().error("Error readming map data:" + data.toString());			
			SpatialLogger.getLogger().error("Layer URL:"+urlS);
			SpatialLogger.getLogger().error("Check URL data and Map Manager layer ids mapping");							
		}

		BijectiveMap<String, String> aliasesMap = new BijectiveHashMap<String, String>();
		for(Iterator iter = fields.iterator(); iter.hasNext();)
		{
			JSONObject fObj = (JSONObject) iter.next();
			String alias = (String) fObj.get("alias");
			String attr = (String) fObj.get("name");
			int i = attr.lastIndexOf(".");
			if (i != -1)
					    attr = attr.substring(i+1, attr.length());
			aliasesMap.associate(alias, attr);
			
			// store OID
			String type = (String) fObj.get("type");
			// Only the field typed as the object id field sets the OID name and alias for this
			// layer in mapData.
			if("esriFieldTypeOID".equals(type))
			{
				mapData.setLayerOid(serviceName, layerId, attr);
				mapData.setLayerOidAlias(serviceName, layerId, alias);
			}		    
		}

		aliases.put(layerUid, aliasesMap);
	}
	
	/**
	 * Lazily creates the alias map and stores it in the HTTP session, so every MapConfig used in
	 * the same session sees the same map.
	 */
	public Map<String, BijectiveMap<String, String>> getAliasesMap(WebClientSession wSession)
	{
		HttpSession hsession = wSession.getHttpSession();
		Map<String, BijectiveMap<String, String>> aliases = (Map<String, BijectiveMap<String, String>>) hsession.getAttribute(GIS_ALIASES_MAP);
		if(aliases == null)
		{
			aliases = new HashMap<String, BijectiveMap<String, String>>();
			hsession.setAttribute(GIS_ALIASES_MAP, aliases);
		}
		
		return aliases;
	}
	
	/**
	 * For each layer entry in layerToMaximoObject, takes the key attribute at returnAttr and looks
	 * up its alias, first as written and then upper-cased. It sets returnAttrAlias to the result,
	 * which may be null. A layer with no alias map in the session gets no returnAttrAlias key.
	 */
	protected void updateReturnAttrs(JSONObject mapConf, WebClientSession wSession)
	{
		JSONObject lti = (JSONObject) mapConf.get("layerToMaximoObject");
		Map<String, BijectiveMap<String, String>> aliases = getAliasesMap(wSession);
		Set<Map.Entry<String, JSONObject>> ltiE = lti.entrySet();
		for(Map.Entry<String, JSONObject> entry : ltiE)
		{
			String layId = entry.getKey();
			JSONObject vObj = entry.getValue();
			int rAttribute = (Integer) vObj.get("returnAttr");
			JSONArray attrs = (JSONArray) vObj.get("keyAttrs");
			String attr = (String) attrs.get(rAttribute);
			BijectiveMap<String, String> aliasesMap = aliases.get(layId);
			if(aliasesMap != null)
			{
				String alias1 = (String) aliasesMap.rightToLeft(attr);
				if(alias1 == null)
					alias1 = (String) aliasesMap.rightToLeft(attr.toUpperCase());
				vObj.put("returnAttrAlias", alias1);
			}
		}
	}
}
