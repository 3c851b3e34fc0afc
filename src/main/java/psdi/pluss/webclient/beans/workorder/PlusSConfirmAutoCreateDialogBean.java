/*
 * Runs the confirmation dialog that places work orders or service requests on the map by creating
 * a point feature for each one at the centre of the GIS entities it is linked to. setupBean fills
 * in the confirmation label, and execute then takes one of two paths. On the list tab
 * executeAutoCreateForMboSet processes the selected rows, or all rows when none are selected. On a
 * record tab executeAutoCreateForCurrentRecord processes the parent bean's current record. Both
 * paths call autoCreate, which gathers linked entities, looks up their shapes through
 * getLinkedFeaturesCentroid and queryLayerPost, reprojects them where needed, and links the new
 * feature to the record. The counter and geometryService fields hold state across calls on the
 * same bean instance.
 */
package psdi.pluss.webclient.beans.workorder;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.fdmbo.arcgis.ArcGISMbo;
import com.ibm.tivoli.maximo.fdmbo.arcgis.ArcGISMboSet;
import com.ibm.tivoli.maximo.map.mapman.app.MapManagerRemote;
import com.ibm.tivoli.maximo.map.mapman.app.MapSitesSet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import psdi.mbo.MaxMessage;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.pluss.app.plussgis.PlusSGISServiceRemote;
import psdi.pluss.app.plussgis.helper.AutoCreateException;
import psdi.pluss.app.plussgis.helper.Centroider;
import psdi.pluss.app.plussgis.helper.LinkUtil;
import psdi.pluss.app.plussgis.helper.MapUtil;
import psdi.pluss.app.plussmngr.PlusSMapServiceSetRemote;
import psdi.pluss.app.plussmngr.PlusSMapSiteSetRemote;
import psdi.pluss.app.plussmngr.autocreate.AutoCreateUtils;
import psdi.pluss.mbo.IterableMboSet;
import psdi.pluss.mbo.helper.GISPoint;
import psdi.pluss.mbo.interfaces.GISMboRemote;
import psdi.pluss.mbo.interfaces.GISMboSetRemote;
import psdi.pluss.mbo.interfaces.SpatialAutolocatableMbo;
import psdi.pluss.mbo.interfaces.SpatialXYCoordinated;
import psdi.pluss.util.BidiHelper;
import psdi.pluss.util.SpatialLogger;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.PageInstance;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.session.WebClientSession;

/**
 * Data bean for the autocreate confirmation dialog.
 */
public class PlusSConfirmAutoCreateDialogBean extends DataBean implements MboConstants
{

	/**
	 * Adds nothing to the superclass initialization.
	 */
	@Override
	protected void initialize () throws MXException, RemoteException
	{
		super.initialize();
	}

	/**
	 * Finds the results table bean named by the dialog's "resultstableid" descriptor property in
	 * the current app, and returns its MboSet. An empty set raises "no_records_selected", so
	 * callers never receive zero rows. On a record tab the current row is also selected, so the
	 * selection holds the record being shown.
	 */
	private MboSetRemote getResultsMboSet () throws RemoteException, MXException
	{
		MboSetRemote msr = null;
		if(msr == null)
		{
			DataBean woDataBean = null;
			if (woDataBean == null)
			{
				AppInstance appInstance = clientSession.getCurrentApp();
				String woTableName = app.getDescriptorControl().getProperty("resultstableid");
				if (appInstance != null)
				{
					woDataBean = appInstance.getDataBean(woTableName);
				}
			}
			msr = woDataBean.getMboSet();
			if (msr.count() == 0)
			{
				throw new MXApplicationException("plussgis", "no_records_selected");
			}
			// Only on record tabs is the current position marked as selected; on the list tab the
			// user's own checkbox selection is left as it is.
			if (!(app.onListTab()))
			{
				msr.select(msr.getCurrentPosition());
			}
		}
		return msr;
	}

	/**
	 * On the list tab, sets the dialog's confirmation text to the ConfirmListAction message with
	 * the number of rows that will be processed. Remote and Maximo errors are only logged, so the
	 * dialog still opens with its default label.
	 */
	@Override
	public void setupBean (WebClientSession ws)
	{
		super.setupBean(ws);
		try
		{
			if (app.onListTab())
			{
				MXServer mxs = MXServer.getMXServer();
				MaxMessage mxMessage = mxs.getMaxMessageCache().getMaxMessage("jspmessages", "ConfirmListAction");
				MboSetRemote msr = this.getResultsMboSet();
				Vector selectedMbo = msr.getSelection();
				// Falls back to the whole set when nothing is selected, matching what
				// executeAutoCreateForMboSet iterates: 3 checked rows out of 50 gives "3", and
				// none checked gives "50".
				int count = selectedMbo.size();
				if (count <= 0)
				{
					count = msr.count();
				}
				String msg = mxMessage.getMessage(new String[]
				{ Integer.toString(count) });
				AppInstance current = clientSession.getCurrentApp();
				PageInstance page = current.getCurrentPage();
				// The label belongs to the control with id PLUSSACREA_1_text on the current page,
				// so that id must stay in step with the dialog definition.
				ControlInstance text = page.getControlInstance("PLUSSACREA_1_text");
				text.setProperty("label", msg);
			}
		}
		catch (RemoteException e)
		{
			SpatialLogger.getLogger().error(e);
		}
		catch (MXException mxe)
		{
			SpatialLogger.getLogger().error(mxe);
		}
	}

	/**
	 * Does the work only when clientSession.runLongOp returns true, so it runs under the session's
	 * long-operation handling. It picks the list or single-record path from the tab the app is on,
	 * and always returns 1.
	 */
	@Override
	public synchronized int execute () throws MXException, RemoteException
	{
		try
		{
			if (clientSession.runLongOp(this, "execute") == true)
			{
				if (app.onListTab())
				{
					executeAutoCreateForMboSet(this.getResultsMboSet());

				}
				else
				{
					executeAutoCreateForCurrentRecord();
				}
			}
			if (clientSession.hasLongOpCompleted() == true)
			{
			}
		}
		catch (Throwable t)
		{
			throw t;
		}
		return 1;
	}

	/**
	 * Queues a "dialogclose" event for this dialog with NOREFRESH and returns 1.
	 */
	private int closeDialog ()
	{
		WebClientEvent event = new WebClientEvent("dialogclose", getId(), "NOREFRESH", clientSession);
		clientSession.queueEvent(event);
		return 1;
	}

	/**
	 * This method runs a query to create a Map of objectnames with the map
	 * services to be called. This way we only run one query.
	 *
	 * @param userInfo
	 * @throws RemoteException
	 * @throws MXException
	 */
	private Map<String, JSONArray> getMapServicesArray (UserInfo userInfo) throws RemoteException, MXException
	{
		// Finds the map configured for the user's insert site, first in PLUSSMAPSITES and then in
		// the base MAPSITES table. From that map's services it builds one JSON entry per service
		// layer.
		PlusSMapSiteSetRemote siteSet = (PlusSMapSiteSetRemote) MXServer.getMXServer().getMboSet("PLUSSMAPSITES", userInfo);
		siteSet.setQbe(new String[]
		{ "SITEID" }, new String[]
		{ userInfo.getInsertSite() });
		siteSet.setQbeExactMatch(true);
		siteSet.reset();
		MboRemote site = siteSet.moveFirst();
		if (site == null)
		{
			// try to find site in base map
			MapSitesSet mapSiteSet = (MapSitesSet) MXServer.getMXServer().getMboSet("MAPSITES", userInfo);
			mapSiteSet.setQbe(new String[]
			{ "SITEID" }, new String[]
			{ userInfo.getInsertSite() });
			mapSiteSet.setQbeExactMatch(true);
			mapSiteSet.reset();
			site = mapSiteSet.moveFirst();
		}
		// Reads MAPNAME from whichever site record was found.
		String mapName = site.getString("MAPNAME");
		PlusSMapServiceSetRemote serviceSet = (PlusSMapServiceSetRemote) MXServer.getMXServer().getMboSet("PLUSSMAPSERVICE", userInfo);
		serviceSet.setQbe(new String[]
		{ "MAPNAME" }, new String[]
		{ mapName });
		serviceSet.setQbeExactMatch(true);
		serviceSet.reset();
		Map<String, JSONArray> returnMap = new HashMap<String, JSONArray>();
		// Each entry carries layerId, objectName, layerName and the parent service's url and
		// serviceName. Entries are grouped by OBJECTNAME, so an object published on two layers
		// maps to a two-element array.
		for (MboRemote remote : new IterableMboSet(serviceSet))
		{
			String parentURL = remote.getString("URL");
			String serviceName = remote.getString("servicename");
			for (MboRemote serviceLayerMbo : new IterableMboSet(remote.getMboSet("PLUSSMAPSERVICELAYER")))
			{
				JSONObject serviceLayer = new JSONObject();
				serviceLayer.put("layerId", serviceLayerMbo.getInt("ID"));
				serviceLayer.put("objectName", serviceLayerMbo.getString("OBJECTNAME"));
				serviceLayer.put("layerName", serviceLayerMbo.getString("LAYERNAME"));
				serviceLayer.put("url", parentURL);
				serviceLayer.put("serviceName", serviceName);
				JSONArray returnObj = returnMap.get(serviceLayerMbo.getString("OBJECTNAME"));
				if (returnObj == null)
				{
					returnObj = new JSONArray();
					returnObj.add(serviceLayer);
					returnMap.put(serviceLayerMbo.getString("OBJECTNAME"), returnObj);
				}
				else
				{
					returnObj.add(serviceLayer);
				}
			}
		}
		return returnMap;
	}

	/**
	 * This method queries the layer employing POST for the given set of mbos,
	 * using the relationship's WHERECLAUSE columns to build the where clause.
	 *
	 * Returns a map containing the feature id as key and the feature
	 * JSONObject, with its geometry type and spatial reference, as value.
	 *
	 * @param mboset
	 * @param layerURL
	 * @param layerId
	 * @throws RemoteException
	 * @throws MXException
	 * @throws UnsupportedEncodingException
	 *
	 */
	private Map<Long, JSONObject> queryLayerPost (Set<MboRemote> mboset, String layerURL, Integer layerId)
			throws RemoteException, MXException, UnsupportedEncodingException
	{
		// The set must hold at least one mbo: the first one supplies the relationship, the
		// creation-state check and the user info for every mbo in the set. It returns features
		// keyed by OBJECTID, so a feature appearing twice is kept once.
		Map<Long, JSONObject> returnGeometry = new HashMap<Long, JSONObject>();
		// query the server
		StringBuilder queryURL = new StringBuilder();
		// The endpoint is the layer URL followed by "/<layerId>/query", for example layer 3 gives
		// ".../3/query".
		queryURL.append(layerURL).append("/").append(layerId).append("/query");
		// Get the spatialid using the first mboRemote
		MboRemote firstMbo = mboset.iterator().next();
		// When the mbos' set has an MXCREATIONSTATE attribute, each per-mbo clause also keeps only
		// rows whose mxcreationstate is null or 0.
		boolean mxCreationStateColumn = (firstMbo.getThisMboSet().getMboSetInfo().getAttribute("MXCREATIONSTATE") != null);
		MboRemote gisOParentRelationship = getGisObjectParentRelationship(firstMbo);
		// The values of the column mapping parsed from the SPATIAL_ relationship's WHERECLAUSE are
		// the column names. Each one is read from the mbo and also written into the GIS where
		// clause.
		Map<String, String> columnMapping = LinkUtil.extractColumnMapping(gisOParentRelationship.getString("WHERECLAUSE"));
		String[] reverseColumnMapping = columnMapping.values().toArray(new String[0]);
		StringBuilder query = new StringBuilder();
		query.append("where=");
		StringBuilder whereClause = new StringBuilder();
		// Each mbo becomes a parenthesised AND of column='value' terms, and the mbos are joined
		// with OR.
		for (MboRemote mbo : mboset)
		{
			whereClause.append("(");
			for (String columnName : reverseColumnMapping)
			{
				whereClause.append(columnName).append("='");
				// For ArcGIS-backed mbos the value is read by its Maximo type code: 19 is read
				// with getLong, 6 with getInt and any other type as text.
				if (mbo.getClass().getName().contains("ArcGISMbo"))
				{
					int maxType = mbo.getMboValueInfoStatic(columnName).getTypeAsInt();
					if (maxType == 6 || maxType == 19)
					{
						if (maxType == 19)
						{
							whereClause.append(mbo.getLong(columnName));
						}
						else
						{
							whereClause.append(mbo.getInt(columnName));
						}
					}
					else
					{
						whereClause.append(mbo.getString(columnName));
					}
				}
				else
				{
					whereClause.append(mbo.getString(columnName));
				}
				whereClause.append("'").append(" and ");
			}
			// Cutting 4 characters drops "and " and leaves a trailing space. For one column X with
			// value 5 the text becomes "(X='5' ", then "(X='5' ) or ".
			whereClause.setLength(whereClause.length() - 4);
			if (mxCreationStateColumn)
			{
				whereClause.append(" and (mxcreationstate is null or mxcreationstate=0 )");
			}
			whereClause.append(") or ");
		}
		// Cutting 3 characters removes the last "or ", so two mbos give "(X='5' ) or (X='7' ) ".
		whereClause.setLength(whereClause.length() - 3);
		// The clause is URL-encoded as UTF-8 and sent as the form body of a POST. It asks for
		// geometry and every field in JSON.
		query.append(URLEncoder.encode(whereClause.toString(), "UTF-8"));
		query.append("&returnGeometry=true&outFields=*&f=json");
		try
		{
			if (SpatialLogger.getLogger().isDebugEnabled())
			{
				SpatialLogger.getLogger().debug("Querying the following URL by Post: " + queryURL.toString());
				SpatialLogger.getLogger().debug("Querying the following URL Parameters by POST: " + query.toString());
			}
			// Any failure from the request or the response parsing is logged and turned into
			// "failed_getting_layer_metadata", so callers see a single Maximo error.
			JSONObject content = MapUtil.getContentFromURLbyPOST(queryURL.toString(), query.toString(), true, firstMbo.getUserInfo());
			JSONArray features = (JSONArray) content.get("features");
			for (Iterator it = features.iterator(); it.hasNext();)
			{
				JSONObject feature = (JSONObject) it.next();
				// The response's top-level geometryType and spatialReference.wkid are copied into
				// every feature, because later steps handle features one at a time and need both.
				feature.put("geometryType", (String) content.get("geometryType"));
				feature.put("spatialReference", (Long) ((JSONObject) content.get("spatialReference")).get("wkid"));
				// The id comes from the OBJECTID attribute, or from lower-case objectid when the
				// upper-case key is absent.
				Long id = (Long) ((JSONObject) feature.get("attributes")).get("OBJECTID");
				if (id == null)
				{
					id = (Long) ((JSONObject) feature.get("attributes")).get("objectid");
				}
				returnGeometry.put(id, feature);
			}
		}
		catch (Exception e)
		{
			SpatialLogger.getLogger().error("[Exception] when querying for the GIS entities in GIS server for their shapes:" + e.getMessage(), e);
			throw new MXApplicationException("pluss", "failed_getting_layer_metadata");
		}
		return returnGeometry;
	}

	/**
	 * Looks up the MAXRELATIONSHIP row whose CHILD is the mbo's object name and whose NAME is
	 * "SPATIAL_" plus that name, for example "SPATIAL_FOO" for object FOO. It returns the first
	 * match, or null when there is none.
	 */
	private MboRemote getGisObjectParentRelationship (MboRemote gisObject) throws RemoteException, MXException
	{
		String name = gisObject.getName();
		MboSetRemote msr = MXServer.getMXServer().getMboSet("MAXRELATIONSHIP", gisObject.getUserInfo());
		msr.setQbe(new String[]
		{ "CHILD", "NAME" }, new String[]
		{ name, "SPATIAL_" + name });
		msr.setQbeExactMatch(true);
		msr.reset();
		return msr.moveFirst();
	}

	/**
	 * Counts features created by autoCreate. It is only incremented and never reset, so the debug
	 * total covers every run on this bean instance.
	 */
	private int counter = 0;

	/**
	 * Geometry service URL, read from the map manager's "geomservurl" the first time a projection
	 * is needed and then reused.
	 */
	private String geometryService = null;

	/**
	 * Takes a list of wo/sr mbos and places the new geographical object in the
	 * respective place. Records that fail or for which no feature could be
	 * placed are reported after the set has been saved.
	 *
	 * @param msr
	 * @throws RemoteException
	 * @throws MXException
	 */

	private void executeAutoCreateForMboSet (MboSetRemote msr) throws RemoteException, MXException
	{
		long time0 = 0;
		if (SpatialLogger.getLogger().isDebugEnabled())
		{
			time0 = System.currentTimeMillis();
		}
		List<MboRemote> errorList = new ArrayList<MboRemote>(0);
		List<MboRemote> noFeatureList = new ArrayList<MboRemote>(0);
		Iterator remoteIt = new IterableMboSet(msr).iterator();
		// The selection wins over the full set, which keeps the count shown by setupBean accurate.
		if (msr.getSelection().size() > 0)
		{
			remoteIt = msr.getSelection().iterator();
		}
		while (remoteIt.hasNext())
		{
			MboRemote mbo = (MboRemote) remoteIt.next();
			try
			{
				boolean featureCreated = autoCreate(mbo);
				// autoCreate returns false when no feature was placed; noFeatureList collects those
				// records for the no-feature message.
				if (!featureCreated)
				// No feature was placed for this record
				{
					noFeatureList.add(mbo);
				}
			}
			catch (MXApplicationException e)
			{
				SpatialLogger.getLogger().error("Failed autocreate for this wo/sr: " + mbo.getUniqueIDName() + "=" + mbo.getUniqueIDValue(), e);
				errorList.add(mbo);
			}
			catch (IOException ioe)
			{
				SpatialLogger.getLogger().error("Failed autocreate for this wo/sr: " + mbo.getUniqueIDName() + "=" + mbo.getUniqueIDValue(), ioe);
				errorList.add(mbo);
			}
			catch (AutoCreateException e)
			{
				throw new MXApplicationException(e.getErrorGroup(), e.getErrorKey(), e.getParams());
			}
		}
		// first save the mxcreationsate and other attributes
		msr.save();
		((AppBean) parent).SAVE();
		if (SpatialLogger.getLogger().isDebugEnabled())
		{
			long time1 = System.currentTimeMillis();
			SpatialLogger.getLogger().debug(
					"Total time for processing " + msr.count() + " items and creating " + counter + " features in autocreate: " + (time1 - time0));
		}
		// Failed records are reported in preference to records with no feature, because this throw
		// happens first. For failed WONUMs 1001 and 1002 the parameter is "1001, 1002", and the
		// trailing ", " is cut by the setLength call.
		if (errorList.size() > 0)
		{
			StringBuilder errorIDs = new StringBuilder();
			for (MboRemote mbo : errorList)
			{
				errorIDs.append(mbo.getString(getIdColumnName(mbo))).append(", ");
			}
			errorIDs.setLength(errorIDs.length() - 2);
			String[] params = new String[]
			{ errorIDs.toString() };
			params = BidiHelper.bidiHandler(msr.getUserInfo().getLangCode(), params);
			// The message key ends with the lower-cased unique id name, for example
			// "autocreate_failed_for_items_workorderid", so each record type has its own message.
			throw new MXApplicationException("plussgis", "autocreate_failed_for_items_" + msr.getZombie().getUniqueIDName().toLowerCase(), params);
		}

		if (noFeatureList.size() > 0)
		{
			StringBuilder errorIDs = new StringBuilder();
			for (MboRemote mbo : noFeatureList)
			{
				errorIDs.append(mbo.getString(getIdColumnName(mbo))).append(", ");
			}
			errorIDs.setLength(errorIDs.length() - 2);
			String[] params = new String[]
			{ errorIDs.toString() };
			params = BidiHelper.bidiHandler(msr.getUserInfo().getLangCode(), params);
			throw new MXApplicationException("plussgis", "autocreate_nofeats_placed_" + msr.getZombie().getUniqueIDName().toLowerCase(), params);
		}
	}

	/**
	 * Places the parent bean's current record. A failed or missing placement becomes a Maximo
	 * error naming the record's WONUM or TICKETID. On success the record is saved and the tables
	 * are refreshed.
	 */
	public void executeAutoCreateForCurrentRecord () throws RemoteException, MXException
	{
		long time0 = 0;
		if (SpatialLogger.getLogger().isDebugEnabled())
		{
			time0 = System.currentTimeMillis();
		}
		// A new record is saved before placing, so the save after placing finds it among existing
		// records.
		if (parent.getMbo().isNew())
		{
			((AppBean) parent).SAVE();
		}
		boolean featureCreated = false;
		try
		{
			featureCreated = autoCreate(parent.getMbo());
		}
		catch (IOException ioe)
		{
			SpatialLogger.getLogger().error(ioe);
			String[] params = new String[]
			{ parent.getMbo().getString(getIdColumnName(parent.getMbo())) };
			params = BidiHelper.bidiHandler(parent.getMbo().getUserInfo().getLangCode(), params);
			throw new MXApplicationException("plussgis", "autocreate_failed_for_items_" + parent.getMbo().getUniqueIDName().toLowerCase(), params);
		}
		catch (AutoCreateException e)
		{
			// An UNKNOWNEXCEPTION is reported with the generic failure message for this record.
			// Any other error code keeps its own group, key and parameters.
			if (e.getErrorCode().equals(AutoCreateException.AutoCreateErrorCode.UNKNOWNEXCEPTION))
			{
				String[] params = new String[]
				{ parent.getMbo().getString(getIdColumnName(parent.getMbo())) };
				params = BidiHelper.bidiHandler(parent.getMbo().getUserInfo().getLangCode(), params);
				throw new MXApplicationException("plussgis", "autocreate_failed_for_items_" + parent.getMbo().getUniqueIDName().toLowerCase(), params);
			}
			throw new MXApplicationException(e.getErrorGroup(), e.getErrorKey(), e.getParams());
		}
		/*
		 * Save the changes in the table. If the workorder was new and was saved
		 * first before placing in the map then it will found in the new records
		 * if not it will saved with the mxcreationstate in the list of update
		 * records.
		 */
		if (featureCreated)
		{
			long saveStart = 0;
			if (SpatialLogger.getLogger().isDebugEnabled())
			{
				saveStart = System.currentTimeMillis();
			}
			// The "just_autocreated" session attribute is set before the save, so any code that
			// reads it while the save runs can see it.
			clientSession.getHttpSession().setAttribute("just_autocreated", Boolean.TRUE);
			((AppBean) parent).SAVE();
			if (SpatialLogger.getLogger().isDebugEnabled())
			{
				long saveEnd = System.currentTimeMillis();
				SpatialLogger.getLogger().debug("Time to persist the SDEMbo: " + (saveEnd - saveStart));
			}
			// Refreshing and reloading make the table show the record's new feature link.
			parent.refreshTable();
			parent.reloadTable();
			if (SpatialLogger.getLogger().isDebugEnabled())
			{
				long time1 = System.currentTimeMillis();
				SpatialLogger.getLogger().debug("Total time for autocreate: " + (time1 - time0));
			}
		}
		else
		{
			String[] params = new String[]
			{ parent.getMbo().getString(getIdColumnName(parent.getMbo())) };
			params = BidiHelper.bidiHandler(parent.getMbo().getUserInfo().getLangCode(), params);
			throw new MXApplicationException("plussgis", "autocreate_nofeature_found_" + parent.getMbo().getUniqueIDName().toLowerCase(), params);
		}
	}

	/**
	 * Check if the current mbo is not linked to a feature class item. This mean
	 * that it has not been placed in the map, and then place it at the centroid
	 * of its linked entities. Returns true when a new feature was created.
	 *
	 * @throws MXException
	 * @throws RemoteException
	 * @throws IOException
	 * @throws AutoCreateException
	 */
	public boolean autoCreate (MboRemote rmbo) throws MXException, RemoteException, IOException, AutoCreateException
	{
		if (!rmbo.isNull("PLUSSFEATURECLASS"))
		{
			return false;
		}
		List<MboRemote> objectList = new ArrayList<MboRemote>();
		// check if current has already an associated entity for autocreate
		// configured
		MboRemote objectRemote = ((SpatialAutolocatableMbo) rmbo).getAutolocateEntity();
		if (objectRemote != null)
		{
			if (SpatialLogger.getLogger().isDebugEnabled())
			{
				SpatialLogger.getLogger().debug("autolocated for wo/sr" + rmbo.getUniqueIDValue());
			}
			objectList.add(objectRemote);
		}
		else if (rmbo.getUniqueIDName().equalsIgnoreCase("workorderid"))
		{
			if (SpatialLogger.getLogger().isDebugEnabled())
			{
				SpatialLogger.getLogger().debug("getting WO children:" + rmbo.getString("WONUM"));
			}
			objectList = this.findAutolocateInChildren(rmbo, rmbo.getName());
		}
		if (SpatialLogger.getLogger().isDebugEnabled())
		{
			SpatialLogger.getLogger().debug("Linked entities :" + objectList.size());
		}
		if (objectList.size() > 0)
		{
			// retrieve the map manager and the feature class name
			UserInfo userInfo = rmbo.getUserInfo();
			// The map manager comes from the PLUSSGIS service for this user.
			MapManagerRemote mapManager = (MapManagerRemote) ((PlusSGISServiceRemote) MXServer.getMXServer().lookup("PLUSSGIS")).getMap(userInfo);
			// A site with no map has no feature class setting either.
			String featureClassName = mapManager == null ? null : getFeatureClass(rmbo, mapManager);
			if (SpatialLogger.getLogger().isDebugEnabled())
			{
				SpatialLogger.getLogger().debug("Configured feature class:" + featureClassName);
			}
			// A blank or missing feature class is a configuration error for every record of this
			// type, not for this record alone.
			if (featureClassName == null || featureClassName.length() == 0)
			{
				throw new AutoCreateException(AutoCreateException.AutoCreateErrorCode.MISSING_CONFIGURATION, "plussgis", "autocreate_no_config_fclass_" + rmbo.getUniqueIDName().toLowerCase(), new String[0]);
			}
			// create the new entity
			MboSetRemote msr = MXServer.getMXServer().getMboSet(featureClassName, rmbo.getUserInfo());
			// Feature sets whose class name contains "ArcGISMboSet" take the ArcGIS branch. Any
			// other set is treated as a GISMboSetRemote.
			if (msr.getClass().getName().contains("ArcGISMboSet"))
			{
				ArcGISMbo featureItem = (ArcGISMbo) msr.add();

				// The ArcGIS spatial reference is looked up statically by feature class name. The
				// GIS branch instead asks the set itself.
				int spatialReferenceId = ArcGISMboSet.getFeatureClassSpatialReferenceID(featureClassName, rmbo.getUserInfo());
				// The spatial reference to get the entity shape into is missing
				// or the
				// spatial reference has not been found.
				if (spatialReferenceId < 0)
				{
					SpatialLogger.getLogger().error(MXServer.getMXServer().getMessage("plusssql", "not_supported_geometry", Locale.US.toString()));
					return false;
				}

				// Do the cooridinates query
				double coordinates[] = getLinkedFeaturesCentroid(objectList, spatialReferenceId, mapManager);

				if (coordinates == null)
				{
					return false;
				}

				double xCoordinate = coordinates[0];
				double yCoordinate = coordinates[1];

				if (SpatialLogger.getLogger().isDebugEnabled())
				{
					SpatialLogger.getLogger().debug("Coordinates are: (" + xCoordinate + "," + yCoordinate + ")");
				}

				// Now set the features
				GISPoint point = new GISPoint(xCoordinate, yCoordinate);
				featureItem.setTemporaryGeometry(point);
				// Joining the record's transaction means the new feature is written when the
				// record or its set is saved.
				msr.setMXTransaction(rmbo.getMXTransaction());

				// ArcGIS features take their label column from the PLUSSAUTOCREATEWOLABEL or
				// PLUSSAUTOCREATESRLABEL setting rather than the AUTOCREATE... ones.
				String labelColumnName = getFeatureLabelColumnName_ArcGIS(rmbo, mapManager);

				if (labelColumnName != null && labelColumnName.length() != 0)
				{
					// A work order without a PARENT is labelled "M(<WONUM>)" and a child is
					// labelled "C(<WONUM>)", so child 1001 shows "C(1001)". Tickets get their bare
					// TICKETID.
					if (rmbo.getUniqueIDName().equalsIgnoreCase("workorderid"))
					{
						if (rmbo.isNull("PARENT"))
						{ // If the work order is parent
							featureItem.setValue(labelColumnName, "M(" + rmbo.getString(getIdColumnName(rmbo)) + ")");
						}
						else
						{
							featureItem.setValue(labelColumnName, "C(" + rmbo.getString(getIdColumnName(rmbo)) + ")");
						}
					}
					else
					{
						featureItem.setValue(labelColumnName, rmbo.getString(getIdColumnName(rmbo)));
					}

				}
				// LinkUtil.linkFeature ties the new feature to the record, and counter then
				// records one more feature for the debug total.
				LinkUtil.linkFeature(featureItem, rmbo);
				counter++;
				return true;
			}
			GISMboRemote gisFeature = (GISMboRemote) msr.add();
			if (!(msr instanceof GISMboSetRemote))
			{
				SpatialLogger.getLogger().error(featureClassName + "is not a valid GIS object. Verify if the correct MboSet class is defined.");
			}
			int spatialReferenceId = ((GISMboSetRemote) msr).getFeatureClassSpatialReferenceID();

			// The spatial reference to get the entity shape into is missing
			// or the
			// spatial reference has not been found.
			if (spatialReferenceId < 0)
			{
				SpatialLogger.getLogger().error(MXServer.getMXServer().getMessage("plusssql", "not_supported_geometry", Locale.US.toString()));
				return false;
			}

			// Do the cooridinates query
			double coordinates[] = getLinkedFeaturesCentroid(objectList, spatialReferenceId, mapManager);

			if (coordinates == null)
			{
				return false;
			}

			double xCoordinate = coordinates[0];
			double yCoordinate = coordinates[1];
			if (SpatialLogger.getLogger().isDebugEnabled())
			{
				SpatialLogger.getLogger().debug("Coordinates are: (" + xCoordinate + "," + yCoordinate + ")");
			}

			// Now set the features
			GISPoint point = new GISPoint(xCoordinate, yCoordinate);
			gisFeature.setTemporaryGeometry(point);
			msr.setMXTransaction(rmbo.getMXTransaction());

			String labelColumnName = getFeatureLabelColumnName(rmbo, mapManager);

			if (labelColumnName != null && labelColumnName.length() != 0)
			{
				if (rmbo.getUniqueIDName().equalsIgnoreCase("workorderid"))
				{
					if (rmbo.isNull("PARENT"))
					{ // If the work order is parent
						gisFeature.setValue(labelColumnName, "M(" + rmbo.getString(getIdColumnName(rmbo)) + ")");
					}
					else
					{
						gisFeature.setValue(labelColumnName, "C(" + rmbo.getString(getIdColumnName(rmbo)) + ")");
					}
				}
				else
				{
					gisFeature.setValue(labelColumnName, rmbo.getString(getIdColumnName(rmbo)));
				}

			}
			// OBJECTID is set to 0 on the GIS feature before it is linked; the ArcGIS branch does
			// not set it.
			gisFeature.setValue("OBJECTID", 0);
			LinkUtil.linkFeature(gisFeature, rmbo);
			counter++;
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Maps the record type to its display key: workorderid to WONUM and ticketuid to TICKETID. Any
	 * other type is logged and raises "autocreate_invalid_mbo". The three methods below branch on
	 * the same two types.
	 */
	private String getIdColumnName (MboRemote rmbo) throws RemoteException, MXApplicationException, MXException
	{
		if (rmbo.getUniqueIDName().equalsIgnoreCase("workorderid"))
		{
			return "WONUM";
		}
		else if (rmbo.getUniqueIDName().equalsIgnoreCase("ticketuid"))
		{
			return "TICKETID";
		}
		else
		{
			SpatialLogger.getLogger().error("Autocreate being executed on a not supported mbo:" + rmbo.getUniqueIDName());
			throw new MXApplicationException("pluss", "autocreate_invalid_mbo");
		}
	}

	/**
	 * Reads the feature class to create from the map manager: PLUSSAUTOCREATEWOFC for work orders
	 * and PLUSSAUTOCREATESRFC for tickets.
	 */
	private String getFeatureClass (MboRemote rmbo, MapManagerRemote mapManager) throws RemoteException, MXException, MXApplicationException
	{
		if (rmbo.getUniqueIDName().equalsIgnoreCase("workorderid"))
		{
			return mapManager.getString("PLUSSAUTOCREATEWOFC");
		}
		else if (rmbo.getUniqueIDName().equalsIgnoreCase("ticketuid"))
		{
			return mapManager.getString("PLUSSAUTOCREATESRFC");
		}
		else
		{
			SpatialLogger.getLogger().error("Autocreate being executed on a not supported mbo:" + rmbo.getUniqueIDName());
			throw new MXApplicationException("pluss", "autocreate_invalid_mbo");
		}
	}

	private String getFeatureLabelColumnName (MboRemote rmbo, MapManagerRemote mapManager) throws RemoteException, MXApplicationException, MXException
	{
		if (rmbo.getUniqueIDName().equalsIgnoreCase("workorderid"))
		{
			return mapManager.getString("AUTOCREATEWOLABEL");
		}
		else if (rmbo.getUniqueIDName().equalsIgnoreCase("ticketuid"))
		{
			return mapManager.getString("AUTOCREATESRLABEL");
		}
		else
		{
			SpatialLogger.getLogger().error("Autocreate being executed on a not supported mbo:" + rmbo.getUniqueIDName());
			throw new MXApplicationException("pluss", "autocreate_invalid_mbo");
		}
	}

	private String getFeatureLabelColumnName_ArcGIS (MboRemote rmbo, MapManagerRemote mapManager) throws RemoteException, MXApplicationException, MXException
	{
		if (rmbo.getUniqueIDName().equalsIgnoreCase("workorderid"))
		{
			return mapManager.getString("PLUSSAUTOCREATEWOLABEL");
		}
		else if (rmbo.getUniqueIDName().equalsIgnoreCase("ticketuid"))
		{
			return mapManager.getString("PLUSSAUTOCREATESRLABEL");
		}
		else
		{
			SpatialLogger.getLogger().error("Autocreate being executed on a not supported mbo:" + rmbo.getUniqueIDName());
			throw new MXApplicationException("pluss", "autocreate_invalid_mbo");
		}
	}

	/**
	 * Goes through a list of linked mbos to obtain the centroid of the
	 * selected objects. For those with different spatial reference, it projects
	 * them once the geometry is obtained
	 *
	 * @param mboList
	 * @param spatialReferenceID
	 * @param mapManager
	 * @throws AutoCreateException
	 * @throws MXException
	 * @throws IOException
	 */
	private double[] getLinkedFeaturesCentroid (List<MboRemote> mboList, int spatialReferenceID, MapManagerRemote mapManager)
			throws AutoCreateException, MXException, IOException
	{
		// The service map is rebuilt on every call, using the user info of the parent bean's set.
		Map<String, JSONArray> mapServices = getMapServicesArray(parent.getMboSet().getUserInfo());
		Map<String, Set<MboRemote>> layerMbosByService = new HashMap<String, Set<MboRemote>>();
		List<Double[]> coordinatesList = new ArrayList<Double[]>();
		for (MboRemote linkedMbo : mboList)
		{
			MboRemote gisMbo = LinkUtil.getLinkedGISMbo(linkedMbo);
			if (gisMbo == null)
			{
				// it has a coordinate -> use them
				if (linkedMbo instanceof SpatialXYCoordinated)
				{
					// it is already selected with the coordinates
					if (((SpatialXYCoordinated) linkedMbo).hasCoordinates())
					{
						// Then get the coordinates
						Double xCoordinate = ((SpatialXYCoordinated) linkedMbo).getX();
						Double yCoordinate = ((SpatialXYCoordinated) linkedMbo).getY();
						coordinatesList.add(new Double[]
						{ xCoordinate, yCoordinate });
						continue;
					}
				}
				// no feature and no coordinates: it adds nothing to the centroid
				continue;
			}
			// A GIS mbo joins one group per layer configured for its object name. The group key is
			// the service URL, a "|" and the layer id, so layer 3 gives "...|3".
			for (Iterator it = mapServices.get(gisMbo.getName()).iterator(); it.hasNext();)
			{
				JSONObject object = (JSONObject) it.next();
				String serviceURL = new StringBuilder((String) object.get("url")).append("|").append((Integer) object.get("layerId")).toString();
				Set<MboRemote> layerMbos = layerMbosByService.get(serviceURL);
				if (layerMbos == null)
				{
					layerMbos = new HashSet<MboRemote>();
				}
				layerMbos.add(gisMbo);
				layerMbosByService.put(serviceURL, layerMbos);
				if (SpatialLogger.getLogger().isDebugEnabled())
				{
					SpatialLogger.getLogger().debug("Created entry for: " + serviceURL);
				}
			}
		}
		Centroider centroider = new Centroider();
		// There is one slot for each layer group and each direct point: 2 groups and 1 point give
		// arrays of length 3. The groups fill the first slots and the points fill the rest.
		double[] xcoordinate = new double[layerMbosByService.values().size() + coordinatesList.size()];
		double[] ycoordinate = new double[layerMbosByService.values().size() + coordinatesList.size()];
		int i = 0;
		// Go through the query spatial data
		for (Set<MboRemote> layerMbos : layerMbosByService.values())
		{
			// Each group queries every layer listed for the object name of its first mbo, and the
			// results are merged by object id.
			JSONArray queryArray = mapServices.get(layerMbos.iterator().next().getName());
			Map<Long, JSONObject> returnGeometry = new HashMap<Long, JSONObject>();
			for (Iterator it = queryArray.iterator(); it.hasNext();)
			{
				JSONObject layerQuery = (JSONObject) it.next();
				Map<Long, JSONObject> layerGeometry = queryLayerPost(layerMbos, (String) layerQuery.get("url"), (Integer) layerQuery.get("layerId"));
				returnGeometry.putAll(layerGeometry);
			}
			double[] xFeatureCoordinate = new double[returnGeometry.keySet().size()];
			double[] yFeatureCoordinate = new double[returnGeometry.keySet().size()];
			int j = 0;
			for (Long objectId : returnGeometry.keySet())
			{
				JSONObject feature = returnGeometry.get(objectId);
				// check spatial reference
				Long sr = (Long) feature.get("spatialReference");
				boolean isEquivalent = false;
				// No geometry or equivalent SR
				if (sr == null || LinkUtil.isEquivalentSpatialReference(sr.intValue(), spatialReferenceID))
				{
					isEquivalent = true;
				}
				// NO geometry or equivalent spatial reference, then no
				// geometryProjection needed
				if (!isEquivalent)
				{
					// Are they equal SR?
					if (sr != spatialReferenceID)
					{
						if (SpatialLogger.getLogger().isDebugEnabled())
						{
							SpatialLogger.getLogger().debug("Projecting geometry: " + feature.get("geometry"));
						}
						if (geometryService == null)
						{
							geometryService = mapManager.getString("geomservurl");
						}
						JSONObject returnObj = projectGeometries(sr.intValue(), spatialReferenceID, feature, geometryService, parent.getMboSet().getUserInfo());
						JSONArray geo = (JSONArray) returnObj.get("geometries");
						// The projected geometry replaces the feature's own geometry, so getCenter
						// reads coordinates in the target reference.
						feature.put("geometry", (JSONObject) geo.get(0));
					}
				}
				double[] featureCoordinates = AutoCreateUtils.getCenter(feature, (String) feature.get("geometryType"));
				xFeatureCoordinate[j] = featureCoordinates[0];
				yFeatureCoordinate[j] = featureCoordinates[1];
				j++;
			}
			// Each group is reduced to a single point with Centroider.calculateBoundariesCenter,
			// and that point goes into slot i.
			double[] center = centroider.calculateBoundariesCenter(xFeatureCoordinate, yFeatureCoordinate);
			xcoordinate[i] = center[0];
			ycoordinate[i] = center[1];
			i++;
		}
		// now check the already created ones and insert them in the arrays
		for (Double[] coordinates : coordinatesList)
		{
			xcoordinate[i] = coordinates[0].doubleValue();
			ycoordinate[i] = coordinates[1].doubleValue();
			i++;
		}
		return centroider.calculateBoundariesCenter(xcoordinate, ycoordinate);
	}

	/**
	 * Wraps the feature's single geometry and its type in a request of the form {"geometries":
	 * [g], "geometryType": t} for LinkUtil.projectGeometries. The caller takes element 0 of the
	 * returned "geometries".
	 */
	private JSONObject projectGeometries (int fromSR, int toSR, JSONObject feature, String serviceURL, UserInfo userInfo)
			throws MXApplicationException, IOException
	{
		// Create the json object to send to the projection rest service
		JSONObject jsonGeom = new JSONObject();
		JSONArray geometries = new JSONArray();
		geometries.add(feature.get("geometry"));
		jsonGeom.put("geometries", geometries);
		jsonGeom.put("geometryType", feature.get("geometryType"));

		return LinkUtil.projectGeometries(fromSR, toSR, null, jsonGeom, serviceURL, userInfo);
	}

	/**
	 * Walks the work order tree through PARENT = WONUM on the same object, going depth first. A
	 * child that is not yet placed contributes its autolocate entity, if it has one. A child that
	 * is already placed contributes itself. Each child set is closed in the finally block, even
	 * when the walk fails.
	 */
	private List<MboRemote> findAutolocateInChildren (MboRemote parent, String childMboSetName) throws RemoteException, MXException
	{
		List<MboRemote> geoObjects = new ArrayList<MboRemote>();
		if (SpatialLogger.getLogger().isDebugEnabled())
		{
			SpatialLogger.getLogger().debug("Finding children for mbo: " + parent.getString("WONUM") + " debug data: );");
			SpatialLogger.getLogger().debug("HASCHILDREN:" + parent.getInt("HASCHILDREN"));
		}
		// Only parents with HASCHILDREN equal to 1 are queried, which also stops the recursion at
		// the leaves.
		if (parent.getInt("HASCHILDREN") == 1)
		{
			MboSetRemote msr = null;
			try
			{
				msr = MXServer.getMXServer().getMboSet(childMboSetName, parent.getUserInfo());
				msr.setQbe(new String[]
				{ "PARENT" }, new String[]
				{ parent.getString("WONUM") });
				msr.setQbeExactMatch(true);
				msr.reset();
				MboRemote child = msr.moveFirst();
				while (child != null)
				{
					// check for autolocate
					if (child.isNull("PLUSSFEATURECLASS"))
					{
						SpatialAutolocatableMbo autoLocatableChild = (SpatialAutolocatableMbo) child;
						MboRemote autolocate = autoLocatableChild.getAutolocateEntity();
						if (autolocate != null)
						{
							geoObjects.add(autolocate);
						}
					}
					else
					{
						geoObjects.add(child);
					}
					// now get any autolocated grand children
					geoObjects.addAll(findAutolocateInChildren(child, childMboSetName));
					child = msr.moveNext();
				}
			}
			finally
			{
				if (msr != null)
				{
					msr.close();
				}
			}
		}
		return geoObjects;
	}
}
