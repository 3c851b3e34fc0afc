/*
 * Drives the estimation screens of a request, with web-client event handlers on the main record.
 * They propagate version, station and station-parameter values, accept and quote estimate
 * versions, rename and duplicate stations, and save. Most handlers look up a table by data bean
 * ID, call a business method on its selected row, then call SAVE. SAVE records each table's
 * selected row, sort and new-row status before the base save and reselects rows afterwards.
 * saveScreenState and restoreScreenState do the same job around table resets through shared
 * row-index fields, so they must be called in that order.
 */
package psdi.plusd.webclient.beans.plusdcuest;

import java.rmi.RemoteException;
import java.sql.SQLException;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueData;
import psdi.mbo.Translate;
import psdi.plusd.app.plusdcuest.PlusDEstControlRemote;
import psdi.plusd.app.plusdcuest.PlusDEstVersionRemote;
import psdi.plusd.app.plusdcuest.PlusDEstVersionSetRemote;
import psdi.plusd.app.plusdcuest.PlusDStationRemote;
import psdi.plusd.app.plusdcuest.PlusDStnParamRemote;
import psdi.plusd.common.mbo.MboSetIterator;
import psdi.server.MXServer;
import psdi.util.BidiUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;

/**
 * Implements MboConstants so flag names such as READONLY can be used unqualified in the record and
 * field flag calls below.
 */
public class PlusDCUEstimationAppBean extends AppBean implements MboConstants {

    /**
     * Static, so one value is shared by every instance of this bean in the server. When true,
     * restoreScreenState and SAVE treat the version table as if a new row were selected, and both
     * clear it afterwards.
     */
    static boolean verDupflag = false;
    /**
     * Set by DUPSTN after a station is copied, so the next SAVE or restoreScreenState reselects
     * the station table as for an inserted row; both clear it once used.
     */
    boolean stationDupflag = false;
    /**
     * Row positions captured by saveScreenState and reapplied by restoreScreenState. They start at
     * -1 and keep their last value when the matching table is absent from the screen.
     */
    private int version_rowIndex = -1;
    private int station_rowIndex = -1;
    private int stationparam_rowIndex = -1;
    private int stationdetail_rowIndex = -1;
    private int contractor_rowIndex = -1;
    /**
     * Sort clauses of the version and station tables at capture time. restoreScreenState compares
     * them with the ascending and descending key sorts to decide where a new row will appear.
     */
    private String orderbyversion = null;
    private String orderbystation = null;
    /**
     * Whether the selected version or station row was unsaved at capture time.
     */
    private boolean newrowFlag_version = false;
    private boolean newrowFlag_station = false;

    /**
     * Runs propagate on the selected version after the user answers yes, then saves, reloads the
     * version table and keeps its selection. It fails at once when the version table has no rows.
     */
    public int propagatefilters() throws MXException, RemoteException {

        if (app.getDataBean("main_estreq_defparam_table").getMboSet().count() == 0)
            throw new MXApplicationException("plusdcuest", "VersionNotFound");
        WebClientEvent event = this.clientSession.getCurrentEvent();
        // A negative return means the user has not answered yet. Throwing propagateFilters raises
        // that question, and the handler runs again with the answer in getMessageReturn.
        int ret = event.getMessageReturn();
        if (ret < 0)
            throw new MXApplicationException("plusdcuest", "propagateFilters");

        if (ret == MXApplicationYesNoCancelException.YES) {
            try {
                DataBean defparam = app.getDataBean("main_estreq_defparam_table");
                // Captured before propagate and SAVE because defparam.reset below reloads the
                // table, which would otherwise lose the selected row and sort.
                saveScreenState();
                PlusDEstVersionRemote mbo = (PlusDEstVersionRemote) defparam.getMbo();
                mbo.propagate();
                // Warnings gathered by the version set during propagate are handed to the session
                // and shown without stopping the flow.
                this.clientSession.addMXWarnings(mbo.getThisMboSet().getWarnings());
                this.clientSession.handleMXWarnings(false);
                SAVE();
                defparam.reset();
                restoreScreenState();
            } catch (MXApplicationException e) {
                // Business errors from propagate or the save are shown in a box; on this path the
                // screen state is not restored.
                this.clientSession.showMessageBox(event, e);
            }
        }

        // Runs for any answer, including no, so station-parameter warnings already held on the
        // sets are still displayed.
        showWorkSetWarnings(event);

        return 1;
    }

    /**
     * Uses the same yes/no flow as propagatefilters, for the selected station row through
     * propagatestation. The table is not reset here, so only the reselection done by SAVE and
     * restoreScreenState applies.
     */
    public int propagatestationfilters() throws MXException, RemoteException {
        if (app.getDataBean("stations_stations_stationsstations_table").getMboSet().count() == 0)
            throw new MXApplicationException("plusdcuest", "stationnotfoundprop");
        WebClientEvent event = this.clientSession.getCurrentEvent();
        int ret = event.getMessageReturn();
        if (ret < 0)
            throw new MXApplicationException("plusdcuest", "propagateFilters");

        if (ret == MXApplicationYesNoCancelException.YES) {
            try {

                DataBean stations = app.getDataBean("stations_stations_stationsstations_table");
                PlusDStationRemote station = (PlusDStationRemote) stations.getMbo();
                // Captured before the business call and SAVE, so restoreScreenState can reselect
                // the station that the save may have moved.
                saveScreenState();
                station.propagatestation();
                SAVE();
                restoreScreenState();
            } catch (MXApplicationException e) {
                this.clientSession.showMessageBox(event, e);
            }
        }

        showWorkSetWarnings(event);

        return 1;
    }

    /**
     * Uses the same yes/no flow for the selected station-parameter row. Unlike the other two
     * propagate handlers, it neither captures and restores screen state nor shows
     * station-parameter warnings afterwards.
     */
    public int propagatestnparamfilters() throws MXException, RemoteException {
        if (app.getDataBean("stnparamtable").getMboSet().count() == 0)
            throw new MXApplicationException("plusdcuest", "StationParamNotFound");
        WebClientEvent event = this.clientSession.getCurrentEvent();
        int ret = event.getMessageReturn();
        if (ret < 0)
            throw new MXApplicationException("plusdcuest", "propagateFilters");

        if (ret == MXApplicationYesNoCancelException.YES) {
            try {
                DataBean stationParams = app.getDataBean("stnparamtable");
                PlusDStnParamRemote param = (PlusDStnParamRemote) stationParams.getMbo();
                param.propagatestnparam();
                SAVE();

            } catch (MXApplicationException e) {
                this.clientSession.showMessageBox(event, e);
            }
        }

        return 1;
    }

    /**
     * Runs the acceptance checks in a fixed order and stops at the first failure with a message
     * box and false. The order is: unsaved edits in the main record or any of four tables, request
     * status, version status, overlapping compatible units, any version already in ASYNC, then
     * work orders. It returns true only after validateWO passes.
     */
    public boolean validateAcceptance(WebClientEvent event, PlusDEstControlRemote remoteMbo, DataBean defparam)
            throws RemoteException, MXException, SQLException {
        DataBean stations_bean = app.getDataBean("stations_stations_stationsstations_table");
        DataBean station_param_bean = app.getDataBean("stnparamtable");
        DataBean compatibleunits = app.getDataBean("stations_stations_compatibleunits_detail_table");
        // && binds tighter than ||, so the first test means results bean present and main record
        // modified. Each table test checks the bean and its selected record for null before
        // calling isModified.
        if ((resultsBean != null) && this.getMbo().isModified()
                || (((defparam != null) && ((defparam.getMbo() != null) && defparam.getMbo().isModified())))
                || (((stations_bean != null) && ((stations_bean.getMbo() != null) && stations_bean.getMbo().isModified())))
                || (((station_param_bean != null) && ((station_param_bean.getMbo() != null) && station_param_bean.getMbo().isModified())))
                || (((compatibleunits != null) && ((compatibleunits.getMbo() != null) && compatibleunits.getMbo().isModified())))) {
            this.clientSession.showMessageBox(event, "plusdcuest", "requestmodified", null);
            return false;
        }
        try {
            remoteMbo.validateRequestStatus();

        } catch (MXApplicationException e) {
            this.clientSession.showMessageBox(event, e);
            return false;
        }
        try {
            remoteMbo.validateVersionStatus();
        } catch (MXApplicationException e) {
            this.clientSession.showMessageBox(event, e);
            return false;
        }
        // This failure is not shown directly. handleOverlapCUs may raise a yes/no prompt, which
        // leaves this method, rerun the check with true on yes, or return on no, after which the
        // remaining checks continue.
        try {
            remoteMbo.validateVersion(false);
        } catch (MXApplicationException e) {
            handleOverlapCUs(remoteMbo, defparam.getMbo());
        }

        try {
            // Scans every version row, not only the selected one, so any version in ASYNC blocks
            // acceptance; the message names that version and the selected one.
            MboSetIterator itr = new MboSetIterator(defparam.getMboSet());
            while (itr.hasNext()) {
                MboRemote version = (MboRemote) itr.next();
                MboRemote selectedVersion = defparam.getMbo();
                // Status holds a display value, so it is mapped to its internal PLUSDVRSNSTATUS
                // value first; this keeps the comparison independent of language and synonyms.
                if ("ASYNC".equalsIgnoreCase(MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("PLUSDVRSNSTATUS", version.getString("status")))) {
                    String[] params = {version.getString("estversion"), selectedVersion.getString("estversion")};
                    // With bidirectional text enabled, both version numbers are wrapped for the
                    // user's language before they go into the message.
                    if (BidiUtils.isBidiEnabled()) {
                        params[0] = BidiUtils.buildAndPush(params[0], version.getUserInfo().getLangCode());
                        params[1] = BidiUtils.buildAndPush(params[1], version.getUserInfo().getLangCode());
                    }
                    // Thrown inside the try, so the catch below turns it into the same message box
                    // and false result as the other checks.
                    throw new MXApplicationException("plusdcuest", "asyncAlreadyExists", params);
                }
            }
        } catch (MXApplicationException e) {
            this.clientSession.showMessageBox(event, e);
            return false;
        }
        try {
            remoteMbo.validateWO();
            return true;
        } catch (MXApplicationException e) {
            this.clientSession.showMessageBox(event, e);
            return false;
        }
    }

    /**
     * Accepts the selected version. It prepares the control record, validates through
     * validateAcceptance, then calls acceptEstimate and SAVE, and reloads the version table while
     * keeping its selection. It returns 1 on every path; failures only show messages.
     */
    public int peformAcceptance() throws MXException, RemoteException, SQLException {
        WebClientEvent event = this.clientSession.getCurrentEvent();
        try {
            DataBean defparam_bean = app.getDataBean("main_estreq_defparam_table");

            PlusDEstControlRemote remoteMbo = (PlusDEstControlRemote) this.getMbo();
            // The selected version row's index is handed to the control record before validation
            // and acceptance run against it.
            remoteMbo.setAcceptanceObject();
            remoteMbo.setCurrentRow(defparam_bean.getCurrentRow());
            if (!validateAcceptance(event, remoteMbo, defparam_bean)) {
                return 1;
            }
            try {
                remoteMbo.acceptEstimate();
                SAVE();

                saveScreenState();
                defparam_bean.reset();
                restoreScreenState();

                // Tells the table to redraw its structure after the reload, before the accepted
                // message appears.
                defparam_bean.fireStructureChangedEvent();
                this.clientSession.showMessageBox(event, "plusdcuest", "accepted", null);
            } catch (MXApplicationException e) {
                this.clientSession.showMessageBox(event, e);
            }
        } catch (MXException e) {
            this.clientSession.showMessageBox(event, e);
        }

        return 1;
    }

    /**
     * Opens the acceptance dialog only when the PLUSDESTACCEPT relationship yields at least one
     * version; otherwise it shows noEstimateVersionToAccept.
     */
    public int ACCEPTCU() throws MXException, RemoteException, SQLException {
        WebClientEvent event = this.clientSession.getCurrentEvent();

        PlusDEstVersionSetRemote ss = (PlusDEstVersionSetRemote) this.getMbo().getMboSet("PLUSDESTACCEPT");
        ss.count();
        if ((ss != null) && (ss.count() != 0)) {
            this.clientSession.loadDialog("perform_estimation_acceptance");
        } else {
            this.clientSession.showMessageBox(event, "plusdcuest", "noEstimateVersionToAccept", null);
        }
        return 1;
    }

    /**
     * Acts only in interactive sessions; for non-interactive sessions it returns without doing
     * anything, so the failed version check has no effect.
     */
    protected void handleOverlapCUs(PlusDEstControlRemote remoteMbo, MboRemote defparam_mbo) throws RemoteException, MXException {
        if ((this.app.getAppBean().getMbo()).getUserInfo().isInteractive()) {
            // -1: no answer yet, 8: yes, 16: no
            switch (clientSession.getCurrentEvent().getMessageReturn()) {
                // First pass: raises the NonActiveCUsFound yes/no question carrying the version
                // number, and the event returns with the user's answer.
                case MXApplicationYesNoCancelException.NULL:
                    String[] params = {defparam_mbo.getString("estversion")};
                    if (BidiUtils.isBidiEnabled()) {
                        params[0] = BidiUtils.buildAndPush(params[0], remoteMbo.getUserInfo().getLangCode());

                    }
                    throw new MXApplicationYesNoCancelException("NonActiveCUsFound", "plusdcuest", "NonActiveCUsFound",
                            params);
                // Yes reruns the version check with true; any exception from that call is not
                // caught here and leaves the acceptance flow.
                case MXApplicationYesNoCancelException.YES:
                    remoteMbo.validateVersion(true);
                    break;
                // No returns so the caller goes on with its remaining checks; other answers fall
                // to default and do the same.
                case MXApplicationYesNoCancelException.NO:
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Opens the performCUEstimation dialog after two checks. A version row must be selected, and
     * an INPRG estimate type also needs the owning control record to have an accepted version.
     */
    public int ESTIMATECU() throws MXException, RemoteException, SQLException {
        DataBean defparambean = clientSession.getDataBean("main_estreq_defparam_table");
        if (defparambean.getMbo(defparambean.getCurrentRow()) == null) {
            throw new MXApplicationException("plusdcuest", "noversion");
        }
        // The ESTIMATETYPE display value of the bean's current row is translated through the
        // PLUSDESTTYPE domain, so the INPRG test matches any synonym.
        if (MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("PLUSDESTTYPE", defparambean.getString("ESTIMATETYPE")).equals("INPRG")) {
            // The version's owner is the control record that holds acceptedversion.
            if (defparambean.getMbo(defparambean.getCurrentRow()).getOwner().isNull("acceptedversion")) {
                throw new MXApplicationException("plusdcuest", "noAcceptedDesign");
            }
        }
        this.clientSession.loadDialog("performCUEstimation");

        return 1;
    }

    /**
     * Marks the selected version as quoted when its internal status is ESTIMATED, then records
     * quote history on the control record with that version number. It then saves and reloads the
     * version table with its selection kept. The request status is checked first, and every
     * failure, including cannotquote, becomes a message box.
     */
    public int QUOTE() throws MXException, RemoteException {
        WebClientEvent event = this.clientSession.getCurrentEvent();
        try {
            PlusDEstControlRemote mbo = (PlusDEstControlRemote) this.getMbo();
            mbo.validateRequestStatus();
            DataBean defparambean = app.getDataBean("main_estreq_defparam_table");
            if (defparambean != null) {
                Translate trans = MXServer.getMXServer().getMaximoDD().getTranslator();
                trans.toInternalString("PLUSDRQSTTYPE", mbo.getString("REQUESTTYPE"));
                String lvEstStatus = trans.toInternalString("PLUSDVRSNSTATUS", defparambean.getString("STATUS"));
                MboRemote versionMbo = defparambean.getMbo(defparambean.getCurrentRow());
                if (versionMbo == null) {
                    throw new MXApplicationException("plusdcuest", "noversion");
                }
                // Read before setToQuote and SAVE, so the history entry gets the number of the
                // version being quoted.
                int estimateVersion = versionMbo.getInt("ESTVERSION");
                trans.toInternalString("PLUSDRQSTSTATUS", this.getString("STATUS"));

                // A null internal status, from a display value the domain does not know, is
                // refused like any other non-ESTIMATED status.
                if (lvEstStatus == null || !lvEstStatus.equalsIgnoreCase("ESTIMATED")) {
                    throw new MXApplicationException("plusdcuest", "cannotquote");
                }

                PlusDEstVersionRemote defparam_version = (PlusDEstVersionRemote) defparambean.getMbo();
                defparam_version.setToQuote();
                mbo.setQuoteHistory(estimateVersion);
                SAVE();
                saveScreenState();
                defparambean.reset();
                restoreScreenState();
                this.clientSession.showMessageBox(event, "plusdcuest", "quoted", null);
            }
        } catch (MXException e) {
            this.clientSession.showMessageBox(event, e);
        }
        return 1;
    }

    /**
     * Unlocks the selected station's STATION field the first time a rename is asked for: it clears
     * the read-only flags, sets NAMECHGFLAG, shows renamestation and then saves. When NAMECHGFLAG
     * is already true, no message appears and the method only saves.
     */
    public int RENAMESTN() throws MXException, RemoteException {
        WebClientEvent event = this.clientSession.getCurrentEvent();
        try {
            ((PlusDEstControlRemote) this.getMbo()).validateRequestStatus();
            PlusDStationRemote mbo = (PlusDStationRemote) app.getDataBean("stations_stations_stationsstations_table").getMbo();
            if (mbo != null) {

                String estversion = mbo.getString("ESTVERSION");
                String station = mbo.getString("STATION");
                boolean blDetailedFlag = mbo.getBoolean("NAMECHGFLAG");
                Object[] params = {estversion, station};
                if (BidiUtils.isBidiEnabled()) {
                    // Bidi wrapping uses the language of the first record in the main set.
                    params[0] = BidiUtils.buildAndPush(estversion, this.getMbo(0).getUserInfo().getLangCode());
                    params[1] = BidiUtils.buildAndPush(station, this.getMbo(0).getUserInfo().getLangCode());
                }
                if (!blDetailedFlag) {
                    // Both the record-level and the field-level read-only flags are cleared,
                    // because either one would keep STATION uneditable.
                    mbo.setFlag(READONLY, false);
                    mbo.setFieldFlag("STATION", READONLY, false);
                    mbo.setValue("NAMECHGFLAG", true);
                    this.clientSession.showMessageBox(event, "plusdcuest", "renamestation", params);
                }

                SAVE();

            }
        } catch (MXException e) {
            this.clientSession.showMessageBox(event, e);
        }
        return 1;
    }

    /**
     * Duplicates the main record through the app bean, switches to the insert tab, then shows the
     * standard duplicate notice followed by a reminder to save.
     */
    @Override
    public int DUPLICATE() throws MXException, RemoteException {

        try {
            this.app.getAppBean().duplicateMbo();
            gotoTab(this.clientSession, "insert");

            this.clientSession.showMessageBox(this.clientSession.getCurrentEvent(), "system", "duprecord", null);
            this.clientSession.showMessageBox(this.clientSession.getCurrentEvent(), "plusdcuest", "saveafterdup", null);
        } catch (MXException e) {
            this.clientSession.showMessageBox(this.clientSession.getCurrentEvent(), e);
        }

        return 1;

    }

    /**
     * Copies the selected station within the same request. The control record is status-checked
     * and flagged for duplication first. The copy runs with cascade copy off on the nearest
     * PLUSDESTCONTROL ancestor, and then both tables are refreshed to show the new row.
     */
    public int DUPSTN() throws MXException, RemoteException {
        WebClientEvent event = this.clientSession.getCurrentEvent();
        try {
            PlusDEstControlRemote mbo = (PlusDEstControlRemote) getMbo();
            if (mbo != null) {
                mbo.validateRequestStatus();
                mbo.setDuplicateFlag();

            }
            // lvcount stays 0 when the station set is null or empty, so no copy is made, but the
            // flags, refresh and message below still run.
            int lvcount = 0;
            MboRemote parent = null;
            DataBean stations = app.getDataBean("stations_stations_stationsstations_table");
            DataBean compatibleunits = app.getDataBean("stations_stations_compatibleunits_detail_table");

            if (stations.getMboSet() != null) {
                lvcount = stations.getMboSet().count();
            }
            if (lvcount > 0) {
                PlusDStationRemote mbo1 = (PlusDStationRemote) stations.getMbo();
                if (mbo1 == null) {
                    throw new MXApplicationException("contract", "selectAtLeastOne");
                }
                parent = mbo1.getOwner();
                // Walks up the owner chain to the PLUSDESTCONTROL record; when none is found, no
                // copy is made.
                while (parent != null && !"PLUSDESTCONTROL".equalsIgnoreCase(parent.getName())) {
                    parent = parent.getOwner();
                }
                if (parent != null) {
                    PlusDEstControlRemote pform = (PlusDEstControlRemote) parent;
                    // The finally block turns cascade copy back on even when duplicate throws, so
                    // later copies of the control record still cascade.
                    try {
                        pform.setCascadeCopy(false);
                        mbo1.duplicate();
                    } finally {
                        pform.setCascadeCopy(true);
                    }
                }
            }

            // Makes the next SAVE or restoreScreenState select the new station as for an inserted
            // row.
            stationDupflag = true;
            mbo.setDuplicateFlagFalse();
            stations.refreshTable();
            compatibleunits.refreshTable();
            this.clientSession.showMessageBox(event, "system", "duprecord", null);
        } catch (MXException e) {
            this.clientSession.showMessageBox(event, e);
        }
        return 1;
    }

    /**
     * Records the selected row for each of the five tables present on the screen, and also the
     * sort clause and new-row status for the version and station tables. Absent tables leave their
     * fields unchanged.
     */
    public void saveScreenState() {
        DataBean defparam = this.clientSession.getDataBean("main_estreq_defparam_table");
        DataBean stations = this.clientSession.getDataBean("stations_stations_stationsstations_table");
        DataBean station_params = this.clientSession.getDataBean("stnparamtable");
        DataBean stationdetail = this.clientSession.getDataBean("stations_stations_compatibleunits_detail_table");
        DataBean contractor = this.clientSession.getDataBean("main_estreq_estreqcontract_table");

        if (defparam != null) {
            version_rowIndex = defparam.getCurrentRow();
            orderbyversion = defparam.getOrderBy();
            newrowFlag_version = defparam.isNewRow(version_rowIndex);
        }
        if (stations != null) {
            station_rowIndex = stations.getCurrentRow();
            orderbystation = stations.getOrderBy();
            newrowFlag_station = stations.isNewRow(station_rowIndex);
        }
        if (station_params != null) {
            stationparam_rowIndex = station_params.getCurrentRow();

        }
        if (stationdetail != null) {
            stationdetail_rowIndex = stationdetail.getCurrentRow();
        }
        if (contractor != null) {
            contractor_rowIndex = contractor.getCurrentRow();
        }
    }

    /**
     * Reapplies the state captured by saveScreenState. For the version and station tables, when
     * the captured row was new or a duplicate flag is set, the row is chosen from the sort. With
     * an ascending key sort the new row is taken as last, with a descending key sort as first, and
     * with any other sort the table is resorted by CHANGEDATE DESC and row 0 is chosen.
     */
    public void restoreScreenState() throws MXException, RemoteException {
        DataBean defParam = this.clientSession.getDataBean("main_estreq_defparam_table");
        DataBean stations = this.clientSession.getDataBean("stations_stations_stationsstations_table");
        DataBean station_params = this.clientSession.getDataBean("stnparamtable");
        DataBean stationdetail = this.clientSession.getDataBean("stations_stations_compatibleunits_detail_table");
        DataBean contractor = this.clientSession.getDataBean("main_estreq_estreqcontract_table");

        if (defParam != null) {
            if ((newrowFlag_version) || (verDupflag == true)) {
                // Example: with ESTVERSION ASC and 4 rows, index 3 is chosen; with ESTVERSION
                // DESC, index 0. A null sort also counts as ascending and gives the last row. A
                // sort on DESCRIPTION is replaced by CHANGEDATE DESC and gives 0.
                if (orderbyversion != null && !orderbyversion.equalsIgnoreCase("ESTVERSION ASC")) {
                    if (orderbyversion != null && orderbyversion.equalsIgnoreCase("ESTVERSION DESC")) {
                        version_rowIndex = 0;

                    } else {
                        defParam.setOrderBy("CHANGEDATE DESC");
                        version_rowIndex = 0;
                    }
                } else {
                    version_rowIndex = defParam.count() - 1;
                }

            }

            // A negative index, such as an empty table's count minus one or a row never captured,
            // falls back to row 0.
            if (version_rowIndex < 0) {
                defParam.setCurrentRow(0);
            } else {
                defParam.setCurrentRow(version_rowIndex);
            }

            // The shared duplicate flag is cleared once used, so later restores keep the captured
            // position.
            verDupflag = false;
            defParam.refreshTable();
        }
        if (stations != null) {
            if ((newrowFlag_station) || (stationDupflag == true)) {
                if (orderbystation != null && !orderbystation.equalsIgnoreCase("STATION ASC")) {
                    if (orderbystation != null && orderbystation.equalsIgnoreCase("STATION DESC")) {
                        station_rowIndex = 0;

                    } else {
                        stations.setOrderBy("CHANGEDATE DESC");
                        station_rowIndex = 0;
                    }
                } else {
                    station_rowIndex = stations.count() - 1;
                }

            }
            stations.setCurrentRow(station_rowIndex);
            stationDupflag = false;
        }
        if (station_params != null) {

            station_params.setCurrentRow(stationparam_rowIndex);
        }
        if (stationdetail != null) {
            stationdetail.setCurrentRow(stationdetail_rowIndex);
        }
        if (contractor != null) {
            contractor.setCurrentRow(contractor_rowIndex);
        }
    }

    /**
     * Wraps the base save so the user stays on the same rows. After the save it shows version-set
     * warnings, chooses the version and station rows by the same sort rules as restoreScreenState,
     * gives the other tables their old rows back, and shows station-parameter warnings.
     */
    @Override
    public int SAVE() throws MXException, RemoteException {
        WebClientEvent event = this.clientSession.getCurrentEvent();

        DataBean defparam = this.clientSession.getDataBean("main_estreq_defparam_table");
        DataBean stations = this.clientSession.getDataBean("stations_stations_stationsstations_table");
        DataBean station_params = this.clientSession.getDataBean("stnparamtable");
        DataBean stationdetail = this.clientSession.getDataBean("stations_stations_compatibleunits_detail_table");
        DataBean contractor = this.clientSession.getDataBean("main_estreq_estreqcontract_table");

        try {
            // These locals shadow the like-named fields, so a save does not overwrite state that
            // saveScreenState captured for a later restoreScreenState.
            int defParam_rowIndex = -1;
            int stations_rowIndex = -1;
            int station_params_rowIndex = -1;
            int stationdetail_rowIndex = -1;
            int contractor_rowIndex = -1;
            String orderbyversion = null;
            String orderbystation = null;
            boolean newrowFlag_version = false;
            boolean newrowFlag_station = false;
            if (defparam != null) {
                defParam_rowIndex = defparam.getCurrentRow();
                orderbyversion = defparam.getOrderBy();
                newrowFlag_version = defparam.isNewRow(defParam_rowIndex);
            }
            if (stations != null) {
                stations_rowIndex = stations.getCurrentRow();
                orderbystation = stations.getOrderBy();
                newrowFlag_station = stations.isNewRow(stations_rowIndex);
            }
            if (station_params != null) {
                station_params_rowIndex = station_params.getCurrentRow();

            }
            if (stationdetail != null) {
                stationdetail_rowIndex = stationdetail.getCurrentRow();
            }
            if (contractor != null) {
                contractor_rowIndex = contractor.getCurrentRow();
            }
            super.SAVE();
            if (defparam != null) {
                // Warnings are read from the selected version's set only when the version table
                // has rows.
                if (!defparam.isEmpty()) {
                    this.clientSession.addMXWarnings(defparam.getMbo().getThisMboSet().getWarnings());
                    this.clientSession.handleMXWarnings(false);
                }
                if ((newrowFlag_version) || (verDupflag == true)) {
                    if (orderbyversion != null && !orderbyversion.equalsIgnoreCase("ESTVERSION ASC")) {
                        if (orderbyversion != null && orderbyversion.equalsIgnoreCase("ESTVERSION DESC")) {
                            defParam_rowIndex = 0;

                        } else {
                            defparam.setOrderBy("CHANGEDATE DESC");
                            defParam_rowIndex = 0;
                        }
                    } else {
                        defParam_rowIndex = defparam.count() - 1;
                    }

                }
                // For the version table, the derived index is applied only when it is zero or
                // negative, as row 0; a positive index leaves the row that the base save selected.
                if (defParam_rowIndex <= 0) {
                    defparam.setCurrentRow(0);
                }
                verDupflag = false;
            }
            if (stations != null) {
                if ((newrowFlag_station) || (stationDupflag == true)) {
                    if (orderbystation != null && !orderbystation.equalsIgnoreCase("STATION ASC")) {
                        if (orderbystation != null && orderbystation.equalsIgnoreCase("STATION DESC")) {
                            stations_rowIndex = 0;

                        } else {
                            stations.setOrderBy("CHANGEDATE DESC");
                            stations_rowIndex = 0;
                        }
                    } else {
                        stations_rowIndex = stations.count() - 1;
                    }

                }
                stations.setCurrentRow(stations_rowIndex);
                stationDupflag = false;
            }
            if (station_params != null) {
                station_params.setCurrentRow(station_params_rowIndex);
            }
            if (stationdetail != null) {
                stationdetail.setCurrentRow(stationdetail_rowIndex);
            }
            if (contractor != null) {
                contractor.setCurrentRow(contractor_rowIndex);
            }
        } catch (MXException e) {
            throw e;
        }

        // Reached only when the save succeeds, because the catch above rethrows.
        showWorkSetWarnings(event);
        return 1;
    }

    /**
     * Moves to the next main record, then loads the version rows for it; the base navigation
     * result is returned unchanged.
     */
    @Override
    public int NEXT()
            throws MXException {
        int retVal = super.NEXT();
        fetchVersionData();
        return retVal;
    }

    /**
     * Moves to the previous main record, then loads the version rows for it, as NEXT does.
     */
    @Override
    public int PREVIOUS()
            throws MXException {
        int retVal = super.PREVIOUS();
        fetchVersionData();
        return retVal;
    }

    /**
     * Loads the version table's rows for the current main record. Navigation's return value does
     * not depend on this fetch.
     */
    protected void fetchVersionData()
            throws MXException {
        DataBean defparam = app.getDataBean("main_estreq_defparam_table");
        if (defparam != null) {
            try {
                defparam.fetchTableData();
            } catch (RemoteException e) {
                // remote failures while prefetching version rows are ignored
            }
        }
    }

    /**
     * Returns the main record's attribute data. For NPESTVERSION and NPESTVERDESCRIPTION, an empty
     * value may be replaced from the current version row.
     */
    @Override
    public synchronized MboValueData getMboValueData(String attr)
            throws MXException, RemoteException {
        MboValueData mvd = super.getMboValueData(attr);
        updateFromVersion(attr, mvd, "NPESTVERSION", "ESTVERSION");
        updateFromVersion(attr, mvd, "NPESTVERDESCRIPTION", "DESCRIPTION");
        return mvd;
    }

    /**
     * Fills mvd only when attr matches npAttr ignoring case, the main record's NPREQUESTNUM equals
     * its REQUESTNUM ignoring case, and mvd is null. Example: NPESTVERSION with equal request
     * numbers and no stored value returns ESTVERSION from the version set's current row, or from
     * row 0 when none is selected.
     */
    protected void updateFromVersion(
            String attr,
            MboValueData mvd,
            String npAttr,
            String verAttr)
            throws RemoteException, MXException {
        if (npAttr.equalsIgnoreCase(attr)) {
            MboRemote sr = getMbo();
            if (sr.getString("NPREQUESTNUM").equalsIgnoreCase(sr.getString("REQUESTNUM"))
                    && mvd.isNull()) {
                MboSetRemote versions = clientSession.getDataBean("main_estreq_defparam_table").getMboSet();
                if (versions != null && !versions.isEmpty()) {
                    // Moves the set to its first row when it has no current row, so getString
                    // reads a real row; this changes the set's position as a side effect.
                    if (versions.getCurrentPosition() < 0) {
                        versions.moveTo(0);
                    }
                    String attrValue = versions.getString(verAttr);

                    if (attrValue != null) {
                        mvd.overrideStringData(attrValue);
                    }
                }
            }
        }
    }

    /**
     * For the selected version, walks its PLUSDSTATIONREL stations by index. For each station, it
     * joins the warnings of the PLUSDSTNPARAM set, one per line, into one message box. Stations
     * without warnings show nothing, and an empty version table skips the whole scan.
     */
    protected void showWorkSetWarnings(WebClientEvent event) throws RemoteException, MXException {
        DataBean defparams = app.getDataBean("main_estreq_defparam_table");
        if (!defparams.isEmpty()) {
            MboSetRemote stations = defparams.getMbo().getMboSet("PLUSDSTATIONREL");
            MboRemote station = null;
            int i = 0;
            // getMbo(i) returns null past the last row, which ends the loop without a count.
            while ((station = stations.getMbo(i)) != null) {

                MboSetRemote params = station.getMboSet("PLUSDSTNPARAM");
                StringBuffer buffer = new StringBuffer();
                MXException[] warnings = params.getWarnings();
                for (MXException ex : warnings) {
                    buffer.append(ex.getMessage()).append("\n");
                }
                if (buffer.length() > 0) {
                    clientSession.showMessageBox(event, "", buffer.toString(), 1);
                }

                i += 1;

            }

        }
    }

    /**
     * Before the base initialisation, filters the results list to records whose historyflag is the
     * locale's display value for no, then resets the list so the filter takes effect.
     */
    @Override
    public void initializeApp() throws MXException, RemoteException {
        DataBean rsBean = this.app.getResultsBean();
        rsBean.setQbe("historyflag", MXFormat.getDisplayNoValue(clientSession.getLocale()));
        rsBean.reset();
        super.initializeApp();
    }

}
