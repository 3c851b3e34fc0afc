/*
 * Builds a JSON map that says which map tip dialogs apply to each layer of each map service. The
 * result is nested as service name, then layer id, then a "linked" list and an "any" list.
 * getJsonAdvancedMapTipsConf reads every PLUSSMAPTIPCFG record and looks up the layers bound to
 * its object. For a spatially enabled object, the dialog goes into "linked" on layers bound to the
 * objects reached through its SPATIAL_ relationships; otherwise it goes into "any" on layers bound
 * to the object itself. The shared instance has no fields, and each call builds a fresh
 * AdvMapTipsCfg, so no state carries over between calls.
 */
package psdi.pluss.webclient.beans.common;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.map.mapman.app.MapManagerRemote;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import psdi.app.configure.MaxRelationshipSetRemote;
import psdi.mbo.MboRemote;
import psdi.pluss.app.plussgis.helper.SpatialUtil;
import psdi.pluss.mbo.IterableMboSet;
import psdi.pluss.mbo.interfaces.PlussMapTipsCfgMboSetRemote;
import psdi.pluss.mbo.interfaces.PlussMapTipsCfgRemote;
import psdi.pluss.util.SpatialLogger;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.session.WebClientSession;

public class PlussMaptipCfgUtil {

	/**
	 * Holds one dialog entry. It does not override equals or hashCode, so the sets in
	 * AdvMapTipsLayersCfg compare entries by identity, and two entries with the same values are
	 * both kept.
	 */
	private class AdvMaptipDialog {
		
		private String id;
		private String dialogId;
		private String name;
		private String mxObjName;
		
		public AdvMaptipDialog(String id, String dialogId, String name, String mxObjName) {
			super();
			this.id = id;
			this.dialogId = dialogId;
			this.name = name;
			this.mxObjName = mxObjName;
		}
	}
	
	
	/**
	 * Holds the dialogs of one layer of one service, split into dialogs reached through a spatial
	 * relationship and dialogs bound directly.
	 */
	private class AdvMapTipsLayersCfg {
		
		private Integer id;
		private String serviceName;
		/**
		 * Both sets start empty, so a layer with no dialog of one kind still shows that kind as an
		 * empty JSON array.
		 */
		private Set<AdvMaptipDialog> anyDialog = new HashSet<PlussMaptipCfgUtil.AdvMaptipDialog>();
		private Set<AdvMaptipDialog> linkedDialog = new HashSet<PlussMaptipCfgUtil.AdvMaptipDialog>();
		
		public AdvMapTipsLayersCfg(int id, String serviceName) {
			super();
			this.id = id;
			this.serviceName = serviceName;
		}

		@Override
		public boolean equals(Object obj) {
			
			if (obj instanceof AdvMapTipsLayersCfg) {
				AdvMapTipsLayersCfg l = (AdvMapTipsLayersCfg) obj;
				return l.id.equals(this.id) && l.serviceName.equals(this.serviceName);
			}
			
			return false;
		}
		
		@Override
		public int hashCode() {
			// Matches equals, which compares id and serviceName; for example, id 1 with service
			// "Water" hashes to 1 + 5 = 6.
			return id.intValue() + serviceName.length();
		}
		
		public Set<AdvMaptipDialog> getAnyDialog() {
			return anyDialog;
		}
		
		public void addAllAnyDialog(Set<AdvMaptipDialog> anyDialog) {
			this.anyDialog.addAll(anyDialog);
		}
		
		
		public void addAnyDialog(AdvMaptipDialog anyDialog) {
			this.anyDialog.add(anyDialog);
		}
		
		public Set<AdvMaptipDialog> getLinkedDialog() {
			return linkedDialog;
		}
		
		public void addAllLinkedDialog(Set<AdvMaptipDialog> linkedDialog) {
			this.linkedDialog .addAll(linkedDialog);
		}
		
		public void addLinkedDialog(AdvMaptipDialog linkedDialog) {
			this.linkedDialog.add(linkedDialog);
		}
		
	}
	
	
	private class AdvMapTipsCfg {
		
		/**
		 * Maps service name to layer id to layer config; toJson walks this nesting in the same
		 * order.
		 */
		private Map<String, Map<Integer, AdvMapTipsLayersCfg>> servicesConfig = new HashMap<String, Map<Integer,PlussMaptipCfgUtil.AdvMapTipsLayersCfg>>();
		
		
		/**
		 * Gets or creates the service map and the layer entry, then adds the dialog to the linked
		 * or the any set. For example, ("Water", 1, d1, true) creates both levels and puts d1 in
		 * linked; a later ("Water", 1, d2, false) finds both levels and puts d2 in any.
		 */
		private void addToServiceConfig(String serviceName, int layerId, AdvMaptipDialog dialog, boolean isLinked) {
			
			if (SpatialLogger.getLogger().isDebugEnabled()) {
				SpatialLogger.getLogger().debug("entered islinked:" + isLinked);
			}
			
			
			Map<Integer, AdvMapTipsLayersCfg> smap = servicesConfig.get(serviceName);
			if (smap == null) {
				smap = new HashMap<Integer, PlussMaptipCfgUtil.AdvMapTipsLayersCfg>();
			}
			
			AdvMapTipsLayersCfg layerCfg = smap.get(layerId);
			if (layerCfg == null) {
				layerCfg = new AdvMapTipsLayersCfg(layerId, serviceName);
			}
			
			if (isLinked) {
				layerCfg.addLinkedDialog(dialog);
			} else {
				layerCfg.addAnyDialog(dialog);
			}
			
			// The put calls are what store a newly created layer or service map; for entries that
			// already exist they write back the same object.
			smap.put(layerCfg.id, layerCfg);
			servicesConfig.put(serviceName, smap);
		}
		
		
		public Map<String, Map<Integer, AdvMapTipsLayersCfg>> getServicesConfig() {
			return servicesConfig;
		}
		
		
		/**
		 * Copies a map containing the configuration of services
		 * into this instance. A service that does not exist yet is
		 * added whole; for a service that already exists, only the
		 * layers it does not have yet are added.
		 */
		public void putAll(Map<String, Map<Integer, AdvMapTipsLayersCfg>> other) {
			 
			Set<String> keys = other.keySet();
			
			for (String key : keys) {
				
				Map<Integer, AdvMapTipsLayersCfg> otherServLayers = other.get(key);
				
				if (servicesConfig.containsKey(key)) {
					Map<Integer, AdvMapTipsLayersCfg> servLayers = servicesConfig.get(key);
					Set<Integer> layerIds  = otherServLayers.keySet();
					for (Integer layerId : layerIds) {
						
						AdvMapTipsLayersCfg layerCfg = otherServLayers.get(layerId);
						if (!servLayers.containsKey(layerId) ) {
							servLayers.put(layerId, layerCfg);
						}
					}
				} else {
					// The other map object is stored by reference, not copied, so later changes
					// through either map are seen by both.
					servicesConfig.put(key, otherServLayers);
				}
			}
		}
		
		
		/**
		 * Layer ids become string keys because JSON object keys are strings, giving for example
		 * {"Water":{"1":{"linked":[...],"any":[...]}}}. Keys follow HashMap iteration order, so
		 * they are not sorted.
		 */
		public JSONObject toJson() {
			JSONObject jsonSrvLy = new JSONObject();
			
			Set<String> keys = servicesConfig.keySet();
			for (String key : keys) {
				
				JSONObject jsonLy = new JSONObject();
				Map<Integer, AdvMapTipsLayersCfg> servLayers = servicesConfig.get(key);
				Set<Integer> layerIds  = servLayers.keySet();
				for (Integer layerId : layerIds) {
					AdvMapTipsLayersCfg layerCfg = servLayers.get(layerId);
					JSONObject jsonLyCfg = getLayersJson(layerCfg);
					
					jsonLy.put(layerId.toString(), jsonLyCfg);
				}
				
				jsonSrvLy.put(key, jsonLy);
			}
						
			return jsonSrvLy;
		}
		
		
		/**
		 * "linked" holds dialogs attached through spatial relationships and "any" holds dialogs
		 * matched on the object directly.
		 */
		private JSONObject getLayersJson(AdvMapTipsLayersCfg layerCfg) {
			JSONObject lyDialogs = new JSONObject();
			JSONArray linked = getDialogCfgJson(layerCfg.getLinkedDialog());
			lyDialogs.put("linked", linked);
			
			JSONArray anyDialog = getDialogCfgJson(layerCfg.getAnyDialog());
			lyDialogs.put("any", anyDialog);
			
			return lyDialogs;
		}
		
		private JSONArray getDialogCfgJson(Set<AdvMaptipDialog> dialogSet) {
			
			JSONArray jsonSet = new JSONArray();
			for (AdvMaptipDialog dialog : dialogSet) {
				JSONObject jsonDialog = new JSONObject();
				// The caller passes the pluss dialog id as id and the maximo dialog id as
				// dialogId; mxObjName is written out under the key "mxObjectName".
				jsonDialog.put("id", dialog.id);
				jsonDialog.put("dialogId", dialog.dialogId);
				jsonDialog.put("name", dialog.name);
				jsonDialog.put("mxObjectName", dialog.mxObjName);
				
				jsonSet.add(jsonDialog);
			}
			
			return jsonSet;
		}
	}
	

	
	/**
	 * Builds the advanced map tips configuration from the PLUSSMAPTIPCFG records.
	 */
	private AdvMapTipsCfg getAdvancedMapTipsConf(WebClientSession session, MapManagerRemote remote) throws RemoteException, MXException {
		
		// All records share this one config, so every match for the same service and layer adds to
		// the same layer entry.
		AdvMapTipsCfg cfg = new AdvMapTipsCfg();
		
	    PlussMapTipsCfgMboSetRemote mapTipCfgSet = (PlussMapTipsCfgMboSetRemote) remote.getMboSet("PLUSSMAPTIPCFG");
	    IterableMboSet mapTipCfgs = new IterableMboSet(mapTipCfgSet);
	    
	    for (Iterator iterator = mapTipCfgs.iterator(); iterator.hasNext();) {		    	
		    	
			 PlussMapTipsCfgRemote mapTipCfg = (PlussMapTipsCfgRemote) iterator.next();
	  
			 String mxObjectName = mapTipCfg.getMxObjectName();
			 String menuItemName = mapTipCfg.getMenuItemName();
			 String maximoDialogId = mapTipCfg.getMaximoDialogId();			 
			 String plussDialogId = mapTipCfg.getPlussDialogId();
			 
			 AdvMaptipDialog mapTipDialog = new AdvMaptipDialog(plussDialogId, maximoDialogId, menuItemName, mxObjectName);

			 // A spatially enabled object is not matched to layers directly; its dialog is
			 // attached only to layers of the related GIS objects.
			 if (SpatialUtil.getSpatialEnabledMaxObjects(session.getUserInfo()).contains(mxObjectName)) {
				 
				 if (!checkSigOptions(mxObjectName, session))
					 continue;

				 // If no SPATIAL_ relationship exists, this set is empty and the record adds
				 // nothing.
				 Set<String> gisObjects = getGISObjectsAssociatedWithPlussObject(mxObjectName, session.getUserInfo());
				 for (String gisObject : gisObjects) {
					 getAdvMapTipsCfgForMxObject(gisObject, mapTipDialog, remote, true, cfg);				 
				 }
				 
			 } else {
				 getAdvMapTipsCfgForMxObject(mxObjectName, mapTipDialog, remote, false, cfg);
			 }
		}
	    
		return cfg;
	}
	
	
	
	// Signature options are not checked; every object is allowed.
	private boolean checkSigOptions(String mxObjectName,
			WebClientSession session) {
		return true;
	}



	/**
	 * Collects the CHILD of each MAXRELATIONSHIP row whose PARENT is the object and whose NAME
	 * starts with SPATIAL_, where % is the QBE wildcard. The set drops duplicate children, and the
	 * finally block closes the relationship set even when the query fails.
	 */
	private Set<String> getGISObjectsAssociatedWithPlussObject(
			String mxObjectName, UserInfo userInfo) throws RemoteException, MXException {
				
		Set<String> gisObjects = new HashSet<String>();
		
		MaxRelationshipSetRemote mxRelSet = (MaxRelationshipSetRemote) MXServer.getMXServer().getMboSet("MAXRELATIONSHIP", userInfo);
		try {
			mxRelSet.setQbe(new String[] {"PARENT", "NAME"} , new String[] {mxObjectName, "SPATIAL_%"});
			// reset applies the QBE filter before moveNext walks the rows.
			mxRelSet.reset();
			
			MboRemote relationItem = mxRelSet.moveNext();		
			while (relationItem != null) {
				gisObjects.add(relationItem.getString("CHILD"));
				relationItem = mxRelSet.moveNext();
			}
		} finally {
			mxRelSet.close();
		}
		
		return gisObjects;
	}



	private void getAdvMapTipsCfgForMxObject(String gisObjectName,
			AdvMaptipDialog advMapTipsDialog, MapManagerRemote remote, boolean isLinked, AdvMapTipsCfg cfg) throws RemoteException, MXException {
		 
		 // Services with no layer bound to the object are left out of this map, so the loops below
		 // add nothing for them.
		 Map<String, Set<Integer>> services = findLinkableLayersMapService(gisObjectName, remote);
		 Set<String> serviceNames = services.keySet();
		 
		 for (String serviceName : serviceNames) {

			 Set<Integer> layerIds = services.get(serviceName);
			 for (Integer layerId : layerIds) {
				 cfg.addToServiceConfig(serviceName, layerId, advMapTipsDialog, isLinked);
			}
		 }
	}
	
	
	/**
	 * Finds, per map service name, the ids of the layers bound to the given Maximo object.
	 */
	private Map<String, Set<Integer>> findLinkableLayersMapService(String mxObjectName, MapManagerRemote remote) throws RemoteException, MXException {
		
		// Scans every service and every one of its layers and keeps the ids of layers whose
		// OBJECTNAME equals the object name.
		Map<String, Set<Integer>> serviceLayers = new HashMap<String, Set<Integer>>();
		
		 IterableMboSet mapServices = new IterableMboSet(remote.getMboSet("PLUSSMAPSERVICE"));
		 
		 for (Iterator iterator = mapServices.iterator(); iterator.hasNext();) {
			 		 		 
			 MboRemote mapService = (MboRemote) iterator.next();
			 String serviceName = mapService.getString("SERVICENAME");
			 
			 IterableMboSet layersSet = new IterableMboSet(mapService.getMboSet("PLUSSMAPSERVICELAYER"));            
		     for (Iterator iterator2 = layersSet.iterator(); iterator2.hasNext();) {		    	 
		    	 MboRemote layer = (MboRemote) iterator2.next();		    	 
		    	 // String.equals makes this match exact and case-sensitive.
		    	 if (!mxObjectName.equals(layer.getString("OBJECTNAME")))
		    		 continue;
		    	 		    	 
		    	 Integer layerId = layer.getInt("ID");
		    	 Set<Integer> layers = serviceLayers.get(serviceName);		
		    	 if (layers == null) {
		    		 layers = new HashSet<Integer>();
		    	 }
		    	 
		    	 layers.add(layerId);
		    	 // The put is needed to store a newly created set; for an existing set it writes
		    	 // back the same object.
		    	 serviceLayers.put(serviceName, layers);
			 }
		}
		return serviceLayers;
	}
	
	
	
	
	private static PlussMaptipCfgUtil instance = null;
	
	
	/**
	 * The synchronized lazy check makes concurrent first calls share a single instance.
	 */
	public synchronized static PlussMaptipCfgUtil getInstance() {
		if (instance == null) {
			instance = new PlussMaptipCfgUtil();
		}
		return instance;
	}
	

	private PlussMaptipCfgUtil() {
	}
	
	
	public JSONObject getJsonAdvancedMapTipsConf(WebClientSession session, MapManagerRemote remote) throws RemoteException, MXException {
		AdvMapTipsCfg cfg =  getAdvancedMapTipsConf(session, remote);
		return cfg.toJson();
	}
	
	/**
	 * Runs without a server; printSampleConf builds a config in memory and prints its JSON.
	 */
	public static void main(String[] args) {
		PlussMaptipCfgUtil.getInstance().printSampleConf();
	}
	
	private void printSampleConf() {
		
		AdvMapTipsCfg cfg = new AdvMapTipsCfg();
		
		// Both dialogs use service "Water" and layer 1, so the output has one layer entry with one
		// dialog in "linked" and one in "any".
		AdvMaptipDialog mapTipDialog = new  AdvMaptipDialog("1001","plussMap","Veja mais","HYDRANT");		
		cfg.addToServiceConfig("Water", 1,
				new AdvMaptipDialog("1001","plussMap","Veja mais pole","HYDRANT"), true);

		
		cfg.addToServiceConfig("Water", 1,
				mapTipDialog, false);
		
		
		System.out.println(cfg.toJson().toString());
	}
	
}
