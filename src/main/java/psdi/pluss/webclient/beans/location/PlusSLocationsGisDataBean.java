/*
 * Supplies the locations application's show-related feature with the assets, work orders and
 * service requests linked to one location. getShowRelatedActions registers three action names,
 * each mapped to a short code, and getRelatedRecords and getRelatedRecordsUID branch on that code
 * to pick the relationship, title, empty-result message key and unique-id column. Each lookup
 * opens a LOCATIONS set with the user info of the app bean's current record, finds the location by
 * the event's numeric id, reads one relationship and returns the unique ids of its records.
 * getCallerData uses the same lookup to supply the location code for display.
 */
package psdi.pluss.webclient.beans.location;

import java.rmi.RemoteException;
import java.util.HashMap;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.pluss.common.action.ShowRelatedAction;
import psdi.pluss.util.SpatialLogger;
import psdi.pluss.webclient.beans.common.GISDataBean;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.session.WebClientSession;

/**
 * Extension of GISDataBean for the locations application, handling the related asset, work order and
 * service request lists of a location.
 */
public class PlusSLocationsGisDataBean extends GISDataBean
{
    /**
     * Keys added to the show-related action map, each mapped to the matching short code declared
     * below.
     */
    private String relatedAssetsActionName = "PlusSLOC.Asset";
    private String relatedWOActionName = "PlusSLOC.WO";
    private String relatedSRActionName = "PlusSLOC.SR";
    /**
     * Short codes that getRelatedRecords and getRelatedRecordsUID compare against the event's
     * current action.
     */
    private String relatedAssetsAction = "Asset";
    private String relatedWOAction = "WO";
    private String relatedSRAction = "SR";

    @Override
    public HashMap<String, String> getShowRelatedActions()
    {
        // Starts from the parent's map so its actions are kept; a parent entry with one of these
        // names would be replaced.
        HashMap<String, String> map = super.getShowRelatedActions();
        map.put(relatedAssetsActionName, relatedAssetsAction);
        map.put(relatedWOActionName, relatedWOAction);
        map.put(relatedSRActionName, relatedSRAction);
        return map;
    }
    
    @Override
    public HashMap getRelatedRecords(ShowRelatedAction event) throws MXException, RemoteException
    {
        HashMap list = null;
        // The three checks are separate ifs compared without case, so "wo" selects the work order
        // branch; a code matching none returns null and sets no title or message.
        String actionName = event.getCurrentAction();
        if (relatedAssetsAction.equalsIgnoreCase(actionName))
        {
            list = getRelatedAssets(event);
            event.setRelatedRecordTitle("General.Assets");
            event.setErrorMessage("no_asset_related_to_location");
        }
        if (relatedWOAction.equalsIgnoreCase(actionName))
        {
            list = getRelatedWOs(event);
            event.setRelatedRecordTitle("General.WOs");
            event.setErrorMessage("no_wo_related_to_location");
        }
        if (relatedSRAction.equalsIgnoreCase(actionName))
        {
            list = getRelatedSRs(event);
            event.setRelatedRecordTitle("General.SRs");
            event.setErrorMessage("no_sr_related_to_location");
        }
        return list;
    }

    @Override
    public String getRelatedRecordsUID(ShowRelatedAction event)
    {
        String currentAction = event.getCurrentAction();
        String relatedRecordsUID = null;
        // Column name of the unique id held in the map returned for each kind of related record;
        // stays null for an unknown code.
        if (relatedAssetsAction.equalsIgnoreCase(currentAction))
        {
            relatedRecordsUID = "MXASSETUID";
        }
        if (relatedWOAction.equalsIgnoreCase(currentAction))
        {
            relatedRecordsUID = "MXWORKORDERID";
        }
        if (relatedSRAction.equalsIgnoreCase(currentAction))
        {
            relatedRecordsUID = "MXTICKETUID";
        }
        return relatedRecordsUID;
    }

    private HashMap getRelatedAssets(ShowRelatedAction event) throws MXException, RemoteException
    {
    	
        HashMap list = null;
        String idField = event.getIdField();
        // The event id must be a decimal long, or Long.parseLong throws NumberFormatException.
        long lid = Long.parseLong(idField);
        MXServer mxServer = MXServer.getMXServer();
        UserInfo info = app.getAppBean().getMbo().getUserInfo();
        MboSetRemote set = mxServer.getMboSet("LOCATIONS", info); //$NON-NLS-1$
        // Finds the LOCATIONS record whose unique id equals lid.
        MboRemote location = set.getMboForUniqueId(lid);
        
        SpatialLogger.getLogger().debug("Get related assets for locationsid="+idField);
        
        // set now refers to the related asset records; the LOCATIONS set is reached afterward only
        // through location.
        set = location.getMboSet("PLUSSRELATEDASSET"); //$NON-NLS-1$
        SpatialLogger.getLogger().debug("Found "+set.count()+" records");
        SpatialLogger.getLogger().debug("Relationship whereclause: "+set.getCompleteWhere());
        // With no related records list stays null and the loop runs zero times, so the caller gets
        // null rather than an empty map.
        if (set.count() > 0)
        {
            list = new HashMap();
        }
        for (int i = 0, cnt = set.count(); i < cnt; i++)
        {
            MboRemote dat = set.getMbo(i);
            Long id = dat.getUniqueIDValue();
            // Key and value are the same unique id, so a repeated id only overwrites its own
            // entry.
            list.put(id, id);
        }
        // Closes the LOCATIONS set opened above, once every related id has been read.
        location.getThisMboSet().close();
        return list;
    }
    
    public PlusSLocationsGisDataBean()
    {
        super();
        SpatialLogger.getLogger().debug("PlusSLocationsGisDataBean instantiated");
    }

    /**
     * Same steps as getRelatedAssets, reading the PLUSSRELATEDWOS relationship instead.
     */
    private HashMap getRelatedWOs(ShowRelatedAction event) throws MXException, RemoteException
    {
        HashMap list = null;
        String idField = event.getIdField();
        long lid = Long.parseLong(idField);
        MXServer mxServer = MXServer.getMXServer();
        UserInfo info = app.getAppBean().getMbo().getUserInfo();
        MboSetRemote set = mxServer.getMboSet("LOCATIONS", info); //$NON-NLS-1$
        MboRemote location = set.getMboForUniqueId(lid);
        
        SpatialLogger.getLogger().debug("Get related wos for locationsid="+idField);
        
        set = location.getMboSet("PLUSSRELATEDWOS"); //$NON-NLS-1$
        SpatialLogger.getLogger().debug("Found "+set.count()+" records");
        SpatialLogger.getLogger().debug("Relationship whereclause: "+set.getCompleteWhere());
        if (set.count() > 0)
        {
            list = new HashMap();
        }
        for (int i = 0, cnt = set.count(); i < cnt; i++)
        {
            MboRemote dat = set.getMbo(i);
            Long id = dat.getUniqueIDValue();
            list.put(id, id);
        }
        location.getThisMboSet().close();
        return list;
    }

    /**
     * Same steps as getRelatedAssets, reading the PLUSSRELATEDSR relationship instead.
     */
    private HashMap getRelatedSRs(ShowRelatedAction event) throws MXException, RemoteException
    {
        HashMap list = null;
        String idField = event.getIdField();
        long lid = Long.parseLong(idField);
        MXServer mxServer = MXServer.getMXServer();
        UserInfo info = app.getAppBean().getMbo().getUserInfo();
        MboSetRemote set = mxServer.getMboSet("LOCATIONS", info); //$NON-NLS-1$
        MboRemote location = set.getMboForUniqueId(lid);
        
        SpatialLogger.getLogger().debug("Get related SRs for locationsid="+idField);
               
        set = location.getMboSet("PLUSSRELATEDSR"); //$NON-NLS-1$
        SpatialLogger.getLogger().debug("Found "+set.count()+" records");
        SpatialLogger.getLogger().debug("Relationship whereclause: "+set.getCompleteWhere());
        if (set.count() > 0)
        {
            list = new HashMap();
        }
        for (int i = 0, cnt = set.count(); i < cnt; i++)
        {
            MboRemote dat = set.getMbo(i);
            Long id = dat.getUniqueIDValue();
            list.put(id, id);
        }
        location.getThisMboSet().close();
        return list;
    }

    @Override
    public String getAppName()
    {
        return "AppName.Location";
    }

    @Override
    public void setupBean(WebClientSession clientSession)
    {
        // After the base setup, raises a structure change event on the parent bean.
        super.setupBean(clientSession);
        DataBean mainDataBean = getParent();
        structureChangedEvent(mainDataBean);
    }
    
    @Override
    public HashMap<String, String> getCallerData(String appSpecId) throws MXException, RemoteException
    {
    	HashMap<String, String> hm = new HashMap<String, String>();
    	
    	// appSpecId is parsed as the long unique id of a LOCATIONS record, read with the user info
    	// of the app bean's current record.
    	MboRemote caller = MXServer.getMXServer().getMboSet("LOCATIONS", app.getAppBean().getMbo().getUserInfo()).getMboForUniqueId(Long.parseLong(appSpecId));
    	
		// MAINFIELDNAME carries a label key and MAINFIELDVALUE the location's LOCATION value.
		hm.put("MAINFIELDNAME", "General.Location");
		hm.put("MAINFIELDVALUE", caller.getString("LOCATION"));
		return hm;
    }
   
}
