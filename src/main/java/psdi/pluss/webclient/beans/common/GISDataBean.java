/*
 * Server-side bean behind a map control: it reads parameters posted by the map's script and
 * resolves clicked GIS features to Maximo records through the column pairs of SPATIAL_
 * relationships. It also links and unlinks records, rebuilds the application list from map results
 * and opens dialogs on demand. setupBean must run first, because it fills mapData,
 * mapConfigurationJson and the layer lookup maps that nearly every other method reads. Replies to
 * the map travel as UICommand objects, either queued through addMapCommand and flushed by
 * processMapCommandQueue, or written straight to the request attribute gisJsonCommand by
 * setOperationResultCommand. Row changes in the parent arrive through structureChangedEvent, which
 * pushes the current record to the map.
 */
package psdi.pluss.webclient.beans.common;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.map.mapman.app.MapManagerRemote;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import psdi.app.ticket.TicketRemote;
import psdi.app.workorder.WORemote;
import psdi.mbo.MaxMessageCache;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.pluss.app.autolocate.AutolocateDataBeanUtils;
import psdi.pluss.app.plussgis.PlusSGISServiceRemote;
import psdi.pluss.app.plussgis.helper.JSONStream;
import psdi.pluss.app.plussgis.helper.LinkUtil;
import psdi.pluss.app.plussgis.helper.MapUtil;
import psdi.pluss.app.plussgis.helper.SpatialUtil;
import psdi.pluss.common.action.ShowRelatedAction;
import psdi.pluss.common.command.AddListToResultsCommand;
import psdi.pluss.common.command.AddResultsCommand;
import psdi.pluss.common.command.ClearCurRecCommand;
import psdi.pluss.common.command.DisplayMessageCommand;
import psdi.pluss.common.command.LoadQueryCommand;
import psdi.pluss.common.command.QueryRegionCommand;
import psdi.pluss.common.command.ShowCurRecCommand;
import psdi.pluss.common.command.ShowCurRecXYCommand;
import psdi.pluss.common.command.UICommand;
import psdi.pluss.gis.linker.exception.MaximoLinkingException;
import psdi.pluss.gis.util.GISSessionController;
import psdi.pluss.gis.util.OpenMapContext;
import psdi.pluss.mbo.interfaces.SpatialAutolocatableMbo;
import psdi.pluss.mbo.interfaces.SpatialAutolocateRelatedMbo;
import psdi.pluss.mbo.interfaces.SpatialRelatedMbo;
import psdi.pluss.mbo.interfaces.SpatialXYCoordinated;
import psdi.pluss.util.BijectiveMap;
import psdi.pluss.util.SpatialLogger;
import psdi.pluss.webclient.system.beans.PlusSGoToMapDialogBean;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.server.MaxVarServiceRemote;
import psdi.txn.MXTransaction;
import psdi.util.BidiUtils;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.webclient.beans.asset.SelectMoreAssetsMoveBean;
import psdi.webclient.beans.common.SelectMoreLocationsBean;
import psdi.webclient.beans.servicedesk.TicketAppBean;
import psdi.webclient.beans.workorder.WOAppBean;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.DatasrcInstance;
import psdi.webclient.system.controller.PageInstance;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

/**
 * Business object that handles all processing related to Map Services and linking from here on.
 */
public class GISDataBean extends DataBean {

	/** The Maximo tables registered per layer. */
	private HashMap layerMboMap = new HashMap();

	/** Flag for whether this layer is to be queried and shown in the UI */
	private HashMap showQueryResultsMap = new HashMap();

	/** Attributes kept in the scope of the map. */
	private HashMap mapScopeMap = new HashMap();

	/**
	 * Exception message that processGetMXListAction treats as a silent skip, not an error, when it
	 * resolves an autolocate entity.
	 */
	private static final String ENTITY_SHOULD_NOT_BE_AUTOLOCATED = "ENTITY_SHOULD_NOT_BE_AUTOLOCATED";

	/**
	 * Queue for commands sent to the map.
	 */
	protected Vector commandQueue = new Vector(2);

	/**
	 * The data source that holds the results of this map query. Usually a query
	 * results set.
	 */
	private DataBean resultdatasrc;

	/** Needed to properly synch up the selected row */
	private long lastKnownUniqueId = -1;

	/**
	 * This bean itself only ever sets this to true, on every structure change outside design mode;
	 * callers read and reset it through isUpdated and setUpdated.
	 */
	private boolean updated = true;

	/** used to detect if the site id changed while the map is open. */
	private String currentSiteID;

	/** flag to check if the site changed and the map data need to be RE-loaded */
	private boolean siteChanged;

	/**
	 * Assigned only when setupBean finishes without an error, and null otherwise, in which case
	 * getMapConfiguration returns null. Its keys elementSeparatorRegex, layerToMaximoObject,
	 * mapservices, gisMode and mapInfo are read throughout the bean.
	 */
	protected JSONObject mapConfigurationJson;

	/* key:String , value:List<String> */
	protected Map<String, List<String>> gisObjectToLayers;

	/* key:String , value:List<LayerInfo> */
	protected Map<String, List<LayerInfo>> maxObjectToLayerInfos;

	/* Key:qualified(serviceName|layerId - example GIS|0 )layer, Feature class */
	protected Map<String, List<LayerInfo>> gisObjectToLayerInfos;

	// Key: qualified(serviceName|layerId - example GIS|0 )layer, Feature class
	protected Map<String, String> layersToGisObject;

	/**
	 * Commands waiting to go to the map. addMapCommand creates the list lazily and
	 * processMapCommandQueue sets it back to null, so each response carries only what was queued
	 * since the last flush.
	 */
	protected List<UICommand> mapCommands;

	/**
	 * Result of MapConfig.getMapConfiguration; it supplies the layer lookup maps, the object-id
	 * field of each layer, layer visibility and the raw configuration.
	 */
	private MapConfig.MapData mapData;

	/** The mode the map was opened in */
	private String gisMode;

	/** check if the request was made for an autolocated feature */
	protected boolean checkIfIsAutolocate() {

		// The map's script sends isAutolocated=true when the clicked feature came from autolocate
		// rather than from a linked GIS layer; any other value, or no parameter at all, means
		// false.
		ServletRequest request = clientSession.getRequest();
		
	
		if ((request.getParameter("isAutolocated") != null)&& request.getParameter("isAutolocated").equals("true")) {
			
			return true;
		}

		return false;
	}

	/** get the map feature that the user selected from the map */
	public MboRemote getSelectedMapFeature() {
		// The separator splits the posted FIELDS and VALUES lists. It comes from the
		// configuration, so setupBean must already have set mapConfigurationJson.
		String elementSeparatorRegex = (String) mapConfigurationJson.get("elementSeparatorRegex");

		ServletRequest request = clientSession.getRequest();

		// Autolocated features carry their Maximo entity and key values directly, so they skip the
		// GIS-to-Maximo attribute translation below.
		if (checkIfIsAutolocate()) {
			UserInfo userInfo = clientSession.getMXSession().getUserInfo();
			return getAutolocateSelectedMapFeature(request, userInfo);
		}

		// SERVICE and LAYER together form the key service|layer used by layerToMaximoObject and
		// layersToGisObject; for example, SERVICE roads and LAYER 4 give roads|4.
		String serviceName = JSUtil.htmlEntityDecodeForJSON(request.getParameter("SERVICE"));
		String layerID = JSUtil.htmlEntityDecodeForJSON(request.getParameter("LAYER"));
		String gisAttrNames = JSUtil.htmlEntityDecodeForJSON(request.getParameter("FIELDS"));
		String gisAttrValues = JSUtil.htmlEntityDecodeForJSON(request.getParameter("VALUES"));

		try {
			// Each GIS field name is translated to its Maximo attribute. An unknown field throws,
			// the catch below logs it, and the method returns null.
			String[] maximoAttributes = internalAttributes(serviceName, layerID, gisAttrNames.split(elementSeparatorRegex));

			JSONObject layerToMaxObject = (JSONObject)mapConfigurationJson.get("layerToMaximoObject");
			String layerKey = new StringBuilder(serviceName).append("|").append(layerID).toString();
			String maximoObject = (String) ((JSONObject) layerToMaxObject.get(layerKey)).get("maximoObject");

			// Queries the Maximo object registered for the layer with exact QBE matching, pairing
			// the i-th attribute with the i-th posted value, and returns only the first match.
			MboSetRemote mboSet = MXServer.getMXServer().getMboSet(maximoObject, clientSession.getMXSession().getUserInfo());
			mboSet.clear(); // MBO sets are re-used
			mboSet.setQbeExactMatch(true);
			mboSet.setQbe(maximoAttributes, gisAttrValues.split(elementSeparatorRegex));
			mboSet.reset();

			return mboSet.moveFirst();
		} catch (Exception e) {
			getLogger().error(e.getMessage(), e);
		}

		return null;
	}

	/**
	 * Set the current row to the one the user has clicked on in the map.
	 */
	public void setAsCurrent() throws RemoteException, MXException {

		// Resolves the clicked feature and then positions the parent bean on the record with the
		// same unique id; a null result leaves the parent's current row unchanged.
		MboRemote selectedMbo = getSelectedMapFeature();
		if (selectedMbo == null)
			return;
		DataBean parentBean = getParent();
		// Called only to move the parent to that record; the returned record is not used.
		parentBean.getMboForUniqueId(selectedMbo.getUniqueIDValue());

	}

	/**
	 * Set the current row to the one the user has clicked on in the map.
	 */
	public void autolocateSetAsCurrent() throws RemoteException, MXException {

		// Same as setAsCurrent, but it always takes the autolocate path, whatever the
		// isAutolocated parameter says.
		UserInfo userInfo = clientSession.getMXSession().getUserInfo();
		MboRemote selectedMbo = getAutolocateSelectedMapFeature(clientSession.getRequest(), userInfo);
		if (selectedMbo == null)
			return;
		DataBean parentBean = getParent();
		parentBean.getMboForUniqueId(selectedMbo.getUniqueIDValue());

	}

	/**
	 * Finds the features related to the feature selected in the map and sends
	 * one query per layer of those features back to the map.
	 */
	public void showRelated() throws RemoteException, MXException {

		// Builds a lookup keyed by each map service's url and holding its name, so the url prefix
		// of a layer url can be turned back into the service name used in layer keys.
		List operationList = new ArrayList();
		Map<String, String> mapserviceNameToUrl = new HashMap<String, String>();
		JSONArray serviceList = (JSONArray)mapConfigurationJson.get("mapservices");
		for (final Iterator iterator = serviceList.iterator(); iterator.hasNext();) {
			JSONObject jsonObject = (JSONObject) iterator.next();
			mapserviceNameToUrl.put((String)jsonObject.get("url"), (String)jsonObject.get("name"));
		}

		// Only records implementing SpatialRelatedMbo can report related features. For anything
		// else, including a null selection, no command is written.
		MboRemote selectedMbo = getSelectedMapFeature();
		if (selectedMbo instanceof SpatialRelatedMbo) {

			// One list of queries per related object name. It is built the first time that name is
			// seen and reused afterwards, so later related records of the same object only add
			// their key values.
			Map<String,List<AddResultsCommand.Query>> queriesByObjectName = new HashMap();

			SpatialRelatedMbo spatialMbo = (SpatialRelatedMbo) selectedMbo;
			Set<MboRemote> relatedFeatures = null;
			MaxMessageCache messageCache = MXServer.getMXServer().getMaxMessageCache();

			// The LABEL parameter fills the related_to_feature message, which becomes the title of
			// the result set.
			String feature_label = JSUtil.htmlEntityDecodeForJSON(clientSession.getRequest().getParameter("LABEL"));            
			String message = messageCache.getMaxMessage("plussmap", "related_to_feature").getMessage(feature_label);

			AddResultsCommand queryFeatureCmd = new AddResultsCommand(message);
			
			// In autolocate mode the selected record is cast to SpatialAutolocateRelatedMbo, so it
			// must implement that interface as well.
			if (checkIfIsAutolocate()) {
				relatedFeatures = ((SpatialAutolocateRelatedMbo) spatialMbo).findAutolocateRelatedFeatures();
			} else {
				relatedFeatures = spatialMbo.findRelatedFeatures();
			}

			for (MboRemote aRelatedMbo : relatedFeatures) {

				List<AddResultsCommand.Query> queries = queriesByObjectName.get(aRelatedMbo.getName());
				if (queries == null) {
					// Object names with no configured layers get no queries, and their related
					// records are skipped.
					List<String> layers = gisObjectToLayers.get(aRelatedMbo.getName());    
					if (layers != null && !layers.isEmpty()) {
						queries = new ArrayList();
						for (String layer : layers) {

							// Splits the layer url at its last slash: for A/B/7, mapname is A/B
							// and layername is 7. The service name found for A/B, say S, then
							// gives the layer key S|7.
							int lastIndexOfSlash = layer.lastIndexOf('/');
							String mapname =  layer.substring(0,lastIndexOfSlash);
							String layername =  layer.substring(lastIndexOfSlash + 1,layer.length());

							String serviceName = mapserviceNameToUrl.get(mapname);
							String layerKey = serviceName + "|" + layername;


							JSONObject layerToMaxObject = (JSONObject)mapConfigurationJson.get("layerToMaximoObject");
							JSONArray keyAttributes = (JSONArray) ((JSONObject)layerToMaxObject.get(layerKey)).get("keyAttrs");

							AddResultsCommand.Query query = queryFeatureCmd.createQuery();
							query.setLayerUrl(layer);
							query.setServiceId(serviceName);
							query.setLayerId(layername);
							// layername must parse as an integer here. The object-id field comes
							// from mapData for that service and layer.
							query.setOidAttr(mapData.layerOid(serviceName, Integer.valueOf(layername)));
							BijectiveMap attrMap =  (BijectiveMap)
									((Map) clientSession.getHttpSession().getAttribute("GIS_ALIASES_MAP")).get(layerKey);

							// Every field is returned, while the key attributes listed under
							// keyAttrs become the GIS attributes to match on.
							query.setOutputFields(new String[] {"*"});
							query.setGisAttrs(JSUtil.fromJSONArray(keyAttributes));
							queries.add(query);
						}

						queriesByObjectName.put( aRelatedMbo.getName(), queries);
					}
				}
				if (queries != null) {
					for (AddResultsCommand.Query query : queries) {
						// For each query, the related record's values of the key attributes are
						// read in order and added as one value tuple. Single quotes are doubled,
						// so O'Neil becomes O''Neil.
						String [] attrs = query.getGisAttrs();
						String [] objectIds = new String[attrs.length];
						for (int i = 0 ; i < attrs.length; i++) {
							objectIds[i] = aRelatedMbo.getString(attrs[i]).replaceAll("\'", "''");
						}
						query.addValue(objectIds);
					}
				}
			}
 
			// All queries share one AddResultsCommand, which is sent as a single operation result.
			operationList.add(queryFeatureCmd);

			setOperationResultCommand(operationList);
		}

	}

	/**
	 * Validate the internal attribute names and convert them into maximo
	 * attribute names.
	 */
	protected String[] internalAttributes(String serviceName, String layerID, String[] gisAttributes)
			throws RemoteException, MXException {
		// Finds the feature class of the layer and the where clause of the relationship between
		// the layer's Maximo object and that feature class. extractColumnMapping turns that clause
		// into Maximo-to-GIS column pairs.
		String featureClass = getFeatureClassFromLayerID(serviceName, layerID);
		String rel = LinkUtil.getGISRelationshipWhereClause((String) ((JSONObject) ((JSONObject) mapConfigurationJson
				.get("layerToMaximoObject")).get(serviceName + "|" + layerID)).get("maximoObject"), featureClass,
				clientSession.getUserInfo());

		BijectiveMap columnMap = LinkUtil.extractColumnMapping(rel);
		List<String> maximoAttributes = new ArrayList<String>(gisAttributes.length);
		// GIS names are upper-cased before the lookup. The first name missing from the mapping
		// aborts the whole conversion with unknown_attr_in_spatial_relationship, naming the
		// feature class, which is wrapped for the user's language when bidi is enabled.
		for (String gisAttr : gisAttributes) {
			gisAttr = gisAttr.toUpperCase();
			if (columnMap.containsValue(gisAttr)) {
				maximoAttributes.add((String) columnMap.rightToLeft(gisAttr));
			} else {
				String[] msgparams = new String[] { featureClass };
				if (BidiUtils.isBidiEnabled()) {
					msgparams[0] = BidiUtils.buildAndPush("", "", msgparams[0], clientSession.getUserInfo()
							.getLangCode());
				}
				throw new MXApplicationException("plussgis", "unknown_attr_in_spatial_relationship", msgparams);
			}
		}

		// The result keeps the input order, so it pairs by position with the posted values.
		return maximoAttributes.toArray(new String[maximoAttributes.size()]);
	}

	/**
	 * Get the data source that holds the results of this map query. Usually a
	 * query results set.
	 */
	public DataBean getResultDataSrc(String controlID) {
		// Resolved once and cached in resultdatasrc; later calls ignore controlID.
		if (resultdatasrc == null) {
			// Inside the go-to-map dialog, results belong to the bean that opened the dialog.
			if (getParent() instanceof PlusSGoToMapDialogBean){
				resultdatasrc = ((PlusSGoToMapDialogBean)getParent()).getOriginatingBean();
			} else {
				// Otherwise the control's resultdatasrc property names a bean in the current app.
				// An empty property means the parent, and no current app gives null.
				DatasrcInstance control = (DatasrcInstance) clientSession.findControl(controlID);
				String resultDataSrc = control.getProperty("resultdatasrc");
				if ((resultDataSrc == null) || (resultDataSrc.length() == 0)) { // if it hasn't been specified
					resultdatasrc = getParent(); // the parent datasource
				} else {
					AppInstance app = clientSession.getCurrentApp();
					resultdatasrc = (app != null) ? app.getDataBean(resultDataSrc) : null;
				}
			}
		}

		return resultdatasrc;
	}

	/**
	 * When a new row is selected in the parent, the current record is sent to
	 * the map; otherwise commands stored in the session are executed.
	 */
	public synchronized void structureChangedEvent(DataBean speaker) {
		// Design mode skips all map work, and only events sent by the parent bean are handled.
		super.structureChangedEvent(speaker);
		if (!clientSession.getDesignmode()) {
			if ((speaker != null) && speaker.equals(parent)) {
				try {
					// A different unique id means the user moved to another row. The id is
					// remembered and, except in the query-filter, auto-select and feature-class
					// modes, the new current record is pushed to the map.
					if (speaker.getUniqueIdValue() != lastKnownUniqueId) {
						lastKnownUniqueId = speaker.getUniqueIdValue();
						if ((gisMode != null) && !gisMode.equals(OpenMapContext.OPEN_MAP_DIALOG_QUERY_FILTER.toString())
								&& ! gisMode.equals(OpenMapContext.OPEN_MAP_DIALOG_FILTER_AUTO_SELECT.toString())
								&& !gisMode.equals(OpenMapContext.OPEN_MAP_DIALOG_FEATURE_CLASS.toString())) {
							// Only process when the dialog is not opening from the query or filter list.
							showCurrentRecord();
							// Flushes what showCurrentRecord queued into this request, so the map
							// receives it with this response.
							processMapCommandQueue();
						}
						if (getLogger().isDebugEnabled()) {
							StringBuffer sb = new StringBuffer("speaker.getCurrentRow()=");
							sb.append(speaker.getCurrentRow());
							sb.append('\n');
							sb.append("lastKnownUniqueId = ");
							sb.append(lastKnownUniqueId);
							getLogger().debug(sb.toString());
						}
					} else { // execute the commands stored in the session, if any
						// The same row again: any commands stored in the HTTP session replace the
						// pending queue and are flushed.
						List<UICommand> cmds = (LinkedList<UICommand>) GISSessionController.retrieveAttribute(clientSession.getHttpSession(), GISSessionController.SessionKeys.STORED_COMMANDS);
						if (cmds != null && !cmds.isEmpty()) {

							if (SpatialLogger.getLogger().isDebugEnabled()) {
								SpatialLogger.getLogger().debug("Cmds were stored in sesssion. Being executed now.");
							}

							mapCommands = cmds;

							processMapCommandQueue();
						}
					}
				} catch (Exception e) {
					getLogger().error(e.getMessage(), e);
				}
			}
			// Set for every event outside design mode, whoever sent it.
			updated = true;

		}
	}

	public void setCurrentSiteID(String currentSiteID) {

		if (this.currentSiteID != currentSiteID)
			siteChanged = true;

		this.currentSiteID = currentSiteID;
	}

	public String getCurrentSiteID() {
		// A null or empty site id falls back to the default site of the parent set's profile; that
		// lookup itself gives null when it fails.
		if (currentSiteID == null || currentSiteID.length() == 0)
			setCurrentSiteID(getProfileInsertSiteID());

		return currentSiteID;
	}

	/**
	 * find the default site from the user profile
	 */
	private String getProfileInsertSiteID() {

		// Remote and Maximo errors are logged and give null instead of propagating.
		String siteid = null;
		try {

			siteid = getParent().getMboSet().getProfile().getDefaultSite();
		} catch (RemoteException re) {
			SpatialLogger.getLogger().error(re);
		} catch (MXException me) {
			SpatialLogger.getLogger().error(me);
		}

		return siteid;
	}

	/** Whether the current record has a feature class. */
	protected boolean isRecordLinked() {
		// A record counts as linked when the parent's current row has a non-null
		// PLUSSFEATURECLASS.
		return getCurrentRecordFeatureClass() != null;
	}

	/**
	 * Get the command showing the current record, or clearing it if the record
	 * is not linked.
	 */
	protected UICommand getShowCurrentRecordCommand() {
		// Linked records get a ShowCurRecCommand carrying the feature class, unique id and id
		// name. Unlinked ones get a ClearCurRecCommand, so the map drops any earlier highlight.
		UICommand cmd;
		if (isRecordLinked()) {
			ShowCurRecCommand showCurRecCmd = new ShowCurRecCommand();
			showCurRecCmd.setFeatureClass(getCurrentRecordFeatureClass());
			showCurRecCmd.setMxId(getCurrentRecordMXID());
			showCurRecCmd.setMxIdName(getMXIDName());
			showCurRecCmd.setLabel(getCurrentRecordLabel());
			showCurRecCmd.setLabel("");
			cmd = showCurRecCmd;
		} else {
			cmd = new ClearCurRecCommand();
		}
		return cmd;
	}

	/**
	 * Returns null when the service|layer key is not configured, and callers pass that null on as
	 * the feature class.
	 */
	protected String getFeatureClassFromLayerID(String serviceId, String layerId) {
		return layersToGisObject.get(serviceId + "|" + layerId);
	}

	protected MboSetRemote getMboSetRemote()throws MXException, RemoteException{
		return super.getMboSetRemote();    	
	}

	/** Getter for the unique id name */
	public String getMboKeyAttr(Integer layerId) {
		try {
			return super.getUniqueIdName();
		} catch (RemoteException e) {
			if (getLogger().isErrorEnabled()) {
				getLogger().error(e.getMessage());
			}
		} catch (MXException e) {
			if (getLogger().isErrorEnabled()) {
				getLogger().error(e.getMessage());
			}
		}

		return null;
	}

	/** Getter for the unique id of the current record */
	public Integer getCurrentRecordMXID() {
		// The parent's unique id wins over this bean's own whenever a parent exists. Values below
		// zero give null; any other value is cast to int, so 5 gives 5.
		try {
			long currentUID = super.getUniqueIdValue();
			if (parent != null) {
				currentUID = parent.getUniqueIdValue();
			}
			return (currentUID > -1) ? (int) currentUID : null;
		} catch (Exception ce) {
			if (getLogger().isErrorEnabled()) {
				getLogger().error(ce.getMessage());
			}
		}

		return null;
	}

	/** Getter for the description of the current record */
	public String getCurrentRecordLabel() {
		// DESCRIPTION of the parent's current record; null when there is no parent, no current
		// record, an empty description or a remote or Maximo error.
		if (parent != null) {
			try {
				return (parent.getMbo() != null && !parent.getMbo().isNull("DESCRIPTION")) ? parent.getMbo().getString(
						"DESCRIPTION") : null;
			} catch (RemoteException ce) {
				if (getLogger().isErrorEnabled()) {
					getLogger().error(ce.getMessage());
				}
			} catch (MXException ce) {
				if (getLogger().isErrorEnabled()) {
					getLogger().error(ce.getMessage());
				}
			}
		}
		return null;
	}

	/** Getter for the feature class of the current record */
	public String getCurrentRecordFeatureClass() {
		// A null here is what makes isRecordLinked false and getShowCurrentRecordCommand choose
		// the clear command.
		if (parent != null) {
			try {
				return (parent.getMbo() != null && !parent.getMbo().isNull("PLUSSFEATURECLASS")) ? parent.getMbo()
						.getString("PLUSSFEATURECLASS") : null;
			} catch (RemoteException ce) {
				if (getLogger().isErrorEnabled()) {
					getLogger().error(ce.getMessage());
				}
			} catch (MXException ce) {
				if (getLogger().isErrorEnabled()) {
					getLogger().error(ce.getMessage());
				}
			}
		}
		return null;
	}

	/**
	 * Only logs; all real setup happens in setupBean.
	 */
	public GISDataBean() {
		if (getLogger().isInfoEnabled()) {
			getLogger().info("GISDataBean instantiated");
		}
	}

	/**
	 * Check whether the current user has access to the given sig option.
	 */
	protected Boolean isSigOptionEnabled(String sigOption) {
		// sigOptionAccessAuthorized throws MXAccessException when access is denied, so reaching
		// the next line means access is granted. The check needs a first record in the app bean's
		// set; without one the answer stays FALSE.
		Boolean isSigOption = Boolean.FALSE;
		try {
			if ((app.getAppBean().getMboSet() != null) && (app.getAppBean().getMboSet().getMbo(0) != null)) {
				app.getAppBean().getMboSet().getMbo(0).sigOptionAccessAuthorized(sigOption);
				isSigOption = Boolean.TRUE;
				if (SpatialLogger.getLogger().isDebugEnabled())
					SpatialLogger.getLogger().debug(sigOption + " Is enabled");

			}
		} catch (MXAccessException e) {
			if (SpatialLogger.getLogger().isDebugEnabled()) {
				SpatialLogger.getLogger().debug(sigOption + " Is disabled");
			}
		} catch (Exception ex) {
			SpatialLogger.getLogger().error(ex.getMessage(), ex);
		}

		return isSigOption;
	}

	/**
	 * Create the configurator for the map. Subclasses may override it.
	 */
	protected MapConfig createMapConfig() {
		return new MapConfig();
	}

	/**
	 * Sets up the map: the sig options, the gis mode and the map configuration
	 * for the parent's mbo.
	 * 
	 * @param session
	 *            the server object managing this
	 */
	public void setupBean(WebClientSession session) {

		// In design mode the method stops after the base setup, leaving the map configuration
		// null.
		super.setupBean(session);

		if (clientSession.getDesignmode())
			return;

			// The sig option results are stored as bean attributes and also passed to the
			// configurator.
			this.setAttribute("PLUSSEDIT", this.isSigOptionEnabled("PLUSSEDIT"));
			this.setAttribute("PLUSSLINKTOOL", this.isSigOptionEnabled("PLUSSLINKTOOL"));

			MapConfig mapConfigurator = createMapConfig();

			Map sigOptionsMap = new HashMap();
			sigOptionsMap.put("PLUSSLINKTOOL", isSigOptionEnabled("PLUSSLINKTOOL"));
			sigOptionsMap.put("PLUSSEDIT", isSigOptionEnabled("PLUSSEDIT"));
			mapConfigurator.setSigOptions(sigOptionsMap);

			JSONObject mapConfigurationJsonObject = null;
			try {
				DataBean parent = getParent();
				String parentName = null;
				if (parent != null) {
					parentName = parent.getMboName();
				}

				// The gismode property of the creating control is the default. The go-to-map
				// dialog overrides it: opened from a feature class field it gives feature-class
				// mode, from an asset-move or location select-more list auto-select mode, and from
				// any other filter list query-filter mode.
				gisMode = this.getCreator().getProperty("gismode");
				if (parent!=null && 
						parent instanceof PlusSGoToMapDialogBean) {
					PlusSGoToMapDialogBean parentDlg = (PlusSGoToMapDialogBean)parent;
					if (parentDlg.isOpeningFromFeatureClassField()) {
						gisMode = OpenMapContext.OPEN_MAP_DIALOG_FEATURE_CLASS.toString();
						mapConfigurator.setFeatureClassToEdit(parentDlg.getFeatureClassValue());
					} else if (parentDlg.getIsOpeningFromFilterList()) {
						DataBean listBean = parentDlg.getOriginatingBean();

						if ((listBean instanceof SelectMoreAssetsMoveBean) || 
								(listBean instanceof SelectMoreLocationsBean)) {
							gisMode = OpenMapContext.OPEN_MAP_DIALOG_FILTER_AUTO_SELECT.toString();
						} else {
							gisMode = OpenMapContext.OPEN_MAP_DIALOG_QUERY_FILTER.toString();
						}
					}

				}

				// A null result means no map is configured for this object. A message box is shown
				// and the configuration stays null.
				mapData = mapConfigurator.getMapConfiguration(clientSession, parentName, gisMode);

				if (null == mapData) {
					clientSession.showMessageBox(new MXApplicationException("pluss", "no_map"));
					return;
				} else {
					mapConfigurationJsonObject = mapData.mapConf;
				}

				// Copies the lookup maps out of mapData; gisObjectToLayerInfos is not filled here.
				gisObjectToLayers = mapData.gisObjectToLayers;
				maxObjectToLayerInfos = mapData.maxObjectToLayers;
				layersToGisObject = mapData.layersToGisObject;
			} catch (RemoteException re) {
				SpatialLogger.getLogger().error(re);
				clientSession.showMessageBox(new MXApplicationException("system", "remoteexception"));
			} catch (MXException me) {
				SpatialLogger.getLogger().error(me);
				// Errors from a group starting with pluss are shown as they are; any other
				// MXException is replaced by identify_no_mapservice. After a RemoteException the
				// method does not return and goes on to store a null configuration.
				if (me.getErrorGroup().startsWith("pluss"))
					clientSession.showMessageBox(me);
				else
					clientSession.showMessageBox(new MXApplicationException("plussmap", "identify_no_mapservice"));

				return;
			}
			// Assigned last, so any earlier failure leaves mapConfigurationJson null.
			mapConfigurationJson = mapConfigurationJsonObject;

			return;
	}

	public void prepareQueryRegion() throws RemoteException, MXException {

		// Runs only in auto-select mode, as recorded under gisMode in the configuration; every
		// other mode returns at once.
		String gisModeName = (String) mapConfigurationJson.get("gisMode");
		
		if (!OpenMapContext.OPEN_MAP_DIALOG_FILTER_AUTO_SELECT.toString().equals(gisModeName)) {
			return;
		}
		// Uses the app's main record, which needs a feature class; the SPATIAL_ relationship from
		// the record's object to that feature class is then fetched from MAXRELATIONSHIP.
		final MboRemote mbo = app.getDataBean().getMbo();
		if (mbo != null) {
			if (!mbo.isNull("PLUSSFEATURECLASS")) {
				String featureClassValue = mbo.getString("PLUSSFEATURECLASS");

				 MboSetRemote maxrelMboSet = MXServer.getMXServer().getMboSet("MAXRELATIONSHIP", mbo.getUserInfo());

				maxrelMboSet.setQbe(new String[] { "PARENT", "NAME" }, new String[] { mbo.getName(),
						"SPATIAL_" + featureClassValue });
				maxrelMboSet.setQbeExactMatch(true);	

				maxrelMboSet.reset();
				MboRemote maxrelMbo = maxrelMboSet.moveFirst();

				// The relationship's where clause yields the Maximo-to-GIS column pairs.
				BijectiveMap attributesMap = LinkUtil.extractColumnMapping(maxrelMbo.getString("WHERECLAUSE"));

				Map<String,String> queryParams = new HashMap<String,String>();
				// Each key attribute of the app bean is mapped to its GIS column, retrying with
				// the lower-case name when the exact name is absent, and the record's value is
				// stored under that column. For example, key ASSETNUM mapped to facilityid with
				// value 1001 gives facilityid=1001.
				for(String keyAttr: app.getDataBean().getKeyAttributes()){
					if (attributesMap.get(keyAttr) != null){
						queryParams.put((String)attributesMap.get(keyAttr), mbo.getString(keyAttr) );
					} else {
						queryParams.put((String)attributesMap.get(keyAttr.toLowerCase()), mbo.getString(keyAttr));
					}
				}

				// Input layers are those drawing the record's feature class; final layers are the
				// visible layers of the parent's object. When the parent's object has no layers,
				// no command is sent.
				List<String> inputLayers = gisObjectToLayers.get(featureClassValue);
				
				List<String> finalLayers = new LinkedList<String>();

				List<LayerInfo> maximoMapLayers = maxObjectToLayerInfos.get(getParent().getMboName());			
				if(maximoMapLayers != null)  {
					for (LayerInfo info: maximoMapLayers) {
						if (mapData.isLayerVisible(info)){
							finalLayers.add(info.getLayerUrl());
						}
					}
					QueryRegionCommand queryRegion = new QueryRegionCommand();		

					queryRegion.setInputLayerUrl(inputLayers);
					queryRegion.setInputQbe(queryParams);
					queryRegion.setFinalLayerUrls(finalLayers);

					addMapCommand(queryRegion);

					// Flushes the query region command into this response.
					processMapCommandQueue();
				}

			}
		}

	}

	/**
	 * Set whether the results of the given layer are to be shown.
	 */
	public void setShowMaximoResults(Integer layerId, boolean showQueryResults) {

		showQueryResultsMap.put(layerId, showQueryResults);
	}

	/**
	 * Should you return results from this layer? Defaults to true.
	 */
	public boolean isShowMaximoResults(Integer layerId) {
		final Boolean result = (Boolean) showQueryResultsMap.get(layerId);
		if (result != null) {
			return result.booleanValue();
		}

		return true;
	}

	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

	/** Setter for Property "attribute" */
	public void setAttribute(String property, Object value) {
		// Attributes live only in mapScopeMap, which close clears.
		mapScopeMap.put(property, value);
	}

	/** Getter for Property "attribute" */
	public Object getAttribute(String property) {
		return mapScopeMap.get(property);
	}

	public Iterator getAttributeNames() {
		return mapScopeMap.keySet().iterator();
	}

	/**
	 * Returns the live map, so changes made by callers change this bean's attributes.
	 */
	public Map getAttributeMap() {
		return mapScopeMap;
	}

	/** Getter for the MX id name of the current mbo */
	public String getMXIDName() {
		try {
			// Uses this bean's own current record, and getMxIdName falls back to the parent's
			// record when there is none.
			return getMxIdName(getMbo(), parent);
		} catch (Exception ce) {
			if (getLogger().isErrorEnabled()) {
				getLogger().error(ce.getMessage());
			}
		}

		return null;
	}

	public String getMxIdName(MboRemote mbo, DataBean parentDataBean) {
		try {

			MboRemote currentMbo = mbo;

			// Without its own record, the parent's getMboOrZombie supplies one.
			if (currentMbo == null && parentDataBean != null) {
				currentMbo = parentDataBean.getMboOrZombie();

			}

			if (currentMbo == null) {
				if (SpatialLogger.getLogger().isErrorEnabled()) {
					SpatialLogger.getLogger().error("ERROR: Cannot find current mbo");
				}
				return "";
			}

			// Prefixes MX to the upper-cased unique id name, so workorderid gives MXWORKORDERID.
			// No record gives an empty string, and an error gives null.
			return "MX" + currentMbo.getUniqueIDName().toUpperCase();

		} catch (Exception e) {
			SpatialLogger.getLogger().error(e.getMessage());
			return null;
		}
	}

	/**
	 * Check for mbo data linked to this layer.
	 */
	public boolean isMaximoLayer(Integer layerID) {
		return layerMboMap.get(layerID) != null;
	}

	/**
	 * Single select is never allowed.
	 */
	public boolean isAllowSingleSelect(Integer layerId) {
		return false;
	}

	/**
	 * The Maximo table registered for this layer.
	 */
	public String getMaximoTable(Integer layerID) {
		return (String) layerMboMap.get(layerID);
	}

	/**
	 * Converts a <code>long</code> to an <code>Integer</code>; the value may
	 * be truncated.
	 */
	private Integer getInteger(long l) {
		return Long.valueOf(l).intValue();
	}

	public synchronized void close() {
		// After the base close, the attribute map and commandQueue are cleared; mapCommands is
		// left as it is.
		super.close();
		mapScopeMap.clear();
		commandQueue.clear();
	}

	/**
	 * Get the Locale object from the client session object related with the
	 * current GISDataBean instance
	 */
	public Locale getLocale() {
		return clientSession.getLocale();
	}

	/**
	 * get the MAX Var PLUSSGISMAX and pass that back to the JavaScript
	 */
	public int getMaxRecordSize() throws RemoteException, MXException {

		// Reads the PLUSSGISMAX system variable as an int, with no organization or site qualifier.
		MaxVarServiceRemote masterService = (MaxVarServiceRemote) clientSession.getMXSession().lookup("MAXVARS");

		return masterService.getInt("PLUSSGISMAX", null);
	}

	/**
	 * 
	 * Throws an MXApplicationException built from the attributes stored in
	 * this bean
	 * 
	 * <br/>
	 * <b>ErrorGroup</b> <br/>
	 * represents the message group <br/>
	 * <br/>
	 * <b>ErrorMessage</b> <br/>
	 * represents an error message string <br/>
	 * <br/>
	 * <b>ErrorMessageParameters</b> <br/>
	 * represents the message parameters
	 * 
	 */
	public int gisException() throws MXException, RemoteException {

		// handle MXApplicationException messages

		String[] messagePrms = (String[]) getAttribute("ErrorMessageParameters");

		// The parameters are cleared as soon as they are read, so a stale parameter list cannot
		// attach to a later error; ErrorGroup and ErrorMessage are kept.
		setAttribute("ErrorMessageParameters", null);

		String messageGroup = (String) getAttribute("ErrorGroup");

		if (messageGroup == null) {
			messageGroup = "system"; // default
		}

		String messageStr = (String) getAttribute("ErrorMessage");

		if (messageStr == null) {
			messageStr = "unknownerror"; // default
		}

		// Both branches throw, so the method never returns a value.
		if (messagePrms == null) {
			throw new MXApplicationException(messageGroup, messageStr);
		} else {
			throw new MXApplicationException(messageGroup, messageStr, messagePrms);
		}
	}

	/**
	 * 
	 * Shows the message given in the request parameters to the user
	 */
	public int gisMxMessage() throws MXException, RemoteException {

		// Unlike gisException, the group, key and parameters come from request parameters. The
		// parameters are split with the configured separator, and empty values fall back to system
		// and unknownerror.
		String elementSeparatorRegex = (String) mapConfigurationJson.get("elementSeparatorRegex");

		String messageGroup = clientSession.getRequest().getParameter("ErrorGroup");

		if (messageGroup == null || messageGroup.length() == 0) {
			messageGroup = "system"; // default
		}

		String messageStr = clientSession.getRequest().getParameter("ErrorMessage");

		if (messageStr == null || messageStr.length() == 0) {
			messageStr = "unknownerror"; // default
		}

		String[] messagePrms = null;

		String messagePrmsStr = clientSession.getRequest().getParameter("ErrorMessageParameters");

		if (!(messagePrmsStr == null || messagePrmsStr.length() == 0)) {
			messagePrms = messagePrmsStr.split(elementSeparatorRegex);
		}

		WebClientEvent ev = clientSession.getCurrentEvent();

		// The message box is tied to the current event.
		clientSession.showMessageBox(ev, messageGroup, messageStr, messagePrms);

		return 1;

	}

	/**
	 * Get the record identifier for a Maximo record.
	 */
	public String getPrimaryKey(MboRemote mbo) throws MXException, RemoteException {
		// Used as the second message parameter in already_linked and link_removed.
		return mbo.getRecordIdentifer();
	}

	/**
	 * Queues a load query command for the given layer and sets the web client
	 * callback for it.
	 */
	public synchronized void loadQuery(int layerId, String queryData, String mapQueryName) {

		// The command goes into commandQueue, which is separate from mapCommands. The request
		// attributes name the script callback loadQueryAttributesCallBack and its arguments.
		LoadQueryCommand loadQueryCommand = new LoadQueryCommand();
		loadQueryCommand.setLayerId(layerId);
		loadQueryCommand.setQuery(queryData);
		loadQueryCommand.setMapName(mapQueryName);

		commandQueue.add(loadQueryCommand);

		// send the method in the web client to call
		clientSession.getRequest().setAttribute("gisMethodName", "loadQueryAttributesCallBack");

		// Builds 1| followed by the three values, each wrapped in escaped single quotes: layer 3,
		// query a=1 and map m give 1|\'3\',\'a=1\',\'m\'.
		clientSession.getRequest().setAttribute("gisParams",
				"1|\\'" + layerId + "\\'," + "\\'" + queryData + "\\'," + "\\'" + mapQueryName + "\\'");

	}

	/**
	 * Get the actions that are currently available in this bean.
	 */
	public HashMap<String, String> getShowRelatedActions() {
		// The base behaviour offers no show-related actions.
		return new HashMap<String, String>();
	}

	/**
	 * Get the records related by the given <code>action</code>.
	 */
	public HashMap getRelatedRecords(ShowRelatedAction action) throws MXException, RemoteException {
		return null;
	}

	public String getRelatedRecordsUID(ShowRelatedAction action) {
		return null;
	}

	/**
	 * Highlights on the map the records related to a record: request parameters ACTION (a name
	 * of getShowRelatedActions) and UNIQUEID (the record's unique id).
	 */
	public void showRelatedRecords() throws MXException, RemoteException {
		ServletRequest request = clientSession.getRequest();
		// Both parameters go unchecked to ShowRelatedAction, together with this bean and the
		// session; execute does the work.
		new ShowRelatedAction(this, request.getParameter("ACTION"), request.getParameter("UNIQUEID"), clientSession).execute();
	}

	/**
	 * Get the caller data to pass out to the ShowRelated Actions.
	 */
	public HashMap<String, String> getCallerData(String name) throws MXException, RemoteException {
		return null;
	}

	/** Get the Logger for this bean. */
	public MXLogger getLogger() {
		return SpatialLogger.getLogger();
	}

	public String getAppName() {
		return "MX";
	}

		
	/**
	 * Returns the nofeatureclass error without throwing it; throwing is left to the caller.
	 */
	public MXApplicationException getNoFeatureClassException() throws RemoteException, MXException {
		return new MXApplicationException("plussgis", "nofeatureclass");
	}




	/**
	 * Locates the mbo with the corresponding primary key (objectid)
	 * 
	 * @param featureClass
	 * @param pk
	 * @return
	 * @throws RemoteException
	 * @throws MXException
	 */
	private MboRemote findGisEntity(String featureClass, String pk, WebClientSession clientSession, MXTransaction tx)
			throws RemoteException, MXException {
		// OBJECTID=:1 is formatted with pk bound through the feature class's OBJECTID attribute.
		// The caller's transaction, when given, is attached to the set so the found record saves
		// together with the Maximo record.
		SqlFormat sqf = new SqlFormat(parent.getMbo(), "OBJECTID=:1");
		sqf.setObject(1, featureClass, "OBJECTID", pk);

		MboSetRemote gisMboSet = MXServer.getMXServer().getMboSet(featureClass, clientSession.getUserInfo());
		gisMboSet.setWhere(sqf.format());
		gisMboSet.reset();
		if (tx != null) {
			gisMboSet.setMXTransaction(tx);
		}

		return gisMboSet.moveFirst();
	}

	private MboRemote findGisEntity(String entity, String attr1, String att1Val, String attr2, String att2Val,
			WebClientSession clientSession, MXTransaction tx) throws RemoteException, MXException {
		// Exact QBE on two attribute-value pairs; returns the first match or null.
		MboSetRemote gisMboSet = MXServer.getMXServer().getMboSet(entity, clientSession.getUserInfo());
		gisMboSet.setQbe(attr1, att1Val);
		gisMboSet.setQbe(attr2, att2Val);
		gisMboSet.setQbeExactMatch(true);
		gisMboSet.reset();
		if (tx != null) {
			gisMboSet.setMXTransaction(tx);
		}

		return gisMboSet.moveFirst();
	}

	public int unLinkIt() throws MXException, RemoteException {
		try {
			// Two paths. If the posted OBJECTID is the feature the parent record is already linked
			// to, that record is unlinked and the map is told to clear its highlight. Otherwise
			// the feature is found by OBJECTID, the Maximo record pointing at it through the
			// relationship columns is unlinked, and a link_removed message names it.
			final HttpServletRequest request = clientSession.getRequest();
			final String objectId = request.getParameter("OBJECTID");
			String layerId = request.getParameter("LAYERID");
			String layerServiceName = request.getParameter("MAPSERVICENAME");
			String featureClass = getFeatureClassFromLayerID(layerServiceName, layerId);
			MboRemote maxMbo = parent.getMbo();

			MboRemote linkedMbo = LinkUtil.getLinkedGISMbo(maxMbo);

			boolean linkRemoved = false;

			List<UICommand> commands = new ArrayList<UICommand>();

			// OBJECTID values are compared as integers.
			if (linkedMbo != null
					&& linkedMbo.getInt("OBJECTID") == Integer.parseInt(objectId)) {
				ClearCurRecCommand clearCmd = new ClearCurRecCommand();
				commands.add(clearCmd);
			} else {
				MboRemote gisMbo = findGisEntity(featureClass, objectId, clientSession, maxMbo.getMXTransaction());
				if (gisMbo == null) {
					throw new MaximoLinkingException(featureClass + " with objectid=" + objectId + " not found.");
				}

				maxMbo = findMaximoEntity(gisMbo, featureClass, clientSession, maxMbo.getMXTransaction());
				if (maxMbo == null) {
					throw new MaximoLinkingException(featureClass + " with objectid=" + objectId + " is not linked.");
				}
				linkRemoved = true;
			}

			// Unlinking means nulling PLUSSFEATURECLASS on whichever record was chosen, then
			// saving through the parent bean and refreshing its table.
			maxMbo.setValueNull("PLUSSFEATURECLASS");

			parent.save();
			parent.refreshTable();

			if (linkRemoved) {
				DisplayMessageCommand removedCmd = new DisplayMessageCommand();
				removedCmd.setMessageGroup("plussgis");
				removedCmd.setMessageParams(new String[] { maxMbo.getName(), getPrimaryKey(maxMbo) });
				removedCmd.setMessageKey("link_removed");
				commands.add(removedCmd);
			}
			setOperationResultCommand(commands);

			// Returns 2 once the commands are written; both failure paths show failed_to_delink
			// and return 1.
			return 2;
		} catch (MXException e) {
			WebClientEvent event = clientSession.getCurrentEvent();
			clientSession.showMessageBox(event, "plussgis", "failed_to_delink", new String[] {});
		} catch (MaximoLinkingException e) {
			WebClientEvent event = clientSession.getCurrentEvent();
			clientSession.showMessageBox(event, "plussgis", "failed_to_delink", new String[] {});
		}
		return 1;
	}

	private MboRemote findMaximoEntity(MboRemote gisMbo, String featureClass, WebClientSession clientSession,
			MXTransaction tx) throws RemoteException, MXException {
		// Builds an exact QBE on the parent's object from every mapped column pair, taking each
		// Maximo attribute's value from the feature's matching column. For example, the pair
		// ASSETNUM to FACILITYID with feature value 77 sets ASSETNUM=77; the first match is
		// returned.
		String mboName = parent.getMboSet().getName();
		UserInfo ui = clientSession.getUserInfo();
		MboSetRemote maxMboSet = MXServer.getMXServer().getMboSet(mboName, ui);
		BijectiveMap attributesMap = LinkUtil.extractColumnMapping(LinkUtil.getGISRelationshipWhereClause(mboName,
				featureClass, ui));
		for (Map.Entry entry : (Set<Map.Entry>) attributesMap.entrySet()) {
			// a feature with an empty key is linked to no record; an empty QBE would match them all
			if (gisMbo.isNull((String) entry.getValue()))
				return null;
			maxMboSet.setQbe((String) entry.getKey(), gisMbo.getString((String) entry.getValue()));
		}
		maxMboSet.setQbeExactMatch(true);
		maxMboSet.reset();
		if (tx != null) {
			maxMboSet.setMXTransaction(tx);
		}
		return maxMboSet.moveFirst();
	}

	public int saveLastExtent() throws MXException, RemoteException {
		// The decoded extent is stored in the session under LASTEXTENT plus the current site id,
		// so each site keeps its own extent; getMapConfiguration reads it back as initialExtent.
		final String lastExtent = JSUtil.htmlEntityDecodeForJSON(clientSession.getRequest().getParameter("LAST_EXTENT"));

		if (SpatialLogger.getLogger().isDebugEnabled()) {
			SpatialLogger.getLogger().debug("Saving last extent " + lastExtent);
			SpatialLogger.getLogger().debug("Using session key: " + getLastExtentSessionKey());
		}

		GISSessionController.setAttribute(clientSession.getHttpSession(), getLastExtentSessionKey(), lastExtent);
		return 1;
	}
	
	public int lookupResults() throws MXException, RemoteException {
		// The posted KEY list is split with the configured separator and handed, with the filter
		// attribute name, to the go-to-map dialog; outside that dialog the values are dropped.
		String elementSeparatorRegex = (String) mapConfigurationJson.get("elementSeparatorRegex");
		final HttpServletRequest request = clientSession.getRequest();
		final String keyValues = request.getParameter("KEY");
		final String[] objectIds = keyValues.split(elementSeparatorRegex);
		String gisAttributeName = request.getParameter("FILTERATTR");
		if (parent != null && parent instanceof PlusSGoToMapDialogBean) {
			
			PlusSGoToMapDialogBean dlg = (PlusSGoToMapDialogBean)parent;
			dlg.setReturnedListIdsFromMapResults(objectIds,gisAttributeName );
			
		}
		return 1;
	}

	public int linkIt() throws MXException, RemoteException {
		final HttpServletRequest request = clientSession.getRequest();
		final String objectId = request.getParameter("OBJECTID");
		String layerId = request.getParameter("LAYERID");
		String layerServiceName = request.getParameter("MAPSERVICENAME");
		String featureClass = getFeatureClassFromLayerID(layerServiceName, layerId);

		final MboRemote linkedMbo = LinkUtil.getLinkedGISMbo(parent.getMbo());

		// Linking is refused with already_linked when the parent record already has a linked
		// feature; the message shows the object name and the record identifier, wrapped for bidi
		// when enabled.
		if (linkedMbo != null) {
			String[] params = new String[] { parent.getMboName(), getPrimaryKey(parent.getMbo()) };
			if (BidiUtils.isBidiEnabled()) {
				String langCode = clientSession.getUserInfo().getLangCode();
				params[0] = BidiUtils.buildAndPush("", "", params[0], langCode);
				params[1] = BidiUtils.buildAndPush("", "", params[1], langCode);
			}
			throw new MXApplicationException("plussgis", "already_linked", params);
		}

		// The object-id field is looked up per layer in mapData, and the posted value is bound
		// through SqlFormat against the feature class so it is formatted for that field.
		String objectIdName = mapData.layerOid(layerServiceName, layerId); 
		final String query = objectIdName + "=:1";
		final SqlFormat sqf = new SqlFormat(parent.getMbo(), query);
		sqf.setObject(1, featureClass, objectIdName, objectId);

		// The feature set comes from the parent record under the relationship name $PLUSSFEATURE
		// and joins the record's transaction, so the link and the record save together.
		final MboSetRemote gisMboSet = parent.getMbo().getMboSet("$PLUSSFEATURE", featureClass, sqf.format());
		gisMboSet.setMXTransaction(parent.getMbo().getMXTransaction());

		final MboRemote gisMbo = gisMboSet.moveFirst();

		if (gisMbo == null) {
			SpatialLogger.getLogger().error(
					"Linking failed. Mbo for objectId:'" + objectId + "' and featureclass='" + featureClass
					+ "' cannot be found.");
			String[] params = new String[] { parent.getMboName(), objectId };
			if (BidiUtils.isBidiEnabled()) {
				String langCode = clientSession.getUserInfo().getLangCode();
				params[0] = BidiUtils.buildAndPush("", "", params[0], langCode);
				params[1] = BidiUtils.buildAndPush("", "", params[1], langCode);
			}
			throw new MXApplicationException("plussgis", "no_linkable_entity_found", params);
		}

		// When linking fails, the feature set leaves the transaction before the error is rethrown,
		// so the feature is not saved with the record.
		try {
			LinkUtil.linkFeature(gisMbo, parent.getMbo());
		} catch (MXException e) {
			gisMboSet.setMXTransaction(null);
			throw e;
		}

		// After linking, the record stores the feature class and PLUSSISGIS true, is saved and
		// refreshed, and the map then gets a show-current command for the feature class's layers
		// with the feature's key columns.
		parent.getMbo().setValue("PLUSSFEATURECLASS", featureClass);
		parent.getMbo().setValue("PLUSSISGIS", true);

		parent.save();

		parent.refreshTable();

		List<UICommand> commands = new ArrayList<UICommand>();
		if (gisMbo != null) {

			ShowCurRecCommand showCurCommand = new ShowCurRecCommand();
			showCurCommand.setLayers(gisObjectToLayers.get(featureClass));
			setShowCurrentCommandAttributes(showCurCommand, gisMbo);
			commands.add(showCurCommand);
		}

		setOperationResultCommand(commands);

		return 2;
	}

	/**
	 * Wraps the commands as operation operationResult with params.subOperations holding each
	 * command's JSON in list order; an empty list gives an empty array.
	 */
	public static JSONObject convertOperationList2JsonObject(List<UICommand> commands) {
		JSONObject result = new JSONObject();
		result.put("operation", "operationResult");
		JSONArray operationsList = new JSONArray(commands.size());
		for (UICommand cmd : commands) {
			operationsList.add(cmd.toJson());
		}

		JSONObject params = new JSONObject();
		params.put("subOperations", operationsList);

		result.put("params", params);
		return result;
	}

	protected void setOperationResultCommand(List commands) throws MXApplicationException {
		// Overwrites any gisJsonCommand already set on this request, so the last writer wins.
		clientSession.getRequest().setAttribute("gisJsonCommand", convertOperationList2JsonObject(commands).toString());
	}

	private ShowCurRecCommand getShowCurCommand() throws RemoteException, MXException {
		// Null when there is no parent or no current parent record.
		if (parent != null && parent.getMbo() != null) {
			return getShowCurCommand(parent.getMbo());
		}
		return null;
	}

	private ShowCurRecCommand getShowCurCommand(MboRemote thisMbo) throws RemoteException, MXException {
		ShowCurRecCommand showCurCmd = null;
		// Null when the record has no feature class or when setupBean never filled
		// gisObjectToLayers.
		if (!thisMbo.isNull("PLUSSFEATURECLASS")) {
			String featureClass = thisMbo.getString("PLUSSFEATURECLASS");
			showCurCmd = new ShowCurRecCommand();
			if (gisObjectToLayers != null) {
				showCurCmd.setLayers(gisObjectToLayers.get(featureClass));
				setShowCurrentCommandAttributes(thisMbo, showCurCmd, featureClass);
				return showCurCmd;
			}
		}
		return null;
	}

	/*
	 * Maps feature class name to the column mapping between the mbo and the
	 * feature class.
	 */
	private Map<String, Map> featureClassMappingCache = new HashMap<String, Map>();

	/**
	 * Fills the column names with the feature class's GIS columns and the values with the record's
	 * matching Maximo attributes. The Maximo-to-GIS mapping comes from the SPATIAL_ relationship
	 * of the record's object to the feature class and is cached per feature class in
	 * featureClassMappingCache.
	 */
	public void setShowCurrentCommandAttributes(MboRemote mbo, ShowCurRecCommand command, String featureClass) throws MXException, RemoteException {

		Map<String, String> columnsMap = featureClassMappingCache.get(featureClass);
		if (columnsMap == null) {
			
			MboSetRemote relationshipSet = MXServer.getMXServer().getMboSet("MAXRELATIONSHIP", mbo.getUserInfo());
			relationshipSet.setQbe(new String[] { "PARENT", "NAME" }, new String[] { mbo.getName(),
					"SPATIAL_" + featureClass });

			relationshipSet.setQbeExactMatch(true);			

			relationshipSet.reset();
			MboRemote relationship = relationshipSet.moveFirst();

			// Without the relationship an error is logged and the command is left without columns.
			if (null == relationship) {
				SpatialLogger.getLogger().error(
						"Check if relationship called SPATIAL_" + featureClass + " with child " + featureClass
						+ " is created according to documentation.");
				return;
			}

			
			String whereClause = relationship.getString("WHERECLAUSE");
			columnsMap = LinkUtil.extractColumnMapping(whereClause);
			// for the next time around
			featureClassMappingCache.put(featureClass, columnsMap);
		}

		// get the linking attributes
		String[] keys = new String[columnsMap.size()];
		String[] values = new String[columnsMap.size()];
		int counter = 0;
		// Keys and values are copied in one pass over the entries, so names and values stay
		// aligned by index.
		for (Map.Entry<String, String> entry : columnsMap.entrySet()) {
			keys[counter] = entry.getKey();
			values[counter] = entry.getValue();
			counter++;
		}

		// get the attribute names from the map
		command.setColumnNames(values);
		// now set their values
		String colVals[] = new String[columnsMap.size()];
		// Values are read from the Maximo record under the Maximo names: the pair ASSETNUM to
		// FACILITYID sends column FACILITYID with the record's ASSETNUM.
		for (int i = 0; i < columnsMap.size(); i++) {
			colVals[i] = mbo.getString(keys[i]);
		}
		command.setColumnValues(colVals);
	}


	private static final String MAPCTXKEY = "MAPCTXKEY";

	/**
	 * Shows the current record in the map.
	 */
	public void showCurrentRecordFromMap() throws RemoteException, MXException {

		showCurrentRecord();

		// send the command
		processMapCommandQueue();
	}

	public void showCurrentRecord() throws RemoteException, MXException { 
		// Does nothing when gisMode is null or is query-filter or auto-select. A linked record
		// queues a show command, an unlinked autolocatable record writes its autolocate commands
		// straight to the request, and anything else queues a clear command.
		if (gisMode != null && !gisMode.equals(OpenMapContext.OPEN_MAP_DIALOG_QUERY_FILTER.toString())
				&& ! gisMode.equals(OpenMapContext.OPEN_MAP_DIALOG_FILTER_AUTO_SELECT.toString())) {
			boolean processed = false;
			ShowCurRecCommand cmd = getShowCurCommand();
			if (cmd != null) {
				addMapCommand(cmd);
				processed = true;
			} else {
				MboRemote mbo = null;
				if (parent != null) {
					mbo = parent.getMbo();
				}
				if (parent != null && mbo != null) {
					if (mbo instanceof SpatialAutolocatableMbo) {
						MboRemote autolocateEntity = ((SpatialAutolocatableMbo) mbo).getAutolocateEntity();

						// This path writes gisJsonCommand directly instead of queueing, so a later
						// processMapCommandQueue that holds queued commands replaces it.
						createShowCurrentAutolocateCommand(autolocateEntity, mbo);
						processed = true;
					}	
				} 
			}
			if (!processed) {
				addMapCommand(new ClearCurRecCommand());
			}
		} 
	}

	private void setShowCurrentCommandAttributes(ShowCurRecCommand showCurRecCmd, MboRemote linkedRecord)
			throws MXException, RemoteException {
		// Reads the column names from the relationship between the parent's current record and the
		// linked record's object.
		setShowCurrentCommandAttributes(parent.getMbo(), showCurRecCmd, linkedRecord);
	}

	/**
	 * The GIS column names come from the relationship SPATIAL_ plus the linked record's name, and
	 * the values are read from the linked GIS record itself, unlike the feature-class overload,
	 * which reads the Maximo record. A null linkedRecord leaves the command unchanged.
	 */
	public static void setShowCurrentCommandAttributes(MboRemote mbo, ShowCurRecCommand showCurRecCmd, MboRemote linkedRecord)
			throws MXException, RemoteException {
		if (linkedRecord != null) {
			MboSetRemote relationshipSet = MXServer.getMXServer().getMboSet("MAXRELATIONSHIP", mbo.getUserInfo());
			relationshipSet.setQbe(new String[] { "PARENT", "NAME" }, new String[] { mbo.getName(),
					"SPATIAL_" + linkedRecord.getName() });

			relationshipSet.setQbeExactMatch(true);
			relationshipSet.reset();
			MboRemote relationship = relationshipSet.moveFirst(); // could be more than 1

			String whereClause = relationship.getString("WHERECLAUSE");
			Map columnsMap = LinkUtil.extractColumnMapping(whereClause);
			// get the attribute names from the map
			String keys[] = (String[]) columnsMap.values().toArray(new String[0]);
			showCurRecCmd.setColumnNames(keys);
			// now set their values

			String colVals[] = new String[showCurRecCmd.getColumnNames().length];
			for (int i = 0; i < showCurRecCmd.getColumnNames().length; i++) {
				colVals[i] = linkedRecord.getString(showCurRecCmd.getColumnNames()[i]);
			}
			showCurRecCmd.setColumnValues(colVals);
		}
	}

	/**
	 * Sets a command to be executed in the JS side in the GIS framework.
	 * 
	 * @param command
	 * @throws MXApplicationException
	 */
	@Deprecated
	protected void setCommandToExecuteInGIS(WebClientSession session, UICommand command)
			throws MXApplicationException {
		// Both queues the command and writes it to the request at once.
		addMapCommand(command);
		session.getRequest().setAttribute("gisJsonCommand", command.toJson());
	}

	protected void addMapCommand(UICommand command) {
		// The list is created lazily; commands keep insertion order until processMapCommandQueue
		// flushes them.
		if (mapCommands == null) {
			mapCommands = new LinkedList<UICommand>();
		}

		mapCommands.add(command);
	}

	public void processMapCommandQueue() throws MXApplicationException {
		if (mapCommands != null) {
			// Several commands go out wrapped in one operation result; a single command is sent as
			// its own JSON. Either way the queue is reset to null, so nothing is sent twice.
			if (mapCommands.size() > 1) {
				setOperationResultCommand(mapCommands);
			} else {
				UICommand cmd = mapCommands.get(0);
				clientSession.getRequest().setAttribute("gisJsonCommand", cmd.toJson());
			}

			mapCommands = null;
		}
	}

	private String getLastExtentSessionKey() {
		try {
			// Site S1 gives the key LASTEXTENTS1; on error the bare LASTEXTENT key is used.
			return GISSessionController.SessionKeys.LASTEXTENT.name() + getCurrentSiteID();
		} catch (Exception e) {
			SpatialLogger.getLogger().error("Cannot get the site id saving last extent.", e);
			return GISSessionController.SessionKeys.LASTEXTENT.name();
		}
	}

	public String getMapConfiguration() throws RemoteException, MXException {
		// Publishes the extent key in the HTTP session, then writes per-request values into the
		// shared configuration object: last extent, proxy flag, help url, filter-list flag and the
		// map context block. The same JSONObject is changed in place on each call.
		clientSession.getHttpSession().setAttribute("LAST_EXTENT_SESSION_KEY", getLastExtentSessionKey());
		String lastExtent = (String) GISSessionController.getAttribute(clientSession.getHttpSession(),
				getLastExtentSessionKey());
		if (mapConfigurationJson != null) {
			if (lastExtent != null) {
				mapConfigurationJson.put("initialExtent", lastExtent);
			}

			mapConfigurationJson.put("alwaysUseProxy", MapUtil.getAlwaysUseProxyProperty());

			mapConfigurationJson.put("helpUrl", getMapHelpUrl());

			boolean openingFromList = false;
			DataBean parent = getParent();
			if (parent instanceof PlusSGoToMapDialogBean) {
				PlusSGoToMapDialogBean parentDlg = (PlusSGoToMapDialogBean) parent;
				Boolean opening = parentDlg.getIsOpeningFromFilterList();
				if (opening != null && opening.booleanValue()) {
					openingFromList = true;
				}
			}
			((JSONObject) mapConfigurationJson.get("mapInfo")).put("openingFromFilterList", openingFromList);
			JSONObject plussContextObject = new JSONObject();
			// With persistence enabled, the context carries a counter that rises on each call, the
			// bean id, an object context id of currentBeanMbo_siteID and a global id equal to the
			// site id, plus any saved contexts found in the session under those ids.
			if (!MapUtil.isMapPersistenceDisabled()) {
				plussContextObject.put("enabled", true);
				plussContextObject.put("counter", getMapContextCounter());
				plussContextObject.put("appName", id);

				JSONObject mapInfo = (JSONObject) (mapConfigurationJson.get("mapInfo"));
				String contextForAppId = mapInfo.get("currentBeanMbo") + "_" + mapInfo.get("siteID");
				plussContextObject.put("mboContextId", contextForAppId);

				String globalContextId = (String) mapInfo.get("siteID");
				plussContextObject.put("globalContextId", globalContextId);

				plussContextObject.put("context", "{}");
				Map<String, String> plussContext = (Map<String, String>) GISSessionController.getAttribute(clientSession.getHttpSession(),
						GISSessionController.SessionKeys.MAP_CONTEXT);
				if (plussContext != null) {
					plussContextObject.put("mboContext", plussContext.get(contextForAppId));
					plussContextObject.put("globalContext", plussContext.get(globalContextId));
				}
			} else {
				plussContextObject.put("enabled", false);
			}
			((JSONObject) (mapConfigurationJson.get("mapInfo"))).put("plussMapContext", plussContextObject);
			return mapConfigurationJson.toString();
		} else {
			return null;
		}

	}

	private String getMapContextCounter() {
		// The counter lives in an app property: empty starts at 0, otherwise it is incremented, so
		// 4 becomes 5, and the new value is stored back.
		String plussMapContextCounter = app.getProperty("plussMapContextCounter");

		String result;
		if (plussMapContextCounter == null || plussMapContextCounter.length() == 0) {
			result = ZERO;
		} else {
			Integer counterValue = Integer.parseInt(plussMapContextCounter);
			result = Integer.valueOf(counterValue + 1).toString();
		}

		plussMapContextCounter = result;

		app.setProperty("plussMapContextCounter", plussMapContextCounter);

		return result;
	}

	private static final String ZERO = "0";

	private Object getMapHelpUrl() {
		// this one contains all the map help topics
		String[] webcontrollTopic = WebClientRuntime.getHelpString("com.ibm.spl.doc,maps/r_map_toolbar.html");
		// The first two entries returned for the help topic are combined with the user's help
		// language to build the url.
		WebClientRuntime helpRuntime = WebClientRuntime.getWebClientRuntime();
		return helpRuntime.getHelpUrl(webcontrollTopic[0], webcontrollTopic[1],
				clientSession.getHelpLangCode());
	}

	/**
	 * Builds the show current record command for an autolocated record.
	 * 
	 * @param autolocateEntity
	 * @param mbo
	 * @return
	 * @throws RemoteException
	 * @throws MXException
	 */

	private ShowCurRecCommand getAutolocateShowCurrentCommand(MboRemote autolocateEntity, MboRemote mbo)
			throws RemoteException, MXException {
		// An entity without a feature class is shown by its coordinates when it has them; without
		// coordinates an empty ShowCurRecCommand is kept. With a feature class the command carries
		// the entity's id, id name, layers and key columns, like a linked record.
		String featureClass = autolocateEntity.getString("PLUSSFEATURECLASS");
		ShowCurRecCommand showCurCmd = new ShowCurRecCommand();

		if (featureClass == null || featureClass.length() == 0) {
			if (autolocateEntity instanceof SpatialXYCoordinated
					&& ((SpatialXYCoordinated) autolocateEntity).hasCoordinates()) {
				Double x = ((SpatialXYCoordinated) autolocateEntity).getX();
				Double y = ((SpatialXYCoordinated) autolocateEntity).getY();

				Boolean isLatLong = ((SpatialXYCoordinated) autolocateEntity).isCoordinatesLatLong();
				showCurCmd = new ShowCurRecXYCommand(x, y, isLatLong);
			}
		} else {

			showCurCmd.setFeatureClass(featureClass);
			showCurCmd.setMxId(Long.valueOf(autolocateEntity.getUniqueIDValue()));
			showCurCmd.setMxIdName(getMxIdName(autolocateEntity, parent));
			showCurCmd.setLabel("");
			showCurCmd.setLayers(gisObjectToLayers.get(featureClass));

			setShowCurrentCommandAttributes(autolocateEntity, showCurCmd, autolocateEntity.getString("PLUSSFEATURECLASS"));

		}
		// The label configuration, entity column and entity number come from the autolocatable
		// record, so mbo must implement SpatialAutolocatableMbo; the map manager comes from the
		// PLUSSGIS service for the current user.
		MapManagerRemote mapManager = ((PlusSGISServiceRemote) MXServer.getMXServer().lookup("PLUSSGIS")).getMap(clientSession
				.getUserInfo());

		showCurCmd.setLabelConfig(((SpatialAutolocatableMbo) mbo).getLabelConfiguration(mapManager));

		showCurCmd.setAutolocateEntity(autolocateEntity.getName());

		showCurCmd.setAutolocateEntityColumn(((SpatialAutolocatableMbo) mbo).getAutoLocateEntityColumn());

		showCurCmd.setAutolocateEntityNum(((SpatialAutolocatableMbo) mbo).getAutoLocateEntityNum());

		showCurCmd.setAutolocateFeatureNum(AutolocateDataBeanUtils.getAutoLocateFeatureNum(autolocateEntity));
		showCurCmd.setAutolocate(true);
		return showCurCmd;
	}

	/**
	 * Sends the commands showing the autolocated current record.
	 * 
	 * @param autolocateEntity
	 * @param mbo
	 * @throws RemoteException
	 * @throws MXException
	 */
	public void createShowCurrentAutolocateCommand(MboRemote autolocateEntity, MboRemote mbo) throws RemoteException,
	MXException {

		// The operations always start with a clear command, so the earlier highlight is removed
		// before anything new is shown.
		List<UICommand> operations = new ArrayList<UICommand>();
		UICommand cmd = new ClearCurRecCommand();
		operations.add(cmd);

		try {

			// A missing entity sends a message keyed no_autolocate_curr_ plus the lower-cased
			// unique id name, so workorderid gives no_autolocate_curr_workorderid; when mbo is
			// null the parent's record supplies the name.
			if (autolocateEntity == null) {
				DisplayMessageCommand dispMsgCommand = new DisplayMessageCommand();
				String uniqueId;

				if (mbo != null) {
					uniqueId = mbo.getUniqueIDName().toLowerCase();
				} else {
					mbo = parent.getMbo();
					uniqueId = mbo.getUniqueIDName().toLowerCase();
				}

				dispMsgCommand.setMessageGroup("plussgis");

				StringBuilder sb = new StringBuilder();
				sb.append("no_autolocate_curr_").append(uniqueId);
				dispMsgCommand.setMessageKey(sb.toString());

				dispMsgCommand.setMsgType(DisplayMessageCommand.MessageType.MAXMSG);
				operations.add(dispMsgCommand);
				setOperationResultCommand(operations);
				return;
			}

			cmd = getAutolocateShowCurrentCommand(autolocateEntity, mbo);

			operations.add(cmd);
		} catch (MXException e) {
			// Failures are logged, and the map gets a message keyed err_autolocating_curr_ plus
			// the id name, with the error text as its parameter.
			SpatialLogger.getLogger().error("Failed to create current autolocate cmd.", e);
			DisplayMessageCommand dispMsgCommand = new DisplayMessageCommand();

			String uniqueId = parent.getMbo().getUniqueIDName().toLowerCase();

			dispMsgCommand.setMessageGroup("plussgis");

			StringBuilder sb = new StringBuilder();
			sb.append("err_autolocating_curr_").append(uniqueId);
			// The key is cut to 40 characters: with workorderid it is 22 plus 11, so 33, and kept
			// whole; a 20-character id name would give 42 and lose its last 2.
			if (sb.length() > 40) {
				sb.setLength(40);
			}
			dispMsgCommand.setMessageKey(sb.toString());
			dispMsgCommand.setMessageParams(new String[] { e.getMessage() });

			dispMsgCommand.setMsgType(DisplayMessageCommand.MessageType.MAXMSG);

			operations.add(dispMsgCommand);
		}

		setOperationResultCommand(operations);
	}

	/**
	 * Method called by clicking the MX List Action available in the Map's
	 * toolbar Action.
	 * 
	 * @throws RemoteException
	 * @throws MXException
	 */
	public void processGetMXListAction() throws RemoteException, MXException {

		// Refetches the result list and builds one AddListToResultsCommand holding a show command
		// per record: linked records through their feature class, unlinked autolocatable records
		// through their autolocate entity.
		DataBean resultDataSource = getResultDataSrc(getId());
		// Resetting and allowing a database fetch make the count reflect the current query before
		// the loop walks the records by index.
		resultDataSource.getMboSet().reset(); // force reset
		resultDataSource.getMboSet().setNoNeedtoFetchFromDB(false);

		int recCount = resultDataSource.getMboSet().count();	


		List<UICommand> operations = new ArrayList<UICommand>();

		AddListToResultsCommand mxListCmd = new AddListToResultsCommand();

		MboSetRemote mboSet = resultDataSource.getMboSet();
		MboRemote autolocateEntity = null;
		ShowCurRecCommand cmd = null;
		DisplayMessageCommand dispMsgCommand = null;
		DisplayMessageCommand noAutolocateMsgCommand = null;
		recCount = mboSet.count();

		for (int j = 0; j < recCount; j++) { 
			MboRemote mbo = mboSet.getMbo(j);
			if (mbo != null) {
				if (!mbo.isNull("PLUSSFEATURECLASS")) {
					String featureClass = mbo.getString("PLUSSFEATURECLASS");
					if (SpatialLogger.getLogger().isDebugEnabled()) {
						SpatialLogger.getLogger().debug("Adding " + featureClass + "   " + mbo.getUniqueIDValue());
					}
					cmd = getShowCurCommand(mbo);
					mxListCmd.addFeature(cmd);
				} else {
					try {
						if (mbo instanceof SpatialAutolocatableMbo) {
							autolocateEntity = ((SpatialAutolocatableMbo) mbo).getAutolocateEntity();

							if (autolocateEntity != null) {
								cmd = getAutolocateShowCurrentCommand(autolocateEntity, mbo);

								mxListCmd.addFeature(cmd);
							} else {


								// Each record without an autolocate entity replaces
								// noAutolocateMsgCommand, so only the last one's message is kept;
								// its key is cut to 40 characters like the one in
								// createShowCurrentAutolocateCommand.
								String uniqueId = mbo.getUniqueIDName().toLowerCase();
								noAutolocateMsgCommand = new DisplayMessageCommand();
								noAutolocateMsgCommand.setMessageGroup("plussgis");

								StringBuilder sb = new StringBuilder();
								sb.append("no_autolocate_feature_").append(uniqueId);
								if (sb.length() > 40) {
									sb.setLength(40);
								}
								noAutolocateMsgCommand.setMessageKey(sb.toString());

								noAutolocateMsgCommand.setMsgType(DisplayMessageCommand.MessageType.MAXMSG);

							}
						}
					} catch (Exception e) {
						// entities that should not be autolocated are skipped silently
						if (!ENTITY_SHOULD_NOT_BE_AUTOLOCATED.equals(e.getMessage())) {
							SpatialLogger.getLogger().error(e);
							// report the error instead of stopping the process
							dispMsgCommand = new DisplayMessageCommand();
							// Later errors replace earlier ones, so only the last failing record's
							// message is sent.
							String uniqueId = mbo.getUniqueIDName().toLowerCase();
							dispMsgCommand.setMessageGroup("plussgis");
							dispMsgCommand.setMessageKey("err_autolocating_" + uniqueId);
							dispMsgCommand.setMsgType(DisplayMessageCommand.MessageType.MAXMSG);
						}
					}
				}
			}
		}
		// At most one message follows the list: an autolocate error first, otherwise the no-entity
		// message, otherwise no_results_found when no feature was added.
		operations.add(mxListCmd);

		if (dispMsgCommand != null) {
			operations.add(dispMsgCommand);
		} else {
			if (noAutolocateMsgCommand != null) {
				operations.add(noAutolocateMsgCommand);
			} else {
				if (mxListCmd.getFeatures().size() == 0) {
					dispMsgCommand = new DisplayMessageCommand();
					dispMsgCommand.setMessageGroup("plussmap");
					dispMsgCommand.setMessageKey("no_results_found");
					dispMsgCommand.setMsgType(DisplayMessageCommand.MessageType.MAXMSG);
					operations.add(dispMsgCommand);
				}
			}
		}

		setOperationResultCommand(operations);
	}

	/**
	 * Method called by clicking the Update MX List Action available in the
	 * Map's toolbar Action.
	 * 
	 * @throws RemoteException
	 * @throws MXException
	 */
	public void processUpdateMXListAction() throws RemoteException, MXException {

		// Reads the features the user selected on the map as JSON and replaces the result list's
		// query with one that matches exactly those records.
		String json = JSUtil.htmlEntityDecodeForJSON(clientSession.getRequest().getParameter("resultList"));

		// The replaceListItems parameter equal to false merges the new records with the existing
		// list query and picks no_results_to_merge_found for an empty selection.
		String keepExistingItems = JSUtil.htmlEntityDecodeForJSON(clientSession.getRequest().getParameter("replaceListItems"));
		try {
			JSONObject obj = JSONObject.parse(JSONStream.clean4Json4J(json));
			JSONArray features = (JSONArray) obj.get("resultList");
			if (features.size() == 0) {
				DisplayMessageCommand dispMsgCommand = new DisplayMessageCommand();
				dispMsgCommand.setMessageGroup("plussmap");
				if ("false".equals(keepExistingItems)) {
					dispMsgCommand.setMessageKey("no_results_to_merge_found");
				} else {
					dispMsgCommand.setMessageKey("no_results_found");
				}
				dispMsgCommand.setMsgType(DisplayMessageCommand.MessageType.MAXMSG);
				addMapCommand(dispMsgCommand);
			} else {
				StringBuilder whereClause = new StringBuilder();
				StringBuilder autolocateWhereClause = new StringBuilder();

				Map<String, BijectiveMap> layerToColumnMap = new HashMap<String, BijectiveMap>();

				for (int i = 0; i < features.size(); i++) {
					JSONObject feature = (JSONObject) features.get(i);
					// Autolocate features carry Maximo field names and values directly. Every
					// field must exist on the parent's object, or the whole request fails with
					// unknownerror, and each feature becomes a bracketed AND of equalities: fields
					// ASSETNUM and SITEID with values 100 and null give (ASSETNUM='100' AND SITEID
					// is null).
					if ("true".equals(getStringObject(feature.get("AUTOLOCATE")))) {
						JSONArray fields = (JSONArray) feature.get("MAXIMOFIELDS");
						JSONArray values = (JSONArray) feature.get("MAXIMOVALUES");

						StringBuilder sb = new StringBuilder();
						sb.append("(");
						for (int j = 0; j < fields.size(); j++) {
							String f = getStringObject(fields.get(j));
							if (parent.getMboSet().getMboSetInfo().getMboValueInfo(f.toUpperCase()) == null) {
								throw new MXApplicationException("system", "unknownerror");
							}
							String v = getStringObject(values.get(j));
							if (v != null) {
								sb.append(f).append("='").append(SqlFormat.getSQLString(v)).append("' AND ");
							} else {
								sb.append(f).append(" is null").append(" AND ");
							}
						}
						// Drops the trailing AND that the loop leaves behind.
						sb.setLength(sb.length() - " AND ".length());
						sb.append(")");
						autolocateWhereClause.append(sb.toString()).append(" OR ");

					} else {
						// Other features are matched through their layer's feature class. The
						// column mapping is built once per feature class, KEY1NAME and KEY2NAME
						// are turned back into Maximo attribute names, and each feature adds
						// (PK='v1' AND KEY='v2' ) followed by OR, with KEY is null when the second
						// value is missing.
						String layerId = getStringObject(feature.get("LAYERID"));
						String layerServiceName = (String) feature.get("MAPSERVICENAME");
						String featureClass = getFeatureClassFromLayerID(layerServiceName, layerId);
						if (!layerToColumnMap.containsKey(featureClass)) {
							layerToColumnMap.put(
									featureClass,
									LinkUtil.extractColumnMapping(LinkUtil.getGISRelationshipWhereClause(parent.getMboSet()
											.getName(), featureClass, clientSession.getUserInfo())));
						}

						BijectiveMap columnsMap = layerToColumnMap.get(featureClass);


						String gisKey1Name = getStringObject(feature.get("KEY1NAME"));
						String gisKey1Value = getStringObject(feature.get("KEY1VALUE"));
						String gisKey2Name = getStringObject(feature.get("KEY2NAME"));
						String gisKey2Value = getStringObject(feature.get("KEY2VALUE"));

						String pkName = (String) columnsMap.rightToLeft(gisKey1Name);
						String keyName = (String) columnsMap.rightToLeft(gisKey2Name);

						whereClause.append("(").append(pkName).append("='");
						whereClause.append(SqlFormat.getSQLString(gisKey1Value));
						whereClause.append("' AND ");
						if (gisKey2Value != null) {
							whereClause.append(keyName).append("='");
							whereClause.append(SqlFormat.getSQLString(gisKey2Value));
							whereClause.append("' ) ");
						} else {
							whereClause.append(keyName).append(" is null").append(" ) ");
						}
						whereClause.append(" OR ");
					}
				}

				if (SpatialLogger.getLogger().isDebugEnabled()) {
					SpatialLogger.getLogger().debug("Ids returned: " + "'" + whereClause + "'");
					SpatialLogger.getLogger().debug("autolocateWhereClause: " + "'" + autolocateWhereClause + "'");
				}

				// Strips the trailing OR; when neither clause holds any feature the method returns
				// without changing the list or sending a message.
				if (autolocateWhereClause.length() > 0) {
					autolocateWhereClause.setLength(autolocateWhereClause.length() - " OR ".length());
				}

				if (whereClause.length() == 0 && autolocateWhereClause.length() == 0) {
					return;
				}

				StringBuilder listWhereClause = new StringBuilder();
				if (whereClause.length() > 0) {
					// Removes the final OR of the layer clause, keeping one trailing space.
					whereClause.setLength(whereClause.length() - 3);
					listWhereClause.append(whereClause.toString());
				}

				// Joins the layer group and the autolocate group with OR when both exist.
				if (whereClause.length() != 0 && autolocateWhereClause.length() != 0) {
					listWhereClause.append(" OR ");
				}

				if (autolocateWhereClause.length() > 0) {
					listWhereClause.append(autolocateWhereClause.toString());
				}

				DataBean listDataBean = getResultDataSrc(getId());
				// In merge mode the list's existing user and QBE where clause is joined with OR,
				// so old and new records both remain.
				if ("false".equals(keepExistingItems)) {
					String origWhereClause = listDataBean.getUserAndQbeWhere();
					// Add the results to the current where clause
					if (origWhereClause != null && origWhereClause.length() > 0) {
						listWhereClause.append(" OR ").append("(").append(origWhereClause).append(")");
					}
				}

				if (SpatialLogger.getLogger().isDebugEnabled()) {
					SpatialLogger.getLogger().debug("Update App List query: '" + listWhereClause.toString() + "'");
				}

				// QBE, filter and their saved settings are all cleared, so only the new where
				// clause restricts the list; the list is then refetched and a changetab event
				// moves the app to its results tab.
				listDataBean.resetQbe();
				listDataBean.clearfilter();

				listDataBean.clearSavedQbeSettings();
				listDataBean.clearSavedFilterSettings();

				listDataBean.setUserWhere(listWhereClause.toString());
				listDataBean.reset();

				WebClientEvent event = new WebClientEvent("changetab", "maintabs", "results", clientSession);
				event.setSourceControl(app);
				clientSession.queueEvent(event);

			}
		} catch (IOException e) {
			// Parse failures log the JSON used and queue an unknownerror message for the map.
			SpatialLogger.getLogger().error("Failed to update MX list", e);
			SpatialLogger.getLogger().error("JSON used: " + json);
			DisplayMessageCommand dispMsgCommand = new DisplayMessageCommand();
			dispMsgCommand.setMessageGroup("system");
			dispMsgCommand.setMessageKey("unknownerror");
			dispMsgCommand.setMsgType(DisplayMessageCommand.MessageType.MAXMSG);
			addMapCommand(dispMsgCommand);
		}

		processMapCommandQueue();
	}

	/**
	 * JSON numbers arrive as Long, so a failed String cast falls back to Long.toString; null
	 * passes through as null.
	 */
	private String getStringObject(Object o) {
		String result;
		try {
			result = (String) o;
		} catch (ClassCastException e) {
			result = ((Long) o).toString();
		}
		return result;
	}

	/**
	 * Hands the decoded geometry, its description and the geometry service url from the
	 * configuration to the go-to-map dialog; the parent must be that dialog.
	 */
	public void storeGeometry() throws RemoteException, MXException {
		String encodedGeometryData = clientSession.getRequest().getParameter("geometryData");
		String encodedGeometryInfo = clientSession.getRequest().getParameter("geometryInfo");
		String geometryData = JSUtil.htmlEntityDecodeForJSON(encodedGeometryData);
		String geometryInfo = JSUtil.htmlEntityDecodeForJSON(encodedGeometryInfo);
		String geometryService = (String)((JSONObject)mapData.mapConf.get("geometryService")).get("url");
		PlusSGoToMapDialogBean parentBean = (PlusSGoToMapDialogBean)parent;
		parentBean.setGeometryData(geometryData);
		parentBean.setGeometryInfo(geometryInfo);
		parentBean.setGeometryService(geometryService);
	}

	public String getGisMode() {
		return gisMode;
	}

	public void setGisMode(String gisMode) {
		this.gisMode = gisMode;
	}

	/**
	 * The autolocatedData parameter is JSON holding maximoEntity, maximoFields and maximoValues.
	 * The two arrays are paired by position in an exact QBE and the first match is returned; any
	 * failure, including a malformed parameter, is logged and gives null.
	 */
	public MboRemote getAutolocateSelectedMapFeature(ServletRequest servletRequest, UserInfo userInfo) {

		try {
			String autolocatedFeatureJson = JSUtil.htmlEntityDecodeForJSON(servletRequest.getParameter("autolocatedData"));

			JSONObject jsonFeature = JSONObject.parse(autolocatedFeatureJson);

			JSONArray fields = (JSONArray) jsonFeature.get("maximoFields");
			String[] fieldNames = (String[]) fields.toArray(new String[fields.size()]);

			JSONArray values = (JSONArray) jsonFeature.get("maximoValues");
			String[] fieldValues = (String[]) values.toArray(new String[values.size()]);

			String entityName = (String) jsonFeature.get("maximoEntity");

			MboSetRemote mboSet = MXServer.getMXServer().getMboSet(entityName, userInfo);
			mboSet.clear(); // MBO sets are re-used
			mboSet.setQbeExactMatch(true);
			mboSet.setQbe(fieldNames, fieldValues);
			mboSet.reset();

			return mboSet.moveFirst();
		} catch (Exception e) {
			SpatialLogger.getLogger().error("Failed getting autolocate selected map feature", e);
		}
		return null;
	}

	public String getMapContext() {

		// Reads the value saveMapContext stored in the app instance under MAPCTXKEY.
		return (String) app.get(MAPCTXKEY);
	}

	public int printMapContext() throws MXException, RemoteException {

		String mapCtx = (String) app.get(MAPCTXKEY);

		System.out.println(mapCtx);

		return 1;

	}

	public int saveMapContext() throws MXException, RemoteException {

		// Turns &quot; back into double quotes before storing the posted value in the app
		// instance.
		String mapCtx = clientSession.getRequest().getParameter("value");
		mapCtx = mapCtx.replace("&quot;", "\"");

		System.out.println("Ctx saved " + mapCtx);
		app.put(MAPCTXKEY, mapCtx);
		return 1;
	}

	protected interface MboAction {
		/*
		 * Executes an action in the given mbo.
		 */
		void execute(MboRemote mbo) throws RemoteException, MXException;
	}

	/**
	 * Id of the temporary data bean that loadDialogFromAnywhere attaches to a dialog while the
	 * dialog is instantiated.
	 */
	private static final String DIALOGSRCNAME = "ADVMAPTIPSDIALOGS";

	public int test_maptip_action_dialog() throws MXException {
		String whereClause = "assetnum='1883' and siteid='BEDFORD'";
		loadDialogFromAnywhere("drilldown", "asset", whereClause, null, "asset");
		return 1;
	}

	public int loadDialogFromAnywhere(String dialogNameToLoad, String mboName, String whereClause,
			Map<String, String> dialogProps, String ownerAppId) {
		// Shorthand overload with messages off and an empty long-operation message.
		return loadDialogFromAnywhere(dialogNameToLoad, mboName, whereClause, dialogProps, ownerAppId, false, "");
	}

	public int loadDialogCustom() throws MXException, RemoteException {

		HttpServletRequest request = clientSession.getRequest();

		String dialogNameToLoad = request.getParameter("DIALOGID");
		String mboName = request.getParameter("MBONAME");
		String layerid = request.getParameter("LAYERID");
		String mapServiceId = request.getParameter("MAPSERVICEID");

		// Attribute names and values arrive as quoted CSV strings and are split by parseCSVString.
		String csvQuotedAttributes = request.getParameter("MBOATTRSNAMES");
		String[] attributes = parseCSVString(csvQuotedAttributes);

		String csvQuotedValues = request.getParameter("MBOATTRSVALUES");
		String[] values = parseCSVString(csvQuotedValues);

		// if more than 2 attributes are passed in, select the second and the third
		if (attributes.length > 2) {
			attributes = new String[] { attributes[1], attributes[2] };
			values = new String[] { values[1], values[2] };
		}
		// if maximo object's name is in the spatial object list we need to
		// replace the alias name with Maximo name
		if (SpatialUtil.getSpatialEnabledMaxObjects(clientSession.getUserInfo()).contains(mboName)) {
			// For spatial-enabled objects the posted names are GIS columns. Each is mapped back to
			// its Maximo attribute through the layer's relationship, and the pairs form an
			// and-joined where clause that is also passed as event parameters.
			BijectiveMap map = LinkUtil.extractColumnMapping(LinkUtil.getGISRelationshipWhereClause(mboName,
					getFeatureClassFromLayerID(mapServiceId, layerid), clientSession.getUserInfo()));
			Map<String, String> data = new HashMap<String, String>();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < values.length; i++) {
				sb.append((String) map.rightToLeft(attributes[i])).append("='")
				.append(SqlFormat.getSQLString(values[i])).append("' and ");
				data.put((String) map.rightToLeft(attributes[i]), values[i]);
			}

			// Removes the final and plus its trailing space, so A='1' and B='2' and  becomes A='1'
			// and B='2' with one trailing space.
			sb.setLength(sb.length() - 4);
			// the attributes are passed both in the where clause and as event parameters
			return loadDialogFromAnywhere(dialogNameToLoad, mboName, sb.toString(), data, null);

		} else {
			// Other objects are checked against the data dictionary: an unknown object, or any
			// value without a known attribute name at the same index, shows cannot_load_dialog.
			MboSetInfo mboSetInfo = (mboName != null) ? MXServer.getMXServer().getMaximoDD().getMboSetInfo(mboName) : null;
			if (mboSetInfo == null) {
				clientSession.showMessageBox("plussgis", "cannot_load_dialog", null);
				return 1;
			}
			for (int i = 0; i < values.length; i++) {
				if (i >= attributes.length || attributes[i] == null
						|| mboSetInfo.getMboValueInfo(attributes[i].toUpperCase()) == null) {
					clientSession.showMessageBox("plussgis", "cannot_load_dialog", null);
					return 1;
				}
			}
			StringBuilder sb = new StringBuilder();
			Map<String, String> data = new HashMap<String, String>();
			for (int i = 0; i < values.length; i++) {
				sb.append(attributes[i]).append("='").append(SqlFormat.getSQLString(values[i])).append("' and ");
				data.put(attributes[i], values[i]);
			}

			sb.setLength(sb.length() - 4);
			return loadDialogFromAnywhere(dialogNameToLoad, mboName, sb.toString(), data, null);
		}

	}

	/**
	 * Strips one leading and one trailing double quote, splits on "," and unescapes \" inside each
	 * part; for example "A","B\"C" gives A and B"C, and null gives an empty array.
	 */
	private static String[] parseCSVString(String csvQuotedAttributes) {
		String[] attributes = new String[] {};
		if (csvQuotedAttributes != null) {
			// replace quotes at the start and the end
			csvQuotedAttributes = csvQuotedAttributes.replaceFirst("^\"", "");
			csvQuotedAttributes = csvQuotedAttributes.replaceFirst("\"$", "");

			attributes = csvQuotedAttributes.split("\",\"");

			for (int i = 0; i < attributes.length; i++) {
				attributes[i] = attributes[i].replaceAll("\\\\\"", "\"");
			}
		}
		return attributes;
	}

	/**
	 * Loads the given dialog LIKE ShowRelated/drilldown or a dialog that would
	 * be loaded as a custom action, from anywhere EVEN outside the application
	 * scope. This method wouldn't be able to load none datasrc dialogs.
	 * 
	 * @param dialogNameToLoad
	 * @param mboName
	 * @param whereClause
	 * @param dialogProps
	 *            parameters added to the instantiation events
	 * @param ownerAppId
	 *            app id set on the current app while the dialog is loaded
	 * @param showmessages
	 * @param longopmessage
	 * @return
	 */
	public int loadDialogFromAnywhere(String dialogNameToLoad, String mboName, String whereClause,
			Map<String, String> dialogProps, String ownerAppId, boolean showmessages, String longopmessage) {
		// An unknown dialog id shows cannot_load_dialog and returns 1.
		PageInstance page = clientSession.findDialog(dialogNameToLoad);
		if (page == null) {
			clientSession.showMessageBox("plussgis", "cannot_load_dialog", null);
			return 1;
		}

		boolean hasAccess = true;
		// first security control is the signature option
		String sigoption = page.getProperty("sigoption");
		// Access is checked first against the dialog's sigoption, then against its licensekey;
		// either failure shows a message, pops the page and returns 1.
		if (sigoption != null && !sigoption.equals("")) {
			if (!app.hasSigOptionAccess(sigoption)) {
				hasAccess = false;
			}
		}

		if (!hasAccess) {
			clientSession.showMessageBox("plussgis", "no_access_for_dialog", null);
			clientSession.getCurrentApp().popPage(page, true);
			return 1;
		}

		// second security control is license
		String licensekey = page.getProperty("licensekey");
		WebClientRuntime runtime = WebClientRuntime.getWebClientRuntime();
		if (!WebClientRuntime.isNull(licensekey)) {
			hasAccess = runtime.hasLicenseAccess(licensekey);
		}
		if (!hasAccess) {
			clientSession.showMessageBox("system", "nolicenseforaction", null);
			clientSession.getCurrentApp().popPage(page, true);
			return 1;
		}

		try {
			// SAVE the parent app mbo using the db transaction
			WebClientEvent cev = clientSession.getCurrentEvent();

			// With savemode ONLOAD or ONLOADUNLOAD the app record is saved first; a save error is
			// shown, the page is popped and 1 is returned, while a RemoteException returns 0.
			AppInstance appInstance = clientSession.getCurrentApp();

			String savemode = page.getProperty("savemode");
			if (savemode.equalsIgnoreCase("ONLOAD") || savemode.equalsIgnoreCase("ONLOADUNLOAD")) {

				AppBean appBean = appInstance.getAppBean();
				// For the library and attachment dialogs on a work order or ticket in edit
				// history, EDITHIST is called again after the save.
				boolean latentedithistoryflag = false;

				// adding from library and attachments require being saved to edit history before
				if ((dialogNameToLoad.equals("addfromlibrary") || dialogNameToLoad.equals("addnewattachmentfile") || dialogNameToLoad.equals("addnewattachmentwww"))
						&& (appBean instanceof WOAppBean && ((WORemote) ((WOAppBean) appBean).getMbo()).isWOInEditHist() || (appBean instanceof TicketAppBean && ((TicketRemote) ((TicketAppBean) appBean)
								.getMbo()).isTicketInEditHist())))
					latentedithistoryflag = true;

				try {

					clientSession.forceMessagesToMainPage(true);
					appBean.SAVE();

				} catch (MXException mxex) {
					clientSession.showMessageBox(cev, mxex); // we need to stop here
					appInstance.popPage(page, true);
					return 1;
				} catch (RemoteException remex) {
					remex.printStackTrace();
					return 0;
				}

				if (latentedithistoryflag) {

					if (appBean instanceof WOAppBean) {
						((WOAppBean) appBean).EDITHIST();
					}
					if (appBean instanceof TicketAppBean) {
						((TicketAppBean) appBean).EDITHIST();
					}

				}

			}

			// A runtime datasrc control on the main page carries the object name and where clause;
			// a new AppBean bound to it is placed on the dialog page under DIALOGSRCNAME and named
			// as the dialog's parentdatasrc.
			PageInstance mainPage = appInstance.getPageStack().get(0);
			// add the runtime datasrc control for the dialog
			ControlInstance datasrc = mainPage.createRuntimeControlInstance(appInstance.getId() + "_spatial_maptip_custom", "datasrc", mainPage);

			datasrc.setProperty("mboname", mboName);
			datasrc.setProperty("whereclause", whereClause);
			datasrc.setProperty("datasrc", DIALOGSRCNAME);

			DataBean advmapdatabean = new AppBean();
			advmapdatabean.setId(DIALOGSRCNAME);
			advmapdatabean.setCreator(datasrc);
			advmapdatabean.setupBean(clientSession);
			page.getElement().setAttribute("parentdatasrc", DIALOGSRCNAME);
			page.put(DIALOGSRCNAME, advmapdatabean);

			// instantiate the datasrc the same way the web client does on instantiatedatasrc
			WebClientEvent savedEvent = clientSession.getCurrentEvent();
			// The current event is swapped for a synthetic instantiatedatasrc event carrying
			// dialogProps, and the app id is replaced by ownerAppId when one is given; the finally
			// block restores the id and event and removes the temporary bean, even on failure.
			WebClientEvent datasrcEvent = new WebClientEvent("instantiatedatasrc", appInstance.getId() + "_spatial_maptip_custom", null, clientSession);
			if (null != dialogProps && dialogProps.size() > 0) {
				Iterator<String> iter = dialogProps.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					if (key != null)
						datasrcEvent.addParameter(key, dialogProps.get(key));
				}
			}
			datasrcEvent.setSourceControl(datasrc);
			clientSession.setCurrentEvent(datasrcEvent);
			String tempappid = appInstance.getProperty("id");
			if (ownerAppId != null)
				appInstance.setProperty("id", ownerAppId);
			WebClientEvent dialogEvent = new WebClientEvent("instantiatedatasrc", dialogNameToLoad, null, clientSession);
			if (null != dialogProps && dialogProps.size() > 0) {
				Iterator<String> iter = dialogProps.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					if (key != null)
						dialogEvent.addParameter(key, dialogProps.get(key));
				}
			}
			// Broadcasting instantiatedatasrc to the dialog and then calling getMboSet makes the
			// dialog's bean load its data; an MXException there is shown and the page is popped.
			page.broadcastEvent(dialogEvent);
			page.setProperty("showmessages", showmessages + "");
			page.setProperty("longopmessage", longopmessage);
			DataBean db = page.getDataBean();
			try {
				if (db != null)
					db.getMboSet(); // to invoke the UIM action

			} catch (MXException mxex) {
				clientSession.showMessageBox(cev, mxex);
				appInstance.popPage(page, true); // popping page since there are exceptions
				return 1;
			} finally {
				appInstance.setProperty("id", tempappid);
				page.getElement().setAttribute("parentdatasrc", "");
				page.remove(DIALOGSRCNAME);
				clientSession.setCurrentEvent(savedEvent);
			}

			// The initialize event is sent only when nothing marked the page with popme.
			if (page.get("popme") == null)
				page.broadcastEvent(new WebClientEvent("initialize", dialogNameToLoad, null, clientSession));

		} catch (Throwable t) {
			// Any other throwable is printed and the method returns 0.
			t.printStackTrace();
			return 0;
		}
		return 1;
	}
}
