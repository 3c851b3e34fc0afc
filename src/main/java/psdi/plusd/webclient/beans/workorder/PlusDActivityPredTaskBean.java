/*
 * Backs a multi-select dialog for choosing predecessors of the current task or work order.
 * getMboSetRemote rebuilds the work order's WOTASKLOOKUP set from its PLUSDSHOWTASKS and
 * PLUSDPREREQUISITES rows, removes the current task and its successors, and preselects existing
 * predecessors. selectPredWos writes the selection back to WOTASKRELATION by marking, restoring or
 * adding rows. It then stores the chosen ids as a comma-separated list on the control's attribute
 * and closes the dialog.
 */
package psdi.plusd.webclient.beans.workorder;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.app.workorder.WORemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.MultiselectDataBean;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.runtime.WebClientRuntime;

public class PlusDActivityPredTaskBean extends MultiselectDataBean
{

    public PlusDActivityPredTaskBean()
    {
    }

    @Override
    public MboSetRemote getMboSetRemote() throws MXException, RemoteException
    {
        // The parent bean's current record is the task being edited, and the first record of its
        // PARENT set is the work order whose tasks are offered.
        MboRemote mbo = parent.getMbo();

        MboRemote WO = (mbo.getMboSet("PARENT")).getMbo(0);
        MboSetRemote shoTaskSet = WO.getMboSet("PLUSDSHOWTASKS");
        MboSetRemote prereqSet = WO.getMboSet("PLUSDPREREQUISITES");
        MboSetRemote taskLookup = WO.getMboSet("WOTASKLOOKUP");

        //Clear skip-copy fields before copying the tasks into the lookup
        WORemote wo = (WORemote) WO;
        wo.clearSkipCopyFields();

        int k;
        // The lookup is emptied from the end so each removal leaves the rows still to visit in
        // place, which clears rows left from an earlier opening.
        for(k = taskLookup.count() - 1; k > -1; k--)
            taskLookup.remove(k);

        // Tasks shown on the work order and its prerequisites are both copied into the lookup.
        shoTaskSet.copy(taskLookup);
        prereqSet.copy(taskLookup);
        int taskLookupCount = taskLookup.count();
        boolean reltypeAttrExists = false;
        int i;
        MboRemote relMbo;
        if(taskLookupCount > 0)
        {
            // The reltype attribute is checked once on the set's attribute info, and only when the
            // lookup has rows.
            if(taskLookup.getMboSetInfo().getAttribute("reltype") != null)
                reltypeAttrExists = true;
        }
        // Walking backwards lets rows be removed without skipping the next one. The current task
        // is removed so it cannot be its own predecessor, and every other row has reltype reset.
        for(i = taskLookupCount - 1; i > -1; i--)
            if(taskLookup.getMbo(i).getInt("taskid") == mbo.getInt("taskid"))
                taskLookup.remove(i);
            else if(reltypeAttrExists)
            {
                relMbo = taskLookup.getMbo(i);
                // getDefault gives the attribute's default, so each offered row starts from the
                // default relation type rather than a copied value.
                relMbo.setValue("reltype", ((Mbo)relMbo).getMboValue("reltype").getDefault());
            }

        // Tasks that already follow the current task are dropped, so no task is offered as both
        // predecessor and successor.
        MboSetRemote taskRelation = mbo.getMboSet("PLUSDWOTASKRELATION");
        // Rows of PLUSDWOTASKRELATION whose predtaskid is the current task are its successors, and
        // their taskid is matched against the lookup.
        int taskRelationCount = taskRelation.count();
        for(i = taskRelationCount - 1; i > -1; i--)
            if(taskRelation.getMbo(i).getInt("predtaskid") == mbo.getInt("taskid"))
            {
                for(int k1 = 0; k1 < taskLookup.count(); k1++)
                    if(taskLookup.getMbo(k1).getInt("taskid") == taskRelation.getMbo(i).getInt("taskid"))
                        taskLookup.remove(k1);

            }

        // WOTASKRELATION holds the current task's predecessors. Each one not marked for deletion
        // preselects the lookup row with the same taskid, compared as strings.
        taskRelation = mbo.getMboSet("WOTASKRELATION");
        taskRelationCount = taskRelation.count();
        for(i = 0; i < taskRelationCount; i++)
        {
            MboRemote currentTaskRelation = taskRelation.getMbo(i);
            // The scan runs until getMbo returns null past the last row, and it is skipped for a
            // relation marked for deletion.
            for(int k1 = 0; !currentTaskRelation.toBeDeleted() && taskLookup.getMbo(k1) != null; k1++)
                if(taskLookup.getMbo(k1).getString("taskid").equals(currentTaskRelation.getString("predtaskid")))
                    taskLookup.getMbo(k1).select();

        }

        // The dialog shows the rows of the work order's WOTASKLOOKUP set, with the preselections
        // made above.
        return taskLookup;
    }

    // Method for get Predecessor WO
    public int selectPredWos()
        throws MXException, RemoteException
    {
        // The control that raised the dialog names the target attribute and the data source to
        // refresh, so both properties must be set.
        ControlInstance ci = creatingEvent.getSourceControlInstance();
        String attrName = ci.getProperty("dataattribute");
        String dataSrcName = ci.getProperty("datasrc");
        DataBean dataBean = app.getDataBean(dataSrcName);
        MboRemote showTaskMbo = parent.getMbo();
        MboRemote childMbo = null;
        MboRemote parentMbo = (showTaskMbo.getMboSet("PARENT")).getMbo(0);
        MboSetRemote showTasksSet = parentMbo.getMboSet("SHOWTASKS");
        // The selection comes from this bean's set, which is the lookup built above.
        Vector selectedMbos = getMboSet().getSelection();
        // Predecessor relations are edited on the current record's WOTASKRELATION set.
        MboSetRemote wotaskRelSet = showTaskMbo.getMboSet("WOTASKRELATION");
        int wotaskRelSize = wotaskRelSet.count();
        MboRemote relMbo = null;
        int k = 0;
        boolean matchFound = false;
        int l = 0;
        boolean existsInSelectedList = false;
        // First pass: each existing relation whose predecessor is not among the selected rows is
        // marked for deletion. The istask flag chooses whether tasks are compared by taskid or
        // work orders by wonum.
        for(k = 0; k < wotaskRelSize; k++)
            {
                existsInSelectedList = false;
                for(l = 0; l < selectedMbos.size(); l++)
                    {
                        childMbo = (MboRemote)selectedMbos.elementAt(l);
                        if(showTaskMbo.getBoolean("istask"))
                            {
                                if(childMbo.getString("taskid").equals(wotaskRelSet.getMbo(k).getString("predtaskid")))
                                    {
                                        existsInSelectedList = true;
                                        break;
                                    }
                            }
                        else if(childMbo.getString("wonum").equals(wotaskRelSet.getMbo(k).getString("predwonum")))
                            {
                                existsInSelectedList = true;
                                break;
                            }
                    }
                if(!existsInSelectedList)
                    wotaskRelSet.getMbo(k).delete();
            }

        // Second pass: each selected row either restores a matching relation or gets a new one.
        // The count is reread each turn so rows added for earlier selections are matched too.
        for(k = 0; k < selectedMbos.size(); k++)
            {
                childMbo = (MboRemote)selectedMbos.elementAt(k);
                wotaskRelSize = wotaskRelSet.count();
                matchFound = false;
                for(l = 0; l < wotaskRelSize; l++)
                    {
                        // Tasks match on taskid, work orders on wonum, as in the first pass.
                        if(showTaskMbo.getBoolean("istask") ? wotaskRelSet.getMbo(l).getString("predtaskid").equals(childMbo.getString("taskid")) : wotaskRelSet.getMbo(l).getString("predwonum").equals(childMbo.getString("wonum")))
                            {
                                matchFound = true;
                                // A relation marked for deletion earlier is restored rather than
                                // added again.
                                if(wotaskRelSet.getMbo(l).toBeDeleted())
                                    wotaskRelSet.getMbo(l).undelete();
                                break;
                            }
                    }
                if(!matchFound)
                    {
                        String predwonum = null;
                        String predparentwonum = null;
                        String predwotaskid = null;
                        int m = 0;
                        // For a new relation, the wonum, parent and taskid come from the SHOWTASKS
                        // row with the same taskid; with no match all three stay null.
                        for(m = 0; m < showTasksSet.count(); m++)
                            {
                                if(childMbo.getString("taskid").equals(showTasksSet.getMbo(m).getString("taskid")))
                                    {
                                        predwonum = showTasksSet.getMbo(m).getString("wonum");
                                        predparentwonum = showTasksSet.getMbo(m).getString("parent");
                                        predwotaskid = showTasksSet.getMbo(m).getString("taskid");
                                        break;
                                    }
                            }
                        // add makes the new row the set's current record, so the setValue calls on
                        // the set fill that row.
                        wotaskRelSet.add();
                        if(showTaskMbo.getBoolean("istask"))
                            {
                                // Task values skip access checks, validation and actions, whereas
                                // a work order relation sets predrefwonum and predwonum to the
                                // selected wonum with normal checks.
                                wotaskRelSet.setValue("predrefwonum", predwonum, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                                wotaskRelSet.setValue("predwonum", predparentwonum, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                                wotaskRelSet.setValue("predtaskid", predwotaskid, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                            }
                        else
                            {
                                wotaskRelSet.setValue("predrefwonum", childMbo.getString("wonum"));
                                wotaskRelSet.setValue("predwonum", childMbo.getString("wonum"));
                            }
                    }
            }

        // Chosen ids are joined by commas in selection order; for example, tasks 10 and 20 give
        // "10,20", and no selection gives an empty string.
        StringBuffer selection = new StringBuffer("");
        for(k = 0; k < selectedMbos.size(); k++)
            {
                childMbo = (MboRemote)selectedMbos.elementAt(k);
                if(!selection.toString().equals(""))
                    selection.append(",");
                if(showTaskMbo.getBoolean("istask"))
                    selection.append(childMbo.getString("taskid"));
                else
                    selection.append(childMbo.getString("wonum"));
            }

        // The list is written without an access check, then the source table is refreshed and the
        // dialog closed.
        showTaskMbo.setValue(attrName, selection.toString(), MboConstants.NOACCESSCHECK);
        dataBean.refreshTable();
        WebClientRuntime.sendEvent(clientSession, app.getCurrentPageId(), "dialogclose", null);
        return 1;
    }
}
