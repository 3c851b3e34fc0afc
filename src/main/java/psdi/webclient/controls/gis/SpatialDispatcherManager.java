/*
 * Serves map-widget requests for the current application record, mainly linking GIS features to
 * records, unlinking them, and checking those links. Each public int handler reads the current
 * WebClientEvent's value string as JSON through mapWebUtil, does its work, writes a JSON reply,
 * and returns 1. The link handlers share one lookup chain. A PLUSSMAPSERVICELAYER row, matched on
 * layer name (prefixed by its group) and layer ID, gives an object name and a system of record.
 * The MAXRELATIONSHIP row named SPATIAL_ plus that object name gives a WHERECLAUSE, which
 * LinkUtil.extractColumnMapping turns into a column-to-attribute map used to build equality where
 * clauses. Other handlers create, update or delete feature rows, keep sketches and per-user tool
 * settings, and filter the list tab; no request state is kept between calls.
 */
package psdi.webclient.controls.gis;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.fdmbo.arcgis.ArcGISMbo;
import com.ibm.tivoli.maximo.fdmbo.arcgis.ArcGISMboSet;
import com.ibm.tivoli.maximo.map.dispatcher.MapDispatcherControl;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;
import java.util.TreeMap;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.pluss.app.plussgis.helper.LinkSystemRecordEnum;
import psdi.pluss.app.plussgis.helper.LinkUtil;
import psdi.pluss.mbo.SDEMbo;
import psdi.pluss.mbo.SDEMboSet;
import psdi.pluss.mbo.interfaces.GISMboRemote;
import psdi.pluss.mbo.interfaces.GISMboSetRemote;
import psdi.pluss.mbo.interfaces.SDEHelper;
import psdi.pluss.util.BijectiveMap;
import psdi.pluss.util.SpatialLogger;
import psdi.pluss.util.SpatialMapDataUtils;
import psdi.pluss.webclient.beans.common.JSUtil;
import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.controls.Tab;
import psdi.webclient.controls.Table;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.ResultsBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.ComponentInstance;
import psdi.webclient.system.controller.WebClientEvent;

/**
 * Handlers report success or failure through a "result" key in the reply and return 1 in nearly
 * every path. A few paths let exceptions propagate to the caller instead of replying.
 */
public class SpatialDispatcherManager extends MapDispatcherControl {
  /**
   * Failures are usually logged both here and through SpatialLogger, so both logs carry the same
   * message.
   */
  private static MXLogger logger = MXLoggerFactory.getLogger("maximo.map");
  /**
   * Only saveToolsConfiguration uses this, to read the site list that is stored with the tool
   * settings.
   */
  private SpatialMapDataUtils spatialMapDataUtil = new SpatialMapDataUtils();

  /**
   * Turns the text of a flat JSON object into an upper-cased key map. It drops the outer braces,
   * splits on commas, removes every double quote and splits each pair on colons. For example,
   * {"layerName":"Roads","OBJECTID":5} gives LAYERNAME→Roads and OBJECTID→5. Only the text between
   * the first and second colon is kept as the value, and a pair with no colon maps to an empty
   * string.
   */
  private static Map<String, String> tokenizerAttributes(String str) {
    Map map = new HashMap<>();

    StringTokenizer st = new StringTokenizer(str.substring(1, str.length() - 1), ",");
    while (st.hasMoreElements()) {
      String keyValue = st.nextToken();
      keyValue = keyValue.replace("\"", "");
      String[] tokenized = keyValue.split(":");
      // Keys are upper-cased so that callers can look up LAYERNAME, LAYERID, LAYERGROUP and
      // relationship attribute names; values keep their original case.
      map.put(tokenized[0].toUpperCase(), tokenized.length > 1 ? tokenized[1] : "");
    }
    return map;
  }

  /**
   * Reports for each feature in the "features" array whether a record is linked to it. With one
   * feature the fields are written straight onto the top-level reply. With several, each feature's
   * fields are nested under a key built from its identifying attributes. An empty reply {} is sent
   * when the payload or its features array is missing.
   */
  public int isFeatureLinked() {
    JSONObject results = new JSONObject();
    WebClientEvent event = getWebClientSession().getCurrentEvent();
    JSONObject jsnPayload = mapWebUtil.getParamsAsJsonObject(event.getValueString());

    if ((jsnPayload != null) && (jsnPayload.get("features") != null)) {
      List features = (List) jsnPayload.get("features");
      for (Iterator iterFeature = features.iterator(); iterFeature.hasNext();) {
        JSONObject feature = (JSONObject) iterFeature.next();
        JSONObject attributes = (JSONObject) feature.get("attributes");
        // The attributes object is turned back into text and re-parsed, so
        // getMaxObjectLinkedToFeature receives upper-cased keys, not the original JSON keys.
        Map SpatialParameters = tokenizerAttributes(attributes.toString());
        MboRemote linkedMbo = null;
        JSONObject featureResult = null;
        // With a single feature, featureResult is the reply object itself, so its puts land
        // directly at the top level.
        if (features.size() > 1)
          featureResult = new JSONObject();
        else
          featureResult = results;
        // The key joins whichever of the object ID (in either case), layer name and layer ID are
        // present. For example, OBJECTID 12, layerName Roads and layerId 3 give "12Roads3".
        String IDLayer = "";
        if (attributes.get("OBJECTID") != null)
          IDLayer = IDLayer + attributes.get("OBJECTID");
        if (attributes.get("objectid") != null)
          IDLayer = IDLayer + attributes.get("objectid");
        if (attributes.get("layerName") != null)
          IDLayer = IDLayer + attributes.get("layerName");
        if (attributes.get("layerId") != null)
          IDLayer = IDLayer + attributes.get("layerId");
        try {
          // Throws when the layer or relationship configuration is missing; that case is turned
          // into a "fail" entry below rather than stopping the other features.
          linkedMbo = getMaxObjectLinkedToFeature(SpatialParameters);

          featureResult.put("result", "success");
          // A feature with no matching record is reported as unlinked, with null name and ID
          // fields, and still has result "success".
          if (linkedMbo == null) {
            featureResult.put("isLinked", "false");
            featureResult.put("mboName", null);
            featureResult.put("maximoObjectIdValue", null);
            featureResult.put("maximoObjectIdName", null);
          } else {
            featureResult.put("isLinked", "true");
            featureResult.put("mboName", linkedMbo.getName());
            featureResult.put("maximoObjectIdValue", linkedMbo.getUniqueIDValue());
            featureResult.put("maximoObjectIdName", linkedMbo.getUniqueIDName());
          }
          if (features.size() > 1)
            results.put(IDLayer, featureResult);
        } catch (RemoteException | MXException remoteException) {
          SpatialLogger.getLogger().error("Error when trying to verify if the feature is already linked",
                  remoteException);
          // For a single feature this already sets the top-level result, because featureResult and
          // results are the same object.
          featureResult.put("result", "fail");
          if (features.size() > 1)
            results.put(IDLayer, featureResult);
          else
            results.put("result", "fail");
        }
      }
    }
    sendJSResponse(results);
    return 1;
  }

  /**
   * Finds the record linked to a feature by using the relationship mapping in reverse. Each mapped
   * parent column is compared with the feature's value for the mapped attribute, all terms are
   * joined by AND, and the first record of the relationship's PARENT object that matches is
   * returned, or null if none does. It throws MXApplicationException when the layer row or the
   * SPATIAL_ relationship is missing.
   */
  public MboRemote getMaxObjectLinkedToFeature(Map<String, String> SpatialParameters)
          throws RemoteException, MXException {
    MboRemote mapServiceLayerMbo = null;
    MboSetRemote mapServiceLayerMboSet = null;
    String objectName = null;
    MboSetRemote maxrelationshiopSet = null;
    MboRemote maxrelationshipMbo = null;
    Map<String, String> relationMap = null;
    Iterator<Entry<String, String>> relationEntries = null;
    // SpatialParameters comes from tokenizerAttributes, so these keys must be upper case.
    String layerName = SpatialParameters.get("LAYERNAME");
    String id = SpatialParameters.get("LAYERID");
    String layergroup = SpatialParameters.get("LAYERGROUP");
    String qbeLayerName = layerName;

    // A JSON null arrives from the tokenizer as the text "null", hence the string check.
    // Backslashes are stripped so that an escaped group such as Utilities\/Water becomes
    // Utilities/Water, giving the lookup name Utilities/Water/Mains for layer Mains.
    if ((layergroup != null) && (!"null".equals(layergroup))) {
      layergroup = layergroup.replace("\\", "");
      qbeLayerName = layergroup + "/" + qbeLayerName;
    }

    AppInstance appInstance = getWebClientSession().getCurrentApp();
    MXSession mxSession = getWebClientSession().getMXSession();
    boolean isArcGISObject = false;

    mapServiceLayerMboSet = mxSession.getMboSet("PLUSSMAPSERVICELAYER");
    // Exact-match QBE on the combined name and layer ID; only the first matching row is used.
    mapServiceLayerMboSet.setQbe(new String[] { "LAYERNAME", "ID" }, new String[] { qbeLayerName, id });
    mapServiceLayerMboSet.setQbeExactMatch(true);

    mapServiceLayerMbo = mapServiceLayerMboSet.getMbo(0);
    if (mapServiceLayerMbo != null) {
      objectName = mapServiceLayerMbo.getString("OBJECTNAME");
      String systemOfRecord = mapServiceLayerMbo.getString("PLUSSSYSTEMOFRECORD");
      // The system of record decides how a missing feature value is treated when the where clause
      // is built below.
      if (LinkSystemRecordEnum.ARCGIS.getName().equals(systemOfRecord)) {
        isArcGISObject = true;
      }

      maxrelationshiopSet = mxSession.getMboSet("MAXRELATIONSHIP");
      // The relationship is found by naming convention only: SPATIAL_ followed by the layer's
      // OBJECTNAME.
      String maxrelationshipName = "SPATIAL_" + objectName;
      maxrelationshiopSet.setQbe("NAME", maxrelationshipName);
      maxrelationshiopSet.setQbeExactMatch(true);
      maxrelationshipMbo = maxrelationshiopSet.getMbo(0);
      if (maxrelationshipMbo != null) {
        String whereClause = maxrelationshipMbo.getString("WHERECLAUSE");
        String parent = maxrelationshipMbo.getString("PARENT");
        // In the map, the key is a column of the relationship's parent object and the value is the
        // feature attribute name, which is looked up in the upper-cased SpatialParameters.
        relationMap = LinkUtil.extractColumnMapping(whereClause);
        relationEntries = relationMap.entrySet().iterator();

        StringBuilder whereClause2Build = new StringBuilder();
        int whereFields = 0;
        while (relationEntries.hasNext()) {
          Entry<String, String> entrySet = relationEntries.next();
          String column = entrySet.getKey();
          String attribute = entrySet.getValue();
          String attributeValue;
          // For ArcGIS layers the feature value is used as is; the other branch replaces a missing
          // value or the text "null" with an empty string, so that term compares with ''.
          if (isArcGISObject) {
            attributeValue = SpatialParameters.get(attribute);
            whereClause2Build.append(column).append("='").append(escapeSqlLiteral(attributeValue)).append("'");
          } else {
            attributeValue = SpatialParameters.get(attribute);
            if ((attributeValue == null) || ("null".equalsIgnoreCase(attributeValue)))
              attributeValue = "";
            whereClause2Build.append(column).append("='").append(escapeSqlLiteral(attributeValue)).append("'");
          }
          whereFields++;
          // Adds AND between terms but not after the last one. With two mappings this yields A='1'
          // AND B='2'.
          if (whereFields < relationMap.size()) {
            whereClause2Build.append(" AND ");
          }

        }

        // The parent set is opened on the server with the app record's user info rather than
        // through the web session's MXSession.
        MboSetRemote linkedObjectSet = MXServer.getMXServer().getMboSet(parent,
                appInstance.getAppBean().getMbo().getUserInfo());
        linkedObjectSet.setWhere(whereClause2Build.toString());
        linkedObjectSet.setQbeExactMatch(true);
        linkedObjectSet.reset();
        // Only the first match counts, even if the clause matches several records; the set is
        // closed once that record has been fetched.
        MboRemote linkedObjectMbo = linkedObjectSet.moveFirst();
        linkedObjectSet.close();
        return linkedObjectMbo;
      } else {
        // A missing relationship is logged by name and reported as a generic unknown error.
        logger.error("MAXRELATIONSHIP not created - Name: " + maxrelationshipName);
        SpatialLogger.getLogger().error("MAXRELATIONSHIP not created - Name: " + maxrelationshipName);
        throw new MXApplicationException("system", "unknownerror");
      }
    } else {
      logger.error("PLUSSMAPSERVICELAYER not created for Layername: " + layerName);
      SpatialLogger.getLogger().error("PLUSSMAPSERVICELAYER not created for Layername: " + layerName);
      throw new MXApplicationException("system", "unknownerror");
    }
  }

  /**
   * Removes the link between a feature and a record and returns the names of the feature
   * attributes it cleared. For ArcGIS layers it finds the matching record of the current object
   * type and hands it to LinkUtil.updateMaxObject with false. For other layers it finds the linked
   * record, finds the feature whose mapped attributes hold that record's values, nulls those
   * attributes, and clears PLUSSISGIS and PLUSSFEATURECLASS on the record. It throws when the
   * layer or relationship configuration is missing.
   */
  public List<String> unlinkFeature(Map<String, String> SpatialParameters) throws RemoteException, MXException {
    List<String> gisAttributesToUpdate = new ArrayList();

    MboRemote mapServiceLayerMbo = null;
    MboSetRemote mapServiceLayerMboSet = null;

    MboSetRemote maxrelationshiopSet = null;
    MboRemote maxrelationshipMbo = null;
    Map<String, String> relationMap = null;
    String objectName = null;
    String layerName = SpatialParameters.get("LAYERNAME");
    String id = SpatialParameters.get("LAYERID");
    String layergroup = SpatialParameters.get("LAYERGROUP");
    String qbeLayerName = layerName;

    if ((layergroup != null) && (!"null".equals(layergroup))) {
      layergroup = layergroup.replace("\\", "");
      qbeLayerName = layergroup + "/" + qbeLayerName;
    }

    AppInstance appInstance = getWebClientSession().getCurrentApp();
    // The current data bean record supplies the object name, user info and owner for the sets
    // opened below.
    DataBean maximoDataBean = appInstance.getDataBean();
    MboRemote maximoMbo = maximoDataBean.getMbo();
    MXSession mxSession = getWebClientSession().getMXSession();
    boolean isArcGISObject = false;
    mapServiceLayerMboSet = mxSession.getMboSet("PLUSSMAPSERVICELAYER");
    mapServiceLayerMboSet.setQbe(new String[] { "LAYERNAME", "ID" }, new String[] { qbeLayerName, id });
    mapServiceLayerMboSet.setQbeExactMatch(true);
    mapServiceLayerMbo = mapServiceLayerMboSet.getMbo(0);
    if (mapServiceLayerMbo != null) {
      objectName = mapServiceLayerMbo.getString("OBJECTNAME");
      String systemOfRecord = mapServiceLayerMbo.getString("PLUSSSYSTEMOFRECORD");
      if (LinkSystemRecordEnum.ARCGIS.getName().equals(systemOfRecord)) {
        isArcGISObject = true;
      }

      maxrelationshiopSet = mxSession.getMboSet("MAXRELATIONSHIP");
      String maxrelationshipName = "SPATIAL_" + objectName;
      maxrelationshiopSet.setQbe("NAME", maxrelationshipName);
      maxrelationshiopSet.setQbeExactMatch(true);
      maxrelationshipMbo = maxrelationshiopSet.getMbo(0);
      if (maxrelationshipMbo != null) {
        String whereClause = maxrelationshipMbo.getString("WHERECLAUSE");
        relationMap = LinkUtil.extractColumnMapping(whereClause);
        // In the ArcGIS branch the returned list stays empty, because no feature attributes are
        // cleared here.
        if (isArcGISObject) {
          StringBuilder complexWhereClause = new StringBuilder();
          Iterator<Entry<String, String>> entries = relationMap.entrySet().iterator();
          int whereFields = 0;
          while (entries.hasNext()) {
            Entry<String, String> entrySet = entries.next();
            String column = entrySet.getKey();
            String attribute = entrySet.getValue();
            String attributeValue = SpatialParameters.get(attribute);
            complexWhereClause.append(column).append("='").append(escapeSqlLiteral(attributeValue)).append("'");

            whereFields++;

            if (whereFields < relationMap.size()) {
              complexWhereClause.append(" AND ");
            }

          }

          String maximoWhereClause = complexWhereClause.toString();
          // Uses the $LINKOBJECT relationship to query the current record's own object type,
          // filtered by the feature's values on the mapped columns.
          MboSetRemote targetSet = maximoMbo.getMboSet("$LINKOBJECT", maximoMbo.getName(), maximoWhereClause);
          targetSet.reset();
          MboRemote mboTarget = targetSet.moveFirst();
          if (mboTarget != null)
            LinkUtil.updateMaxObject(mboTarget, targetSet, false, relationMap, null, objectName);
        } else {
          StringBuilder complexWhereClause = new StringBuilder();
          Iterator<Entry<String, String>> entries = relationMap.entrySet().iterator();
          int whereFields = 0;
          Collection<String> fields = new ArrayList<>();
          Collection<String> valuesFields = new ArrayList<>();

          // Re-runs the layer and relationship lookups to get the linked record; if none is found,
          // nothing is changed and an empty list is returned.
          MboRemote linkedObjectMbo = getMaxObjectLinkedToFeature(SpatialParameters);
          if (linkedObjectMbo != null) {
            while (entries.hasNext()) {
              Entry<String, String> entrySet = entries.next();
              String entityAttribute = entrySet.getKey();
              String gisLayerAttribute = entrySet.getValue();
              gisAttributesToUpdate.add(gisLayerAttribute);
              String entityAttributeValue = linkedObjectMbo.getString(entityAttribute);
              // The direction is the reverse of getMaxObjectLinkedToFeature: feature attribute
              // names become the columns and the linked record's values become the literals.
              complexWhereClause.append(gisLayerAttribute).append("='").append(escapeSqlLiteral(entityAttributeValue)).append("'");

              // The same name and value pairs are also kept as parallel lists, because the ArcGIS
              // set is queried by QBE rather than by a where clause.
              fields.add(gisLayerAttribute);
              valuesFields.add(entityAttributeValue);
              whereFields++;

              if (whereFields < relationMap.size()) {
                complexWhereClause.append(" AND ");
              }

            }

            MboSetRemote GISMboSet = MXServer.getMXServer().getMboSet(objectName, maximoMbo.getUserInfo());
            MboRemote gisMbo = null;
            // An ArcGIS-backed set needs an owner and a resource name before it can query. count()
            // is checked first so that getMbo is called only when something matched.
            if ((GISMboSet instanceof ArcGISMboSet)) {
              ArcGISMboSet arcgisMboSet = (ArcGISMboSet) GISMboSet;
              arcgisMboSet.setOwner(maximoMbo);
              arcgisMboSet.setResourceName(objectName);
              arcgisMboSet.setQbe(fields.toArray(new String[fields.size()]),
                      valuesFields.toArray(new String[valuesFields.size()]));
              arcgisMboSet.setQbeExactMatch(true);
              if (arcgisMboSet.count() > 0) {
                arcgisMboSet.reset();
                gisMbo = arcgisMboSet.getMbo(0);
              }
            } else if ((GISMboSet instanceof SDEMboSet)) {
              // An SDE set is queried with the raw where clause built above.
              GISMboSet.setWhere(complexWhereClause.toString());
              GISMboSet.setQbeExactMatch(true);
              GISMboSet.reset();
              gisMbo = GISMboSet.moveFirst();
            }

            // If the set is of neither type, or no feature matched, neither the feature nor the
            // record is modified.
            if (gisMbo != null) {
              Iterator<Entry<String, String>> fieldsToFalse = relationMap.entrySet().iterator();
              while (fieldsToFalse.hasNext()) {
                Entry<String, String> entrySet = fieldsToFalse.next();
                String gisLayerAttribute = entrySet.getValue();
                // Each mapped attribute is nulled with access checks, validation and actions
                // bypassed, so field rules cannot block the unlink.
                gisMbo.setValueNull(gisLayerAttribute, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
              }

              // The feature is saved before the record's flags are changed, and the record is
              // saved through its own set, not through the app bean.
              GISMboSet.save();
              GISMboSet.close();
              linkedObjectMbo.setValue("PLUSSISGIS", false, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);

              linkedObjectMbo.setValueNull("PLUSSFEATURECLASS", MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
              linkedObjectMbo.getThisMboSet().save();
            }
          }
        }
        return gisAttributesToUpdate;
      }
      // Reached only when the SPATIAL_ relationship is missing, because the success path returns
      // above.
      logger.error("MAXRELATIONSHIP not created - Name: " + maxrelationshipName);
      SpatialLogger.getLogger().error("MAXRELATIONSHIP not created - Name: " + maxrelationshipName);
      throw new MXApplicationException("system", "unknownerror");
    }

    logger.error("PLUSSMAPSERVICELAYER not created for Layername: " + layerName);
    SpatialLogger.getLogger().error("PLUSSMAPSERVICELAYER not created for Layername: " + layerName);
    throw new MXApplicationException("system", "unknownerror");
  }

  /**
   * Event entry point for unlinking. It passes the payload's attributes to unlinkFeature and
   * flattens the returned list into numbered keys. For example, [ASSETNUM, SITEID] gives
   * gisAttributesToUpdateSize "2", gisAttributeToUpdate0 ASSETNUM and gisAttributeToUpdate1
   * SITEID. Exceptions are not caught here, so a configuration error propagates with no "fail"
   * reply.
   */
  public int unlinkFeature() throws RemoteException, MXException {
    JSONObject results = new JSONObject();
    Map<String, String> SpatialParameters = new HashMap<>();
    WebClientEvent event = getWebClientSession().getCurrentEvent();
    JSONObject jsnPayload = mapWebUtil.getParamsAsJsonObject(event.getValueString());

    if ((jsnPayload != null) && (jsnPayload.get("attributes") != null))
      SpatialParameters = tokenizerAttributes(jsnPayload.get("attributes").toString());
    List gisAttributesToUpdate = unlinkFeature(SpatialParameters);
    results.put("gisAttributesToUpdateSize", String.valueOf(gisAttributesToUpdate.size()));
    for (int i = 0; i < gisAttributesToUpdate.size(); i++) {
      results.put("gisAttributeToUpdate" + i, gisAttributesToUpdate.get(i));
    }
    results.put("result", "success");
    sendJSResponse(results);
    return 1;
  }

  /**
   * Validates a proposed link without changing it. It resolves the layer and relationship, then
   * calls LinkUtil.checkGISFeature for ArcGIS layers or LinkUtil.checkMaxObject otherwise, passing
   * true, and saves the app bean. Application errors come back with their message group, key and
   * up to two parameters so that the client can show the message.
   */
  public int checkFeatureToLink() {
    JSONObject results = new JSONObject();

    Map<String, String> SpatialParameters = new HashMap<>();

    WebClientEvent event = getWebClientSession().getCurrentEvent();
    boolean isArcGISObject = false;
    JSONObject jsnPayload = mapWebUtil.getParamsAsJsonObject(event.getValueString());

    if ((jsnPayload != null) && (jsnPayload.get("attributes") != null))
      SpatialParameters = tokenizerAttributes(jsnPayload.get("attributes").toString());

    try {
      String layerName = SpatialParameters.get("LAYERNAME");
      String id = SpatialParameters.get("LAYERID");
      String layergroup = SpatialParameters.get("LAYERGROUP");
      String qbeLayerName = layerName;

      if ((layergroup != null) && (!"null".equals(layergroup))) {
        layergroup = layergroup.replace("\\", "");
        qbeLayerName = layergroup + "/" + qbeLayerName;
      }

      AppInstance appInstance = getWebClientSession().getCurrentApp();
      AppBean appBean = appInstance.getAppBean();
      DataBean maximoDataBean = appInstance.getDataBean();
      MboRemote maximoMbo = maximoDataBean.getMbo();
      MXServer mxServer = MXServer.getMXServer();
      // A fresh, reset set of the current record's object type is handed to LinkUtil alongside the
      // record itself.
      MboSetRemote maximoObjectSet = mxServer.getMboSet(maximoMbo.getName(), maximoMbo.getUserInfo());
      maximoObjectSet.reset();
      MXSession mxSession = getWebClientSession().getMXSession();

      MboSetRemote mapServiceLayerMboSet = mxSession.getMboSet("PLUSSMAPSERVICELAYER");
      mapServiceLayerMboSet.setQbe(new String[] { "LAYERNAME", "ID" }, new String[] { qbeLayerName, id });
      mapServiceLayerMboSet.setQbeExactMatch(true);
      MboRemote mapServiceLayerMbo = mapServiceLayerMboSet.getMbo(0);
      if (mapServiceLayerMbo != null) {
        String objectName = mapServiceLayerMbo.getString("OBJECTNAME");

        String systemOfRecord = mapServiceLayerMbo.getString("PLUSSSYSTEMOFRECORD");
        if (LinkSystemRecordEnum.ARCGIS.getName().equals(systemOfRecord)) {
          isArcGISObject = true;
        }

        MboSetRemote maxrelationshiopSet = mxSession.getMboSet("MAXRELATIONSHIP");
        String maxrelationshipName = "SPATIAL_" + objectName;
        maxrelationshiopSet.setQbe("NAME", maxrelationshipName);
        maxrelationshiopSet.setQbeExactMatch(true);
        MboRemote maxrelationshipMbo = maxrelationshiopSet.getMbo(0);
        if (maxrelationshipMbo == null) {
          logger.error("MAXRELATIONSHIP not created - Name: " + maxrelationshipName);
          SpatialLogger.getLogger().error("MAXRELATIONSHIP not created - Name: " + maxrelationshipName);
          throw new MXApplicationException("system", "unknownerror");
        }
        String whereClause = maxrelationshipMbo.getString("WHERECLAUSE");
        BijectiveMap relationMap = LinkUtil.extractColumnMapping(whereClause);
        if (isArcGISObject) {
          LinkUtil.checkGISFeature(maximoMbo, maximoObjectSet, true, relationMap, SpatialParameters, objectName);
        } else {
          LinkUtil.checkMaxObject(objectName, maximoObjectSet, maximoMbo, true, relationMap, SpatialParameters);
        }

        // The app bean is saved only after the check returns without throwing.
        appBean.save();
      } else {
        logger.error("PLUSSMAPSERVICELAYER not created for Layername: " + layerName);
        SpatialLogger.getLogger().error("PLUSSMAPSERVICELAYER not created for Layername: " + layerName);
        throw new MXApplicationException("system", "unknownerror");
      }
    } catch (MXApplicationException mxApplicationException) {
      logger.error(mxApplicationException.getMessage());
      results.put("result", "fail");
      results.put("msgGroup", mxApplicationException.getErrorGroup());
      results.put("msgKey", mxApplicationException.getErrorKey());
      // One parameter fills msgParams0; two or more fill msgParams0 and msgParams1 only; with
      // none, no parameter keys are sent.
      if (mxApplicationException.getParameters().length == 1)
        results.put("msgParams0", mxApplicationException.getParameters()[0]);
      if (mxApplicationException.getParameters().length > 1) {
        results.put("msgParams0", mxApplicationException.getParameters()[0]);
        results.put("msgParams1", mxApplicationException.getParameters()[1]);
      }
      sendJSResponse(results);
      return 1;
    } catch (MXException mxException) {
      logger.error("Failed to link feature to Maximo object ", mxException);
      results.put("result", "fail");
      sendJSResponse(results);
      return 1;
    } catch (RemoteException remoteException) {
      logger.error("Failed to get Mbo ", remoteException);
      results.put("result", "fail");
      sendJSResponse(results);
      return 1;
    }
    results.put("result", "success");
    sendJSResponse(results);
    return 1;
  }

  /**
   * Links the current record to a feature, optionally first undoing an earlier link. When
   * unlinkFirst is true, the earlier link's feature class, system of record and relationship where
   * clause come from the payload. They are the same values this method returns as
   * currentFeatureClass, currentSystemRecord and currentWhereClauses on success, so the client
   * sends back the previous reply. Both the unlink and the new link use updateMaxObject for ArcGIS
   * layers and updateGISFeature for other layers, with false and true respectively, and the app
   * bean is saved once at the end.
   */
  public int linkfeatureToMaximo() {
    JSONObject results = new JSONObject();
    String featureClassToLink = null;
    String previousfeatureClassToLink = null;

    String layerName = null;
    String id = null;
    String layergroup = null;

    String previousSystemOfRecord = null;
    String previousWhereClause = null;

    Map<String, String> SpatialParameters = new HashMap<>();

    WebClientEvent event = getWebClientSession().getCurrentEvent();
    Boolean unlinkFirst = Boolean.valueOf(false);
    boolean isArcGISObject = false;
    String systemOfRecord = null;
    String whereClause = null;
    JSONObject jsnPayload = mapWebUtil.getParamsAsJsonObject(event.getValueString());

    if (jsnPayload != null) {
      if (jsnPayload.get("attributes") != null)
        SpatialParameters = tokenizerAttributes(jsnPayload.get("attributes").toString());
      if (jsnPayload.get("unlinkFirst") != null) {
        // Boolean.valueOf yields true only for the text "true" in any case; any other value leaves
        // the earlier link in place.
        unlinkFirst = Boolean.valueOf(jsnPayload.get("unlinkFirst").toString());
        if (unlinkFirst.booleanValue()) {
          if (jsnPayload.get("currentFeatureClass") != null) {
            previousfeatureClassToLink = jsnPayload.get("currentFeatureClass").toString();
          }
          if (jsnPayload.get("currentSystemRecord") != null) {
            previousSystemOfRecord = jsnPayload.get("currentSystemRecord").toString();
          }
          if (jsnPayload.get("currentWhereClauses") != null)
            previousWhereClause = jsnPayload.get("currentWhereClauses").toString();
        }
      }
    }
    try {
      layerName = SpatialParameters.get("LAYERNAME");
      id = SpatialParameters.get("LAYERID");
      layergroup = SpatialParameters.get("LAYERGROUP");
      String qbeLayerName = layerName;

      if ((layergroup != null) && (!"null".equals(layergroup))) {
        layergroup = layergroup.replace("\\", "");
        qbeLayerName = layergroup + "/" + qbeLayerName;
      }

      AppInstance appInstance = getWebClientSession().getCurrentApp();
      AppBean appBean = appInstance.getAppBean();
      DataBean maximoDataBean = appInstance.getDataBean();
      MboRemote maximoMbo = maximoDataBean.getMbo();
      MXServer mxServer = MXServer.getMXServer();
      MboSetRemote maximoObjectSet = mxServer.getMboSet(maximoMbo.getName(), maximoMbo.getUserInfo());
      maximoObjectSet.reset();
      MXSession mxSession = getWebClientSession().getMXSession();

      MboSetRemote mapServiceLayerMboSet = mxSession.getMboSet("PLUSSMAPSERVICELAYER");
      mapServiceLayerMboSet.setQbe(new String[] { "LAYERNAME", "ID" }, new String[] { qbeLayerName, id });
      mapServiceLayerMboSet.setQbeExactMatch(true);
      MboRemote mapServiceLayerMbo = mapServiceLayerMboSet.getMbo(0);
      if (mapServiceLayerMbo != null) {
        featureClassToLink = mapServiceLayerMbo.getString("OBJECTNAME");
        systemOfRecord = mapServiceLayerMbo.getString("PLUSSSYSTEMOFRECORD");
        if (LinkSystemRecordEnum.ARCGIS.getName().equals(systemOfRecord)) {
          isArcGISObject = true;
        }

        MboSetRemote maxrelationshiopSet = mxSession.getMboSet("MAXRELATIONSHIP");
        String maxrelationshipName = "SPATIAL_" + featureClassToLink;
        maxrelationshiopSet.setQbe("NAME", maxrelationshipName);
        maxrelationshiopSet.setQbeExactMatch(true);
        MboRemote maxrelationshipMbo = maxrelationshiopSet.getMbo(0);
        if (maxrelationshipMbo == null) {
          logger.error("MAXRELATIONSHIP not created - Name: " + maxrelationshipName);
          SpatialLogger.getLogger().error("MAXRELATIONSHIP not created - Name: " + maxrelationshipName);
          throw new MXApplicationException("system", "unknownerror");
        }
        whereClause = maxrelationshipMbo.getString("WHERECLAUSE");
        BijectiveMap relationMap = LinkUtil.extractColumnMapping(whereClause);

        if (unlinkFirst.booleanValue()) {
          // The earlier link is undone with its own relationship mapping and system of record, not
          // the new layer's, because the two layers may map different columns.
          BijectiveMap previousRelationMap = LinkUtil.extractColumnMapping(previousWhereClause);
          if (LinkSystemRecordEnum.ARCGIS.getName().equals(previousSystemOfRecord)) {
            LinkUtil.updateMaxObject(maximoMbo, maximoObjectSet, false, previousRelationMap, null,
                    previousfeatureClassToLink);
          } else {
            LinkUtil.updateGISFeature(previousfeatureClassToLink, maximoObjectSet, maximoMbo, false,
                    previousRelationMap, null);
          }
        }
        // The new link is made after any unlink, inside the same try, so a failure in either step
        // sends a fail reply and skips appBean.save.
        if (isArcGISObject) {
          LinkUtil.updateMaxObject(maximoMbo, maximoObjectSet, true, relationMap, SpatialParameters,
                  featureClassToLink);
        } else {
          LinkUtil.updateGISFeature(featureClassToLink, maximoObjectSet, maximoMbo, true, relationMap,
                  SpatialParameters);
        }

        appBean.save();
      } else {
        logger.error("PLUSSMAPSERVICELAYER not created for Layername: " + layerName);
        SpatialLogger.getLogger().error("PLUSSMAPSERVICELAYER not created for Layername: " + layerName);
        throw new MXApplicationException("system", "unknownerror");
      }
    } catch (MXApplicationException mxApplicationException) {
      logger.error(mxApplicationException.getMessage());
      results.put("result", "fail");
      results.put("msgGroup", mxApplicationException.getErrorGroup());
      results.put("msgKey", mxApplicationException.getErrorKey());
      if (mxApplicationException.getParameters().length == 1)
        results.put("msgParams0", mxApplicationException.getParameters()[0]);
      if (mxApplicationException.getParameters().length > 1) {
        results.put("msgParams0", mxApplicationException.getParameters()[0]);
        results.put("msgParams1", mxApplicationException.getParameters()[1]);
      }
      sendJSResponse(results);
      return 1;
    } catch (MXException mxException) {
      logger.error("Failed to link feature to Maximo object ", mxException);
      results.put("result", "fail");
      sendJSResponse(results);
      return 1;
    } catch (RemoteException remoteException) {
      logger.error("Failed to get Mbo ", remoteException);
      results.put("result", "fail");
      sendJSResponse(results);
      return 1;
    }

    // The success reply echoes the resolved layer details and attributes so that the client can
    // pass them back as the "current" values in a later unlinkFirst request. The layer group is
    // the cleaned one, with backslashes removed unless it was null or "null".
    results.put("result", "success");
    results.put("currentFeatureClass", featureClassToLink);
    results.put("currentSystemRecord", systemOfRecord);
    results.put("currentWhereClauses", whereClause);
    results.put("currentLayerName", layerName);
    results.put("currentLayerId", id);
    results.put("currentLayerGroup", layergroup);
    JSONObject attributes = new JSONObject();
    // The attributes are echoed with the upper-cased keys produced by tokenizerAttributes.
    for (Entry entry : SpatialParameters.entrySet()) {
      Object key = entry.getKey();
      Object value = entry.getValue();
      attributes.put((String) key, (String) value);
    }
    results.put("attributes", attributes);
    sendJSResponse(results);
    return 1;
  }

  /**
   * Deletes one feature row by OBJECTID in the given feature class. A null class or ID gives a
   * "fail" reply and so does a missing row. SDE rows are deleted with checks bypassed, and ArcGIS
   * rows through deleteFeatures with the same ID; the set is saved afterwards.
   */
  public int deleteGISFeature(String featureClass, String objectId) throws RemoteException, MXException {
    JSONObject results = new JSONObject();
    AppInstance appInstance = getWebClientSession().getCurrentApp();
    DataBean maximoDataBean = appInstance.getDataBean();
    MboRemote maximoMbo = maximoDataBean.getMbo();
    if ((featureClass != null) && (objectId != null)) {
      MboSetRemote GISMboSet = MXServer.getMXServer().getMboSet(featureClass, maximoMbo.getUserInfo());
      MboRemote gisMbo = null;
      // As in unlinkFeature, an ArcGIS-backed set needs its owner and resource name set before the
      // QBE runs.
      if ((GISMboSet instanceof ArcGISMboSet)) {
        ArcGISMboSet arcgisMboSet = (ArcGISMboSet) GISMboSet;
        arcgisMboSet.setOwner(maximoMbo);
        arcgisMboSet.setResourceName(featureClass);
        arcgisMboSet.setQbe("OBJECTID", objectId);
        arcgisMboSet.setQbeExactMatch(true);
        gisMbo = arcgisMboSet.getMbo(0);
      } else {
        GISMboSet.setQbe(new String[] { "OBJECTID" }, new String[] { objectId });
        GISMboSet.setQbeExactMatch(true);
        gisMbo = GISMboSet.getMbo(0);
      }

      if (gisMbo != null) {
        // A row of neither type is left in place, but the set is still saved and "success" is
        // still sent.
        if ((gisMbo instanceof SDEMbo))
          ((SDEMbo) gisMbo).delete(MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
        else if ((gisMbo instanceof ArcGISMbo)) {
          ((ArcGISMbo) gisMbo).deleteFeatures(objectId);
        }

        GISMboSet.save();
        results.put("result", "success");
        sendJSResponse(results);
        return 1;
      }
      logger.error("Feature not found: " + featureClass + " - " + objectId);
      results.put("result", "fail");
      sendJSResponse(results);
      return 1;
    }

    results.put("result", "fail");
    sendJSResponse(results);
    return 1;
  }

  /**
   * Event entry point that reads featureClass and objectId from the payload; either may stay null,
   * which the delegate reports as "fail".
   */
  public int deleteGISFeature() throws RemoteException, MXException {
    String featureClass = null;
    String objectId = null;
    WebClientEvent event = getWebClientSession().getCurrentEvent();
    JSONObject jsnPayload = mapWebUtil.getParamsAsJsonObject(event.getValueString());
    if (jsnPayload != null) {
      if (jsnPayload.get("featureClass") != null) {
        featureClass = jsnPayload.get("featureClass").toString();
      }
      if (jsnPayload.get("objectId") != null) {
        objectId = jsnPayload.get("objectId").toString();
      }
    }
    return deleteGISFeature(featureClass, objectId);
  }

  /**
   * Returns the OBJECTNAME of the layer row matching the group-prefixed name and ID, or null if no
   * row matches. Unlike the link handlers, it applies only a null check to the group, with no
   * "null" text check and no backslash removal, because its callers read group names as plain JSON
   * strings.
   */
  public String getObjectName(String layerName, String id, String layergroup) throws RemoteException, MXException {
    MboSetRemote mapServiceLayerMboSet = null;
    MboRemote mapServiceLayerMbo = null;
    String qbeLayerName = layerName;

    if (layergroup != null) {
      qbeLayerName = layergroup + "/" + qbeLayerName;
    }
    String objectName = null;
    MXSession mxSession = getWebClientSession().getMXSession();
    mapServiceLayerMboSet = mxSession.getMboSet("PLUSSMAPSERVICELAYER");
    mapServiceLayerMboSet.setQbe(new String[] { "LAYERNAME", "ID" }, new String[] { qbeLayerName, id });
    mapServiceLayerMboSet.setQbeExactMatch(true);
    mapServiceLayerMbo = mapServiceLayerMboSet.getMbo(0);
    if (mapServiceLayerMbo != null) {
      objectName = mapServiceLayerMbo.getString("OBJECTNAME");
    }
    return objectName;
  }

  /**
   * Adds a new row to an SDE feature class from geometry the client supplies, and replies with the
   * row's OBJECTID. If the layer's object set is not an SDE set, nothing is added and the reply is
   * "success" with objectId -1.
   */
  public int createNewSDEMbo() throws RemoteException, MXException {
    JSONObject results = new JSONObject();
    DataBean maximoDataBean = getWebClientSession().getCurrentApp().getDataBean();
    MboRemote maximoMbo = maximoDataBean.getMbo();
    WebClientEvent event = getWebClientSession().getCurrentEvent();
    JSONObject jsnPayload = mapWebUtil.getParamsAsJsonObject(event.getValueString());
    String layerName = null;
    String id = null;
    String layerGroup = null;
    String editingObjectGeometryData = null;
    String editingObjectGeometryInfo = null;
    String geometryService = null;
    if (jsnPayload != null) {
      if (jsnPayload.get("layerName") != null) {
        layerName = jsnPayload.get("layerName").toString();
      }
      if (jsnPayload.get("layerId") != null) {
        id = jsnPayload.get("layerId").toString();
      }
      if (jsnPayload.get("layerGroup") != null) {
        layerGroup = jsnPayload.get("layerGroup").toString();
      }
      if (jsnPayload.get("editingObjectGeometryData") != null) {
        editingObjectGeometryData = jsnPayload.get("editingObjectGeometryData").toString();
      }
      if (jsnPayload.get("editingObjectGeometryInfo") != null) {
        editingObjectGeometryInfo = jsnPayload.get("editingObjectGeometryInfo").toString();
      }
      if (jsnPayload.get("geometryService") != null) {
        geometryService = jsnPayload.get("geometryService").toString();
      }
    }
    String objectName = getObjectName(layerName, id, layerGroup);
    MboSetRemote GISMboSet = MXServer.getMXServer().getMboSet(objectName, maximoMbo.getUserInfo());

    GISMboRemote addedSDEMbo = null;
    int newOBJECTID = -1;
    if ((GISMboSet instanceof SDEMboSet)) {
      SDEMboSet sdeMboSet = (SDEMboSet) GISMboSet;
      addedSDEMbo = (GISMboRemote) sdeMboSet.add();
      // The geometry is cleared before the spatial reference ID is read; the real geometry is set
      // only once that ID is known to be usable.
      addedSDEMbo.setTemporaryGeometry(null);
      int epsg = sdeMboSet.getFeatureClassSpatialReferenceID();
      // -1 means the feature class's spatial reference is not supported; the reply is "fail" and
      // the added row is never saved.
      if (epsg == -1) {
        SpatialLogger.getLogger().error(
                MXServer.getMXServer().getMessage("plusssql", "not_supported_geometry", Locale.US.toString()));
        results.put("result", "fail");
        sendJSResponse(results);
        return 1;
      }
      // Both geometry strings are HTML-entity-decoded before parsing, and the geometry is built in
      // the feature class's spatial reference, with the client's geometry service also passed in.
      addedSDEMbo.setTemporaryGeometry(LinkUtil.getGeometryFromJSON(epsg,
              JSUtil.htmlEntityDecodeForJSON(editingObjectGeometryData),
              JSUtil.htmlEntityDecodeForJSON(editingObjectGeometryInfo), geometryService,
              maximoMbo.getUserInfo()));
      // 0 is set before saving, and the ID is read only after the save, so the client receives
      // whatever value the row holds once saved.
      addedSDEMbo.setValue("OBJECTID", "0");
      GISMboSet.save();
      newOBJECTID = addedSDEMbo.getInt("OBJECTID");
    }

    results.put("result", "success");
    results.put("objectId", String.valueOf(newOBJECTID));
    sendJSResponse(results);
    return 1;
  }

  /**
   * Same payload handling and delegate as deleteGISFeature(); kept as a separate event entry
   * point.
   */
  public int deleteSDEMbo() throws RemoteException, MXException {
    WebClientEvent event = getWebClientSession().getCurrentEvent();
    JSONObject jsnPayload = mapWebUtil.getParamsAsJsonObject(event.getValueString());
    String objectId = null;
    String featureClass = null;
    if (jsnPayload != null) {
      if (jsnPayload.get("featureClass") != null) {
        featureClass = jsnPayload.get("featureClass").toString();
      }
      if (jsnPayload.get("objectId") != null) {
        objectId = jsnPayload.get("objectId").toString();
      }
    }
    return deleteGISFeature(featureClass, objectId);
  }

  /**
   * Updates attribute columns of one feature row with plain JDBC on a system connection instead of
   * through an object set. updateArray is parsed from text such as [NAME=Main, DIAMETER=150] into
   * NAME→"Main" and DIAMETER→"150", splitting each entry at its first '='. Columns are read from
   * the table's metadata, and only those named in the payload are written, formatted by column
   * type. A SQL or number error sends "fail" and is then rethrown as a system error.
   */
  public int updateSDEMbo() throws RemoteException, MXException {
    JSONObject results = new JSONObject();

    // The connection is opened before anything else and closed in the finally block of the update
    // branch.
    ConnectionKey conKey = MXServer.getMXServer().getDBManager().getSystemConnectionKey();
    Connection connection = MXServer.getMXServer().getDBManager().getConnection(conKey);
    WebClientEvent event = getWebClientSession().getCurrentEvent();
    MboRemote maximoMbo = getWebClientSession().getCurrentApp().getDataBean().getMbo();
    JSONObject jsnPayload = mapWebUtil.getParamsAsJsonObject(event.getValueString());
    String layerName = null;
    String id = null;
    String layerGroup = null;

    Map<String, String> updateValues = new TreeMap();
    String updateString = null;
    String objectId = null;
    if (jsnPayload != null) {
      if (jsnPayload.get("layerName") != null) {
        layerName = jsnPayload.get("layerName").toString();
      }
      if (jsnPayload.get("layerId") != null) {
        id = jsnPayload.get("layerId").toString();
      }
      if (jsnPayload.get("layerGroup") != null) {
        layerGroup = jsnPayload.get("layerGroup").toString();
      }
      if (jsnPayload.get("objectId") != null) {
        objectId = jsnPayload.get("objectId").toString();
      }
      if (jsnPayload.get("updateArray") != null) {
        String updateArrayStr = jsnPayload.get("updateArray").toString();
        // Drops the enclosing brackets; entries are split on commas, so a value cannot contain a
        // comma.
        updateString = updateArrayStr.substring(1, updateArrayStr.length() - 1);
        String[] updateArray = updateString.split(",");
        for (String updateEntry : updateArray) {
          String[] entry = updateEntry.trim().split("=", 2);
          updateValues.put(entry[0], entry[1]);
        }
      }
    }

    // With no update entries, no SQL is run and "success" is sent.
    if ((updateString != null) && (!updateString.isEmpty())) {
      String objectName = getObjectName(layerName, id, layerGroup);
      GISMboSetRemote gisMboSetRemote = (GISMboSetRemote) MXServer.getMXServer().getMboSet(objectName,
              maximoMbo.getUserInfo());
      PreparedStatement statement = null;
      String sql = "";
      try {
        // Empty query, used only to read the column metadata of the feature class table
        statement = connection.prepareStatement("select * from " + objectName + " where 1=2");
        ResultSet rs = statement.executeQuery();
        ResultSetMetaData rsmd = rs.getMetaData();
        StringBuilder updateClause = new StringBuilder();

        // The helper supplies the database-specific date literal format for timestamp columns.
        SDEHelper sdeHelper = getSDEHelper(gisMboSetRemote);
        int i = 0;
        // Payload names are matched against the metadata column names exactly, including case,
        // because updateValues is an ordinary TreeMap.
        for (int columnIndex = 1; columnIndex <= rsmd.getColumnCount(); columnIndex++) {
          String columnName = rsmd.getColumnName(columnIndex);
          String attrTargetMapped = updateValues.get(columnName);
          if (attrTargetMapped != null) {
            if (i != 0)
              updateClause.append(", ");
            updateClause.append(columnName).append("=");
            // An empty value writes SQL null instead of an empty string, whatever the column type.
            if (updateValues.get(columnName).isEmpty()) {
              updateClause.append("null");
            } else if (rsmd.getColumnType(columnIndex) == Types.TIMESTAMP) {
              updateClause.append(sdeHelper.getDateColumnFormat(updateValues.get(columnName)));
            } else if (rsmd.getColumnType(columnIndex) == Types.NUMERIC) {
              // Numeric values go through BigDecimal, which rejects non-numbers with
              // NumberFormatException (caught below) and writes them without exponent notation;
              // for example, " 1.5E2" becomes 150.
              updateClause.append(new java.math.BigDecimal(updateValues.get(columnName).trim()).toPlainString());
            } else {
              updateClause.append("'").append(escapeSqlLiteral(updateValues.get(columnName))).append("'");
            }

            // Once a column has been written, later columns are preceded by a comma separator.
            i = 1;
          }
        }
        sql = "update " + objectName + " set " + updateClause.toString() + " where " + "OBJECTID" + "='"
                + escapeSqlLiteral(objectId) + "'";

        if (SpatialLogger.getLogger().isDebugEnabled()) {
          SpatialLogger.getLogger().debug("updateRowStamp() method");
          SpatialLogger.getLogger().debug("SQL update: " + sql);
        }
        // The metadata statement is closed before the variable is reused, because the finally
        // block closes only the last statement assigned.
        releasePreparedStatement(statement);
        statement = connection.prepareStatement(sql);
        statement.executeUpdate();
        // Committed explicitly on this connection, so the change does not depend on any object set
        // save.
        connection.commit();
      } catch (SQLException | NumberFormatException e) {
        SpatialLogger.getLogger().error("Can not update feature", e);
        SpatialLogger.getLogger().error("SQL update: " + sql);
        results.put("result", "fail");
        sendJSResponse(results);
        // The fail reply has already been written when this is thrown, so the caller sees both.
        throw new MXSystemException("system", "unknownerror", e);
      } finally {
        releasePreparedStatement(statement);
        try {
          connection.close();
        } catch (SQLException e) {
          SpatialLogger.getLogger().error("Error when releasing the database connection");
        }
      }

    }

    results.put("result", "success");
    sendJSResponse(results);
    return 1;
  }

  /**
   * Opens a system connection only so that the set can build its SDEHelper, and closes it before
   * returning the helper.
   */
  public static SDEHelper getSDEHelper(GISMboSetRemote mboset) throws MXException, RemoteException {
    ConnectionKey conKey = MXServer.getMXServer().getDBManager().getSystemConnectionKey();
    Connection connection = null;
    try {
      connection = MXServer.getMXServer().getDBManager().getConnection(conKey);

      SDEHelper sdeHelper = mboset.getHelper(connection);

      connection.close();
      return sdeHelper;
    } catch (SQLException e) {
      throw new MXSystemException("system", "unknownerror", e);
    }
  }

  /**
   * Close errors are logged and swallowed so that cleanup cannot hide the original outcome.
   */
  private static void releasePreparedStatement(PreparedStatement pStmt) {
    try {
      if (pStmt != null)
        pStmt.close();
    } catch (Exception e) {
      SpatialLogger.getLogger().error("Error when releasing SQL Statement object");
    }
  }

  // Doubles single quotes so the value can be placed inside a quoted SQL literal
  private static String escapeSqlLiteral(String value) {
    // For example, O'Brien becomes O''Brien; null is returned unchanged.
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Every reply from this helper is sent as UTF-8 JSON on the session's current response.
   */
  private void sendJSResponse(JSONObject jsonObject) {
    mapWebUtil.writeResponse(getWebClientSession().getResponse(), jsonObject.toString(), "application/json", "utf-8");
  }

  /**
   * Stores a drawn sketch for the current record as a PLUSSSKETCH row. A new record gets a
   * "success" reply marked isNew true and nothing is stored, because it has no saved unique ID to
   * point to yet. No reply is written when arrayToBeSaved is missing.
   */
  public int saveSketchToMaximo() throws RemoteException, MXException {
    JSONObject results = new JSONObject();
    WebClientEvent event = getWebClientSession().getCurrentEvent();
    JSONObject jsnPayload = mapWebUtil.getParamsAsJsonObject(event.getValueString());
    if ((jsnPayload != null) && (jsnPayload.get("arrayToBeSaved") != null)) {
      JSONArray arrayToBeSaved = (JSONArray) jsnPayload.get("arrayToBeSaved");
      MboRemote maximoMbo = getWebClientSession().getCurrentApp().getDataBean().getMbo();
      String recordType = maximoMbo.getName();
      String uniqueIDName = maximoMbo.getUniqueIDName();
      // The :uniqueIDName bind is filled from the current record, so the relationship selects
      // sketches with this record's unique ID and object name.
      String whereSketch = "recordnum=:" + uniqueIDName + " and recordtype='" + recordType + "'";
      if (maximoMbo.isNew()) {
        results.put("result", "success");
        results.put("isNew", "true");
        mapWebUtil.writeResponse(getWebClientSession().getResponse(), results.toString(), "application/json", "utf-8");
      } else {
        results.put("isNew", "false");
        // The record's set is saved before the sketch row is added.
        maximoMbo.getThisMboSet().save();
        MboRemote plusssketchMbo = maximoMbo.getMboSet("$new", "PLUSSSKETCH", whereSketch).add();
        plusssketchMbo.setValue("RECORDTYPE", recordType);
        plusssketchMbo.setValue("RECORDNUM", maximoMbo.getInt(uniqueIDName));
        plusssketchMbo.setValue("SITEID", maximoMbo.getString("SITEID"));
        // The sketch array is stored as its JSON text and parsed again by loadSketchFromMaximo.
        plusssketchMbo.setValue("SKETCHLIST", arrayToBeSaved.toString());
        plusssketchMbo.setValue("CREATEDBY", getWebClientSession().getUserInfo().getLoginUserName());
        plusssketchMbo.getThisMboSet().save();
        results.put("result", "success");
        mapWebUtil.writeResponse(getWebClientSession().getResponse(), results.toString(), "application/json", "utf-8");
      }
    }
    return 1;
  }

  public int deleteSketchFromMaximo() throws RemoteException, MXException {
    JSONObject results = new JSONObject();
    WebClientEvent event = getWebClientSession().getCurrentEvent();
    JSONObject jsnPayload = mapWebUtil.getParamsAsJsonObject(event.getValueString());
    if ((jsnPayload != null) && (jsnPayload.get("sketchToBeDeleted") != null)) {
      // The value must be an integer PLUSSSKETCHID; any other text makes parseInt throw.
      int sketchToBeDeleted = Integer.parseInt(jsnPayload.get("sketchToBeDeleted").toString());
      MboRemote maximoMbo = getWebClientSession().getCurrentApp().getDataBean().getMbo();
      String recordType = maximoMbo.getName();
      maximoMbo.getThisMboSet().save();
      String uniqueIDName = maximoMbo.getUniqueIDName();
      String whereSketch = "recordnum=:" + uniqueIDName + " and recordtype='" + recordType + "'";
      MboSetRemote plusssketchMboSet = maximoMbo.getMboSet("$new", "PLUSSSKETCH", whereSketch);
      int i = 0;
      // Scans this record's sketches and deletes only the first one whose ID matches; if none
      // matches, the set is still saved and "success" is sent.
      while (i < plusssketchMboSet.count()) {
        if (plusssketchMboSet.getMbo(i).getInt("PLUSSSKETCHID") == sketchToBeDeleted) {
          plusssketchMboSet.getMbo(i).delete(MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
          break;
        }
        i++;
      }
      plusssketchMboSet.save();
      results.put("result", "success");
      mapWebUtil.writeResponse(getWebClientSession().getResponse(), results.toString(), "application/json", "utf-8");
    }

    return 1;
  }

  /**
   * Filters the list tab to the records whose maximoFieldName is one of maximoFieldValues. The
   * records are found with a bound IN query, their key values are collected from the first list
   * column's data attribute, and those values are set as an exact-match QBE on the results table
   * before its tab is clicked. With an empty value list, nothing changes and no reply is written.
   */
  public int updateApplicationList() throws MXException, IOException {
    WebClientEvent event = getWebClientSession().getCurrentEvent();
    JSONObject jsnPayload = mapWebUtil.getParamsAsJsonObject(event.getValueString());
    String maximoFieldName = (String) jsnPayload.get("maximoFieldName");
    List maximoFieldValues = (List) jsnPayload.get("maximoFieldValues");
    if (maximoFieldValues.size() > 0) {
      String mboName = getWebClientSession().getCurrentApp().getDataBean().getMbo().getName();
      MboSetRemote keysMboSetRemote = getWebClientSession().getCurrentApp().getDataBean().getMbo()
              .getMboSet("__applicationKeysMboSet", "MAXATTRIBUTE",
                      "objectname = '" + mboName + "' and " + "primarykeycolseq is not null");
      keysMboSetRemote.reset();
      Table resultsTable = (Table) getWebClientSession().getCurrentApp().getCurrentPage()
              .getControlInstance("results_showlist");
      // The first column of the results table decides which attribute serves as the key for the
      // filter.
      String id = resultsTable.getColumnId(0);
      String keyName = getWebClientSession().getCurrentApp().getCurrentPage().getControlInstance(id)
              .getProperty("dataattribute");
      // The field name is placed directly into SQL text, so it must first be confirmed as an
      // attribute of the record's set.
      if (getWebClientSession().getCurrentApp().getDataBean().getMbo().getThisMboSet().getMboSetInfo()
              .getAttribute(maximoFieldName) == null) {
        throw new MXApplicationException("system", "unknownerror");
      }
      StringBuilder inList = new StringBuilder();
      // Builds one numbered bind per value; for example, three values give "FIELD in (:1, :2,
      // :3)".
      for (int v = 1; v <= maximoFieldValues.size(); v++) {
        if (v > 1)
          inList.append(", ");
        inList.append(":").append(v);
      }
      SqlFormat sqlFormat = new SqlFormat(getWebClientSession().getUserInfo(),
              maximoFieldName + " in (" + inList.toString() + ")");
      for (int v = 0; v < maximoFieldValues.size(); v++) {
        // Each value is bound as text, formatted for the named attribute's type by SqlFormat.
        sqlFormat.setObject(v + 1, mboName, maximoFieldName, String.valueOf(maximoFieldValues.get(v)));
      }
      MboSetRemote appMboSetRemote = getWebClientSession().getCurrentApp().getDataBean().getMbo().getMboSet(
              "__appMboSet", mboName, sqlFormat.format());
      appMboSetRemote.reset();
      MboRemote appMbo = null;
      int i = 0;
      String keyValue = "";
      // Reads matches until getMbo returns null; keys are joined as "K1, K2, " and the trailing
      // separator is removed below.
      while ((appMbo = appMboSetRemote.getMbo(i)) != null) {
        keyValue = keyValue + appMbo.getString(keyName) + ", ";
        i++;
      }
      // If no record matches, the list tab is neither filtered nor shown.
      if (keyValue.length() > 0) {
        keyValue = keyValue.substring(0, keyValue.length() - 2);
        resultsTable.getDataBean().resetQbe();
        resultsTable.getDataBean().reset();
        // The comma-separated keys form a list QBE; exact match applies only to the reset that
        // runs it and is then switched off again.
        resultsTable.getDataBean().setQbe(keyName, keyValue);
        resultsTable.getDataBean().setQbeExactMatch(true);
        resultsTable.getDataBean().reset();
        resultsTable.getDataBean().setQbeExactMatch(false);
        ((Tab) resultsTable.getParentInstance()).click();
      }
    }

    return 1;
  }

  /**
   * Builds an ArcGIS query for each record in the list tab that is flagged PLUSSISGIS. For each
   * one it returns the record's key value, a parenthesised where clause on the feature attributes,
   * the map service URL, and the layer name, group and ID. The reply always includes the object
   * name and the key attribute name.
   */
  public int getArcGISQueryAttributesFromListTabLinkedMbos() throws MXException, IOException {
    Table resultsTable = (Table) getWebClientSession().getCurrentApp().getCurrentPage()
            .getControlInstance("results_showlist");

    MboSetRemote mboSetRemote = resultsTable.getDataBean().getMboSet();
    String attributeEntityName = null;
    String attributeName = null;
    String attributeValue = null;
    String attributeEntityId = null;
    String id = resultsTable.getColumnId(0);
    String keyName = getWebClientSession().getCurrentApp().getCurrentPage().getControlInstance(id)
            .getProperty("dataattribute");

    JSONObject results = new JSONObject();
    String mboName = mboSetRemote.getName();
    results.put("mboName", mboName.toUpperCase());
    results.put("listTabAttributeName", keyName);

    // Objects without a PLUSSISGIS attribute get a reply with no arcGISQueryAttributes key.
    if (mboSetRemote.getMboSetInfo().getAttribute("PLUSSISGIS") != null) {
      MboSetRemote mapServiceLayerMboSet = getWebClientSession().getMXSession().getMboSet("PLUSSMAPSERVICELAYER");
      MboRemote mbo = null;
      JSONArray arcGISQueryAttributes = new JSONArray();
      int i = 0;
      while ((mbo = mboSetRemote.getMbo(i)) != null) {
        if (mbo.getBoolean("PLUSSISGIS")) {
          JSONObject arcGISQueryAttribute = new JSONObject();
          // The same layer set is reused on each pass, so reset is needed to run the new
          // exact-match query on the record's PLUSSFEATURECLASS.
          mapServiceLayerMboSet.setQbe(new String[] { "OBJECTNAME" },
                  new String[] { mbo.getString("PLUSSFEATURECLASS") });
          mapServiceLayerMboSet.setQbeExactMatch(true);
          mapServiceLayerMboSet.reset();
          MboRemote mapServiceLayerMbo = mapServiceLayerMboSet.getMbo(0);
          // A flagged record whose feature class matches no layer row is skipped silently; a
          // missing relationship, by contrast, aborts the whole request.
          if (mapServiceLayerMbo != null) {
            MboSetRemote mapServiceMboSet = mapServiceLayerMbo.getMboSet("PLUSSMAPSERVICE", "PLUSSMAPSERVICE",
                    "mapserviceuid=:mapserviceuid");
            MboRemote mapServiceMbo = mapServiceMboSet.getMbo(0);
            String objectName = mapServiceLayerMbo.getString("OBJECTNAME");
            MboSetRemote maxrelationshiopSet = getWebClientSession().getMXSession().getMboSet("MAXRELATIONSHIP");
            String maxrelationshipName = "SPATIAL_" + objectName;
            maxrelationshiopSet.setQbe("NAME", maxrelationshipName);
            maxrelationshiopSet.setQbeExactMatch(true);
            MboRemote maxrelationshipMbo = maxrelationshiopSet.getMbo(0);
            if (maxrelationshipMbo != null) {
              String whereClause = maxrelationshipMbo.getString("WHERECLAUSE");
              Map relationMap = LinkUtil.extractColumnMapping(whereClause);

              StringBuilder complexWhereClause = new StringBuilder();
              int whereFields = 0;
              Iterator itr = relationMap.entrySet().iterator();
              while (itr.hasNext()) {
                Map.Entry entrySet = (Map.Entry) itr.next();

                attributeEntityName = (String) entrySet.getKey();
                attributeName = (String) entrySet.getValue();
                attributeValue = mbo.getString(attributeEntityName);
                // Values from the record are quoted through SqlFormat.getSQLString before being
                // placed in the feature-side clause.
                complexWhereClause.append(attributeName).append("='").append(SqlFormat.getSQLString(attributeValue)).append("'");

                whereFields++;

                if (whereFields < relationMap.size()) {
                  complexWhereClause.append(" AND ");
                }

              }

              // Parentheses are added after the loop, giving for example (A='1' AND B='2').
              complexWhereClause.append(")");
              complexWhereClause.insert(0, "(");
              arcGISQueryAttribute.put("listTabAttributeValue", mbo.getString(keyName));
              arcGISQueryAttribute.put("whereClause", complexWhereClause.toString());
              arcGISQueryAttribute.put("url", mapServiceMbo.getString("URL"));
              String fullLayerName = mapServiceLayerMbo.getString("layerName");
              // Splits the stored name at its last slash. For example, Group/Sub/Layer gives layer
              // Layer and group Group/Sub. A name with no slash, or whose only slash is at index
              // 0, is used whole for both.
              String layerName = fullLayerName.lastIndexOf("/") > 0 ? fullLayerName
                      .substring(fullLayerName.lastIndexOf("/") + 1, fullLayerName.length()) : fullLayerName;
              String layerGroup = fullLayerName.lastIndexOf("/") > 0
                      ? fullLayerName.substring(0, fullLayerName.lastIndexOf("/")) : fullLayerName;

              arcGISQueryAttribute.put("layerName", layerName);
              arcGISQueryAttribute.put("layerGroup", layerGroup);
              arcGISQueryAttribute.put("layerId", mapServiceLayerMbo.getString("id"));
              arcGISQueryAttributes.add(arcGISQueryAttribute);
            } else {
              logger.error("MAXRELATIONSHIP not created - Name: " + maxrelationshipName);
              SpatialLogger.getLogger().error("MAXRELATIONSHIP not created - Name: " + maxrelationshipName);
              throw new MXApplicationException("system", "unknownerror");
            }
          }
        }
        i++;
      }

      results.put("arcGISQueryAttributes", arcGISQueryAttributes);
    }
    sendJSResponse(results);
    return 1;
  }

  /**
   * Returns every sketch saved for the current record as two parallel arrays, the PLUSSSKETCHID
   * values and the parsed sketch arrays, at matching indexes. For example, rows 7 and 9 give
   * sketchIDSet [7,9] with sketchJSON holding their arrays in the same order. If the focus is on
   * the list tab, the reply is "noMboAttached" instead.
   */
  public int loadSketchFromMaximo() throws MXException, IOException {
    JSONArray sketchSetDB = new JSONArray();
    JSONArray list = new JSONArray();
    JSONObject results = new JSONObject();
    JSONArray sketchIDSet = new JSONArray();
    long sketchID = 0L;
    MboRemote maximoMbo = getWebClientSession().getCurrentApp().getDataBean().getMbo();
    if (!isEventCameFromListTab()) {
      String recordType = maximoMbo.getName();
      // The record's set is saved before the sketch relationship is read.
      maximoMbo.getThisMboSet().save();
      String uniqueIDName = maximoMbo.getUniqueIDName();
      String whereSketch = "recordnum=:" + uniqueIDName + " and recordtype='" + recordType + "'";
      MboSetRemote plusssketchMboSet = maximoMbo.getMboSet("$new", "PLUSSSKETCH", whereSketch);

      int j = 0;
      while (j < plusssketchMboSet.count()) {
        MboRemote mbo = plusssketchMboSet.getMbo(j);
        String colSketchDB = mbo.getString("SKETCHLIST");
        int pkSketch = mbo.getInt("PLUSSSKETCHID");
        // Each SKETCHLIST must hold JSON array text, as written by saveSketchToMaximo.
        list = (JSONArray) JSON.parse(colSketchDB);
        sketchSetDB.add(list);
        sketchID = pkSketch;
        sketchIDSet.add(Long.valueOf(sketchID));
        j++;
      }

      results.put("sketchIDSet", sketchIDSet);
      results.put("sketchJSON", sketchSetDB);
      results.put("result", "success");
    } else {
      results.put("result", "noMboAttached");
    }
    mapWebUtil.writeResponse(getWebClientSession().getResponse(), results.toString(), "application/json", "utf-8");
    return 1;
  }

  /**
   * Stores the user's tool settings for the current application in one PLUSSTOOLPERSISTENCE row
   * per login ID and app ID, creating the row if none exists. The settings are wrapped with the
   * map manager's site list as it stands at save time; loadToolsConfiguration later checks the
   * record's site against that list. No reply is written.
   */
  public int saveToolsConfiguration() throws RemoteException, MXException {
    JSONObject toolsJson = null;
    JSONObject toolsWrapper = new JSONObject();
    JSONArray siteList = new JSONArray();
    WebClientEvent event = getWebClientSession().getCurrentEvent();
    JSONObject jsnPayload = mapWebUtil.getParamsAsJsonObject(event.getValueString());
    if ((jsnPayload != null) && (jsnPayload.get("toolsJson") != null)) {
      toolsJson = (JSONObject) jsnPayload.get("toolsJson");
      UserInfo maximoUser = getWebClientSession().getUserInfo();
      String appName = getWebClientSession().getCurrentApp().getId();
      String loginId = maximoUser.getLoginID();
      MboSetRemote plusstoolpersistenceSet = getWebClientSession().getMXSession()
              .getMboSet("PLUSSTOOLPERSISTENCE");
      plusstoolpersistenceSet.setQbe(new String[] { "USERID", "APPNAME" }, new String[] { loginId, appName });
      plusstoolpersistenceSet.setQbeExactMatch(true);
      MboRemote plusstoolpersistenceMbo = plusstoolpersistenceSet.getMbo(0);
      if (plusstoolpersistenceMbo == null) {
        plusstoolpersistenceMbo = plusstoolpersistenceSet.addAtEnd();
        plusstoolpersistenceMbo.setValue("USERID", loginId);
        plusstoolpersistenceMbo.setValue("APPNAME", appName);
      }
      List<String> mapSites = spatialMapDataUtil.getSiteListFromMapManager(maximoUser);
      for (String site : mapSites) {
        siteList.add(site);
      }
      toolsWrapper.put("SITELIST", siteList);
      toolsWrapper.put("TOOLSCONFIG", toolsJson);
      plusstoolpersistenceMbo.setValue("TOOLSCONFIG", toolsWrapper.toString());
      plusstoolpersistenceSet.save();
    }
    return 1;
  }

  /**
   * Returns the saved tool settings only when the focus is not on the list tab, a row exists for
   * this user and app, and the stored SITELIST contains the current record's SITEID. For example,
   * with a saved SITELIST ["A","B"], a record at site B gets "hasToolsConfiguration"; a record at
   * site C gets "noToolsConfiguration".
   */
  public int loadToolsConfiguration() throws MXException, NullPointerException, IOException {
    JSONObject results = new JSONObject();
    MboRemote maximoMbo = getWebClientSession().getCurrentApp().getDataBean().getMbo();
    UserInfo maximoUser = getWebClientSession().getUserInfo();
    String appName = getWebClientSession().getCurrentApp().getId();
    String loginId = maximoUser.getLoginID();
    MboSetRemote plusstoolpersistenceSet = getWebClientSession().getMXSession()
            .getMboSet("PLUSSTOOLPERSISTENCE");
    plusstoolpersistenceSet.setQbe(new String[] { "USERID", "APPNAME" }, new String[] { loginId, appName });
    plusstoolpersistenceSet.setQbeExactMatch(true);
    MboRemote plusstoolpersistenceMbo = plusstoolpersistenceSet.getMbo(0);
    if ((!isEventCameFromListTab()) && (plusstoolpersistenceMbo != null)) {
      JSONObject toolsWrapper = (JSONObject) JSON.parse(plusstoolpersistenceMbo.getString("TOOLSCONFIG"));
      if (((JSONArray) toolsWrapper.get("SITELIST")).contains(maximoMbo.getString("SITEID"))) {
        results.put("toolsJson", toolsWrapper.get("TOOLSCONFIG"));
        results.put("result", "hasToolsConfiguration");
      } else {
        results.put("result", "noToolsConfiguration");
      }
    } else {
      results.put("result", "noToolsConfiguration");
    }
    mapWebUtil.writeResponse(getWebClientSession().getResponse(), results.toString(), "application/json", "utf-8");
    return 1;
  }

  /**
   * The request is treated as coming from the list tab when the focused component on the page is
   * bound to a ResultsBean; with no focused component, the answer is false.
   */
  public boolean isEventCameFromListTab() {
    ComponentInstance currentFocus = getPage().getComponent(getPage().getFocusRenderId());
    if (currentFocus == null)
      return false;
    if ((currentFocus.getDataBean() instanceof ResultsBean)) {
      return true;
    }
    return false;
  }
}
