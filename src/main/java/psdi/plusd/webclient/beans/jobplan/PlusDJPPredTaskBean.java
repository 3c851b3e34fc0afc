/*
 * Builds the predecessor pick list for a job plan task and saves the user's choice as task
 * relations. getMboSetRemote refills the owner's JPTASKLOOKUP set from PLUSDJOBTASK and
 * PLUSDPREREQ. It drops the current task, tasks that already follow it and tasks on the other side
 * of the nestedjpnum split, then preselects its existing predecessors. selectPredecessorTasks
 * deletes relations whose predecessor was deselected, restores or adds one per selected task, and
 * writes the selected jptask values as a comma list to the control's attribute.
 */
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

public class PlusDJPPredTaskBean extends MultiselectDataBean
{

	protected MboSetRemote getMboSetRemote() throws MXException, RemoteException
	{

		MboSetRemote jobTaskSet;
		MboRemote taskMbo, parentMbo;
		parentMbo = parent.getMbo();
		taskMbo = parentMbo.getOwner();

		jobTaskSet = taskMbo.getMboSet("JPTASKLOOKUP");

		// Emptying JPTASKLOOKUP first keeps rows from an earlier opening out of the list, and
		// removing from the end keeps the remaining indexes valid.
		for (int i = jobTaskSet.count() - 1; i > -1; i--)
		{
			jobTaskSet.remove(i);
		}

		MboSetRemote plusdJobTaskSet = taskMbo.getMboSet("PLUSDJOBTASK");

		MboSetRemote prereqTaskSet;

		prereqTaskSet = taskMbo.getMboSet("PLUSDPREREQ");
		// The lookup takes in the PLUSDJOBTASK rows and then the PLUSDPREREQ rows of the owning
		// record.
		plusdJobTaskSet.copy(jobTaskSet);
		prereqTaskSet.copy(jobTaskSet);

		MboSetRemote relationSet = taskMbo.getMboSet("JPTASKRELATION");
		for (MboRemote jpTaskRelationMbo = relationSet.moveFirst(); jpTaskRelationMbo != null; jpTaskRelationMbo = relationSet.moveNext())
		{
			// A relation whose predjptask is the current task names a successor, and a null orgid
			// or siteid on the relation matches any value.
			if (jpTaskRelationMbo.getInt("predjptask") == parentMbo.getInt("jptask")
					&& (jpTaskRelationMbo.isNull("orgid") || jpTaskRelationMbo.getString("orgid").equals(parentMbo.getString("orgid")))
					&& (jpTaskRelationMbo.isNull("siteid") || jpTaskRelationMbo.getString("siteid").equals(parentMbo.getString("siteid"))))
			{
				// Drop tasks that already follow the current task
				for (int i = jobTaskSet.count() - 1; i >= 0; i--)
				{
					MboRemote remoteMbo = jobTaskSet.getMbo(i);
					if (remoteMbo.getInt("jptask") == jpTaskRelationMbo.getInt("jptask")
							&& (remoteMbo.isNull("orgid") || remoteMbo.getString("orgid").equals(jpTaskRelationMbo.getString("orgid")))
							&& (remoteMbo.isNull("siteid") || remoteMbo.getString("siteid").equals(jpTaskRelationMbo.getString("siteid"))))
					{
						// If a successor were offered as a predecessor, the two tasks could be
						// linked both ways.
						jobTaskSet.remove(remoteMbo);
					}
				}
			}
		}

		// Remove the current task, and any task whose nestedjpnum presence differs from the current task's,
		// so that tasks of different job plans are not mixed.
		for (int i = jobTaskSet.count() - 1; i > -1; i--)
		{
			// Stepping backwards keeps indexes valid while rows are removed: with the current task
			// at row 2 of 5, removing it still leaves rows 1 and 0 to visit.
			if ((jobTaskSet.getMbo(i)).getInt("jptask") == parentMbo.getInt("jptask"))
			{
				jobTaskSet.remove(i);
			}

			else if((jobTaskSet.getMbo(i).isNull("nestedjpnum")) && !parentMbo.isNull("nestedjpnum"))
			{
				jobTaskSet.remove(i);
			}
			else if(!(jobTaskSet.getMbo(i).isNull("nestedjpnum")) && (parentMbo.isNull("nestedjpnum")))
			{
				jobTaskSet.remove(i);
			}
			
			
		}

		MboSetRemote relationSet2 = taskMbo.getMboSet("JPTASKRELATION");
		for (int i = 0, relationCount = relationSet2.count(); i < relationCount; i++)
		{
			MboRemote relationMbo = relationSet2.getMbo(i);
			boolean sameTask = false;
			boolean sameOrg = false;
			boolean sameSite = false;

			if (relationMbo.getString("jptask").equals(parentMbo.getString("jptask")))
			{
				sameTask = true;
			}

			// Unlike the earlier filter, a null orgid here matches only a null orgid on the
			// current task, and two values match only when equal. siteid below follows the same
			// rule.
			if ((relationMbo.isNull("orgid") && parentMbo.isNull("orgid")) || ((!relationMbo.isNull("orgid")) && (!parentMbo.isNull("orgid")) && relationMbo.getString("orgid").equals(parentMbo.getString("orgid"))))
			{

				sameOrg = true;
			}

			if ((relationMbo.isNull("siteid") && parentMbo.isNull("siteid")) || ((!relationMbo.isNull("siteid")) && (!parentMbo.isNull("siteid")) && relationMbo.getString("siteid").equals(parentMbo.getString("siteid"))))
			{

				sameSite = true;
			}

			// Relations marked for deletion are skipped, so a predecessor removed in an earlier
			// save shows as unselected.
			if (sameTask && sameOrg && sameSite && !relationMbo.toBeDeleted())
			{
				// getMbo returns null past the last loaded row, which ends the walk. Every row
				// whose jptask equals the relation's predjptask gets selected.
				for (int j = 0; jobTaskSet.getMbo(j) != null; j++)
				{
					if (jobTaskSet.getMbo(j).getString("jptask").equals(relationMbo.getString("predjptask")))
					{
						jobTaskSet.getMbo(j).select();
					}
				}
			}
		}

		jobTaskSet.setOrderBy("jptask, siteid, orgid asc");

		return jobTaskSet;
	}
	


	
	public int selectPredecessorTasks() throws MXException, RemoteException
	{
		// The attribute to fill and the data source to refresh come from properties of the control
		// that fired the event.
		ControlInstance ci = creatingEvent.getSourceControlInstance();
		String dataAttribute = ci.getProperty("dataattribute");
		String dataSource = ci.getProperty("datasrc");
		DataBean appBean = app.getAppBean();
		DataBean dbPredec = app.getDataBean(dataSource);
		// JOBTASK here and JPTASKRELATION below come from the application's main record, not from
		// the lookup's owner.
		MboSetRemote jobTaskSet = appBean.getMbo().getMboSet("JOBTASK");

		Vector predecessorTaskVector = this.getMboSet().getSelection();

		boolean stillSelected;

		MboSetRemote relationSet = appBean.getMbo().getMboSet("JPTASKRELATION");
		MboRemote currentRelMbo, parentTaskMbo;
		parentTaskMbo = parent.getMbo();
		// relationCount is read once, since delete only marks a row and the count and indexes stay
		// the same during the walk.
		for (int i = 0, relationCount = relationSet.count(); i < relationCount; i++)
		{
			currentRelMbo = relationSet.getMbo(i);

			boolean sameTask = false;
			boolean sameOrg = false;
			boolean sameSite = false;
			if (currentRelMbo.getString("jptask").equals(parentTaskMbo.getString("jptask")))
			{
				sameTask = true;
			}

			if ((currentRelMbo.isNull("orgid") && parentTaskMbo.isNull("orgid")) || ((!currentRelMbo.isNull("orgid")) && (!parentTaskMbo.isNull("orgid")) && currentRelMbo.getString("orgid").equals(parentTaskMbo.getString("orgid"))))
			{

				sameOrg = true;
			}

			if ((currentRelMbo.isNull("siteid") && parentTaskMbo.isNull("siteid")) || ((!currentRelMbo.isNull("siteid")) && (!parentTaskMbo.isNull("siteid")) && currentRelMbo.getString("siteid").equals(parentTaskMbo.getString("siteid"))))
			{

				sameSite = true;
			}

			// A relation of the current task whose predecessor is not among the selected rows is
			// marked deleted. With predecessors 10 and 20 and only 20 selected, the relation to 10
			// is deleted.
			if (sameTask && sameOrg && sameSite)
			{
				stillSelected = false;
				for (int j = 0; j < predecessorTaskVector.size(); j++)
				{
					MboRemote predecessorTaskMbo = (MboRemote) predecessorTaskVector.elementAt(j);
					if (predecessorTaskMbo.getString("jptask").equals(relationSet.getMbo(i).getString("predjptask")))
					{
						stillSelected = true;
						break;
					}
				}
				if (!stillSelected)
				{
					currentRelMbo.delete();
				}
			}
		}

		MboRemote selectedTask;
		MboRemote newRelation;
		// This holds each jptask that already has a relation, so a jptask selected twice yields at
		// most one new relation.
		Vector handledTasks = new Vector();
		for (int j = 0; j < predecessorTaskVector.size(); j++)
		{
			selectedTask = (MboRemote) predecessorTaskVector.elementAt(j);

			boolean relExists = false;

			for (int k = 0, relnCount = relationSet.count(); k < relnCount; k++)
			{
				// Matching here uses jptask and predjptask only, without orgid or siteid.
				if ((relationSet.getMbo(k).getString("jptask").equals(parentTaskMbo.getString("jptask"))) && (relationSet.getMbo(k).getString("predjptask").equals(selectedTask.getString("jptask"))))
				{
					// A relation marked for deletion by an earlier OK is restored rather than added again.
					if (relationSet.getMbo(k).toBeDeleted())
					{
						relationSet.getMbo(k).undelete();
					}
					handledTasks.add(selectedTask.getString("jptask"));
					relExists = true;
					break;
				}
			}

			if (relExists == false)
			{
				if (!handledTasks.contains(selectedTask.getString("jptask")))
				{
					handledTasks.add(selectedTask.getString("jptask"));
					newRelation = relationSet.add();
					// orgid and siteid are copied from the current task with access checks skipped
					// as well.
					newRelation.setValue("orgid", parentTaskMbo.getString("orgid"), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
					newRelation.setValue("siteid", parentTaskMbo.getString("siteid"), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
					newRelation.setValue("jptask", parentTaskMbo.getString("jptask"), MboConstants.NOVALIDATION_AND_NOACTION);
					newRelation.setValue("predjptask", selectedTask.getString("jptask"), MboConstants.NOVALIDATION_AND_NOACTION);
				}
			}
		}

		// Build a comma-separated list of the selected tasks for the target attribute
		StringBuffer sb = new StringBuffer("");
		Vector listedTasks = new Vector();
		for (int i = 0; i < predecessorTaskVector.size(); i++)
		{
			selectedTask = (MboRemote) predecessorTaskVector.elementAt(i);
			if (!listedTasks.contains(selectedTask.getString("jptask")))
			{
				listedTasks.add(selectedTask.getString("jptask"));
				// Selected tasks 10, 20, 10 give "10,20", kept in first-selected order.
				if (!sb.toString().equals(""))
				{
					sb.append(",");
				}
				sb.append(selectedTask.getString("jptask"));
			}
		}
		parentTaskMbo.setValue(dataAttribute, sb.toString(), MboConstants.NOACCESSCHECK);
		// Set the nestedjpnum field of parent Task non-editable .
		if (parentTaskMbo.toBeAdded())
		{
			parentTaskMbo.setFieldFlag("nestedjpnum", MboConstants.READONLY, true);
		}

		// Set the nestedjpnum field of newly added selected Tasks non-editable .
		for (int i = 0; i < predecessorTaskVector.size(); i++)
		{
			selectedTask = (MboRemote) predecessorTaskVector.elementAt(i);
			int j = 0;
			while (jobTaskSet.getMbo(j) != null)
			{

				if (jobTaskSet.getMbo(j).toBeAdded())
				{
					if (jobTaskSet.getMbo(j).getString("jptask").equals(selectedTask.getString("jptask")))
					{
						jobTaskSet.getMbo(j).setFieldFlag("nestedjpnum", MboConstants.READONLY, true);
					}
				}
				j++;

			}
		}
		dbPredec.refreshTable();
		WebClientRuntime.sendEvent(clientSession, app.getCurrentPageId(), "dialogclose", null);
		return 1;
	}
}
