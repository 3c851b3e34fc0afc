/*
 * Extends the common GIS data bean for asset records. It registers three show-related actions for
 * locations, work orders and service requests. For whichever action is current, it loads the asset
 * by its unique id, follows a named relationship, and returns the related records' unique ids.
 * getRelatedRecordsUID names the id column of the target object for the same action. getCallerData
 * and getNoFeatureClassException supply the asset number for labels and error messages. setupBean
 * makes the parent bean re-render once this bean is set up.
 */
package psdi.pluss.webclient.beans.asset;

import java.rmi.RemoteException;
import java.util.HashMap;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.pluss.common.action.ShowRelatedAction;
import psdi.pluss.util.SpatialLogger;
import psdi.pluss.webclient.beans.common.GISDataBean;
import psdi.server.MXServer;
import psdi.util.BidiUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.session.WebClientSession;

/**
 * GIS data bean for the asset application, providing the related locations,
 * work orders and service requests of an asset.
 */
public class PlusSAssetGisDataBean extends GISDataBean
{
	/**
	 * The three "...ActionName" fields are keys added to the show-related action map, and the
	 * three fields below are their values. Those values are also compared case-insensitively
	 * against the current action to choose which relationship to follow.
	 */
	private String relatedLocationActionName = "PlusSAsset.Location";
	private String relatedWOActionName = "PlusSAsset.WO";
	private String relatedSRActionName = "PlusSAsset.SR";
	private String relatedLocationAction = "Locations";
	private String relatedWOAction = "WOs";
	private String relatedSRAction = "SRs";

	@Override
	public HashMap<String, String> getShowRelatedActions()
	{
		// Entries are added to whatever map the superclass returns. Putting a key that already
		// exists replaces its value.
		HashMap showRelatedActions = super.getShowRelatedActions();
		showRelatedActions.put(relatedLocationActionName, relatedLocationAction);
		showRelatedActions.put(relatedWOActionName, relatedWOAction);
		showRelatedActions.put(relatedSRActionName, relatedSRAction);
		return showRelatedActions;
	}

	@Override
	public HashMap getRelatedRecords(ShowRelatedAction showRelatedAction) throws MXException, RemoteException {
		HashMap results = null;
		// The three action values differ even ignoring case, so at most one branch runs. An
		// unrecognized action returns null and leaves the title and error message unchanged.
		String currentAction = showRelatedAction.getCurrentAction();
		if (relatedLocationAction.equalsIgnoreCase(currentAction))
		{
			results = getRelatedLocations(showRelatedAction);
			// The title and message keys are set whether or not records were found, so the caller
			// has a message ready when the result is null.
			showRelatedAction.setRelatedRecordTitle("General.Locations");
			showRelatedAction.setErrorMessage("no_location_related_to_asset");
		}
		if (relatedWOAction.equalsIgnoreCase(currentAction))
		{
			results = getRelatedWOs(showRelatedAction);
			showRelatedAction.setRelatedRecordTitle("General.WOs");
			showRelatedAction.setErrorMessage("no_wo_related_to_asset");
		}
		if (relatedSRAction.equalsIgnoreCase(currentAction))
		{
			results = getRelatedSRs(showRelatedAction);
			showRelatedAction.setRelatedRecordTitle("General.SRs");
			showRelatedAction.setErrorMessage("no_sr_related_to_asset");
		}
		return results;
	}

	@Override
	public String getRelatedRecordsUID(ShowRelatedAction showRelatedAction)
	{
		String results = null;
		String currentAction = showRelatedAction.getCurrentAction();
		if (relatedLocationAction.equalsIgnoreCase(currentAction))
		{
			// Each branch returns the unique-id column name of the target object, matching the ids
			// that getRelatedRecords returns for the same action.
			results = "MXLOCATIONSID";
		}
		if (relatedWOAction.equalsIgnoreCase(currentAction))
		{
			results = "MXWORKORDERID";
		}
		if (relatedSRAction.equalsIgnoreCase(currentAction))
		{
			results = "MXTICKETUID";
		}

		return results;
	}

	/**
	 * Parses the id field as a long, so a non-numeric value throws NumberFormatException. The
	 * asset is loaded into a fresh ASSET set under the app's user info, then the PLUSSRELATEDLOC
	 * relationship is followed. For related locations with ids 10 and 11, the result is {10=10,
	 * 11=11}.
	 */
	private HashMap getRelatedLocations(ShowRelatedAction showRelatedAction)
			throws MXException, RemoteException {
		HashMap results = null;
		String assetuid = showRelatedAction.getIdField();
		long uid = Long.parseLong(assetuid);
		MboSetRemote assetMboSet = MXServer.getMXServer().getMboSet("ASSET", this.app.getAppBean().getMbo().getUserInfo());
		MboRemote asset = assetMboSet.getMboForUniqueId(uid);
		SpatialLogger.getLogger().debug("Get related locations for assetuid=" + assetuid);
		MboSetRemote locations = asset.getMboSet("PLUSSRELATEDLOC");
		SpatialLogger.getLogger().debug("Found " + locations.count() + " records");
		SpatialLogger.getLogger().debug("Relationship whereclause: " + locations.getCompleteWhere());
		// The map is created only when records exist. The loop runs count() times, so it never
		// touches a null map, and callers receive null, not an empty map, when nothing is related.
		if (locations.count() > 0)
		{
			 results = new HashMap();
		}
		int numRelated = locations.count();
		Long actUniId;
		for (int i = 0; i < numRelated; i++)
		{
			MboRemote loc = locations.getMbo(i);
			// The unique id is autoboxed to Long and stored as both key and value, so the map acts
			// as a set of ids.
			actUniId = loc.getUniqueIDValue();
			results.put(actUniId, actUniId);
		}
		// The asset set is closed only after every related record has been read through the asset.
		assetMboSet.close();
		return results;
	}

	/**
	 * Same steps as getRelatedLocations, following the PLUSSRELATEDWOS relationship. It returns
	 * null when no work orders are related.
	 */
	private HashMap getRelatedWOs(ShowRelatedAction showRelatedAction)
			throws MXException, RemoteException {
		HashMap results = null;
		String assetuid = showRelatedAction.getIdField();
		long uid = Long.parseLong(assetuid);
		MboSetRemote assetMboSet = MXServer.getMXServer().getMboSet("ASSET", this.app.getAppBean().getMbo().getUserInfo());
		MboRemote asset = assetMboSet.getMboForUniqueId(uid);
		SpatialLogger.getLogger().debug("Get related WOs for assetuid=" + assetuid);
		MboSetRemote wos = asset.getMboSet("PLUSSRELATEDWOS");
		SpatialLogger.getLogger().debug("Found " + wos.count() + " records");
		SpatialLogger.getLogger().debug("Relationship whereclause: " + wos.getCompleteWhere());
		if (wos.count() > 0)
		{
			 results = new HashMap();
		}
		int numRelated = wos.count();
		Long actUniId;
		for (int i = 0; i < numRelated; i++)
		{
			MboRemote wo = wos.getMbo(i);
			actUniId = wo.getUniqueIDValue();
			results.put(actUniId, actUniId);
		}
		assetMboSet.close();
		return results;
	}

	/**
	 * Same steps as getRelatedLocations, following the PLUSSRELATEDSR relationship. It returns
	 * null when no service requests are related.
	 */
	private HashMap getRelatedSRs(ShowRelatedAction showRelatedAction)
			throws MXException, RemoteException {
		HashMap results = null;
		String assetuid = showRelatedAction.getIdField();
		long uid = Long.parseLong(assetuid);
		MboSetRemote assetMboSet = MXServer.getMXServer().getMboSet("ASSET", this.app.getAppBean().getMbo().getUserInfo());
		MboRemote asset = assetMboSet.getMboForUniqueId(uid);
		SpatialLogger.getLogger().debug("Get related wos for assetuid=" + assetuid);
		MboSetRemote srs = asset.getMboSet("PLUSSRELATEDSR");
		SpatialLogger.getLogger().debug("Found " + srs.count() + " records");
		SpatialLogger.getLogger().debug("Relationship whereclause: " + srs.getCompleteWhere());
		if (srs.count() > 0)
		{
			 results = new HashMap();
		}
		int numRelated = srs.count();
		Long actUniId;
		for (int i = 0; i < numRelated; i++)
		{
			MboRemote sr = srs.getMbo(i);
			actUniId = sr.getUniqueIDValue();
			results.put(actUniId, actUniId);
		}
		assetMboSet.close();
		return results;
	}

	/**
	 * Set up this bean and signal a structure change of the parent bean.
	 *
	 * @param a_wcs
	 */
	@Override
	public void setupBean(WebClientSession a_wcs)
	{
		// The superclass setup runs first, so the structure-changed event reaches the parent only
		// after this bean is initialized.
		super.setupBean(a_wcs);

		structureChangedEvent(getParent());
	}

    public PlusSAssetGisDataBean()
    {
        super();
        SpatialLogger.getLogger().debug("PlusSAssetGisDataBean instantiated");
    }

    @Override
    public String getAppName()
    {
        // Returns a message key for the application name, not a literal display title.
        return "AppName.Asset";
    }

	/****************************************************************************
	 * Method getNoFeatureClassException
	 *
	 * Create an exception to display when there is no matching feature class in
	 * the GIS database to jump to.
	 *
	 * @return the exception naming the current asset
	 * @throws RemoteException
	 * @throws MXException
	 ****************************************************************************/
	@Override
	public MXApplicationException getNoFeatureClassException() throws RemoteException, MXException
	{
		// The current asset's number is the single substitution parameter of the
		// "nofeatureclass_asset" message.
		String[] paramString = new String[] { getMbo().getString("ASSETNUM") };

		// When bidirectional text support is on, the asset number is wrapped for the user's
		// language code, using the set name and the ASSETNUM attribute, before it goes into the
		// message.
		if (BidiUtils.isBidiEnabled())
		{
			paramString[0] = BidiUtils.buildAndPush(getMbo().getThisMboSet().getName(), "ASSETNUM", paramString[0],
					clientSession.getUserInfo().getLangCode());
		}
		return new MXApplicationException("plussgis", "nofeatureclass_asset", paramString);
	}

	/*
	 * Returns the asset number of the asset with the given unique id.
	 */
	@Override
	public HashMap<String, String> getCallerData(String uniqueId) throws MXException, RemoteException
	{
		HashMap<String, String> results = new HashMap<String, String>();
		// Looks the asset up by parsing uniqueId as a long. MAINFIELDNAME carries the label key
		// and MAINFIELDVALUE carries the asset number.
		MboSetRemote assetMboSet = MXServer.getMXServer().getMboSet("ASSET", app.getAppBean().getMbo().getUserInfo());
		MboRemote asset = assetMboSet.getMboForUniqueId(Long.parseLong(uniqueId));
		results.put("MAINFIELDNAME", "General.Asset");
		results.put("MAINFIELDVALUE", asset.getString("ASSETNUM"));
		return results;
	}

}
