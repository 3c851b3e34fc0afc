package psdi.plusd.webclient.beans.plusdculib;

import java.rmi.RemoteException;

import psdi.app.contract.ContractLineSetRemote;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.mbo.Translate;
import psdi.plusd.app.plusdculib.PlusDCUControlSetRemote;
import psdi.plusd.app.plusdculib.PlusDCUDetailSetRemote;
import psdi.plusd.app.plusdculib.PlusDCUSetRemote;
import psdi.plusd.app.plusdculib.PlusDCUStatusSetRemote;
import psdi.server.MXServer;
import psdi.server.MaxVarServiceRemote;
import psdi.util.BidiUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.webclient.beans.common.StatefulAppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;

/**
 * Bean for the CU (PLUSDCU) Application.
 */
public class PlusDCUAppBean extends StatefulAppBean
{

    /**
     * Creates a new PLUSDCU for a new version.
     *
     * @return int
     * @throws MXException
     * @throws RemoteException
     */
    public int NEWVERSION() throws RemoteException, MXException
    {
        // Runs when the user asks for a new version. It refuses if version control is off or a
        // PENDING version already exists. Otherwise it copies the current CU header into a PENDING
        // version one above the highest existing version and records it in the control row. Child
        // rows are not copied here; DUPVERSION copies them.
        WebClientEvent event = clientSession.getCurrentEvent();
        MXSession mxsession = getMXSession();
        try
        {
            // Save any pending changes
            save();

            // Get the MAXVARS version control level for PLUSDCU
            MaxVarServiceRemote mvs = (MaxVarServiceRemote) mxsession.lookup("MAXVARS");
            // A level of 0 means version control is off and no version may be made. The levels are
            // compared against 4 in DUPVERSION and ACTIVESET.
            int versionCtrlLvl = mvs.getInt("CUEVRSNCTRLLVL", getMbo().getOrgSiteForMaxvar("CUEVRSNCTRLLVL"));

            // Get translator
            Translate translator = MXServer.getMXServer().getMaximoDD().getTranslator();

            // Show warning if no version control set
            if (versionCtrlLvl == 0)
            {
                String[] parms =
                {
                    getMbo().getString("cuname")
                };
                clientSession.showMessageBox(event, "plusdculib", "noversioncontrol", parms);
                return 1;
            }

            // Determine if there are any pending versions of this CU
            PlusDCUSetRemote pendingVersions = (PlusDCUSetRemote) mxsession.getMboSet("PLUSDCU");
            String parentCUName = getString("CUNAME");
            // Only one PENDING version per CU name is allowed. The pending test is by STATUS
            // across every version of the name, not by the control row.
            pendingVersions.setWhere(getFmtedCuName(parentCUName) + " and STATUS IN (" + translator.toExternalList("PLUSDCUSTATUS", "PENDING") + ")");
            pendingVersions.reset();

            // Set up to keep track of any pending versions
            String[] parms = null;
            int currentVersion = 0;

            // Check if a pending version exists
            if (pendingVersions.count() > 0)
            {
                // Set return parm to pending version CU Version
                parms = new String[1];
                parms[0] = pendingVersions.getMbo(0).getString("CUVERSION");

                // Build and push Bidi value if application uses bidirectional
                // text
                if (BidiUtils.isBidiEnabled())
                {
                    parms[0] = BidiUtils.buildAndPush(parms[0], pendingVersions.getMbo(0).getUserInfo().getLangCode());
                }

                // Show error to not allow new version when a pending version
                // already exists for this CU
                clientSession.showMessageBox(event, "plusdculib", "alreadypendingversion", parms);
                return 1;
            }

            // No pending versions, so get the highest CU Version
            pendingVersions.setWhere(getFmtedCuName(parentCUName));
            pendingVersions.setOrderBy("cuversion desc");
            // CUVERSION must hold a plain integer string. Integer.parseInt throws
            // NumberFormatException otherwise, and the catch below handles only
            // MXApplicationException. With versions 1, 2 and 3 on file, row 0 of the descending
            // order is 3, so the new version is 4.
            int highestVersion = Integer.parseInt(pendingVersions.getMbo(0).getString("CUVERSION"));

            // Set CU Version number for new CU
            currentVersion = highestVersion + 1;

            // Copy parent CU and add to set
            MboRemote newCU = getMbo().copy();
            // The copy starts as PENDING, outside workflow and not history, so the pending check
            // above blocks a second new version until this one is activated or deleted.
            newCU.setValue("STATUS", translator.toExternalDefaultValue("PLUSDCUSTATUS", "PENDING", newCU), MboConstants.NOACCESSCHECK);
            newCU.setValue("WFACTIVE", false, MboConstants.NOACCESSCHECK);
            newCU.setValue("HISTORYFLAG", false, MboConstants.NOACCESSCHECK);
            newCU.setValue("CUVERSION", currentVersion, MboConstants.NOACCESSCHECK);
            // The name is set last and without validation so the copy keeps the parent's name. All
            // versions of a CU share one name and differ only by CUVERSION.
            newCU.setValue("CUNAME", getString("CUNAME"), MboConstants.NOVALIDATION | MboConstants.NOACCESSCHECK);

            // Update the Control Table
            MboSetRemote controlSet = newCU.getMboSet("PLUSDCUCONTROL");
            // A single control row per CU name spans all its versions. It records which version is
            // pending and which is active. getMbo(0) assumes that row already exists.
            controlSet.setWhere(getFmtedCuName(newCU, "CUNAME"));
            controlSet.reset();
            controlSet.getMbo(0).setValue("PENDINGVERSION", currentVersion);
            controlSet.save();

            // Save new version
            save();

            // Show message to advise user of the new version
            clientSession.showMessageBox(event, "pssculib", "newversion", null);

            // Re-issue list page qbe on cuname and cuversion
            resultsBean.setQbe("CUNAME", parentCUName);
            // The list is re-queried on name and the new version so the results show the record
            // just created.
            resultsBean.setQbe("CUVERSION", Integer.toString(currentVersion));
            resultsBean.reset();

            // Refresh the detail page
            setCurrentDataBean(newCU);

            return 1;
        }
        catch (MXApplicationException e)
        {
            clientSession.showMessageBox(event, e);
            return 1;
        }
    }

    /**
     * Duplicates this version of the CU to create a new CU version.
     *
     * @return int
     * @throws MXException
     * @throws RemoteException
     */
    public int DUPVERSION() throws RemoteException, MXException
    {
        // Copies the current version, with its detail, material, service, labor, tool and
        // checklist rows, into a new PENDING version one above the highest on file. It has the
        // same version-control and single-pending rules as NEWVERSION, plus a check that every
        // pinned inactive child CU still has a version to point at.
        WebClientEvent event = clientSession.getCurrentEvent();
        MXSession mxsession = getMXSession();
        try
        {
            // Save any pending changes
            save();

            // Get translator
            Translate translator = MXServer.getMXServer().getMaximoDD().getTranslator();

            // Get the MAXVARS version control level for PLUSDCU
            MaxVarServiceRemote mvs = (MaxVarServiceRemote) mxsession.lookup("MAXVARS");
            int versionCtrlLvl = mvs.getInt("CUEVRSNCTRLLVL", getMbo().getOrgSiteForMaxvar("CUEVRSNCTRLLVL"));

            // Show warning if no version control set
            if (versionCtrlLvl == 0)
            {
                String[] parms =
                {
                    getMbo().getString("cuname")
                };
                clientSession.showMessageBox(event, "plusdculib", "noversioncontrol", parms);
                return 1;
            }

            // Determine if there are any existing pending versions of this CU
            PlusDCUSetRemote pendingVersions = (PlusDCUSetRemote) mxsession.getMboSet("PLUSDCU");
            String parentCUName = getString("CUNAME");
            pendingVersions.setWhere(getFmtedCuName(parentCUName) + " and STATUS IN (" + translator.toExternalList("PLUSDCUSTATUS", "PENDING") + ")");
            pendingVersions.reset();

            // Set up to keep track of any pending versions
            String[] parms = null;
            int currentVersion = 0;

            // Check if a pending version exists
            if (pendingVersions.count() > 0)
            {
                // Set return parm to pending version CU Version
                parms = new String[1];
                parms[0] = pendingVersions.getMbo(0).getString("CUVERSION");

                // Build and push Bidi value if application uses bidirectional
                // text
                if (BidiUtils.isBidiEnabled())
                {
                    parms[0] = BidiUtils.buildAndPush(parms[0], pendingVersions.getMbo(0).getUserInfo().getLangCode());
                }

                // Show error to not allow new version when a pending version
                // already exists for this CU
                clientSession.showMessageBox(event, "plusdculib", "alreadypendingversion", parms);
                return 1;
            }

            // Ensure every inactive child CU still has an active or pending
            // version
            MboSetRemote ds = getMbo().getMboSet("PLUSDCUDETAIL");
            for (int i = 0; ds.getMbo(i) != null; i++)
            {
                MboRemote m = ds.getMbo(i);
                // Only detail rows pinned to a specific child version are checked. A null
                // CHILDCUVERSION is not pinned and needs no target.
                if (!m.isNull("CHILDCUVERSION"))
                {
                    MboSetRemote cuSet = m.getMboSet("PLUSDCUDET8");
                    cuSet.setWhere(getFmtedCuNameCuVersion(m, "CHILDCUNAME", "CHILDCUVERSION"));
                    cuSet.reset();
                    MboRemote cu = cuSet.getMbo(0);
                    String cuStatus = translator.toInternalString("PLUSDCUSTATUS", cu.getString("STATUS"));
                    if (cuStatus.equalsIgnoreCase("INACTIVE"))
                    {
                        MboRemote cc = cu.getMboSet("PLUSDCUCONTROL").getMbo(0);
                        int activeVersion = cc.getInt("ACTIVEVERSION");
                        int pendingVersion = cc.getInt("PENDINGVERSION");

                        // Ensure an existing pending or active CU exists
                        if (activeVersion == 0 && pendingVersion == 0)
                        {
                            // The pinned child is INACTIVE and its control row has neither an
                            // active nor a pending version, so the copy would have nothing to
                            // point at. The exception is reported by the catch at the end, and
                            // nothing has been copied yet.
                            parms = new String[1];
                            parms[0] = cc.getString("CUNAME");

                            // Build and push Bidi value if application uses
                            // bidirectional text
                            if (BidiUtils.isBidiEnabled())
                            {
                                parms[0] = BidiUtils.buildAndPush(parms[0], cu.getUserInfo().getLangCode());
                            }

                            String app = "plusdculib";
                            String key = "noduplicate";
                            throw new MXApplicationException(app, key, parms);

                        }
                    }
                }
            }

            // No pending versions, so get the highest CU Version
            pendingVersions.setWhere(getFmtedCuName(parentCUName));
            pendingVersions.setOrderBy("cuversion desc");
            int highestVersion = Integer.parseInt(pendingVersions.getMbo(0).getString("CUVERSION"));

            // Set CU Version number for duplicate CU
            currentVersion = highestVersion + 1;

            // Pull the Parent CU and the newly copied CU
            MboRemote oldCU = getMbo();
            MboRemote newCU = getMbo().copy();

            // Copy Parent Values to Copied CU
            newCU.setValue("CUNAME", oldCU.getString("CUNAME"), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
            newCU.setValue("WFACTIVE", false, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
            newCU.setValue("HISTORYFLAG", false, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
            newCU.setValue("CUVERSION", currentVersion, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
            newCU.setValue("STATUS", translator.toExternalDefaultValue("PLUSDCUSTATUS", "PENDING", newCU), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);

            // Save the new version
            save();

            //
            // Copy Detail Records
            //

            // Get the Parent and Copied Detail Record set list
            MboSetRemote oldCUDetails = oldCU.getMboSet("PLUSDCUDETAIL");
            MboSetRemote newCUDetails = newCU.getMboSet("PLUSDCUDETAIL");

            // Loop through and copy each record from old to new
            for (int i = 0; oldCUDetails.getMbo(i) != null; i++)
            {
                // Pull the old Parent CU Detail, copy it, and add it to the set
                // then set the duplicate CU as the parent
                MboRemote oldCUDetail = oldCUDetails.getMbo(i);
                MboRemote newCUDetail = oldCUDetail.copy(newCUDetails);
                // Each copied detail is re-parented to the new version. Without this it would
                // still belong to the version it was copied from.
                newCUDetail.setValue("PARENTCUVERSION", currentVersion, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);

                // If record is INACTIVE, set the CU Version based on MAXVARS
                // setting
                if (!oldCUDetail.isNull("CHILDCUVERSION"))
                {
                    // Same lookup of the pinned child CU as in the check loop. Here the result
                    // decides how the copied detail references that child.
                    MboSetRemote cuSet = oldCUDetail.getMboSet("PLUSDCUDET8");
                    cuSet.setWhere(getFmtedCuNameCuVersion(oldCUDetail, "CHILDCUNAME", "CHILDCUVERSION"));
                    cuSet.reset();
                    MboRemote cu = cuSet.getMbo(0);
                    String cuStatus = translator.toInternalString("PLUSDCUSTATUS", cu.getString("STATUS"));
                    if (cuStatus.equalsIgnoreCase("INACTIVE"))
                    {
                        MboRemote cc = cu.getMboSet("PLUSDCUCONTROL").getMbo(0);
                        int activeVersion = cc.getInt("ACTIVEVERSION");
                        int pendingVersion = cc.getInt("PENDINGVERSION");

                        // If there is no active version, duplicate will
                        // reference pending version
                        if (activeVersion == 0)
                        {
                            // An inactive child with no active version is re-pointed at its
                            // pending version. The check above guarantees that pending version is
                            // non-zero. Example: active 0, pending 5 gives CHILDCUVERSION 5 and
                            // VERSION 5.
                            newCUDetail.setValue("CHILDCUVERSION", pendingVersion, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                            newCUDetail.setValue("VERSION", pendingVersion, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                        }
                        else
                        {
                            // If Version Control Level is not Level 4, ensure
                            // duplicate does not reference any inactive CU
                            if (versionCtrlLvl >= 4)
                            {
                                // At level 4 or above, the copy pins the child's active version
                                // and records the pending one in VERSION. Example: active 3,
                                // pending 4 gives CHILDCUVERSION 3 and VERSION 4.
                                newCUDetail.setValue("CHILDCUVERSION", activeVersion, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                                newCUDetail.setValue("VERSION", pendingVersion, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);

                            } else
                            {
                                // Below level 4, both columns are cleared, so the copy references
                                // no inactive child version. Example: active 3, pending 4 gives
                                // both null.
                                newCUDetail.setValueNull("CHILDCUVERSION", MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                                newCUDetail.setValueNull("VERSION", MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);

                            }
                        }
                    }
                }
            }
            newCUDetails.save();

            //
            // Copy Materials Records
            //
            int i = 0;
            MboSetRemote oldMaterials = oldCU.getMboSet("PLUSDCUMATERIAL");
            MboSetRemote newMaterials = newCU.getMboSet("PLUSDCUMATERIAL");
            // When there are no rows of a kind, nothing is copied and that set is not saved. The
            // same pattern repeats for services, labor, tools and specs.
            int materialCount = oldMaterials.count();
            if (materialCount > 0)
            {
                while (i < materialCount)
                {
                    MboRemote oldMat = oldMaterials.getMbo(i);
                    MboRemote newMat = oldMat.copy(newMaterials);
                    // Each copied row is moved to the new version. Without this the copy would
                    // stay attached to the parent version.
                    newMat.setValue("CUVERSION", currentVersion);
                    i++;
                }
                newMaterials.save();
            }

            //
            // Copy Service Records
            //
            i = 0;
            MboSetRemote oldServices = oldCU.getMboSet("PLUSDCUSERVICE");
            MboSetRemote newServices = newCU.getMboSet("PLUSDCUSERVICE");
            int serviceCount = oldServices.count();
            if (serviceCount > 0)
            {
                while (i < serviceCount)
                {
                    MboRemote oldService = oldServices.getMbo(i);
                    MboRemote newService = oldService.copy(newServices);
                    newService.setValue("CUVERSION", currentVersion);
                    i++;
                }
                newServices.save();
            }

            //
            // Copy Labor Records
            //
            i = 0;
            MboSetRemote oldLabor = oldCU.getMboSet("PLUSDCULABOR");
            MboSetRemote newLabor = newCU.getMboSet("PLUSDCULABOR");
            int laborCount = oldLabor.count();
            if (laborCount > 0)
            {
                while (i < laborCount)
                {
                    MboRemote oldLaborRecord = oldLabor.getMbo(i);
                    MboRemote newLaborRecord = oldLaborRecord.copy(newLabor);
                    newLaborRecord.setValue("CUVERSION", currentVersion);
                    i++;
                }
                newLabor.save();
            }

            //
            // Copy Tool Records
            //
            i = 0;
            MboSetRemote oldTools = oldCU.getMboSet("PLUSDCUTOOL");
            MboSetRemote newTools = newCU.getMboSet("PLUSDCUTOOL");
            int toolCount = oldTools.count();
            if (toolCount > 0)
            {
                while (i < toolCount)
                {
                    MboRemote oldTool = oldTools.getMbo(i);
                    MboRemote newTool = oldTool.copy(newTools);
                    newTool.setValue("CUVERSION", currentVersion);
                    i++;
                }
                newTools.save();
            }

            //
            // Copy Checklist Specs
            //
            i = 0;
            MboSetRemote oldSpecs = oldCU.getMboSet("PLUSDCUSPEC");
            MboSetRemote newSpecs = newCU.getMboSet("PLUSDCUSPEC");
            int specCount = oldSpecs.count();
            if (specCount > 0)
            {
                while (i < specCount)
                {
                    MboRemote oldSpec = oldSpecs.getMbo(i);
                    MboRemote newSpec = oldSpec.copy(newSpecs);
                    newSpec.setValue("CUVERSION", currentVersion);
                    i++;
                }
                newSpecs.save();
            }

            // Update the Control Table
            MboSetRemote controlSet = oldCU.getMboSet("PLUSDCUCONTROL");
            // The old and new versions share a name and therefore one control row. It now names
            // the duplicate as the pending version.
            controlSet.getMbo(0).setValue("PENDINGVERSION", currentVersion, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
            controlSet.save();

            // Save new copy
            save();

            // Clear filters from previous search and Set CUNAME and
            // CUVERSION to pull up dup entry
            resultsBean.clearfilter();
            resultsBean.setQbe("CUNAME", parentCUName);
            resultsBean.setQbe("CUVERSION", Integer.toString(currentVersion));
            resultsBean.reset();

            // Refresh the detail page
            setCurrentDataBean(newCU);

            // Fire structure change event so the new version is shown
            fireStructureChangedEvent();

            // Inform user duplicate has been created
            clientSession.showMessageBox(event, "system", "duprecord", null);


            return 1;
        }
        catch (MXApplicationException e)
        {
            clientSession.showMessageBox(event, e);
            return 1;
        }
    }

    /**
     * Deletes the current CU version after checking that it is not
     * referenced by another CU, a station detail or a contract line.
     *
     * @return int
     * @throws MXException
     * @throws RemoteException
     */
    public int DELVERSION() throws RemoteException, MXException
    {
        // Deletes one version. Each pass first checks for references: a detail row on another CU
        // naming this exact version as its child, a station detail on this version, and, for an
        // ACTIVE version, checkActiveCU. Without a reply to the message yet, it asks for
        // confirmation. When it goes ahead, it clears the matching column in the control row and
        // deletes the child rows, the header and its status rows. The control row itself is
        // deleted once no other version remains and no contract line names the CU.
        WebClientEvent event = clientSession.getCurrentEvent();
        MXSession mxsession = getMXSession();

        try
        {
            Translate t = MXServer.getMXServer().getMaximoDD().getTranslator();

            // Determine if there are any existing pending versions of this CU
            int returnPressedFlag = event.getMessageReturn();
            // A negative message return means no confirmation has been answered yet. Then the
            // checks below end by asking for one.
            String parentCUName;

            String currentCUName;
            PlusDCUControlSetRemote controlSet = (PlusDCUControlSetRemote) getMbo().getMboSet("PLUSDCUCONTROL");
            MboRemote controlTable = controlSet.getMbo(0);
            if (controlTable != null)
            {
                parentCUName = controlTable.getString("CUNAME");
                currentCUName = getString("CUNAME");
                String currentCUVersion = getString("CUVERSION");
                String currentCUStatus = t.toInternalString("PLUSDCUSTATUS",getString("STATUS"));
                // A version without a version number or a name is left untouched and no message is
                // shown.
                if (currentCUVersion.equals(""))
                {
                    return 1;
                }
                if (currentCUName.equals(""))
                {
                    return 1;
                }

                // checking for higher level CU detail on the tree
                PlusDCUDetailSetRemote plusdCuDet = (PlusDCUDetailSetRemote) mxsession.getMboSet("PLUSDCUDETAIL");
                // Only a detail naming this exact name and version as its child blocks deletion.
                // Details pointing at other versions of the same CU do not.
                String whereclause = getFmtedChildCuNameCuVersion(currentCUName, currentCUVersion) + " ";
                plusdCuDet.setWhere(whereclause);
                int count = plusdCuDet.count();

                if (count > 0)
                {

                    String[] parms = new String[2];
                    parms[0] = parentCUName;
                    parms[1] = "CU Detail on another CU";

                    if (BidiUtils.isBidiEnabled())
                    {
                        parms[0] = BidiUtils.buildAndPush(parms[0], controlTable.getUserInfo().getLangCode());
                    }

                    // Show message box that record cannot be deleted
                    clientSession.showMessageBox(event, "plusdculib", "delete", parms);
                    return 1;
                }

                if (currentCUStatus.equals("ACTIVE"))
                {
                    // checkActiveCU throws nodeleteactive, which the catch below shows.
                    checkActiveCU(getMbo());
                }

                // checking for station cu's mapped against CU

                MboSetRemote plusdstnDet = mxsession.getMboSet("PLUSDSTNDETAIL");
                String stationwhereclause = getFmtedCuNameCuVersion(currentCUName, currentCUVersion) + " ";

                plusdstnDet.setWhere(stationwhereclause);
                plusdstnDet.reset();

                int stationcount = plusdstnDet.count();

                if (stationcount > 0) {
                    String[] parms = new String[2];
                    parms[0] = currentCUName;
                    parms[1] = "Station Detail";

                    // Show message box that record cannot be deleted
                    clientSession.showMessageBox(event, "plusdculib", "delete", parms);
                    return 1;
                }



                // first time pressing delete: ask the user to confirm
                if (returnPressedFlag < 0 && currentCUStatus.equals("ACTIVE")) {
                    // The confirmation is raised as an exception and shown by the catch block. The
                    // reference checks above run again on every pass, including the one that
                    // carries the reply.
                    String key = "activever";
                    String app = "plusdculib";
                    throw new MXApplicationException(app, key);
                } else if (returnPressedFlag < 0 && !currentCUStatus.equals("ACTIVE")) {
                    String key = "deletecontinue";
                    String app = "system";
                    throw new MXApplicationException(app, key);
                }


                // The version goes ahead only on a message return of 8.
                if (returnPressedFlag != MXApplicationYesNoCancelException.YES)
                {
                    return 1;
                }



                MboRemote plusdcuSetMbo = getMbo();
                // Its CU relationship is refiltered to the other versions of the same name.
                PlusDCUSetRemote plusdcuVersionSet = (PlusDCUSetRemote) plusdcuSetMbo.getMboSet("CU");

                SqlFormat sql = new SqlFormat(" and cuversion <> :1");
                // The version is bound as a parameter, typed by PLUSDESTDETAIL.CUVERSION, rather
                // than pasted into the clause.
                sql.setObject(1, "PLUSDESTDETAIL", "CUVERSION", currentCUVersion);

                // check if any version exists other than the one being deleted from the controlTable
                whereclause = getFmtedCuName(currentCUName) + sql.format() + " ";


                plusdcuVersionSet.setWhere(whereclause);
                plusdcuVersionSet.reset();

                // When no other version remains, a contract line that still names the CU refuses
                // the delete before anything is changed.
                if (plusdcuVersionSet.isEmpty())
                {
                    // checking for contract line references
                    ContractLineSetRemote  contractLineSet = (ContractLineSetRemote) mxsession.getMboSet("CONTRACTLINE");

                    sql = new SqlFormat("plusdcuname=:1");
                    sql.setObject(1, "PLUSDESTDETAIL", "CUNAME", currentCUName);
                    whereclause = sql.format();
                    contractLineSet.setWhere(whereclause);
                    // Contract lines are matched by CU name only, because they carry no version.
                    if (contractLineSet.count() > 0) {
                        String[] parms = new String[2];
                        parms[0] = parentCUName;
                        parms[1] = "POLINE reference(s)";

                        if (BidiUtils.isBidiEnabled())
                        {
                            parms[0] = BidiUtils.buildAndPush(parms[0], plusdcuSetMbo.getUserInfo().getLangCode());
                            parms[1] = BidiUtils.buildAndPush(parms[1], plusdcuSetMbo.getUserInfo().getLangCode());
                        }

                        // Show message box that record cannot be deleted
                        clientSession.showMessageBox(event, "plusdculib", "delete", parms);
                        return 1;
                    }
                }

                // delete the version from parent table
                PlusDCUSetRemote plusdcuSet = (PlusDCUSetRemote) mxsession.getMboSet("PLUSDCU");

                whereclause = getFmtedCuNameCuVersion(currentCUName, currentCUVersion) + " ";
                plusdcuSet.setWhere(whereclause);

                // The control row column for this version is cleared so it no longer names a
                // deleted version. PENDING clears PENDINGVERSION and ACTIVE clears ACTIVEVERSION.
                // An INACTIVE version leaves the row unchanged.
                if (plusdcuSet.count() != 0 && (currentCUStatus.equals("PENDING") || currentCUStatus.equals("ACTIVE")))
                {
                    controlSet.setWhere(getFmtedCuName(currentCUName));
                    controlSet.reset();
                    MboRemote controlRow = controlSet.getMbo(0);

                    if (currentCUStatus.equals("PENDING"))
                    {
                        controlRow.setValue("PENDINGVERSION", "");
                    }
                    if (currentCUStatus.equals("ACTIVE"))
                    {
                        controlRow.setValue("ACTIVEVERSION", "");
                    }

                    controlSet.save();
                }

                // delete all related tables
                getMbo().getMboSet("PLUSDCUDETAIL").deleteAll();
                getMbo().getMboSet("PLUSDCULABOR").deleteAll();
                getMbo().getMboSet("PLUSDCUMATERIAL").deleteAll();
                getMbo().getMboSet("PLUSDCUSERVICE").deleteAll();
                getMbo().getMboSet("PLUSDCUTOOL").deleteAll();
                // The header is deleted after its child sets so the child deletes are issued
                // through this header's relationships.
                getMbo().delete();

                // Remove the control table record when no other version remains
                if (plusdcuVersionSet.isEmpty())
                {
                    controlSet.setWhere(getFmtedCuName(currentCUName));
                    controlSet.reset();
                    // The control row is looked up again by name because its set was refiltered
                    // above.
                    controlSet.getMbo(0).delete(MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                    controlSet.save();
                }

                // Delete records from status table for this CU version
                PlusDCUStatusSetRemote plusdcuStatusSet = (PlusDCUStatusSetRemote) mxsession.getMboSet("PLUSDCUSTATUS");
                String whereclause1 = getFmtedCuNameCuVersion(currentCUName, currentCUVersion) + " ";
                plusdcuStatusSet.setWhere(whereclause1);
                plusdcuStatusSet.reset();
                // The status history rows of this version go with it. Those of other versions are
                // kept.
                plusdcuStatusSet.deleteAll(MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                plusdcuStatusSet.save();

                // Show message box to confirm delete completed
                clientSession.showMessageBox(event, "system", "deleterecord", null);

                // Save
                save();

                // Clear the previous search and move to the next record
                DataBean resultsBean = app.getResultsBean();
                resultsBean.resetQbe();
                resultsBean.reset();
                resultsBean.next();

                // Go back to the list page
                gotoTab(clientSession, "list");

                return 1;

            }

            // Reached only when the CU has no control row. It is then a plain delete with the
            // standard confirmation.
            if (returnPressedFlag < 0)
            {

                String key = "deletecontinue";
                String app = "system";
                throw new MXApplicationException(app, key);
            }


            // Only a message return of 8 deletes. Any other reply leaves the record.
            if (returnPressedFlag == MXApplicationYesNoCancelException.YES)
            {
                // Delete the record
                getMbo().delete();

                // Show message box to confirm deletion
                clientSession.showMessageBox(event, "system", "deleterecord", null);

                // Save
                save();

                // Go back to the list page
                gotoTab(clientSession, "list");

            }


            return 1;
        }
        catch (MXApplicationException e)
        {
            clientSession.showMessageBox(event, e);
            return 1;
        }

    }

    /**
     * Sets the pending CU versions of the current update set active.
     *
     * @return int
     * @throws MXException
     * @throws RemoteException
     */
    public int ACTIVESET() throws RemoteException, MXException
    {
        // Activates every PENDING version in the current record's update set. First, every version
        // is checked so that no detail's child is pending on a different update set in the same
        // org. makeInactive then retires the current active versions. Finally each pending version
        // becomes ACTIVE and its control row is updated.
        WebClientEvent event = clientSession.getCurrentEvent();
        MXSession mxsession = getMXSession();
        try
        {
            // Get the MAXVARS version control level for PLUSDCU
            MaxVarServiceRemote mvs = (MaxVarServiceRemote) mxsession.lookup("MAXVARS");
            int versionCtrlLvl = mvs.getInt("CUEVRSNCTRLLVL", getMbo().getOrgSiteForMaxvar("CUEVRSNCTRLLVL"));
            Translate t = MXServer.getMXServer().getMaximoDD().getTranslator();

            // ***************************************************
            // Set up the update set and pull pending versions
            // ***************************************************

            // Get Pending CU Versions
            PlusDCUSetRemote updateSetVersions = (PlusDCUSetRemote) mxsession.getMboSet("PLUSDCU");
            String cuUpdateSet = getString("CUUPDATESET");
            MboRemote currentCU = getMbo();
            String activeStatus = t.toExternalDefaultValue("PLUSDCUSTATUS", "ACTIVE", currentCU);
            String inactiveStatus = t.toExternalDefaultValue("PLUSDCUSTATUS", "INACTIVE", currentCU);
            SqlFormat updateSetSql = new SqlFormat("CUUPDATESET = :1");
            updateSetSql.setObject(1, "PLUSDCU", "CUUPDATESET", cuUpdateSet);
            // Selects the update set through a bound parameter, limited to PENDING versions.
            updateSetVersions.setWhere(updateSetSql.format() + " AND STATUS IN (" + t.toExternalList("PLUSDCUSTATUS", "PENDING") + ")");
            // The checks walk the versions in descending CULEVELNUM, and the activation loop walks
            // them in ascending order.
            updateSetVersions.setOrderBy("CULEVELNUM DESC");
            updateSetVersions.reset();
            int versionCount = updateSetVersions.count();
            // The array is sized by the pending count taken before makeInactive runs. It is filled
            // by index in the activation loop.
            String[] cuVersions = new String[versionCount];

            // Ensure there are CUs to set active
            if (versionCount > 0)
            {
                //*************************************************************
                // Ensure child CUs are all being set active or are still inactive
                //**************************************************************

                // Loop through and ensure no version on the update set is a child of CU on another update set that is either pending or active
                for (int i = 0; i < versionCount; i++)
                {
                    // Get the current pending CU version
                    MboRemote cu = updateSetVersions.getMbo(i);

                    // Get the CU details
                    MboSetRemote detailSet = cu.getMboSet("PLUSDCUDETAIL2");

                    // Loop through the Child CUs on detail table and ensure they have either no parent in the system, will be set active
                    // with the current update set or will be set inactive with the current update set.
                    if (detailSet.count() > 0)
                    {
                        for (int j = 0; j < detailSet.count(); j++)
                        {
                            // Get the current version's detail and build query to look for those with the same version number as children
                            // from a different update set
                            MboRemote detail = detailSet.getMbo(j);
                            MboSetRemote detailVersions = detail.getMboSet("PLUSDCUDETAIL3");
                            // A child version counts as blocking only when it is PENDING, in the
                            // same org, and on another update set or none. Children pending on
                            // this update set are activated with it.
                            SqlFormat detailSql = new SqlFormat(" and (cuupdateset is null or  cuupdateset != :1) and orgid = :2");
                            detailSql.setObject(1, "PLUSDCU", "CUUPDATESET", cuUpdateSet);
                            detailSql.setObject(2, "PLUSDCU", "ORGID", getString("ORGID"));
                            String where = getFmtedCuNameCuVersion(detail, "childcuname", "childcuversion") + " and status in ("
                                    + t.toExternalList("PLUSDCUSTATUS", "PENDING") + ")" + detailSql.format();
                            detailVersions.setWhere(where);
                            detailVersions.reset();

                            // If any versions exists, a CU is still being used that is on another pending update set - not allowed to set active
                            if (detailVersions.count() > 0)
                            {
                                // Setup parms to show which cu is still on another update set and cannot be activated
                                String[] parms = new String[2];
                                parms[0] = cu.getString("CUNAME");
                                parms[1] = cuUpdateSet;

                                // Build and push Bidi value if application uses bidirectional
                                // text
                                if (BidiUtils.isBidiEnabled())
                                {
                                    parms[0] = BidiUtils.buildAndPush(parms[0], detail.getUserInfo().getLangCode());
                                    parms[1] = BidiUtils.buildAndPush(parms[1], detail.getUserInfo().getLangCode());
                                }

                                clientSession.showMessageBox(event, "plusdculib", "updateseterror", parms);
                                return 1;
                            }
                        }
                    }
                }

                // *******************************************
                // Set CUs with current versions to inactive
                // *******************************************

                // Loop through and set any current active CU versions to inactive
                makeInactive(updateSetVersions, mxsession, inactiveStatus, versionCtrlLvl);

                // Get the updated pending CU versions and set them active
                updateSetVersions.setWhere(updateSetSql.format() + " AND STATUS IN (" + t.toExternalList("PLUSDCUSTATUS", "PENDING") + ")");
                // Re-queried because makeInactive has saved changes. The set now holds the pending
                // versions to activate in ascending CULEVELNUM.
                updateSetVersions.setOrderBy("CULEVELNUM ASC");
                updateSetVersions.reset();
                versionCount = updateSetVersions.count();

                //********************************
                // Set pending CU versions active
                //********************************
                for (int i = 0; i < versionCount; i++)
                {
                    // Pull the pending CU
                    MboRemote cu = updateSetVersions.getMbo(i);

                    // Save cuname and version for version removal
                    cuVersions[i] = getFmtedCuNameCuVersion(cu, "CUNAME", "CUVERSION");

                    // Current CUs are now set inactive, update pending CUs
                    cu.setValue("STATUS", activeStatus, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                    cu.setValue("STATUSDATE", mxsession.getDate(), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                    cu.setValue("HISTORYFLAG", false);
                    // Each activation adds a status history row.
                    cu.getMboSet("PLUSDCUSTATUS").add(MboConstants.NOACCESSCHECK);

                    // Update the control table for active to be equal to CUs version number
                    MboRemote cc = cu.getMboSet("PLUSDCUCONTROL").getMbo(0);
                    // The control row moves this version from pending to active. Example:
                    // ACTIVEVERSION 3 and PENDINGVERSION 4 become ACTIVEVERSION 4 and no pending
                    // version.
                    cc.setValue("PENDINGVERSION", "", MboConstants.NOACCESSCHECK);
                    cc.setValue("ACTIVEVERSION", cu.getInt("CUVERSION"), MboConstants.NOACCESSCHECK);
                }
                updateSetVersions.save();
            }
            save();

            // If the Version Control Level is not level 4, child version references to the activated versions are cleared
            if (versionCtrlLvl < 4)
            {
                // Below level 4, details that reference the newly activated versions have their
                // child version cleared. At level 4 and above they keep it.
                voidVersion(updateSetVersions, cuUpdateSet, activeStatus, versionCtrlLvl, cuVersions);
            }

        }
        catch (MXApplicationException e)
        {
            // An inactivateparent error from makeInactive lands here, before any pending version
            // is set active.
            clientSession.showMessageBox(event, e);
        }

        // The record is found again by unique ID after the reset, so the page stays on the same CU
        // with its new status. This also runs after an error was shown.
        long currentId = getMbo().getUniqueIDValue();
        reset();
        MboRemote m = getMboForUniqueId(currentId);
        setCurrentRecordData(m);

        return 1;
    }

    /**
     * Makes all currently active CUs inactive
     *
     * @param updateSetVersions
     * @param mxsession
     * @param inactiveStatus
     * @param versionCtrlLvl
     * @throws RemoteException
     * @throws MXException
     */
    private void makeInactive(MboSetRemote updateSetVersions, MXSession mxsession, String inactiveStatus, int versionCtrlLvl)
            throws RemoteException, MXException
    {
        // Loop through and set any previously active CU versions to inactive
        int versionCount = updateSetVersions.count();
        // Pass one only checks, and pass two changes. A blocking child therefore throws before any
        // active version is touched. For each CU on the update set, the active version of the same
        // name is found. Any child on that version's detail that is ACTIVE, or PENDING on another
        // update set, blocks the whole activation.
        String where = null;

        Translate t = MXServer.getMXServer().getMaximoDD().getTranslator();

        // Loop through and ensure no active child CUs are off of a parent CU getting set active
        for (int i = 0; i < versionCount; i++)
        {
            // Get the current pending CU version
            MboRemote cu = updateSetVersions.getMbo(i);

            // Set query to grab the active version of the current CU
            MboSetRemote activeCU = mxsession.getMboSet("PLUSDCU");
            where = getFmtedCuName(cu, "CUNAME") + " and STATUS IN (" + t.toExternalList("PLUSDCUSTATUS", "ACTIVE") + ")";
            activeCU.setWhere(where);
            activeCU.reset();

            // If an active version exists, ensure active parent does not reference a pending version
            if (activeCU.count() > 0)
            {
                // Add cu detail set of active parent
                MboSetRemote detailSet = activeCU.getMbo(0).getMboSet("PLUSDCUDETAIL4");

                // Loop through and ensure no active child for active parent references a pending child that is not on the current update set
                for (int j = 0; j < detailSet.count(); j++)
                {
                    // Get the current active CU detail
                    MboRemote detail = detailSet.getMbo(j);

                    // Get the active/pending CUs on the detail table
                    MboSetRemote childVersions = detail.getMboSet("PLUSDCUDET5");

                    // Loop through to ensure no pending values
                    for (int k = 0; k < childVersions.count(); k++)
                    {
                        MboRemote child = childVersions.getMbo(k);
                        String childStatus = t.toInternalString("PLUSDCUSTATUS", child.getString("STATUS"));
                        // getString gives an empty string for a null update set, so a pending
                        // child with no update set differs from a non-empty update set and blocks.
                        String childCUUpdateSet = child.getString("CUUPDATESET");

                        // A pending CU on another update set or an active CU blocks activation
                        if ((childStatus.equalsIgnoreCase("PENDING")
                                && !childCUUpdateSet.equalsIgnoreCase(cu.getString("CUUPDATESET")))
                                || childStatus.equalsIgnoreCase("ACTIVE"))
                        {
                            // Setup parms to show which cu is still on another update set and cannot be activated
                            String[] parms = new String[5];
                            // The message names the pending CU and version, the parent CU version
                            // holding the reference, and the update set.
                            parms[0] = cu.getString("CUNAME");
                            parms[1] = cu.getString("CUVERSION");
                            parms[2] = detail.getString("PARENTCUNAME");
                            parms[3] = detail.getString("PARENTCUVERSION");
                            parms[4] = cu.getString("CUUPDATESET");

                            // Build and push Bidi value if application uses bidirectional
                            // text
                            if (BidiUtils.isBidiEnabled())
                            {
                                parms[0] = BidiUtils.buildAndPush(parms[0], cu.getUserInfo().getLangCode());
                                parms[1] = BidiUtils.buildAndPush(parms[1], cu.getUserInfo().getLangCode());
                                parms[2] = BidiUtils.buildAndPush(parms[2], cu.getUserInfo().getLangCode());
                                parms[3] = BidiUtils.buildAndPush(parms[3], cu.getUserInfo().getLangCode());
                                parms[4] = BidiUtils.buildAndPush(parms[4], cu.getUserInfo().getLangCode());

                            }

                            String app = "plusdculib";
                            String key = "inactivateparent";
                            throw new MXApplicationException(app, key, parms);
                        }
                    }
                }
            }
        }

        //**********************************************
        // Set current active CU parent versions inactive
        //***********************************************
        for (int i = 0; i < versionCount; i++)
        {
            // Get the current pending CU version
            MboRemote cu = updateSetVersions.getMbo(i);

            // Set query to grab the active version of the current CU
            MboSetRemote activeCU = mxsession.getMboSet("PLUSDCU");
            where = getFmtedCuName(cu, "CUNAME") + " and STATUS IN (" + t.toExternalList("PLUSDCUSTATUS", "ACTIVE") + ")";
            // Pass two, run only when pass one found no blocking child. It retires each active
            // version of the same name.
            activeCU.setWhere(where);
            activeCU.reset();

            // If an active version exists, set it to inactive and update detail
            if (activeCU.count() > 0)
            {
                // Pull the active CU
                MboRemote actCU = activeCU.getMbo(0);

                // Set any active CUs to inactive
                actCU.setValue("STATUS", inactiveStatus, MboConstants.NOACCESSCHECK);
                actCU.setValue("STATUSDATE", mxsession.getDate(), MboConstants.NOACCESSCHECK);
                // The retired version becomes history, which is the reverse of what ACTIVESET does
                // for the version replacing it.
                actCU.setValue("HISTORYFLAG", true, MboConstants.NOACCESSCHECK);
                PlusDCUStatusSetRemote plusdcuStatus = (PlusDCUStatusSetRemote) actCU.getMboSet("PLUSDCUSTATUS");
                plusdcuStatus.setValue("STATUS", inactiveStatus, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);

                // Fix any references to active parent CUs
                MboSetRemote cuDetails = actCU.getMboSet("PLUSDCUDETAIL");

                // Loop Through and fix child references
                for (int j = 0; cuDetails.getMbo(j) != null; j++)
                {
                    // ***************************************
                    // Handle setting the child cu to active
                    // ***************************************
                    // Get the current cu detail
                    MboRemote m = cuDetails.getMbo(j);

                    // If the CHILDCUVERSION value is null, set existing child CU to new active version
                    if (m.isNull("CHILDCUVERSION"))
                    {
                        // Get the CHILDCU Control table and set the CHILDCUVERSION column to the active version
                        MboSetRemote controlChild = m.getMboSet("PLUSDCUCONTROLDET");
                        MboRemote control = controlChild.getMbo(0);
                        // Floating child references on the retired version are pinned to the
                        // child's current active version, so the history copy keeps pointing at
                        // what it used. Example: a child with ACTIVEVERSION 2 gets CHILDCUVERSION
                        // 2.
                        m.setValue("CHILDCUVERSION", control.getInt("ACTIVEVERSION"), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                    }

                }
                // The detail changes are saved before the retired header.
                cuDetails.save();

                // Save the inactivated CU
                activeCU.save();
            }
        }
    }

    /**
     * Clears the child CU version on detail records that reference the
     * given CU versions.
     *
     * @param activeVersions
     * @param cuUpdateSet
     * @param activeStatus
     * @param versionCtrlLvl
     * @param cuVersions
     * @throws RemoteException
     * @throws MXException
     */
    public void voidVersion(MboSetRemote activeVersions, String cuUpdateSet, String activeStatus, int versionCtrlLvl, String[] cuVersions)
            throws RemoteException, MXException
    {
        // Each entry of cuVersions is a where clause on name and version. The given set is
        // refiltered to it, so the caller's set loses its own filter. Errors are shown here and
        // not passed to the caller.
        WebClientEvent event = clientSession.getCurrentEvent();

        try
        {
            // Loop through each given CU version and remove child version
            // references to it
            int versionCount = cuVersions.length;
            for (int j = 0; j < versionCount; j++)
            {
                // Get the CU version from the where clause
                activeVersions.setWhere(cuVersions[j]);
                activeVersions.reset();
                // PLUSDCUDET9 of the activated version holds the details that reference it.
                // getMbo(0) expects the clause to match a row.
                MboSetRemote childCU = activeVersions.getMbo(0).getMboSet("PLUSDCUDET9");
                // If any detail references exist, remove them.
                if (!childCU.isEmpty())
                {
                    int childCUCount = childCU.count();
                    for (int z = 0; z < childCUCount; z++)
                    {
                        // The child version is cleared so these details no longer reference a
                        // specific version of this CU.
                        childCU.getMbo(z).setValueNull("CHILDCUVERSION", MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                    }
                }
                childCU.save();
            }
        }
        catch (MXApplicationException e)
        {
            clientSession.showMessageBox(event, e);
        }
    }

    /**
     * Check if an active CU version is being used as part of another CU version.
     *
     * @param cuVersion
     * @throws RemoteException
     * @throws MXException
     */
    private static void checkActiveCU(MboRemote cuVersion) throws MXException, RemoteException
    {
        // if cu has detail mapped to it, show message
        MboSetRemote cuDetailSet = cuVersion.getMboSet("PLUSDCUDETAIL4");
        // Throws nodeleteactive at the first detail whose PLUSDCUDET5 set is non-empty. Returns
        // normally when no detail has one, or when there are no details.
        for (int i = 0; i < cuDetailSet.count(); i++)
        {
            MboSetRemote detailSet = cuDetailSet.getMbo(i).getMboSet("PLUSDCUDET5");
            if (!detailSet.isEmpty())
            {

                String[] parms = new String[2];
                parms[0] = cuVersion.getString("CUVERSION");
                parms[1] = detailSet.getMbo(0).getString("CUNAME");

                // Build and push Bidi value if application uses bidirectional
                // text
                if (BidiUtils.isBidiEnabled())
                {
                    parms[0] = BidiUtils.buildAndPush(parms[0], detailSet.getMbo(0).getUserInfo().getLangCode());
                    parms[1] = BidiUtils.buildAndPush(parms[1], detailSet.getMbo(0).getUserInfo().getLangCode());
                }

                String app = "plusdculib";
                String key = "nodeleteactive";
                throw new MXApplicationException(app, key, parms);
            }
        }
    }

    /**
     * Deletes the whole CU: every version, its control row and all status rows. A CU without a
     * control row is deleted on its own after the standard confirmation.
     */
    @Override
    public int DELETE() throws MXException, RemoteException
    {

        WebClientEvent event = clientSession.getCurrentEvent();

        MXSession mxsession = getMXSession();

        // Negative means the confirmation has not been answered yet.
        int returnPressedFlag = event.getMessageReturn();
        String parentCUName;
        String referencingCUName;
        String currentCUName;
        try
        {
            // Determine if there are any existing pending versions of this CU
            PlusDCUControlSetRemote controlSet = (PlusDCUControlSetRemote) getMbo().getMboSet("PLUSDCUCONTROL");
            MboRemote controlTable = controlSet.getMbo(0);
            if (controlTable == null)
            {
                if (returnPressedFlag < 0)
                {
                    String key = "deletecontinue";
                    String app = "system";
                    throw new MXApplicationException(app, key);
                }

                if (returnPressedFlag == MXApplicationYesNoCancelException.YES)
                {
                    // Delete the record
                    getMbo().delete();

                    // Show message box to confirm deletion
                    clientSession.showMessageBox(event, "system", "deleterecord", null);

                    // Save
                    save();

                    // Go back to the list page
                    gotoTab(clientSession, "list");

                }

                return 1;
            }

            parentCUName = controlTable.getString("CUNAME");
            currentCUName = getString("CUNAME");
            String currentCUVersion = getString("CUVERSION");
            Translate t = MXServer.getMXServer().getMaximoDD().getTranslator();

            // If the CU is active, ensure it is not used on another CU
            MboSetRemote activeCU = getMbo().getMboSet("CU");
            // The active version of the name, if any, is checked by checkActiveCU. Its existence
            // also picks the confirmation text.
            activeCU.setWhere(getFmtedCuName(currentCUName) + " and STATUS IN (" + t.toExternalList("PLUSDCUSTATUS", "ACTIVE") + ")");
            activeCU.reset();

            if (!activeCU.isEmpty())
            {
                checkActiveCU(activeCU.getMbo(0));
            }

            // First time pressing delete: ask the user to confirm
            if (returnPressedFlag < 0 && !activeCU.isEmpty())
            {
                String key = "activecu";
                String app = "plusdculib";
                throw new MXApplicationException(app, key);
            }
            else if (returnPressedFlag < 0 && activeCU.isEmpty())
            {
                String key = "deletecontinue";
                String app = "system";
                throw new MXApplicationException(app, key);
            }

            // A zero message return ends here without deleting. Only 8 goes ahead.
            if (returnPressedFlag <= 0)
            {
                return 1;
            }

            if (returnPressedFlag == MXApplicationYesNoCancelException.YES)
            {
                // checking for higher level CU detail on the tree
                PlusDCUDetailSetRemote plusdCuDet = (PlusDCUDetailSetRemote) mxsession.getMboSet("PLUSDCUDETAIL");
                // Matched on child name alone, so a reference to any version of this CU blocks
                // deletion.
                SqlFormat sql = new SqlFormat("childcuname=:1");
                sql.setObject(1, "PLUSDESTDETAIL", "CUNAME", currentCUName);
                String whereclause = sql.format() + " ";
                plusdCuDet.setWhere(whereclause);
                int count = plusdCuDet.count();

                if (count > 0)
                {
                    MboSetRemote plusdcuControlSet = plusdCuDet.getMbo(0).getMboSet("PLUSDCUCONTROLDET");
                    MboRemote plusdcuControl = plusdcuControlSet.getMbo(0);
                    referencingCUName = plusdcuControl.getString("CUNAME");

                    String[] parms = new String[2];
                    parms[0] = referencingCUName;
                    parms[1] = "CU Detail on another CU";

                    if (BidiUtils.isBidiEnabled())
                    {
                        parms[0] = BidiUtils.buildAndPush(parms[0], plusdcuControl.getUserInfo().getLangCode());
                        parms[1] = BidiUtils.buildAndPush(parms[1], plusdcuControl.getUserInfo().getLangCode());
                    }

                    // Show message box that record cannot be deleted
                    clientSession.showMessageBox(event, "plusdculib", "delete", parms);
                    return 1;
                }

                // checking for station cu's mapped against CU
                MboSetRemote plusdstnDet = mxsession.getMboSet("PLUSDSTNDETAIL");
                // Station details are also matched on name alone, across every version.
                String stationwhereclause = getFmtedCuName(currentCUName);
                plusdstnDet.setWhere(stationwhereclause);
                int stationcount = plusdstnDet.count();
                if (stationcount > 0) {

                    String[] parms = new String[2];
                    parms[0] = currentCUName;
                    parms[1] = "Station Detail";

                    if (BidiUtils.isBidiEnabled()) {
                        parms[0] = BidiUtils.buildAndPush(parms[0], plusdstnDet.getMbo(0).getUserInfo().getLangCode());
                        parms[1] = BidiUtils.buildAndPush(parms[1], plusdstnDet.getMbo(0).getUserInfo().getLangCode());
                    }

                    // Show message box that record cannot be deleted
                    clientSession.showMessageBox(event, "plusdculib", "delete", parms);
                    return 1;
                }

                ContractLineSetRemote contractLineSet = (ContractLineSetRemote) mxsession.getMboSet("CONTRACTLINE");
                sql = new SqlFormat("plusdcuname=:1");
                // Contract lines are matched by CU name. The bound value is typed by
                // CONTRACTLINE.PLUSDCUNAME.
                sql.setObject(1, "CONTRACTLINE", "PLUSDCUNAME", currentCUName);
                whereclause = sql.format();
                contractLineSet.setWhere(whereclause);
                count = contractLineSet.count();
                if (count > 0)
                {
                    String[] parms = new String[2];
                    parms[0] = parentCUName;
                    parms[1] = "CONTRACTLINE reference(s)";

                    if (BidiUtils.isBidiEnabled())
                    {
                        parms[0] = BidiUtils.buildAndPush(parms[0], contractLineSet.getMbo(0).getUserInfo().getLangCode());
                        parms[1] = BidiUtils.buildAndPush(parms[1], contractLineSet.getMbo(0).getUserInfo().getLangCode());
                    }

                    // Show message box that record cannot be deleted
                    clientSession.showMessageBox(event, "plusdculib", "delete", parms);
                    return 1;
                }

                // The current version's children are removed. The other versions are removed as
                // whole records below.
                getMbo().getMboSet("PLUSDCUDETAIL").deleteAll();
                getMbo().getMboSet("PLUSDCULABOR").deleteAll();
                getMbo().getMboSet("PLUSDCUMATERIAL").deleteAll();
                getMbo().getMboSet("PLUSDCUSERVICE").deleteAll();
                getMbo().getMboSet("PLUSDCUTOOL").deleteAll();

                MboSetRemote plusdcuSet = getMbo().getMboSet("CU");
                sql = new SqlFormat(" and cuversion <> :1");
                sql.setObject(1, "PLUSDESTDETAIL", "CUVERSION", currentCUVersion);

                // delete every other version of this CU
                whereclause = getFmtedCuName(currentCUName) + sql.format() + " ";
                plusdcuSet.setWhere(whereclause);
                plusdcuSet.reset();
                // Other versions of the name are deleted without access checks, validation or
                // actions. The current version is excluded and deleted last.
                plusdcuSet.deleteAll(MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                plusdcuSet.save();

                // Removes the record from the control table.
                controlSet.deleteAll(MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                // The control row goes once every version is deleted.
                controlSet.save();

                // Delete Status records
                PlusDCUStatusSetRemote plusdcuStatusSet = (PlusDCUStatusSetRemote) getMbo().getMboSet("$PLUSDCUSTATUS", "PLUSDCUSTATUS",
                        getFmtedCuName(currentCUName));
                // The status set is built under its own name with a where clause on the CU name,
                // so the status rows of every version are removed.
                plusdcuStatusSet.deleteAll(MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                plusdcuStatusSet.save();

                // Delete the record
                getMbo().delete();

                // Show message box to confirm deletion
                clientSession.showMessageBox(event, "system", "deleterecord", null);

                // Save
                save();

                // Go back to the list page
                gotoTab(clientSession, "list");

            }

            return 1;
        }
        catch (MXApplicationException e)
        {
            clientSession.showMessageBox(event, e);
            return 1;
        }
    }

    /**
     * Remembers the current row and drops cached table data, then shows the given record.
     * saveCount is incremented only when it is zero or more, and a negative value is left as it
     * is.
     */
    public synchronized void setCurrentDataBean(MboRemote mbo) throws psdi.util.MXException, RemoteException
    {
        currentRow = mboSetRemote.getCurrentPosition();
        invalidateTableData();
        setCurrentRecordData(mbo);

        if (saveCount > -1)
        {
            saveCount++;
        }
    }

    /**
     * Classification cannot be associated with an INACTIVE version. An error is shown and the
     * dialog is not opened.
     */
    public int associateClassification() throws psdi.util.MXException, RemoteException
    {
        Translate translator = MXServer.getMXServer().getMaximoDD().getTranslator();

        if (translator.toInternalString("PLUSDCUSTATUS", getString("status")).equalsIgnoreCase("INACTIVE"))
            clientSession.showMessageBox(clientSession.getCurrentEvent(), new MXApplicationException("plusdculib", "noclassinactive"));
        else
            clientSession.loadDialog("associateClassification");

        return 1;
    }

    /**
     * Build and return a formatted where clause on the given CU Name,
     * using the PLUSDESTDETAIL CUNAME column for formatting.
     *
     * @param cuName
     * @return the where clause
     * @throws RemoteException
     * @throws MXException
     */
    private String getFmtedCuName(String cuName) throws RemoteException, MXException
    {
        // The name is bound as a parameter and formatted by PLUSDESTDETAIL.CUNAME, so quoting
        // follows that column's type.
        SqlFormat sql = new SqlFormat("cuname=:1");
        sql.setObject(1, "PLUSDESTDETAIL", "CUNAME", cuName);
        return sql.format();
    }

    /**
     * Build and return a formatted where clause on cuname
     * using the value of the given attribute of the mbo.
     *
     * @param mbo
     * @param cuNameAtt
     * @return the where clause
     * @throws RemoteException
     * @throws MXException
     */
    private String getFmtedCuName(MboRemote mbo, String cuNameAtt) throws RemoteException, MXException
    {
        // ":" followed by an attribute name makes SqlFormat take the value from that attribute of
        // mbo. For example, "cuname=:CHILDCUNAME" matches cuname against the record's CHILDCUNAME.
        return new SqlFormat(mbo, "cuname=:" + cuNameAtt).format();
    }

    /**
     * Build and return a formatted where clause on cuname and cuversion
     * using the values of the given attributes of the mbo.
     *
     * @param mbo
     * @param cuNameAtt
     * @param cuVersionAtt
     * @return the where clause
     * @throws RemoteException
     * @throws MXException
     */
    private String getFmtedCuNameCuVersion(MboRemote mbo, String cuNameAtt, String cuVersionAtt) throws RemoteException, MXException
    {
        // Both values come from the named attributes of mbo. For example, CHILDCUNAME and
        // CHILDCUVERSION give the child's own version row.
        return new SqlFormat(mbo, "cuname=:" + cuNameAtt + " and cuversion=:" + cuVersionAtt).format();
    }

    /**
     * Build and return a formatted where clause on cuname and cuversion
     * using the given values and the PLUSDESTDETAIL columns for formatting.
     *
     * @param cuName
     * @param cuVersion
     * @return the where clause
     * @throws RemoteException
     * @throws MXException
     */
    private String getFmtedCuNameCuVersion(String cuName, String cuVersion) throws RemoteException, MXException
    {
        // Both values are bound as parameters and typed by the PLUSDESTDETAIL columns. The version
        // arrives as a string and is formatted by CUVERSION.
        SqlFormat sql = new SqlFormat("cuname=:1 and cuversion=:2");
        sql.setObject(1, "PLUSDESTDETAIL", "CUNAME", cuName);
        sql.setObject(2, "PLUSDESTDETAIL", "CUVERSION", cuVersion);
        return sql.format();
    }

    /**
     * Build and return a formatted where clause on childcuname and
     * childcuversion using the given values and the PLUSDESTDETAIL columns
     * for formatting.
     *
     * @param cuName
     * @param cuVersion
     * @return the where clause
     * @throws RemoteException
     * @throws MXException
     */
    private String getFmtedChildCuNameCuVersion(String cuName, String cuVersion) throws RemoteException, MXException
    {
        // childcuname and childcuversion are formatted with the CUNAME and CUVERSION column types
        // of PLUSDESTDETAIL.
        SqlFormat sql = new SqlFormat("childcuname=:1 and childcuversion=:2");
        sql.setObject(1, "PLUSDESTDETAIL", "CUNAME", cuName);
        sql.setObject(2, "PLUSDESTDETAIL", "CUVERSION", cuVersion);
        return sql.format();
    }

}
