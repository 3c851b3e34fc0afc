/*
 * Fills a multiselect dialog with the map services found in an ArcGIS web map, so the user can
 * pick layers. initialize reads the web map settings from the parent's current map manager record
 * and builds the web map data URL. It then calls getMapServicesFromURL, which downloads and parses
 * the JSON into a map keyed by layer index in descending order, and addMapServices turns each
 * entry into a non-persistent row, skipping duplicates. The fetched map is kept in the mapServices
 * field, and the sort, filter and reset overrides leave the rows in the order they were added.
 */
package psdi.pluss.gis.beans;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.map.mapman.app.MapManagerRemote;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import psdi.mbo.MboConstants;
import psdi.mbo.NonPersistentMboRemote;
import psdi.mbo.NonPersistentMboSetRemote;
import psdi.pluss.app.plussgis.helper.JSONStream;
import psdi.pluss.app.plussgis.helper.MapServiceWebMapInfo;
import psdi.pluss.app.plussgis.helper.MapUtil;
import psdi.pluss.security.TokenAuthentication;
import psdi.pluss.util.BidiHelper;
import psdi.pluss.util.SpatialLogger;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.MultiselectDataBean;

public class MapServiceWebMapDialogBean extends MultiselectDataBean
{
    /**
     * Stays null until a fetch returns a map; once it is set, later initialize calls on the same
     * bean skip both the download and the row adding.
     */
    private Map<Integer, MapServiceWebMapInfo> mapServices = null;

    @Override
    public void initialize() throws MXException, RemoteException
    {
        // The parent bean's current row must be a map manager record, or this cast fails.
        MapManagerRemote mapManager = (MapManagerRemote) getParent().getMbo(getParent().getCurrentRow());

        String webMapID = mapManager.getString("WEBMAPID");
        String portalUrl = mapManager.getString("PORTALURL");
        boolean webMapEnabled = mapManager.getBoolean("WEBMAPENABLED");
        boolean usePortal = mapManager.getBoolean("USEPORTAL");
        boolean oauthAuthEnabled = mapManager.getBoolean("OAUTHAUTHENABLED");

        // Default data URL built from the public ArcGIS sharing endpoint and the web map ID; it is
        // used unless a portal URL replaces it below.
        String webMapDataUrl = "https://www.arcgis.com/sharing/content/items/" + webMapID + "/data";

        if (webMapEnabled)
        {
            if (usePortal)
            {
                // A null or empty portal URL keeps the default URL, although the scheme check
                // below still runs on it.
                if (portalUrl != null && !portalUrl.isEmpty())
                {
                    webMapDataUrl = portalUrl + "/" + webMapID + "/data";
                }
                if (!(webMapDataUrl.toLowerCase().contains("http://") || webMapDataUrl.toLowerCase().contains("https://")))
                {
                    webMapDataUrl = "http://" + webMapDataUrl;
                }
            }


            if (mapServices == null)
            {
                mapServices = getMapServicesFromURL(webMapDataUrl, oauthAuthEnabled, mapManager);

                // Rows are added only when the download yields a non-empty map, so an empty result
                // leaves the dialog without rows.
                if (mapServices != null && !mapServices.isEmpty())
                {
                    addMapServices(mapServices);
                }
            }


            String languageCode = clientSession.getUserLanguageCode();

            // The dialog title is the plussgis select_layers_dialog_title message with the web map
            // ID filled in through BidiHelper for the user's language; it becomes the label of the
            // mapServiceWebMap control.
            String label = MXServer.getMXServer().getMaxMessageCache()
                    .getMaxMessage("plussgis", "select_layers_dialog_title")
                    .getMessage(BidiHelper.bidiHandler(languageCode, new String[]{webMapID}));

            clientSession.getCurrentApp().getCurrentPage().getControlInstance("mapServiceWebMap")
                    .setProperty("label", label);

        } else
        {
            // With web maps disabled nothing is fetched, and the user gets the webMapNotEnabled
            // error instead of an empty dialog.
            SpatialLogger.getLogger().info("Web Map is not enabled");
            throw new MXApplicationException("plussmap", "webMapNotEnabled");
        }
    }

    /**
     * Filtering does no work and just returns 1, so the rows shown are exactly those added by
     * addMapServices.
     */
    @Override
    public int filterrows() throws MXException
    {
        return 1;
    }

    /**
     * Both sort overloads are empty, so the rows keep the descending layer-index order in which
     * addMapServices inserted them.
     */
    @Override
    public synchronized void sort() throws MXException
    {
    }

    @Override
    public synchronized void sort(String orderBy) throws MXException
    {
    }

    /**
     * Column sorting is disabled in the same way and only returns 1.
     */
    @Override
    public int sortcolumn() throws MXException
    {
        return 1;
    }

    @Override
    public int sortcolumn(String orderBy) throws MXException
    {
        return 1;
    }

    /**
     * Adds one row per service in the map's iteration order, highest layer index first. The set is
     * executed first so that count and getMbo see its current rows. An entry is dropped if any
     * existing row has the same URL or the same service name, and count is read again for each
     * entry so that rows added earlier in the loop are included. Example: services ending in
     * /Water/MapServer and /Water/FeatureServer share the name Water, so only the first one met is
     * added.
     */
    private void addMapServices(Map<Integer, MapServiceWebMapInfo> mapServices) throws RemoteException, MXException
    {

        Iterator iterator = mapServices.entrySet().iterator();
        ((NonPersistentMboSetRemote) mboSetRemote).execute();

        while (iterator.hasNext())
        {
            Map.Entry pairs = (Map.Entry) iterator.next();

            String serviceName = ((MapServiceWebMapInfo) pairs.getValue()).getServiceName();
            String url = ((MapServiceWebMapInfo) pairs.getValue()).getURL();
            Integer serviceOrder = ((MapServiceWebMapInfo) pairs.getValue()).getServiceOrder();
            Integer transparency = ((MapServiceWebMapInfo) pairs.getValue()).getTransparency();
            Boolean visible = ((MapServiceWebMapInfo) pairs.getValue()).isVisible();

            /**
             * To avoid duplication
             */

            int count = mboSetRemote.count();
            boolean addNewMbo = true;
            for (int i = 0; i < count; i++)
            {
                if (mboSetRemote.getMbo(i).getString("URL").equals(url))
                {
                    addNewMbo = false;
                }

                if (mboSetRemote.getMbo(i).getString("SERVICENAME").equals(serviceName))
                {
                    addNewMbo = false;
                }
            }

            if (addNewMbo)
            {
                // Values are set with access checks, validation and actions suppressed, so the row
                // holds exactly what was read from the web map.
                NonPersistentMboRemote mbo = (NonPersistentMboRemote) mboSetRemote.add();
                mbo.setNewMbo(true);

                mbo.setValue("SERVICENAME", serviceName, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                mbo.setValue("URL", url, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                mbo.setValue("SERVICEORDER", serviceOrder.intValue(), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                mbo.setValue("TRANSPARENCY", transparency.intValue(), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                mbo.setValue("VISIBLE", visible.booleanValue(), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
            }
        }
    }


    /**
     * Empty override: a reset call leaves the rows added from the web map in place instead of
     * running the parent reset.
     */
    @Override
    public synchronized void reset() throws MXException
    {
    }


    /**
     * Downloads the web map JSON and returns its FeatureServer and MapServer layers, keyed by
     * their position in operationalLayers. It returns null when the download gives nothing or
     * parsing gives no object, and it throws when operationalLayers is missing. On an IOException
     * it logs the error and returns the map as it stands, which is null if the failure came during
     * parsing.
     */
    public static Map<Integer, MapServiceWebMapInfo> getMapServicesFromURL(String url, boolean oauth, MapManagerRemote mapManager) throws MXApplicationException
    {
        String json = MapUtil.getContentFromURLbyGET(url, oauth, mapManager);
        Map<Integer, MapServiceWebMapInfo> map = null;

        try
        {
            if (json == null)
            {
                return null;
            }

            JSONObject webMapJson = JSONObject.parse(JSONStream.clean4Json4J(json));

            if (webMapJson == null)
            {
                return null;
            }

            // Ordered by descending layer index
            map = new TreeMap<Integer, MapServiceWebMapInfo>(new Comparator<Integer>()
            {
                // Reversed natural order: keys 0, 1 and 2 iterate as 2, 1, 0, which is the order
                // addMapServices adds rows in.
                @Override
                public int compare(Integer i1, Integer i2)
                {
                    return (i1.compareTo(i2) * -1);
                }
            });

            JSONArray layers = (JSONArray) webMapJson.get("operationalLayers");

            // A response without operationalLayers counts as an error. The raw JSON is logged, and
            // a known token or OAuth code becomes its own message. Anything else, including a
            // missing error object or code, ends in invalid_web_map.
            if (layers == null)
            {
                SpatialLogger.getLogger().error(json);

                JSONObject error = (JSONObject) webMapJson.get("error");

                if (error != null)
                {
                    Long code = (Long) error.get("code");
                    String message = (String) error.get("message");

                    if (code != null)
                    {
                        if (code.longValue() == TokenAuthentication.INVALIDTOKENCODE)
                        {
                            SpatialLogger.getLogger().error("Error Code: " + TokenAuthentication.INVALIDTOKENCODE + " Message:"+ message);

                            throw new MXApplicationException("plussmap", "invalidToken");
                        } else if (code.longValue() == TokenAuthentication.TOKENREQUIREDCODE)
                        {
                            SpatialLogger.getLogger().error("Error Code: " + TokenAuthentication.TOKENREQUIREDCODE + " Message:"+ message);

                            throw new MXApplicationException("plussmap", "tokenRequired");
                        } else if (code.longValue() == TokenAuthentication.OAUTHREQUIREDCODE)
                        {
                            SpatialLogger.getLogger().error("Error Code: " + TokenAuthentication.OAUTHREQUIREDCODE + " Message:"+ message);

                            throw new MXApplicationException("plussmap", "oauth2Required");
                        } else
                        {
                            SpatialLogger.getLogger().error("Error Code: " + code.longValue() + " Message:"+ message);
                        }
                    }
                }
                throw new MXApplicationException("plussgis", "invalid_web_map");
            }

            int layerSize = layers.size();

            for (int i = 0; i < layerSize; i++)
            {
                JSONObject layerInfo = (JSONObject) layers.get(i);

                // The service order is the layer's position in operationalLayers, not a value from
                // the JSON. Skipped layers leave gaps, so the keys can run 0, 2, 3.
                Integer serviceOrder = i;
                // A layer without opacity is fully opaque
                double opacity = layerInfo.get("opacity") == null ? 1 : Double.valueOf(layerInfo.get("opacity").toString());
                // visibility is cast directly, so it is null when the layer omits it.
                Boolean visible = (Boolean) layerInfo.get("visibility");
                String layerUrl = getString(layerInfo, "url");
                String serviceUrl = TokenAuthentication.getUrlService(layerUrl);

                // Only service URLs containing FeatureServer or MapServer, in any letter case, are
                // kept; other layers and null service URLs are skipped.
                if (serviceUrl != null && (serviceUrl.toLowerCase().contains("FeatureServer".toLowerCase()) || serviceUrl.toLowerCase().contains("MapServer".toLowerCase())))
                {
                    // The name is the path segment before the last one: for a service URL ending
                    // in /Parcels/MapServer, serviceBase ends in /Parcels and the name is Parcels.
                    String serviceBase = serviceUrl.substring(0, serviceUrl.lastIndexOf("/"));
                    String serviceName = serviceBase.substring(serviceBase.lastIndexOf("/") + 1);
                    MapServiceWebMapInfo info = new MapServiceWebMapInfo();
                    info.setServiceName(serviceName);
                    info.setURL(serviceUrl);
                    info.setActualURL(layerUrl);
                    info.setServiceOrder(serviceOrder);
                    info.setVisible(visible);
                    //Convert Opacity to Transparency equivalent: Transparency = (1 - Web Opacity) * 100
                    int transparency = (int) ((1 - opacity) * 100);
                    // For example, an opacity of 0.75 gives 25, and a missing opacity gives 0; the
                    // int cast truncates any fraction.
                    info.setTransparency(transparency);
                    map.put(i, info);
                }
            }


        } catch (IOException e)
        {
            SpatialLogger.getLogger().error("[ESRI Exception]:" + e.getMessage(),e);
        }

        return map;
    }

    private static String getString(JSONObject payload, String key)
    {
        // A missing key gives an empty string rather than null; any other value is turned into
        // text by string concatenation.
        return payload.get(key) == null ? "" : payload.get(key) + "";
    }
}
