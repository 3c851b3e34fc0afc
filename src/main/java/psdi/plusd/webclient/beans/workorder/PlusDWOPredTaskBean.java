/*
 * Builds the candidate list for a multiselect predecessor dialog and writes the user's choice back
 * to the task's relations. getMboSetRemote empties WOTASKLOOKUP, fills it from PLUSDSHOWTASKS and
 * PLUSDPREREQUISITES, drops the current task and its successors, and preselects tasks already
 * named as predecessors in WOTASKRELATION. selectPredWos then brings WOTASKRELATION in line with
 * the selection by deleting, undeleting or adding rows. It also writes the selected ids as a comma
 * list to the button's data attribute, refreshes the bean named by the button's datasrc and closes
 * the dialog.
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
import psdi.webclient.beans.workorder.WOPredTaskBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.runtime.WebClientRuntime;

public class PlusDWOPredTaskBean extends WOPredTaskBean
{

    public PlusDWOPredTaskBean()
    {
    }

    public MboSetRemote getMboSetRemote()
        throws MXException, RemoteException
    {
        // tmpmbo is the parent bean's current row, whose relations are edited; taskMbo is the app
        // bean's record, which owns the sets used to build the list.
        MboRemote tmpmbo = parent.getMbo();
        DataBean taskBean = app.getAppBean();
        MboRemote taskMbo = taskBean.getMbo();
        MboSetRemote relatedSet = taskMbo.getMboSet("PLUSDSHOWTASKS");
        MboSetRemote previousSetManual = taskMbo.getMboSet("PLUSDPREREQUISITES");
        MboSetRemote existingSet = taskMbo.getMboSet("WOTASKLOOKUP");
        WORemote task = (WORemote)taskBean.getMbo();
        task.clearSkipCopyFields();
        // Empties the lookup set first, going backward so each removal leaves the rows still to
        // visit in place; any rows left from an earlier call would otherwise stay alongside the
        // copies.
        for(int i = existingSet.count() - 1; i > -1; i--)
            existingSet.remove(i);

        relatedSet.copy(existingSet);
        previousSetManual.copy(existingSet);
        int setCount;
        // True only when the set has rows and its metadata defines reltype; the assignment also
        // stores the count used by the loop below.
        boolean resetRelType = (setCount = existingSet.count()) > 0 && existingSet.getMboSetInfo().getAttribute("reltype") != null;
        // Backward pass that drops the current task, which cannot be its own predecessor, and sets
        // reltype on every other row back to the attribute's default value.
        for(int i = setCount - 1; i > -1; i--)
            if(existingSet.getMbo(i).getInt("taskid") == tmpmbo.getInt("taskid"))
                existingSet.remove(i);
            else
            if(resetRelType)
            {
                MboRemote mbo = existingSet.getMbo(i);
                mbo.setValue("reltype", ((Mbo)mbo).getMboValue("reltype").getDefault());
            }

        MboSetRemote relSet = tmpmbo.getMboSet("PLUSDWOTASKRELATION");
        setCount = relSet.count();
        // For relations whose predecessor is this same task, their successor is removed from the
        // list.
        for(int i = setCount - 1; i > -1; i--)
            if(relSet.getMbo(i).getInt("predtaskid") == tmpmbo.getInt("taskid"))
            {
                for(int j = 0; j < existingSet.count(); j++)
                    if(existingSet.getMbo(j).getInt("taskid") == relSet.getMbo(i).getInt("taskid"))
                        existingSet.remove(j);

            }

        // Preselects rows named as predecessors by the current task's relations; a relation marked
        // for deletion ends its inner loop at once, and the loop otherwise runs until getMbo
        // returns null past the last row.
        relSet = tmpmbo.getMboSet("WOTASKRELATION");
        setCount = relSet.count();
        for(int i = 0; i < setCount; i++)
        {
            MboRemote rel = relSet.getMbo(i);
            for(int j = 0; !rel.toBeDeleted() && existingSet.getMbo(j) != null; j++)
                if(existingSet.getMbo(j).getString("taskid").equals(rel.getString("predtaskid")))
                    existingSet.getMbo(j).select();

        }

        return existingSet;
    }

    public int selectPredWos()
        throws MXException, RemoteException
    {
        ControlInstance button = creatingEvent.getSourceControlInstance();
        String attributeToUpdate = button.getProperty("dataattribute");
        String datasrc = button.getProperty("datasrc");
        DataBean taskBean = app.getDataBean(datasrc);
        DataBean parentBean = app.getAppBean();
        MboRemote tmpmbo = parent.getMbo();
        MboRemote nextMbo = null;
        // Used only to look up the wonum, parent and taskid of a selected task that has no
        // relation yet.
        MboSetRemote existingSet = parentBean.getMbo().getMboSet("SHOWTASKS");
        MboSetRemote selColl = getMboSet();
        Vector vecSelected = selColl.getSelection();
        MboSetRemote relSet = tmpmbo.getMboSet("WOTASKRELATION");
        int setCount = relSet.count();
        boolean found = false;
        boolean loopFinished = false;
        // First pass marks deleted each relation whose predecessor is not selected; with relations
        // to tasks 10 and 20 and only 20 selected, the relation to 10 is deleted.
        for(int i = 0; i < setCount; i++)
        {
            boolean foundSelected = false;
            for(int j = 0; j < vecSelected.size(); j++)
            {
                MboRemote sel = (MboRemote)vecSelected.elementAt(j);
                if(tmpmbo.getBoolean("istask"))
                {
                    if(!sel.getString("taskid").equals(relSet.getMbo(i).getString("predtaskid")))
                        continue;
                    foundSelected = true;
                    break;
                }
                if(!sel.getString("wonum").equals(relSet.getMbo(i).getString("predwonum")))
                    continue;
                foundSelected = true;
                break;
            }

            if(!foundSelected)
                relSet.getMbo(i).delete();
        }

        for(int i = 0; i < vecSelected.size(); i++)
        {
            MboRemote sel = (MboRemote)vecSelected.elementAt(i);
            boolean foundSelected = false;
            // Recounted for each selection because rows added for earlier selections belong to the
            // set too.
            setCount = relSet.count();
            int j = 0;
            do
            {
                if(j >= setCount)
                    break;
                // Tasks match on taskid, work orders on wonum, as in the first pass.
                if(tmpmbo.getBoolean("istask") ? relSet.getMbo(j).getString("predtaskid").equals(sel.getString("taskid")) : relSet.getMbo(j).getString("predwonum").equals(sel.getString("wonum")))
                {
                    foundSelected = true;
                    // A row the first pass marked deleted can match again here and is restored
                    // rather than added twice.
                    if(relSet.getMbo(j).toBeDeleted())
                        relSet.getMbo(j).undelete();
                    break;
                }
                j++;
            } while(true);
            if(!foundSelected)
            {
                String foundPredRef = null;
                String foundPredWo = null;
                String foundPredTask = null;
                // When the selected taskid is not in SHOWTASKS, the three values stay null when
                // passed to setValue.
                for(int k = 0; k < existingSet.count(); k++)
                    if(sel.getString("taskid").equals(existingSet.getMbo(k).getString("taskid")))
                    {
                        foundPredRef = existingSet.getMbo(k).getString("wonum");
                        foundPredWo = existingSet.getMbo(k).getString("parent");
                        foundPredTask = existingSet.getMbo(k).getString("taskid");
                        break;
                    }

                // add makes the new row current, so the setValue calls on the set fill that row.
                relSet.add();
                if(tmpmbo.getBoolean("istask"))
                {
                    // For tasks the values skip access checks, validation and actions; the work
                    // order branch uses plain setValue, so its validation runs.
                    relSet.setValue("predrefwonum", foundPredRef, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                    relSet.setValue("predwonum", foundPredWo, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                    relSet.setValue("predtaskid", foundPredTask, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                } else
                {
                    relSet.setValue("predrefwonum", sel.getString("wonum"));
                    relSet.setValue("predwonum", sel.getString("wonum"));
                }
            }
        }

        // Joins the selected ids in selection order, tasks by taskid and work orders by wonum;
        // tasks 10 and 30 give "10,30", and an empty selection gives "".
        StringBuffer newStr = new StringBuffer("");
        for(int i = 0; i < vecSelected.size(); i++)
        {
            MboRemote sel = (MboRemote)vecSelected.elementAt(i);
            if(!newStr.toString().equals(""))
                newStr.append(",");
            if(tmpmbo.getBoolean("istask"))
                newStr.append(sel.getString("taskid"));
            else
                newStr.append(sel.getString("wonum"));
        }

        // The list replaces the attribute named by the button, then the datasrc bean's table is
        // refreshed and the dialog is closed.
        tmpmbo.setValue(attributeToUpdate, newStr.toString(), MboConstants.NOACCESSCHECK);
        taskBean.refreshTable();
        WebClientRuntime.sendEvent(clientSession, app.getCurrentPageId(), "dialogclose", null);
        return 1;
    }
}
