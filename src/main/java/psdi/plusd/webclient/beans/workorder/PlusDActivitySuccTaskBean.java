/*
 * Backs a multi-select dialog for choosing successors of the current task or work order.
 * getMboSetRemote refills the work order's WOTASKLOOKUP from SHOWTASKS, removes the current task
 * and the tasks that precede it, preselects existing successors and orders by taskid.
 * selectSuccWos mirrors the selection into PLUSDWOTASKRELATION, where the current record is the
 * predecessor, by marking, restoring or adding rows. It then stores the chosen ids as a
 * comma-separated list on the control's attribute and closes the dialog.
 */
package psdi.plusd.webclient.beans.workorder;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.app.workorder.WORemote;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.MultiselectDataBean;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.runtime.WebClientRuntime;

public class PlusDActivitySuccTaskBean extends MultiselectDataBean
{

    public PlusDActivitySuccTaskBean()
    {
    }

    @Override
    public MboSetRemote getMboSetRemote() throws MXException, RemoteException
    {
    	// The task being edited is the parent bean's record, while skip-copy fields are cleared on
    	// the application bean's work order before the copy.
    	MboRemote mbo = parent.getMbo();
        DataBean wotaskAppBean = app.getAppBean();
        DataBean succTask = null;
        MboRemote successor = null;
        MboRemote WO = (mbo.getMboSet("PARENT")).getMbo(0);
        MboSetRemote shoTaskSet = WO.getMboSet("SHOWTASKS");
        MboSetRemote taskLookup = WO.getMboSet("WOTASKLOOKUP");
        WORemote wo = (WORemote) wotaskAppBean.getMbo();
        wo.clearSkipCopyFields();
        int k;
        // The lookup is emptied from the end before refilling, so leftover rows from an earlier
        // opening are gone.
        for(k = taskLookup.count() - 1; k > -1; k--)
            taskLookup.remove(k);

        shoTaskSet.copy(taskLookup);

        // The current task is dropped so it cannot be its own successor.
        for(k = taskLookup.count() - 1; k > -1; k--)
            if(taskLookup.getMbo(k).getInt("taskid") == mbo.getInt("taskid"))
                taskLookup.remove(k);

        // Rows of the work order's WOTASKRELATION whose taskid is the current task name its
        // predecessors, and those tasks are removed from the lookup so no task is offered as both.
        MboSetRemote taskRelation = WO.getMboSet("WOTASKRELATION");
        
        for(k = taskRelation.count() - 1; k > -1; k--)
            if(taskRelation.getMbo(k).getInt("taskid") == mbo.getInt("taskid"))
            {
                for(int l = 0; l < taskLookup.count(); l++)
                    if(taskLookup.getMbo(l).getInt("taskid") == taskRelation.getMbo(k).getInt("predtaskid"))
                        taskLookup.remove(l);

            }

        // PLUSDWOTASKRELATION on the current task lists its successors, which are preselected
        // below.
        taskRelation = mbo.getMboSet("PLUSDWOTASKRELATION");
        int relcount = taskRelation.count();
        for(int rel = 0; rel < relcount; rel++)
        {
            MboRemote relTask = taskRelation.getMbo(rel);
            // Existing successors are preselected, but for relations marked for deletion. The loop
            // stops when getMbo returns null past the last row.
            for(int l = 0; !relTask.toBeDeleted() && taskLookup.getMbo(l) != null; l++)
                if(taskLookup.getMbo(l).getString("taskid").equals(relTask.getString("taskid")))
                    taskLookup.getMbo(l).select();

        }

        // The lookup is returned with taskid as its order by and the preselections made above.
        taskLookup.setOrderBy("taskid");
        return taskLookup;
    }
    
    public int selectSuccWos()
        throws MXException, RemoteException
    {
        // The source control names the target attribute and the data source to refresh, so both
        // properties must be set.
        ControlInstance ci = creatingEvent.getSourceControlInstance();
        String attrName = ci.getProperty("dataattribute");
        String dataSrcName = ci.getProperty("datasrc");
        DataBean dataBean = app.getDataBean(dataSrcName);
        MboRemote showTaskMbo = parent.getMbo();
        MboRemote childMbo = null;
        MboRemote parentMbo = (showTaskMbo.getMboSet("PARENT")).getMbo(0);
        MboSetRemote showTasksSet = parentMbo.getMboSet("SHOWTASKS");
        Vector selectedMbos = getMboSet().getSelection();
        // In each relation row, the taskid or wonum names the successor and the pred fields name
        // the current record.
        MboSetRemote wotaskRelSet = showTaskMbo.getMboSet("PLUSDWOTASKRELATION");
        int wotaskRelSize = wotaskRelSet.count();
        MboRemote relMbo = null;
        int k = 0;
        boolean matchFound = false;
        boolean existsInSelectedList = false;
        // First pass: each relation whose successor is not among the selected rows is marked for
        // deletion. The istask flag chooses a taskid or a wonum compare.
        for(k = 0; k < wotaskRelSize; k++)
            {
                existsInSelectedList = false;
                for(int i = 0; i < selectedMbos.size(); i++)
                    {
                        childMbo = (MboRemote)selectedMbos.elementAt(i);
                        if(showTaskMbo.getBoolean("istask"))
                            {
                                if(childMbo.getString("taskid").equals(wotaskRelSet.getMbo(k).getString("taskid")))
                                    {
                                        existsInSelectedList = true;
                                        break;
                                    }
                            }
                        else if(childMbo.getString("wonum").equals(wotaskRelSet.getMbo(k).getString("wonum")))
                            {
                                existsInSelectedList = true;
                                break;
                            }
                    }
                if(!existsInSelectedList)
                    wotaskRelSet.getMbo(k).delete();
            }

        // Second pass: a selection is matched by taskid only, for tasks and work orders alike. The
        // count is reread so rows added for earlier selections are seen.
        for(k = 0; k < selectedMbos.size(); k++)
            {
                childMbo = (MboRemote)selectedMbos.elementAt(k);
                wotaskRelSize = wotaskRelSet.count();
                matchFound = false;
                for(int i = 0; i < wotaskRelSize; i++)
                    if(wotaskRelSet.getMbo(i).getString("taskid").equals(childMbo.getString("taskid")))
                    {
                        matchFound = true;
                        // A matching relation that is marked for deletion is restored.
                        if(wotaskRelSet.getMbo(i).toBeDeleted())
                            wotaskRelSet.getMbo(i).undelete();
                        break;
                    }

                if(!matchFound)
                {
                    String succwonum = null;
                    String succtaskid = null;
                    int m = 0;
                    // The successor's wonum and taskid come from the SHOWTASKS row with the same
                    // taskid; with no match both stay null.
                    for(m = 0; m < showTasksSet.count(); m++)
                    {
                        if(!childMbo.getString("taskid").equals(showTasksSet.getMbo(m).getString("taskid")))
                            continue;
                        succwonum = showTasksSet.getMbo(m).getString("wonum");
                        succtaskid = showTasksSet.getMbo(m).getString("taskid");
                        break;
                    }

                    // The new row gets the successor's keys, then the current record as
                    // predecessor: its wonum, parent and taskid for a task, or its wonum twice for
                    // a work order.
                    wotaskRelSet.add();
                    wotaskRelSet.setValue("wonum", succwonum, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                    wotaskRelSet.setValue("taskid", succtaskid, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                    if(showTaskMbo.getBoolean("istask"))
                    {
                    	wotaskRelSet.setValue("predrefwonum", showTaskMbo.getString("wonum"), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                        wotaskRelSet.setValue("predwonum", showTaskMbo.getString("parent"), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                        wotaskRelSet.setValue("predtaskid", showTaskMbo.getString("taskid"), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                    }
                    else
                    {
                        wotaskRelSet.setValue("predrefwonum", showTaskMbo.getString("wonum"));
                        wotaskRelSet.setValue("predwonum", showTaskMbo.getString("wonum"));
                    }
                }
            }

        // Chosen ids are joined by commas in selection order; for example, work orders A1 and B2
        // give "A1,B2".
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
