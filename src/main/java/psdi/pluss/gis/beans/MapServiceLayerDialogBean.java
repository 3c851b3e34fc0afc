/*
 * Builds the layer picker for the selected map service. initialize reads the service URL and the
 * first MapManager row's web-map settings, fetches the service layers through MapUtil, and when
 * web maps are enabled narrows them with selectedLayers to those the web map points to. addLayers
 * writes one non-persistent row per layer with its id, name and group. layersMap is cached in a
 * field, so the fetch and the rows happen only while it is null, while the dialog title is set on
 * every initialize. Sorting, filtering and reset are overridden to do nothing.
 */
package psdi.pluss.gis.beans;

import com.ibm.tivoli.maximo.map.mapman.app.MapManagerRemote;
import com.ibm.tivoli.maximo.map.mapman.app.MapManagerSetRemote;

import java.rmi.RemoteException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import psdi.mbo.MboConstants;
import psdi.mbo.NonPersistentMboRemote;
import psdi.mbo.NonPersistentMboSetRemote;
import psdi.pluss.app.plussgis.helper.MapServiceLayerInfo;
import psdi.pluss.app.plussgis.helper.MapServiceWebMapInfo;
import psdi.pluss.app.plussgis.helper.MapUtil;
import psdi.pluss.app.plussmngr.PlusSMapService;
import psdi.pluss.app.plussmngr.PlusSMapServiceRemote;
import psdi.pluss.util.BidiHelper;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.beans.MultiselectDataBean;

public class MapServiceLayerDialogBean extends MultiselectDataBean {

	/**
	 * Null until the first initialize; once filled, later initialize calls skip both the fetch and
	 * addLayers.
	 */
	private Map<Integer, MapServiceLayerInfo> layersMap = null;

	@Override
	public void initialize() throws MXException, RemoteException {
		// Web-map settings come from the first MapManager row of the service row currently chosen
		// in the parent.
		MapManagerRemote mapManager = (MapManagerRemote) ((MapManagerSetRemote) (((PlusSMapService) getParent().getMbo(getParent().getCurrentRow())).getMboSet("MapManager"))).getMbo(0);
		boolean isWebMapEnabled = mapManager.getBoolean("WEBMAPENABLED");
		
		String url = getParent().getDataAsArray(new String[] { "url" })[getParent()
				.getCurrentRow() + 1][0];
		String serviceName = getParent().getMbo(getParent().getCurrentRow())
		.getString("SERVICENAME");

		PlusSMapServiceRemote plusSMapService = (PlusSMapServiceRemote) getParent()
				.getMbo(getParent().getCurrentRow());

		// We popuate these layers when the beans is initialized.
		if (layersMap == null) {
			layersMap = MapUtil.getLayersFromURL(url,plusSMapService);
			//populate layers for Web Map also.
			if(isWebMapEnabled){
				String webMapId 	= mapManager.getString("WEBMAPID");
				String portalUrl 	= mapManager.getString("PORTALURL");
				boolean usePortal 	= mapManager.getBoolean("USEPORTAL");
				boolean authEnable 	= mapManager.getBoolean("OAUTHAUTHENABLED");
				// Default public item endpoint; the web map id and "/data" are appended, so an id
				// X gives the base followed by "X/data".
				String  portalBaseUrl = "https://www.arcgis.com/sharing/content/items/";
				
				String webMapJSONDataURL = portalBaseUrl+ webMapId +"/data"; //default
				
				if(usePortal){
					if(portalUrl != null && !portalUrl.isEmpty()){
						webMapJSONDataURL = portalUrl +"/"+ webMapId +"/data";
					}
					if(!(webMapJSONDataURL.toLowerCase().contains("http://")
								|| webMapJSONDataURL.toLowerCase().contains("https://")))
						webMapJSONDataURL = "http://" + webMapJSONDataURL;
				}
				
				Map<Integer, MapServiceWebMapInfo> wmLayerMap = MapServiceWebMapDialogBean.getMapServicesFromURL(webMapJSONDataURL, authEnable, mapManager);
				
				// When the web map yields nothing, or none of its entries match a service layer,
				// the full service layer list is kept.
				if(wmLayerMap!=null){
					Map<Integer, MapServiceLayerInfo> wmSelectedMap  = selectedLayers(layersMap, wmLayerMap);
					if(wmSelectedMap != null)
						layersMap = wmSelectedMap;
				}
				
			}
			
			addLayers(layersMap);
		}

		// dialog label
		String langCode = clientSession.getUserLanguageCode();
		String dialogTitle = MXServer
				.getMXServer()
				.getMaxMessageCache()
				.getMaxMessage("plussgis",
						"select_layers_dialog_title")
				.getMessage(BidiHelper.bidiHandler(
				langCode, new String[] { serviceName }));
		clientSession
				.getCurrentApp()
				.getCurrentPage()
				.getControlInstance("selectlayers").setProperty("label",
						dialogTitle);

		super.initialize();
	}

	@Override
	public int filterrows() throws MXException {
		return 1;
	}

	@Override
	public synchronized void sort() throws MXException {

	}

	@Override
	public synchronized void sort(String attribute) throws MXException {

	}

	@Override
	public int sortcolumn() throws MXException {
		return 1;
	}

	@Override
	public int sortcolumn(String sortcolumn) throws MXException {
		return 1;
	}

	@Override
	public synchronized void reset() throws MXException {

	}

	/**
	 * Rows follow the map's iteration order: descending layer id when the web-map selection was
	 * applied, otherwise whatever order MapUtil returned.
	 */
	private void addLayers(Map<Integer, MapServiceLayerInfo> layersMap)
			throws RemoteException, MXException {
		Set<?> set;
		@SuppressWarnings("unchecked")
		Iterator<?> iterator;
		Map.Entry<Integer, MapServiceLayerInfo> me;

		set = layersMap.entrySet();
		iterator = set.iterator();

		NonPersistentMboSetRemote virtualLayerSet = (NonPersistentMboSetRemote) mboSetRemote;
		// The set is executed before rows are added to it; each layer id is stored as a string.
		virtualLayerSet.execute();
		while (iterator.hasNext()) {

			NonPersistentMboRemote newMbo =  (NonPersistentMboRemote) mboSetRemote
			.add();

			me = (Map.Entry<Integer, MapServiceLayerInfo>) iterator.next();
			Integer id = me.getKey();
			String name = me.getValue().getLayerName();
			String group = me.getValue()
			.getLayerGroup();
			newMbo.setNewMbo(true);
			newMbo
			.setValue("LAYERID", id.toString(), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
			newMbo.setValue("LAYERNAME", name,
					MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
			newMbo.setValue("LAYERGROUP", group,
					MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
		}
	}
	
	/*
	 * Keeps only the service layers that are referenced by the web map,
	 * ordered by descending layer id. Returns null when none match.
	 */
	private static Map<Integer, MapServiceLayerInfo> selectedLayers (Map<Integer, MapServiceLayerInfo> layers, Map<Integer, MapServiceWebMapInfo> wmLayerMap){
		Map<Integer, MapServiceLayerInfo> wmSelectedMap = null;
		for (Map.Entry<Integer, MapServiceWebMapInfo> wm:wmLayerMap.entrySet()){
			 String wmUrl = wm.getValue().getActualURL();
			 String portalMapServicesBaseURL=wm.getValue().getURL();
				//Iterate th through layers map
			 	for (Map.Entry<Integer, MapServiceLayerInfo> me:layers.entrySet()){
				 	 Integer id = me.getKey();
				 	 // A layer matches when the web map entry's actual URL equals its service URL
				 	 // plus "/" plus the layer id, ignoring case: service ".../MapServer" and id 2
				 	 // match ".../MapServer/2".
				 	 if(wmUrl.equalsIgnoreCase((portalMapServicesBaseURL+"/"+id))){
				 			if(wmSelectedMap == null){
				 				// The map is created only on the first match, which is why the
				 				// method can return null; the comparator negates the natural
				 				// order, so ids 0, 2 and 5 iterate as 5, 2, 0.
				 				wmSelectedMap = new TreeMap<Integer, MapServiceLayerInfo>(new Comparator<Integer>() { 
    				                @Override public int compare(Integer obj1, Integer obj2) { 
    				                    // reverse the order
    				                    return obj1.compareTo(obj2) * -1; 
    				                } 
    				            }); 
				 			}
				 			// Several web-map entries pointing at the same layer put the same key
				 			// again, so each layer appears once.
				 			wmSelectedMap.put(id, layers.get(id));
				 	 }
		    	}

		 }
		return wmSelectedMap;
	}
}
