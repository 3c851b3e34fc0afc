/*
 * Builds the candidate list for a multiselect successor dialog and saves the choice as relations
 * in which the current record is the predecessor. getMboSetRemote empties WOTASKLOOKUP and fills
 * it from SHOWTASKS. It then drops the current task and its predecessors from WOTASKRELATION,
 * preselects tasks already recorded as successors in PLUSDWOTASKRELATION and orders the result by
 * taskid. selectSuccWos brings PLUSDWOTASKRELATION in line with the selection by deleting,
 * undeleting or adding rows. It also writes the selected ids as a comma list to the button's
 * attribute, refreshes the datasrc bean and closes the dialog.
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

public class PlusDWOSuccTaskBean extends MultiselectDataBean
{

    public PlusDWOSuccTaskBean()
    {
    }

    public MboSetRemote getMboSetRemote()
        throws MXException, RemoteException
    {
        MboRemote tmpmbo = parent.getMbo();
        DataBean taskBean = app.getAppBean();
        MboRemote taskMbo = taskBean.getMbo();
        Object dataBeanSet = null;
        Object previousSet = null;
        MboSetRemote relatedSet = taskMbo.getMboSet("SHOWTASKS");
        MboSetRemote existingSet = taskMbo.getMboSet("WOTASKLOOKUP");
        WORemote task = (WORemote)taskBean.getMbo();
        task.clearSkipCopyFields();
        // Empties the lookup set backward so removals do not shift rows still to visit; leftovers
        // from an earlier call would otherwise sit beside the new copies.
        for(int i = existingSet.count() - 1; i > -1; i--)
            existingSet.remove(i);

        relatedSet.copy(existingSet);
        int setCount = existingSet.count();
        // Removes the current task itself, which cannot be its own successor.
        for(int i = setCount - 1; i > -1; i--)
            if(existingSet.getMbo(i).getInt("taskid") == tmpmbo.getInt("taskid"))
                existingSet.remove(i);

        // For each relation where the current task is the successor, its predecessor leaves the
        // list; with a relation taskid 20, predtaskid 10 and current task 20, task 10 is removed.
        MboSetRemote relSet = tmpmbo.getMboSet("WOTASKRELATION");
        setCount = relSet.count();
        for(int i = setCount - 1; i > -1; i--)
            if(relSet.getMbo(i).getInt("taskid") == tmpmbo.getInt("taskid"))
            {
                for(int j = 0; j < existingSet.count(); j++)
                    if(existingSet.getMbo(j).getInt("taskid") == relSet.getMbo(i).getInt("predtaskid"))
                        existingSet.remove(j);

            }

        MboSetRemote plusdRelSet = tmpmbo.getMboSet("PLUSDWOTASKRELATION");
        setCount = plusdRelSet.count();
        for(int i = 0; i < setCount; i++)
        {
            MboRemote rel = plusdRelSet.getMbo(i);
            // Relations marked for deletion are not preselected. Stops when getMbo returns null
            // past the last row.
            for(int j = 0; !rel.toBeDeleted() && existingSet.getMbo(j) != null; j++)
                if(existingSet.getMbo(j).getString("taskid").equals(rel.getString("taskid")))
                    existingSet.getMbo(j).select();

        }

        // Orders the returned set by taskid.
        existingSet.setOrderBy("taskid");
        return existingSet;
    }

    public int selectSuccWos()
        throws MXException, RemoteException
    {
        ControlInstance button = creatingEvent.getSourceControlInstance();
        String attributeToUpdate = button.getProperty("dataattribute");
        String datasrc = button.getProperty("datasrc");
        DataBean taskBean = app.getDataBean(datasrc);
        DataBean parentBean = app.getAppBean();
        MboRemote tmpmbo = parent.getMbo();
        MboRemote nextMbo = null;
        // Used only to look up the wonum and taskid of a selected task that has no relation yet.
        MboSetRemote existingSet = parentBean.getMbo().getMboSet("SHOWTASKS");
        MboSetRemote selColl = getMboSet();
        Vector vecSelected = selColl.getSelection();
        // Here the selected tasks sit on the successor side of each relation (taskid, wonum),
        // while the current record fills the predecessor fields.
        MboSetRemote relSet = tmpmbo.getMboSet("PLUSDWOTASKRELATION");
        int setCount = relSet.count();
        boolean found = false;
        boolean loopFinished = false;
        // First pass marks deleted each relation whose successor is not selected, comparing taskid
        // for tasks and wonum for work orders.
        for(int i = 0; i < setCount; i++)
        {
            boolean foundSelected = false;
            for(int j = 0; j < vecSelected.size(); j++)
            {
                MboRemote sel = (MboRemote)vecSelected.elementAt(j);
                if(tmpmbo.getBoolean("istask"))
                {
                    if(!sel.getString("taskid").equals(relSet.getMbo(i).getString("taskid")))
                        continue;
                    foundSelected = true;
                    break;
                }
                if(!sel.getString("wonum").equals(relSet.getMbo(i).getString("wonum")))
                    continue;
                foundSelected = true;
                break;
            }

            if(!foundSelected)
                relSet.getMbo(i).delete();
        }

        // Second pass: adds a relation for each selected task that has none. A row already present
        // is kept, and restored if it is marked for deletion.
        for(int i = 0; i < vecSelected.size(); i++)
        {
            MboRemote sel = (MboRemote)vecSelected.elementAt(i);
            boolean foundSelected = false;
            setCount = relSet.count();
            for(int j = 0; j < setCount; j++)
            {
                // Unlike the first pass, this match uses taskid whether or not the current record
                // is a task.
                if(!relSet.getMbo(j).getString("taskid").equals(sel.getString("taskid")))
                    continue;
                foundSelected = true;
                if(relSet.getMbo(j).toBeDeleted())
                    relSet.getMbo(j).undelete();
                break;
            }

            if(!foundSelected)
            {
                String foundSuccRef = null;
                String foundSuccTask = null;
                // If the selected taskid is not in SHOWTASKS, the successor values stay null when
                // set on the new row.
                for(int j = 0; j < existingSet.count(); j++)
                    if(sel.getString("taskid").equals(existingSet.getMbo(j).getString("taskid")))
                    {
                        foundSuccRef = existingSet.getMbo(j).getString("wonum");
                        foundSuccTask = existingSet.getMbo(j).getString("taskid");
                        break;
                    }

                // The new row becomes current; for tasks predwonum takes the current record's
                // parent and predtaskid its taskid, while for work orders both predecessor wonum
                // fields take its wonum with validation left on.
                relSet.add();
                relSet.setValue("wonum", foundSuccRef, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                relSet.setValue("taskid", foundSuccTask, MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                if(tmpmbo.getBoolean("istask"))
                {
                    relSet.setValue("predrefwonum", tmpmbo.getString("wonum"), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                    relSet.setValue("predwonum", tmpmbo.getString("parent"), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                    relSet.setValue("predtaskid", tmpmbo.getString("taskid"), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
                } else
                {
                    relSet.setValue("predrefwonum", tmpmbo.getString("wonum"));
                    relSet.setValue("predwonum", tmpmbo.getString("wonum"));
                }
            }
        }

        // Joins the selected ids in selection order, for example "20,40"; an empty selection
        // yields "".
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

        // Overwrites the button's attribute with the list, refreshes the datasrc bean's table and
        // closes the dialog.
        tmpmbo.setValue(attributeToUpdate, newStr.toString(), MboConstants.NOACCESSCHECK);
        taskBean.refreshTable();
        WebClientRuntime.sendEvent(clientSession, app.getCurrentPageId(), "dialogclose", null);
        return 1;
    }
}
