package psdi.plusd.webclient.beans.jobplan;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.MultiselectDataBean;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * Dialog for choosing the successor tasks of the current job plan task. The list is built from the
 * owning job plan's JPTASKLOOKUP set, and the choice is written back as JPTASKRELATION rows.
 */
public class PlusDJPSuccTaskBean extends MultiselectDataBean
{
    // Dialog box for selecting the successor tasks of a job plan task

    // The job plan task table
    final String JOBTASK = "main_jpop_table";
    static final String PREREQS = "main_jobplan_prereq_table";

    /**
     * Rebuilds the same JPTASKLOOKUP set on every call. It clears the set, refills it from
     * PLUSDJOBTASK and PLUSDPREREQ, drops the rows that may not be offered, and preselects the
     * existing successors.
     */
    @Override
    protected MboSetRemote getMboSetRemote() throws MXException, RemoteException
    {
        MboRemote theJobplanTask = parent.getMbo();
        MboRemote theJobPlan = theJobplanTask.getOwner();
        // this is the list of selectable tasks
        MboSetRemote multiMboSet = theJobPlan.getMboSet("JPTASKLOOKUP");

        // Runs backwards so that removing row i never shifts a row still to be visited. Without
        // the clearing, rows from an earlier open would pile up in the reused set.
        for (int i = multiMboSet.count() - 1; i > -1; i--)
        {
            multiMboSet.remove(i);
        }
        // The jobplantask set for this jobplan
        MboSetRemote theJobTaskSet = theJobPlan.getMboSet("PLUSDJOBTASK");
        // The prerequisites
        MboSetRemote thePrereqSet = theJobPlan.getMboSet("PLUSDPREREQ");
        // copy both sets into the selectable list
        theJobTaskSet.copy(multiMboSet);
        // A task held by both sets ends up in the list twice, so later steps act on every row with
        // a matching jptask.
        thePrereqSet.copy(multiMboSet);

        MboSetRemote jptaskrelationSet = theJobPlan.getMboSet("JPTASKRELATION");
        MboRemote jptaskrelation = jptaskrelationSet.moveFirst();

        // Remove the tasks that are already predecessors of the current task
        while (jptaskrelation != null)
        {
            // Picks relations where the current task is the successor and that are not marked for
            // deletion. A null orgid or siteid on the relation matches any value.
            if (jptaskrelation.getInt("jptask") == theJobplanTask.getInt("jptask")
                    && !jptaskrelation.toBeDeleted()
                    && (jptaskrelation.isNull("orgid") || jptaskrelation.getString("orgid").equals(theJobplanTask.getString("orgid")))
                    && (jptaskrelation.isNull("siteid") || jptaskrelation.getString("siteid").equals(theJobplanTask.getString("siteid"))))
            {
                // Backwards for the same reason as the clearing loop. Removing these predecessors
                // keeps a task from being offered as both predecessor and successor of the same
                // task.
                for (int i = multiMboSet.count() - 1; i >= 0; i--)
                {
                    MboRemote thebo = multiMboSet.getMbo(i);
                    // A null orgid or siteid on the listed row matches any relation.
                    if ((thebo.getInt("jptask") == jptaskrelation.getInt("predjptask")) &&
                            (thebo.isNull("orgid") || thebo.getString("orgid").equals(jptaskrelation.getString("orgid"))) &&
                            (thebo.isNull("siteid") || thebo.getString("siteid").equals(jptaskrelation.getString("siteid"))))
                    {
                        multiMboSet.remove(thebo);
                    }
                }
            }
            jptaskrelation = jptaskrelationSet.moveNext();
        }

        // Remove the current task itself and the tasks whose nestedjpnum doesn't fit

        for (int idx = multiMboSet.count() - 1; idx > -1; idx--)
        {

            int jptask = multiMboSet.getMbo(idx).getInt("jptask");
            String orgid = multiMboSet.getMbo(idx).getString("orgid");
            String siteid = multiMboSet.getMbo(idx).getString("siteid");

            // Removes the current task itself. A null or empty orgid or siteid on the listed row
            // counts as a match.
            if ((jptask == theJobplanTask.getInt("jptask")) && (orgid == null ||
                    "".equals(orgid) ||
                    (orgid != null && orgid.equals(theJobplanTask.getString("orgid")))) &&
                    (siteid == null ||
                            "".equals(siteid) ||
                            (siteid != null && siteid.equals(theJobplanTask.getString("siteid")))))
            {
                multiMboSet.remove(idx);
            }
            else
                // The nestedjpnum of the listed task and of the current task must be
                // either both null or both not null.
            {
                // Keeps only rows whose nestedjpnum is null exactly when the current task's is.
                // For example, if the current task has a nestedjpnum, every listed task without
                // one is removed.
                if ((multiMboSet.getMbo(idx).isNull("nestedjpnum") == false && theJobplanTask.isNull("nestedjpnum"))
                        || (multiMboSet.getMbo(idx).isNull("nestedjpnum") == true && theJobplanTask.isNull("nestedjpnum") == false))
                {
                    multiMboSet.remove(idx);
                }
            }
        }
        // Preselect the tasks that are already successors of the current task.
        int M = jptaskrelationSet.count();
        // Preselection uses relations where the current task is the predecessor. Here orgid and
        // siteid must be both null or both equal, which is stricter than the wildcard match above.
        for (int i = 0; i < M; i++)
        {

            MboRemote onePrereq = jptaskrelationSet.getMbo(i);
            // this is the jptaskrelation that exists that we want.
            boolean eq = false;

            if (onePrereq.getString("predjptask").equals(theJobplanTask.getString("jptask")))
            {
                if ((onePrereq.isNull("orgid") && theJobplanTask.isNull("orgid")) || (!onePrereq.isNull("orgid") && !theJobplanTask.isNull("orgid") && onePrereq.getString("orgid").equals(theJobplanTask.getString("orgid"))))
                {
                    if ((onePrereq.isNull("siteid") && theJobplanTask.isNull("siteid")) || (!onePrereq.isNull("siteid") && !theJobplanTask.isNull("siteid") && onePrereq.getString("siteid").equals(theJobplanTask.getString("siteid"))))
                    {

                        eq = true;
                    }
                }
            }
            // Relations already marked for deletion are not preselected.
            if (eq == true && !onePrereq.toBeDeleted())
            {
                int j = 0;

                // Walks until getMbo returns null past the last row. Every row with that jptask is
                // selected, including a duplicate copied from the second set.
                while (multiMboSet.getMbo(j) != null)
                {
                    if (multiMboSet.getMbo(j).getString("jptask").equals(onePrereq.getString("jptask")))
                    {
                        multiMboSet.getMbo(j).select();
                    }
                    j++;
                }
            }
        }
        return multiMboSet;
    }

    /**
     * OK action of the dialog. It deletes relations, adds relations for newly selected tasks,
     * writes the task list into the bound attribute, locks nestedjpnum on new tasks, refreshes the
     * source table and closes the dialog. Always returns 1.
     */
    public int setSuccessorTasks() throws MXException, RemoteException
    {

        // We gotta add theMboSet to the parent.
        ControlInstance sourceCtrl = creatingEvent.getSourceControlInstance();
        // The attribute to fill and the bean to refresh both come from the properties of the
        // control that opened the dialog.
        String relatedAttribute = sourceCtrl.getProperty("dataattribute");
        // What is the source of the information
        String datasrc = sourceCtrl.getProperty("datasrc");
        DataBean jpopBean = app.getAppBean();
        DataBean theTaskASBean = app.getDataBean(datasrc);
        MboSetRemote jpopSet = jpopBean.getMbo().getMboSet("JOBTASK");
        // The selection comes from the set built by getMboSetRemote.
        Vector selectedVec = getMboSet().getSelection();

        MboSetRemote theMboSet = jpopBean.getMbo().getMboSet("JPTASKRELATION");
        int K = theMboSet.count();
        int I = 0;
        int J = 0;
        MboRemote theJobplanTask = parent.getMbo();
        for (I = 0; I < K; I++)
        {

            MboRemote onePrereq = theMboSet.getMbo(I);
            // this is the jptaskrelation that exists that we want.
            boolean eq = false;

            // Uses the same exact orgid/siteid match as the preselection.
            if (onePrereq.getString("predjptask").equals(theJobplanTask.getString("jptask")))
            {
                if ((onePrereq.isNull("orgid") && theJobplanTask.isNull("orgid")) || (!onePrereq.isNull("orgid") && !theJobplanTask.isNull("orgid") && onePrereq.getString("orgid").equals(theJobplanTask.getString("orgid"))))
                {
                    if ((onePrereq.isNull("siteid") && theJobplanTask.isNull("siteid")) || (!onePrereq.isNull("siteid") && !theJobplanTask.isNull("siteid") && onePrereq.getString("siteid").equals(theJobplanTask.getString("siteid"))))
                    {

                        eq = true;
                    }
                }
            }
            if (eq)
            {
                boolean foundselection = false;
                // delete only if there is no equivalent selection.
                for (J = 0; J < selectedVec.size(); J++)
                {
                    MboRemote theOne = (MboRemote) selectedVec.elementAt(J);
                    String jptaskStr = theOne.getString("jptask");

                    if (jptaskStr.equals(theMboSet.getMbo(I).getString("jptask")))
                    {
                        // a matching selection exists, so the record is kept
                        foundselection = true;
                        break;
                    }
                }
                if (foundselection == false)
                {
                    // no matching selection, so the record is deleted.
                    onePrereq.delete();
                }
            }
        }

        Vector jptaskAdded = new Vector();
        // Add a relation for each selected task that doesn't have one yet.
        for (I = 0; I < selectedVec.size(); I++)
        {

            MboRemote theOne = (MboRemote) selectedVec.elementAt(I);

            boolean foundit = false;

            // Re-read on every pass, because add() in earlier passes grows the set.
            K = theMboSet.count();
            for (J = 0; J < K; J++)
            {
                // is one of the prereqs already selected
                String jptaskStr2 = theMboSet.getMbo(J).getString("predjptask");

                if (jptaskStr2.equals(theJobplanTask.getString("jptask")) && theMboSet.getMbo(J).getString("jptask").equals(theOne.getString("jptask")))
                {
                    // a relation marked for deletion by an earlier OK is restored rather than added again
                    if (theMboSet.getMbo(J).toBeDeleted())
                    {
                        theMboSet.getMbo(J).undelete();
                    }
                    // if this is one of the ones selected then we only have to put it in once
                    foundit = true;
                    jptaskAdded.add(theOne.getString("jptask"));
                    break;
                }
            }

            // jptaskAdded stops a task that appears twice in the selection from getting two
            // relations.
            if (!foundit && !jptaskAdded.contains(theOne.getString("jptask")))
            {
                // We haven't found the jptaskStr so we have to add it to the relation.
                jptaskAdded.add(theOne.getString("jptask"));
                MboRemote newRelation = theMboSet.add();

                // orgid and siteid are copied from the current task, so the new row passes the
                // exact match used for preselection. Only these two values also skip the access
                // check.
                newRelation.setValue("orgid", theJobplanTask.getString("orgid"), MboConstants.NOVALIDATION_AND_NOACTION | MboConstants.NOACCESSCHECK);
                newRelation.setValue("siteid", theJobplanTask.getString("siteid"), MboConstants.NOVALIDATION_AND_NOACTION | MboConstants.NOACCESSCHECK);
                newRelation.setValue("jptask", theOne.getString("jptask"), MboConstants.NOVALIDATION_AND_NOACTION);
                // The current task becomes the predecessor and the selected task the successor.
                newRelation.setValue("predjptask", theJobplanTask.getString("jptask"), MboConstants.NOVALIDATION_AND_NOACTION);
            }
        }

        // Build a comma separated list of the selected task numbers

        StringBuffer taskList = new StringBuffer("");

        // the way taskList works is that if there is a 1 and 9 then you have 1,9 and not 19.

        Vector listedTasks = new Vector();

        // Example: selections for tasks 1, 9 and 9 give "1,9". An empty selection writes "".
        for (I = 0; I < selectedVec.size(); I++)
        {
            MboRemote theOne1 = (MboRemote) selectedVec.elementAt(I);
            if (!listedTasks.contains(theOne1.getString("jptask")))
            {
                listedTasks.add(theOne1.getString("jptask"));
                // Only add each task number once.
                if (!taskList.toString().equals(""))
                {
                    taskList.append(",");
                }
                taskList.append(theOne1.getString("jptask"));
            }
        }

        theJobplanTask.setValue(relatedAttribute, taskList.toString(), MboConstants.NOACCESSCHECK);
        // Only a task not yet saved gets nestedjpnum locked. This keeps the both-null-or-both-set
        // pairing used by the filter above from being changed afterwards.
        if (theJobplanTask.toBeAdded())
        {
            theJobplanTask.setFieldFlag("nestedjpnum", MboConstants.READONLY, true);
        }
        for (I = 0; I < selectedVec.size(); I++)
        {
            MboRemote theOne2 = (MboRemote) selectedVec.elementAt(I);
            J = 0;
            // Loops until getMbo returns null. J advances in both branches, and only rows to be
            // added are locked.
            while (jpopSet.getMbo(J) != null)
            {
                if (jpopSet.getMbo(J).toBeAdded())
                {
                    if (jpopSet.getMbo(J).getString("jptask").equals(theOne2.getString("jptask")))
                    {
                        jpopSet.getMbo(J).setFieldFlag("nestedjpnum", MboConstants.READONLY, true);
                    }
                    J++;
                }
                else
                {
                    J++;
                }
            }
        }

        theTaskASBean.refreshTable();

        WebClientRuntime.sendEvent(clientSession, app.getCurrentPageId(), "dialogclose", null);

        return 1;
    }


}
