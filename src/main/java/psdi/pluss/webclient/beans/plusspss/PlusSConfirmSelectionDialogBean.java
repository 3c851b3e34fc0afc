/*
 * Creates work orders or service requests from the assets or locations chosen in the current
 * application, then asks the user whether to open the new records. Each public create method hands
 * its private worker to the session's long-operation runner. When that operation has completed,
 * the method sets the created flag and queues a "dialogok" event that carries the target app id, a
 * where clause and a type code. The no-argument confirmGoToMessage reads those parameters, asks
 * yes/no/cancel, and on Yes opens the target app filtered to the new records. The workers write
 * the shared whereclause and created state, and cleanupInstanceAttributes resets them.
 */
package psdi.pluss.webclient.beans.plusspss;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import psdi.app.asset.AssetSetRemote;
import psdi.app.ticket.SRRemote;
import psdi.app.workorder.WORemote;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.pluss.util.SpatialLogger;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.BidiUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

public class PlusSConfirmSelectionDialogBean extends DataBean
{
    private static final MXLogger LOGGER = SpatialLogger.getLogger();

    /**
     * System property names read by getWoAppID and getSrAppID; a missing or empty value falls back
     * to "wotrack" or "sr".
     */
    private static final String WO_APP_PROPERTY = "mxe.pluss.createwo.app";
    private static final String SR_APP_PROPERTY = "mxe.pluss.createsr.app";
	/**
	 * Type codes sent as the flagFrom event parameter; getMessageParams picks its message keys
	 * from them and returns null for any other value.
	 */
	private static final int SR = 0;
	private static final int WO = 1;

	/**
	 * Set after a long operation completes, so later create calls skip straight to returning 1
	 * until cleanupInstanceAttributes clears it.
	 */
	private boolean created;
	/**
	 * Built by the worker that last ran and read once that operation completes; it must be
	 * non-null by then.
	 */
	private StringBuffer whereclause;
    /**
     * Maps an MBO object name to the key attribute copied onto each new record; any other name
     * maps to null.
     */
    private static Map<String, String> fieldOption = new HashMap<String, String>(2);

    static
    {
    	fieldOption.put("LOCATIONS", "LOCATION");
    	fieldOption.put("ASSET", "ASSETNUM");
    }

    public PlusSConfirmSelectionDialogBean()
    {

    }

	/**
	 * Resets the created flag and where clause first, so a dialog opened again can create records.
	 */
	@Override
	public int cancelDialog() throws MXException, RemoteException
    {
        cleanupInstanceAttributes();
        return super.cancelDialog();
    }

    @Override
    protected void initialize() throws MXException, RemoteException
    {
        super.initialize();
    }

    /**
     * Finds the data bean named by the descriptor's "resultstableid" property in the current app
     * and returns the set to copy from, with its selection set up for the workers. An empty set
     * throws no_records_selected. Off the list tab, any selection is cleared and the main record's
     * own set comes back with only that record selected. On the list tab the row limit is
     * enforced, and if nothing is selected every row gets selected.
     */
    public MboSetRemote getResultsMboSet() throws RemoteException, MXException
    {
        MboSetRemote mboSet;
        resultdatasrc = null;
        if(resultdatasrc == null)
        {
            String resultsTableId = app.getDescriptorControl().getProperty("resultstableid");
            AppInstance appinstance = clientSession.getCurrentApp();
            if(appinstance != null)
                resultdatasrc = appinstance.getDataBean(resultsTableId);
        }
        mboSet = resultdatasrc.getMboSet();
        // Pending changes to the main record are saved before its values are copied, and the saved
        // record's own set replaces the results set.
        if(app.getAppBean().toBeSaved() && !app.onListTab())
        {
            MboRemote mbo = app.getAppBean().getMbo();
            app.getAppBean().save();
            mboSet = mbo.getThisMboSet();
            mbo.select();
        }
        if(mboSet.count() == 0)
            throw new MXApplicationException("plussgis", "no_records_selected");
        if(!app.onListTab())
        {
            mboSet.unselectAll();
            mboSet = app.getAppBean().getMbo().getThisMboSet();
            app.getAppBean().getMbo().select();
        } else
        {
            int maxSelection = getMaxSelection();
            // With the default limit of 200, a list of 150 unselected rows gets all 150 selected.
            // A list of 250 rows throws tomanyresults even when only 10 are selected, because both
            // the row count and the selection size are tested.
            if(mboSet.count() <= maxSelection && mboSet.getSelection().size() <= maxSelection)
            {
                if(mboSet.getSelection().size() == 0)
                {
                    int rowCount = mboSet.count();
                    for(int k = 0; k < rowCount; k++)
                        mboSet.getMbo(k).select();

                }
            } else
            {
                String params[] = {
                    String.valueOf(maxSelection)
                };
                // The count is pushed through bidi formatting for the user's language before it
                // goes into the message.
                if(BidiUtils.isBidiEnabled())
                    params[0] = BidiUtils.buildAndPush("", "", params[0], clientSession.getUserInfo().getLangCode());
                throw new MXApplicationException("jspmessages", "tomanyresults", params);
            }
        }
        return mboSet;
    }

    /**
     * Reads webclient.maxselectrows with a default of "200"; a non-numeric value makes parseInt
     * throw NumberFormatException.
     */
    private int getMaxSelection()
    {
        String s = WebClientRuntime.getWebClientProperty("webclient.maxselectrows", "200");
        return Integer.parseInt(s);
    }



    /**
     * Adds one work order and fills it from the features. A single selected feature gives its key
     * value to the work order's own field. Several features go to the multi-asset list, by asset
     * or by location depending on the set's object name. A set with any other name copies nothing.
     */
    private void doCreateWoWithAllFeatures() throws RemoteException, MXException
    {
        LOGGER.warn("Create one WO with all Features");
        MboSetRemote woMboSet = MXServer.getMXServer().getMboSet("WORKORDER", clientSession.getUserInfo());
        try
        {
            WORemote wo = (WORemote) woMboSet.add();

            MboSetRemote featureMboSet = getResultsMboSet();

            // Off the list tab, getResultsMboSet leaves exactly one record selected, so this
            // branch takes the parent bean's current record.
            if (featureMboSet.getSelection().size() == 1) {
				MboRemote mbo = null;
			    if (app.onListTab()) {
			        Vector selection = featureMboSet.getSelection();
			        mbo = (MboRemote) selection.firstElement();
			    } else {
			        mbo = getParent().getMbo();
			    }
			    String featureField = getFieldByApplication(mbo.getName());
			    wo.setValue(featureField, mbo.getString(featureField));
            } else if (featureMboSet.getName().equals("ASSET")) {
				// This cast needs the ASSET results set to implement AssetSetRemote.
				wo.copyAssetsToMultiAsset((AssetSetRemote) featureMboSet);
            } else if (featureMboSet.getName().equals("LOCATIONS")) {
				wo.copyLocationsToMultiAsset(featureMboSet);
            }
            whereclause = new StringBuffer();
            // With WONUM 1001 and SITEID S1 this yields "(WONUM = ('1001') and SITEID = 'S1')".
            whereclause.append("(WONUM = ('"+wo.getString("WONUM")+"') and SITEID = '" +wo.getString("SITEID")+"')");

            woMboSet.save();
        }
        finally
        {
            // The set is closed even when save or any copy step throws.
            woMboSet.close();
        }
	}

    public int createWoWithAllFeatures() throws RemoteException, MXException {
		// The created flag stops a second create once one has completed. It is cleared only by
		// cancelDialog or a No answer.
		if (!created) {

		      // confirm in case platform is too busy to service request
		      // immediately.
		      if (clientSession.runLongOp(this, "createWoWithAllFeatures")) {
		        // The worker runs only when runLongOp returns true for this bean and this method
		        // name.
		        doCreateWoWithAllFeatures();
		      }

		      if (clientSession.hasLongOpCompleted()) {
				created = true;
				String woApp = getWoAppID();
				// The where clause comes from the worker that ran in this long operation; the WO
				// code selects the work-order labels in the prompt.
				return confirmGoToMessage(whereclause.toString(), woApp, WO);
		      }
		}
		return 1;
	}

	/**
	 * Returns the configured work-order app id, or "wotrack" when the property is null or empty.
	 */
	private String getWoAppID() throws RemoteException {
		String propValue = MXServer.getMXServer().getProperty(WO_APP_PROPERTY);
		String woAppDefValue = "wotrack";
		if (propValue == null || propValue.equals(""))
			propValue = woAppDefValue;
        return propValue;
	}
	/**
	 * Returns the configured service-request app id, or "sr" when the property is null or empty.
	 */
	private String getSrAppID() throws RemoteException {
		String propValue = MXServer.getMXServer().getProperty(SR_APP_PROPERTY);
		String srAppDefValue = "sr";
		if (propValue == null || propValue.equals(""))
			propValue = srAppDefValue;
        return propValue;
	}

	/**
	 * Adds one service request and fills it from the features the same way the single work order
	 * is filled. The where clause is finished as soon as the ticket id exists, before the features
	 * are read. A new ticket 1234 gives "(TICKETID IN ('1234'))".
	 */
	private void doCreateSR() throws RemoteException, MXException
    {
        whereclause = new StringBuffer();
        whereclause.append("(TICKETID IN (");

        MboSetRemote srMboSet = MXServer.getMXServer().getMboSet("SR", clientSession.getUserInfo());
        try
        {
            SRRemote sr = (SRRemote) srMboSet.add();

            whereclause.append("'"+sr.getString("TICKETID")+"'))");

			MboSetRemote featureMboSet = getResultsMboSet();

			if (featureMboSet.getSelection().size() == 1) {
				MboRemote mbo = null;
			    if (app.onListTab()) {
			        Vector selection = featureMboSet.getSelection();
			        mbo = (MboRemote) selection.firstElement();
			    } else {
			        mbo = getParent().getMbo();
			    }
			    String featureField = getFieldByApplication(mbo.getName());
			    sr.setValue(featureField, mbo.getString(featureField));
            } else if (featureMboSet.getName().equals("ASSET")) {
				sr.copyAssetsToMultiAsset((AssetSetRemote) featureMboSet);
            } else if (featureMboSet.getName().equals("LOCATIONS")) {
				sr.copyLocationsToMultiAsset(featureMboSet);
            }

            srMboSet.save();
        }
        finally
        {
            srMboSet.close();
        }
	}

    /**
     * Same long-operation and created-flag flow as the work-order creators, but it runs doCreateSR
     * and prompts with the SR app and SR labels.
     */
    public int createSR() throws RemoteException, MXException {
		if (!created) {

		      // confirm in case platform is too busy to service request
		      // immediately.
		      if (clientSession.runLongOp(this, "createSR")) {
		        doCreateSR();
		      }

		      if (clientSession.hasLongOpCompleted()) {
				created = true;
				String srApp = getSrAppID();
				return confirmGoToMessage(whereclause.toString(), srApp, SR);
		      }
		}
		return 1;
	}

	/**
	 * Results bean looked up afresh on every getResultsMboSet call.
	 */
	private DataBean resultdatasrc;
	/**
	 * Does not prompt itself. It queues a dialogok event that names the public no-argument
	 * overload, which reads these values back through getCurrentEvent while that event is handled.
	 * It always returns 1.
	 */
	private synchronized int confirmGoToMessage(String whereClause, String appId, int flagFrom) throws RemoteException, MXException {

		LOGGER.debug(getReturnAttribute());
		{
			// Queue the confirmation event carrying the target app and where clause
			WebClientEvent wce = new WebClientEvent(
					"dialogok",
					clientSession.getCurrentPageId(),
					"confirmGoToMessage", clientSession);
			wce.addParameter("appId", appId);
			wce.addParameter("whereClause", whereClause);
			// Stored as a boxed Integer; the overload unboxes it with a cast.
			wce.addParameter("flagFrom", flagFrom);
			clientSession.queueEvent(wce);
		}
		return 1;
	}

	/**
	 * Handles the queued event. While getUserInput finds no stored answer for "pss_confirm_value"
	 * it returns NULL, and the throw below shows the yes/no/cancel prompt with the record and app
	 * labels. A later pass with the user's answer then takes the YES or NO branch.
	 */
	public int confirmGoToMessage() throws RemoteException, MXException {
		LOGGER.debug(getReturnAttribute());

		WebClientEvent wce = clientSession.getCurrentEvent();
		String appId = (String) wce.getParameter("appId");
		String whereClause = (String) wce.getParameter("whereClause");
		int flagFrom = (Integer) wce.getParameter("flagFrom");
		String[] strParams = getMessageParams(flagFrom);
		UserInfo info = clientSession.getUserInfo();

		LOGGER.debug("Showing the option dialog");
		int value = MXApplicationYesNoCancelException.getUserInput("pss_confirm_value", MXServer.getMXServer(),info);
		LOGGER.debug("Value:" + value);
		// Process the user's response
		switch (value) {
		case MXApplicationYesNoCancelException.NULL:

			// Showing the yes/no/cancel dialog

		    if (BidiUtils.isBidiEnabled())
		    {
		    	// Both labels are wrapped for bidi display in the user's language before they go
		    	// into the prompt.
		    	strParams[0] = BidiUtils.buildAndPush("", "", strParams[0], info.getLangCode());
		    	strParams[1] = BidiUtils.buildAndPush("", "", strParams[1], info.getLangCode());
		      }
			throw new MXApplicationYesNoCancelException("pss_confirm_value",
					"plussgis", "pss_confirm_creation", strParams);

		// Yes opens the target app filtered to the new records.
		case MXApplicationYesNoCancelException.YES:
			gotoApp(whereClause, appId);
			return 1;

		// No clears the created flag and where clause, so another create can run from this dialog.
		case MXApplicationYesNoCancelException.NO:
			cleanupInstanceAttributes();
			return 1;

		// Cancel or any other answer leaves the created flag set, so further create calls do
		// nothing until the dialog is cancelled or No is chosen.
		default:
			return 1;
		}
	}

	/**
	 * Looks up the record and app labels for the prompt in the server's base language, not the
	 * user's language.
	 */
	private String[] getMessageParams(int flagFrom) throws RemoteException, MXException {
		String param1 = null;
		String param2 = null;
		if (flagFrom == SR) {
			param1 = MXServer.getMXServer().getMessage("plusspss",
					"pss_sr_record", MXServer.getMXServer().getBaseLang());
			param2 = MXServer.getMXServer().getMessage("plusspss",
					"pss_sr_app", MXServer.getMXServer().getBaseLang());
		} else if (flagFrom == WO) {
			param1 = MXServer.getMXServer().getMessage("plusspss",
					"pss_wo_record", MXServer.getMXServer().getBaseLang());
			param2 = MXServer.getMXServer().getMessage("plusspss",
					"pss_wo_app", MXServer.getMXServer().getBaseLang());
		} else {
			return null;
		}
		return new String[]{param1,param2};
	}
	
	/**
	 * Adds one work order per feature and records every new number in a single IN list. On the
	 * list tab it walks the selection, or every row by index when the selection is empty. Off the
	 * list tab it makes one work order from the parent bean's current record.
	 */
	private void doCreateWoForEachFeature() throws RemoteException, MXException, MXApplicationException
    {
		whereclause = new StringBuffer();
		whereclause.append("(WONUM IN (");
		MXServer mxServer = MXServer.getMXServer();
        MboSetRemote featureMboSet = getResultsMboSet();
        
        MboSetRemote woMboSet = mxServer.getMboSet("WORKORDER", clientSession.getUserInfo());
        if (app.onListTab()) {
            Vector selection = null;
            // getResultsMboSet already selects every row when none were selected, so the count
            // fallback applies only to a selection that is empty at this point.
            if (featureMboSet.getSelection().size() != 0)
                selection = featureMboSet.getSelection();
            int count;
            String fieldName = null;
            count = (selection == null) ? featureMboSet.count() : selection.size();

            for (int index = 0; index < count; index++) {
                MboRemote woMbo = woMboSet.add();
                MboRemote mbo = null;
                if (selection == null) {
                    mbo = featureMboSet.getMbo(index);
                } else {
                    mbo = (MboRemote) selection.get(index);
                }
                fieldName = getFieldByApplication(mbo.getName());
                woMbo.setValue(fieldName, mbo.getString(getFieldByApplication(mbo.getName())));
                whereclause.append("'").append(woMbo.getString("WONUM")).append("'");
                // A comma goes between numbers and a closing parenthesis after the last; 1001 and
                // 1002 give "(WONUM IN ('1001','1002')".
                whereclause.append( ((index + 1) == count ) ? ")" : ",");
            }
        } else {
            MboRemote woMbo = woMboSet.add();
            MboRemote mbo = getParent().getMbo();
            woMbo.setValue(getFieldByApplication(mbo.getName()), mbo.getString(getFieldByApplication(mbo.getName())));
            whereclause.append("'").append(woMbo.getString("WONUM")).append("'");
            whereclause.append(")");
        }
        // The SITEID read from the work-order set is written once for the whole list, giving for
        // example "(WONUM IN ('1001','1002') and SITEID = 'S1')".
        whereclause.append(" and SITEID = '" +woMboSet.getString("SITEID")+"')");

        woMboSet.save();
        woMboSet.close();
	}

	public int createWoForEachFeature() throws RemoteException, MXException, MXApplicationException {
		if (!created) {

		      // confirm in case platform is too busy to service request
		      // immediately.
		      if (clientSession.runLongOp(this, "createWoForEachFeature")) {
		        doCreateWoForEachFeature();
		      }

		      if (clientSession.hasLongOpCompleted()) {
				created = true;
				String woApp = getWoAppID();
				return confirmGoToMessage(whereclause.toString(), woApp, WO);
		      }
		}
		return 1;
 	}

	/**
	 * Adds a parent work order marked HASCHILDREN and PARENTCHGSSTATUS, then one child per feature
	 * whose PARENT is the parent's number. Features are picked the same way as in
	 * doCreateWoForEachFeature. The where clause lists only the parent, for example "(WONUM IN
	 * ('1000'))", so the target app opens on the parent alone.
	 */
	private void doCreateMasterWo() throws RemoteException, MXException
    {
        whereclause = new StringBuffer();
        whereclause.append("(WONUM IN (");
		MXServer mxServer = MXServer.getMXServer();
        MboSetRemote featureMboSet = getResultsMboSet();
        
        MboSetRemote woMboSet = mxServer.getMboSet("WORKORDER", clientSession.getUserInfo());
        MboRemote parentWoMbo = woMboSet.add();
        // NOACCESSCHECK lets these flags be set regardless of field access rules.
        parentWoMbo.setValue("HASCHILDREN", "1", MboConstants.NOACCESSCHECK);
        parentWoMbo.setValue("PARENTCHGSSTATUS", "1", MboConstants.NOACCESSCHECK);
        String parentwoNum = parentWoMbo.getString("WONUM");
        if (app.onListTab()) {
            Vector selection = null;
            if (featureMboSet.getSelection().size() != 0)
                selection = featureMboSet.getSelection();
            int count;
            String fieldName = null;
            count = (selection == null )?featureMboSet.count():selection.size();
            for (int index = 0; index < count; index++) {
                MboRemote childWoMbo = woMboSet.add();
                MboRemote mbo = null;
	                if (selection == null) {
	                    mbo = featureMboSet.getMbo(index);
	                } else {
	                    mbo = (MboRemote) selection.get(index);
	                }
                // The parent flag is set again on each pass with validation and actions skipped.
                parentWoMbo.setValue("PARENTCHGSSTATUS", "1", MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                // The link skips validation and actions; the parent number belongs to a record
                // that sits unsaved in the same set.
                childWoMbo.setValue("PARENT",parentwoNum, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                fieldName = getFieldByApplication(mbo.getName());
                childWoMbo.setValue(fieldName, mbo.getString(getFieldByApplication(mbo.getName())), MboConstants.NOACCESSCHECK);
            }
        } else {
            MboRemote childWoMbo = woMboSet.add();
            MboRemote mbo = getParent().getMbo();
            childWoMbo.setValue("PARENT",parentwoNum, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
            childWoMbo.setValue(getFieldByApplication(mbo.getName()), mbo.getString(getFieldByApplication(mbo.getName())), MboConstants.NOACCESSCHECK);
        }
        whereclause.append("'")
        .append(parentwoNum)
        .append("'))");

        woMboSet.save();
        woMboSet.close();
	}

	/**
	 * Same long-operation and created-flag flow as the other creators; it runs doCreateMasterWo
	 * and prompts with the work-order app and labels.
	 */
	public int createMasterWo() throws RemoteException, MXException {
		if (!created) {

		      // confirm in case platform is too busy to service request
		      // immediately.
		      if (clientSession.runLongOp(this, "createMasterWo")) {
		    	  doCreateMasterWo();
		      }

		      if (clientSession.hasLongOpCompleted()) {
				created = true;
				String woApp = getWoAppID();
				return confirmGoToMessage(whereclause.toString(), woApp, WO);
		      }
		}
		return 1;
	}

	/**
	 * Returns "LOCATION" for LOCATIONS, "ASSETNUM" for ASSET, and null for any other object name.
	 */
	private String getFieldByApplication(String name) throws RemoteException {
		return fieldOption.get(name);
	}

	/**
	 * Puts the where clause in the HTTP session under appstartupwhere, marks the current app as
	 * linked with this bean as its link bean, then jumps to the request URI. For wotrack the
	 * target is "<request URI>?event=gotoapp&value=wotrack".
	 */
	public void gotoApp(String whereClause, String appId) throws MXException, RemoteException {
		LOGGER.debug("Going to app: "+appId);
	    app.put("returninputR/O", "true");
    	clientSession.getHttpSession().setAttribute("appstartupwhere", whereClause);
		clientSession.getCurrentApp().setAppLinkBean(this);
		clientSession.getCurrentApp().put("applinked", "true");
        clientSession.gotoApplink((new StringBuilder())
                .append(clientSession.getMaximoRequestURI())
                .append("?event=gotoapp&value=")
                .append(appId).toString());
	}

	/**
	 * Clearing both fields lets the next create call run its worker and rebuild the where clause.
	 */
	private void cleanupInstanceAttributes() throws RemoteException, MXException
    {
        created = false;
        whereclause = null;
    }
}
