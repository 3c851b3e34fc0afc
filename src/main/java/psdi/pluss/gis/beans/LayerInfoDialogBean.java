/*
 * Builds a dialog that lists the fields of one feature-service layer so the user can pick them.
 * initialize reads the parent service's URL and the current layer row, and rejects a row whose GIS
 * object or parent name is empty or whose GIS object name is already known. It rewrites a
 * MapServer URL to FeatureServer, then fetches the layer metadata and one sample feature through
 * LayerInfoUtility. addAttributeInfo fills the bean's non-persistent set with one selected row per
 * usable field and hands both LayerInfoUtility results to that set. Sorting, filtering and reset
 * are overridden to do nothing, so the rows built here are what the dialog shows.
 */
package psdi.pluss.gis.beans;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.fdmbo.arcgis.util.LayerInfoUtility;
import com.ibm.tivoli.maximo.fdmbo.arcgis.util.LayerPropertyInfo;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import psdi.app.configure.MaxRelationshipSetRemote;
import psdi.iface.mic.EndPointCache;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboRemote;
import psdi.pluss.app.plussgis.helper.JSONStream;
import psdi.pluss.app.plussgis.helper.MapUtil;
import psdi.pluss.app.plussmngr.PlusSMapServiceRemote;
import psdi.pluss.app.plussmngr.virtual.PlusSVirtualLayerSet;
import psdi.pluss.util.BidiHelper;
import psdi.pluss.util.SpatialLogger;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.webclient.system.beans.MultiselectDataBean;

public class LayerInfoDialogBean extends MultiselectDataBean {

	/**
	 * liuFeatureServer holds the layer metadata, whose field map drives the row list;
	 * liuFeatureObject holds the reply for a single sample feature. Both are set in initialize
	 * before addAttributeInfo passes them to the virtual set.
	 */
	private LayerInfoUtility liuFeatureObject, liuFeatureServer;

	@Override
	public void initialize() throws MXException, RemoteException {
		String url = getParent().getDataAsArray(new String[] { "url" })[getParent().getCurrentRow() + 1][0];
		PlusSMapServiceRemote mapService = (PlusSMapServiceRemote) getParent().getMbo();
			
		MboSetRemote plusSMapServiceLayerSet = getParent().getMbo().getMboSet("PLUSSMAPSERVICELAYER");
		// Position of the layer row chosen in the parent; every read of layer data below goes
		// through it.
		int currRowPos = plusSMapServiceLayerSet.getCurrentPosition();

		// Verify GIS Object & Spatial Name DO NOT EXISTS
		String gisObjectName = plusSMapServiceLayerSet.getMbo(currRowPos).getString("GISOBJECTNAME");
		String parentObjectName = plusSMapServiceLayerSet.getMbo(currRowPos).getString("PARENTOBJNAME");
		// Both names must be non-null and non-empty, otherwise missing_gis_param is raised; a GIS
		// object name that already exists raises gis_object_exists before any network call.
		if(gisObjectName != null && parentObjectName != null && !gisObjectName.equals("") && !parentObjectName.equals("")){
			if (doesThisGISObjExists((Mbo) plusSMapServiceLayerSet.getMbo(currRowPos), gisObjectName)) {
				throw new MXApplicationException("plussgis", "gis_object_exists");
			}
		} else {
				throw new MXApplicationException("plussgis", "missing_gis_param");
		}

		String layerName = plusSMapServiceLayerSet.getMbo(currRowPos).getString("LAYERNAME");
		int layerId = plusSMapServiceLayerSet.getMbo(currRowPos).getInt("ID");
		// For example a service URL ending in "/MapServer" with ID 3 becomes ".../MapServer/3".
		// params is built before any rewrite, so error messages show this URL.
		url = url + "/" + layerId;
		String[] params = new String[] { url };

		// The check ignores case, so a URL containing FeatureServer in any case is used unchanged.
		if (!url.toLowerCase().contains("FeatureServer".toLowerCase())) {
			if (!url.toLowerCase().contains("MapServer".toLowerCase())) {
				SpatialLogger
						.getLogger()
						.error("This Map Service URL does NOT have an associated Feature Server link: "
								+ url);
				throw new MXApplicationException("plussgis",
						"featureLinkDoesNotExists", params);
			} else {
				// Only the exact spelling "MapServer" is rewritten, and replaceAll changes every
				// occurrence: ".../MapServer/3" becomes ".../FeatureServer/3". A URL with
				// "mapserver" in other casing reaches the else branch and fails with
				// featureLinkDoesNotExists.
				if (url.contains("MapServer")) {
					url = url.replaceAll("MapServer", "FeatureServer");
					SpatialLogger.getLogger().info(
							"URL link has invalid text case of type: MapServer");
				} else {
					SpatialLogger
							.getLogger()
							.error("This Map Service URL does NOT have an associated Feature Server link: "
									+ url);
					throw new MXApplicationException("plussgis",
							"featureLinkDoesNotExists", params);
				}
			}

		}

		try {
			liuFeatureServer = LayerInfoUtility.getLayerInfoFromURL(url, mapService);
			if (liuFeatureServer == null) {
				throw new MXApplicationException("plussgis",
						"featureLinkDoesNotExists", params);
			}
			liuFeatureServer.setLayerUrl(url);

			String featureUrl = null;
			long objectId;

			// where=1=1 matches every feature and returnIdsOnly limits the reply to their object
			// ids.
			String urlQuery = url + "/"
					+ "query?where=1=1&returnIdsOnly=true";

			Object featureServerLinkObj = MapUtil.getContentFromURLbyGET(
					urlQuery, null, mapService);
			JSONObject jsonObj = JSONObject.parse(JSONStream
					.clean4Json4J(featureServerLinkObj));
			JSONArray objectIds = (JSONArray) jsonObj.get("objectIds");
			// Only the first object id is used, as a sample feature. A reply without objectIds, or
			// with none, raises noFeatureObjDataExists.
			if (objectIds != null && !objectIds.isEmpty()) {
				objectId = (Long) objectIds.get(0);
			} else {
				String[] params1 = new String[] { url };
				throw new MXApplicationException("plussgis",
						"noFeatureObjDataExists", params1);
			}

			// set real url with query string embedded
			featureUrl = url + "/" + "query?where=&objectIds=" + objectId
					+ "&outFields=*";

			liuFeatureObject = LayerInfoUtility
					.getLayerInfoFromURL(featureUrl, mapService);
			liuFeatureObject.setLayerUrl(url);

			// Rows come from the metadata's field map, not from the sample feature.
			addAttributeInfo(liuFeatureServer.getFieldMap());

			// dialog label
			String langCode = clientSession.getUserLanguageCode();
			String dialogTitle = MXServer
					.getMXServer()
					.getMaxMessageCache()
					.getMaxMessage("plussgis",
							"selectAttributesDialogTitle")
					.getMessage(BidiHelper.bidiHandler(
					langCode, new String[] { layerName }));
			clientSession.getCurrentApp().getCurrentPage()
					.getControlInstance("showlayerattributes")
					.setProperty("label", dialogTitle);

			// The superclass is initialized only after the rows are in the set and the label is
			// set.
			super.initialize();
		} catch (IOException e) {
			SpatialLogger.getLogger().error(
					"[Select Layers Exception - IOException Parsing JSON data]: "
							+ e.getMessage(), e);
			throw new MXSystemException("plussgis", "IO_JSON_Exception", e);
		}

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
	 * Fields are visited in the map's own iteration order. The object-id field becomes a label
	 * rather than a row, the reserved names listed below are collected into one message, and every
	 * other field is added as a row with name, title, type and domain set without access checks or
	 * validation.
	 */
	private void addAttributeInfo(Map<String, LayerPropertyInfo> fieldMap)
			throws RemoteException, MXException {
		Set<?> set;
		@SuppressWarnings("unchecked")
		Iterator<?> iterator;
		Map.Entry<String, LayerPropertyInfo> me;

		set = fieldMap.entrySet();
		iterator = set.iterator();

		PlusSVirtualLayerSet vLayerSet = (PlusSVirtualLayerSet) mboSetRemote;
		// The set is executed and given both utilities before any row is added to it.
		vLayerSet.execute();
		vLayerSet.setLiuFeatureObject(liuFeatureObject);
		vLayerSet.setLiuFeatureServer(liuFeatureServer);
		String unusableAttributes = null;
		while (iterator.hasNext()) {

			me = (Map.Entry<String, LayerPropertyInfo>) iterator.next();
			String name = me.getValue().getName();
			String title = me.getValue().getTitle();
			String type = me.getValue().getType();
			String domainName = me.getValue()
					.getDomainName();

			if (type.equals("esriFieldTypeOID")) {
				// label

				String langCode = clientSession.getUserLanguageCode();
				// If the field map held more than one object-id field, each overwrites the same
				// label and only the last one stays.
				String dialogTitle = MXServer
						.getMXServer()
						.getMaxMessageCache()
						.getMaxMessage("plussgis", "oidInfo")
						.getMessage(BidiHelper
						.bidiHandler(langCode, new String[] { name, title }));
				clientSession
						.getCurrentApp()
						.getCurrentPage()
						.getControlInstance("showlayerattributes_OID_Ref")
						.setProperty("label", dialogTitle);
			} else if (name.equalsIgnoreCase("ROWSTAMP")
					|| name.equalsIgnoreCase("HASLD")
					|| name.equalsIgnoreCase("TENANTID")
					|| name.equalsIgnoreCase("MAXSETUPFLAG")
					|| name.equalsIgnoreCase("TENANTCODE")) {
				// The names are joined with ", ": for example ROWSTAMP then TENANTID gives
				// "ROWSTAMP, TENANTID".
				if (unusableAttributes == null) {
					unusableAttributes = name;
				} else {
					unusableAttributes = unusableAttributes + ", "
							+ name;
				}

			} else {
				NonPersistentMboRemote newMbo = (NonPersistentMboRemote) mboSetRemote
						.add();
				newMbo.setNewMbo(true);
				newMbo.setValue("ATTRIBUTENAME", name, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
				newMbo.setValue("ATTRIBUTETITLE", title, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
				newMbo.setValue("ATTRIBUTETYPE", type, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
				newMbo.setValue("ATTRIBUTEDOMAIN", domainName,
						MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
				// Selecting at the set's current position after add marks the row just added, so
				// each usable field starts out chosen.
				select(mboSetRemote.getCurrentPosition());
			}

		}

		// The unusable-attribute label only gets text and has hidelabel cleared when at least one
		// reserved name was found.
		if (unusableAttributes != null) {
			String langCode = clientSession.getUserLanguageCode();
			String dialogTitle = MXServer.getMXServer().getMaxMessageCache().getMaxMessage("plussgis", "attributesThatCanNotBeUsed").getMessage(BidiHelper.bidiHandler(langCode,new String[]{unusableAttributes}));
			clientSession.getCurrentApp().getCurrentPage().getControlInstance("attributesCanNotBeUsed_1").setProperty("hidelabel","false");
			clientSession.getCurrentApp().getCurrentPage().getControlInstance("attributesCanNotBeUsed_1").setProperty("label", dialogTitle);
		}

	}

	/**
	 * Returns true for the name MAXIMO, for a name known to the data dictionary or the endpoint
	 * cache, or for the child of a MAXRELATIONSHIP named SPATIAL_ plus that child, leaving out the
	 * listed core objects and self-relationships. Only the relationship comparison ignores case.
	 * The relationship set is closed in the finally block even when a match returns early.
	 */
	public boolean doesThisGISObjExists(Mbo aMbo, String gisObjectName)
			throws RemoteException, MXException {
		if (gisObjectName.equals("MAXIMO")) {
			return true;
		} else if (aMbo.getMboServer().getMaximoDD()
				.getMboSetInfo(gisObjectName) != null) {
			return true;
		} else if (EndPointCache.getInstance().getEndPointInfo(gisObjectName) != null) {
			return true;
		}
		
		MaxRelationshipSetRemote aRelSet = (MaxRelationshipSetRemote)MXServer.getMXServer().getMboSet("MAXRELATIONSHIP",
				this.mboSetRemote.getUserInfo());
		String whereClause = "NAME = concat('SPATIAL_' , child) and child not in ('ASSET','LOCATIONS','SR','SERVICEADDRESS','WORKORDER') and parent<>child";
		// SQL Server platform uses '+' for string concatenation
		if (MXServer.getMXServer().getDBPlatform() == 2) {
			whereClause = "NAME = 'SPATIAL_'+child and child not in ('ASSET','LOCATIONS','SR','SERVICEADDRESS','WORKORDER') and parent<>child";
		}
		aRelSet.setWhere(whereClause);
		aRelSet.reset();

		try {
			while (aRelSet.moveNext() != null) {
				if (aRelSet.getString("CHILD").equalsIgnoreCase(gisObjectName)) {
					return true;
				}
			}
		} finally {
			aRelSet.close();
		}
		return false;
	}
}
