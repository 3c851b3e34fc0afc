/*
 * Carries an estimate version through its work. propagate pushes task types down to stations and
 * CUs. performCUEstimate rebuilds the PLUSDESTDETAIL rows and TOTALCOST, then marks the version
 * ESTIMATED. The acceptance methods hand the version to its owning request, which holds the
 * checks. Work order tasks are matched by DESCRIPTION, holding a task type or a station as taskKey
 * chooses, and getWOTask is shared by the task creators here and by PlusDEstDetail.copyToWorkPlan.
 * To copy into another request, duplicate needs setDestMboSet called first.
 */
package psdi.plusd.app.plusdcuest;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * A version of an estimate request. Its task type is pushed down to its stations and their CUs;
 * its estimate is one row per material, labor, tool and service row of the CU library versions
 * that its stations use, times the quantity of the CU on the station.
 */
public class PlusDEstVersion extends Mbo implements PlusDEstVersionRemote
{
	/**
	 * Destination set for duplicate; null means the version's own set. It stays on this object
	 * until set again.
	 */
	private MboSetRemote destSet;

	public PlusDEstVersion(MboSet ms)
	{
		super(ms);
	}

	/**
	 * The status changes only through the version's own actions.
	 */
	@Override
	public void init() throws MXException
	{
		super.init();
		// setStatus gets past this flag with NOACCESSCHECK.
		setFieldFlag("STATUS", READONLY, true);
	}

	/**
	 * A new version of a request takes the next number; a copy keeps the values it is given.
	 */
	@Override
	public void add() throws MXException, RemoteException
	{
		PlusDEstControl control = (PlusDEstControl) getOwner();
		// Without an owning request, no defaults are set either.
		if (control == null || control.isDuplicating())
		{
			return;
		}
		setValue("REQUESTNUM", control.getString("REQUESTNUM"), NOACCESSCHECK);
		// Numbers follow the highest in the set: with versions 1, 2 and 5, the new one is 6.
		setValue("ESTVERSION", (int) getThisMboSet().max("ESTVERSION") + 1, NOACCESSCHECK);
		setValue("STATUS", getTranslator().toExternalDefaultValue("PLUSDVRSNSTATUS", "NEW", this), NOACCESSCHECK);
		setValue("ESTIMATETYPE", getTranslator().toExternalDefaultValue("PLUSDESTTYPE", "DESIGN", this), NOACCESSCHECK);
		setValue("CHANGEDATE", MXServer.getMXServer().getDate(), NOACCESSCHECK);
	}

	private String internalStatus() throws MXException, RemoteException
	{
		// STATUS holds the external value of the PLUSDVRSNSTATUS domain; comparisons in this class
		// use the internal value.
		return getTranslator().toInternalString("PLUSDVRSNSTATUS", getString("STATUS"));
	}

	private void setStatus(String internal) throws MXException, RemoteException
	{
		// Writes the domain's external default for the internal value and stamps CHANGEDATE, so
		// every status move also dates the version.
		setValue("STATUS", getTranslator().toExternalDefaultValue("PLUSDVRSNSTATUS", internal, this), NOACCESSCHECK);
		setValue("CHANGEDATE", MXServer.getMXServer().getDate(), NOACCESSCHECK);
	}

	/**
	 * Pushes the version's task type to its stations, then each station's down to its CUs.
	 */
	public void propagate() throws MXException, RemoteException
	{
		MboSetRemote stations = getMboSet("PLUSDSTATIONREL");
		for (int i = 0; stations.getMbo(i) != null; i++)
		{
			PlusDStationRemote station = (PlusDStationRemote) stations.getMbo(i);
			// A version without a task type leaves its stations' task types as they are, but each
			// station still propagates its own.
			if (!isNull("TASKTYPE"))
			{
				station.setValue("TASKTYPE", getString("TASKTYPE"));
			}
			station.propagatestation();
		}
	}

	/**
	 * Accepts this version for the request, as the background acceptance does, and saves it.
	 */
	public void accept(PlusDEstControlRemote control) throws MXException, RemoteException
	{
		// No request or version checks run on this path, unlike acceptEstimate below; the request
		// set is saved at the end.
		control.setCurrentVersion(this);
		control.acceptEstimate();
		control.getThisMboSet().save();
	}

	/**
	 * Accepts this version after the request's checks; CUs that are not active stop it unless
	 * the user chose to bypass them.
	 */
	public void acceptEstimate() throws MXException, RemoteException
	{
		PlusDEstControlRemote control = (PlusDEstControlRemote) getOwner();
		// The request is prepared and told the version before any check, so a failing check throws
		// before the request's acceptEstimate runs.
		control.setAcceptanceObject();
		control.setCurrentVersion(this);
		control.validateRequestStatus();
		control.validateVersionStatus();
		control.validateVersion(getBoolean("BYPASSINACTIVECU"));
		control.acceptEstimate();
	}

	/**
	 * An accepted version, or one being accepted, is not estimated again.
	 */
	public void checkVersionStatusToEstimate(PlusDEstControlRemote control) throws MXException, RemoteException
	{
		// The request's status is checked before the version's own.
		control.validateRequestStatus();
		String status = internalStatus();
		if ("ACCEPTED".equals(status) || "ASYNC".equals(status))
		{
			throw new MXApplicationException("plusdcuest", "cannotestimate", new Object[] { getString("ESTVERSION"), getString("STATUS") });
		}
	}

	/**
	 * Makes the version's estimate rows anew and its total cost; the version is then estimated.
	 */
	public void performCUEstimate() throws MXException, RemoteException
	{
		MboSetRemote details = getMboSet("PLUSDESTDETAIL");
		// Old rows go first, so a repeat estimate replaces rows rather than adding to them, and
		// every new row starts uncopied with PROCESSCODE 0.
		details.deleteAll(NOACCESSCHECK);
		double total = 0;
		MboSetRemote stations = getMboSet("PLUSDSTATIONREL");
		for (int i = 0; stations.getMbo(i) != null; i++)
		{
			MboSetRemote stationCUs = stations.getMbo(i).getMboSet("PLUSDSTNDETAIL");
			for (int j = 0; stationCUs.getMbo(j) != null; j++)
			{
				MboRemote stationCU = stationCUs.getMbo(j);
				// A station CU with no CU version behind it adds no rows and no cost.
				MboRemote cu = stationCU.getMboSet("PLUSDCU").getMbo(0);
				for (int k = 0; cu != null && k < PlusDEstDetail.RESOURCES.length; k++)
				{
					String[] resource = PlusDEstDetail.RESOURCES[k];
					MboSetRemote rows = cu.getMboSet(resource[1]);
					for (int r = 0; rows.getMbo(r) != null; r++)
					{
						MboRemote row = rows.getMbo(r);
						MboRemote detail = details.addAtEnd();
						detail.setValue("REQUESTNUM", getString("REQUESTNUM"));
						detail.setValue("ESTVERSION", getInt("ESTVERSION"));
						detail.setValue("STATION", stationCU.getString("STATION"));
						detail.setValue("CUNAME", cu.getString("CUNAME"));
						detail.setValue("CUVERSION", cu.getInt("CUVERSION"));
						detail.setValue("TASKTYPE", stationCU.getString("TASKTYPE"));
						detail.setValue("RECORDTYPE", resource[0]);
						detail.setValue(resource[2], row.getString(resource[2]));
						// Quantity is the library quantity times the CU's quantity on the station.
						// For example, 2 per CU on a station holding 3 gives 6, and at a unit cost
						// of 5.0 that is a LINECOST of 30.0 added to the total.
						double quantity = row.getDouble("QUANTITY") * stationCU.getDouble("QUANTITY");
						detail.setValue("QUANTITY", quantity);
						// For labor and tools, the library RATE is stored as UNITCOST.
						detail.setValue("UNITCOST", row.getDouble(resource[3]));
						detail.setValue("LINECOST", quantity * row.getDouble(resource[3]));
						detail.setValue("PROCESSCODE", 0);
						total += quantity * row.getDouble(resource[3]);
					}
				}
			}
		}
		setValue("TOTALCOST", total, NOACCESSCHECK);
		setStatus("ESTIMATED");
	}

	/**
	 * Runs the estimate of the version of the unique id apart from the user's screen, saves it,
	 * and tells the address given by e-mail how it went.
	 */
	public void performCUEstimateInBackground(final String toEmail, final long versionUniqueId) throws MXException, RemoteException
	{
		// The mail body is taken from this object at call time; the estimate itself runs on the
		// version found by versionUniqueId.
		final String text = getString("REQUESTNUM") + " " + getString("ESTVERSION");
		final UserInfo user = getUserInfo();
		// The thread reads the version into a set of its own, opened with the caller's UserInfo,
		// apart from the caller's sets.
		new Thread(new Runnable()
		{
			public void run()
			{
				// A message key marks success; on failure the exception's message takes its place,
				// and the mail goes out either way.
				String subject = "plusdcuest#EstCompleteSuccess";
				try
				{
					MboSetRemote versions = MXServer.getMXServer().getMboSet("PLUSDESTVERSION", user);
					((PlusDEstVersionRemote) versions.getMboForUniqueId(versionUniqueId)).performCUEstimate();
					// Saving the new set writes the rows, total and status that performCUEstimate
					// made.
					versions.save();
				}
				catch (MXException | RemoteException e)
				{
					subject = e.getMessage();
				}
				MXServer.getMXServer().sendEMail(toEmail, user.getEmail(), subject, text);
			}
		}).start();
	}

	public boolean useTasksByType() throws MXException, RemoteException
	{
		// Decides whether taskKey uses TASKTYPE or STATION.
		return getBoolean("TASKSBYTYPE");
	}

	public void setToQuote() throws MXException, RemoteException
	{
		// Goes through setStatus, so CHANGEDATE moves too.
		setStatus("QUOTED");
	}

	/**
	 * The set that duplicate copies this version into; without one, its own set.
	 */
	public void setDestMboSet(MboSetRemote destSet) throws MXException, RemoteException
	{
		this.destSet = destSet;
	}

	/**
	 * A new version of the number given, in the request of the destination set, with this
	 * version's values; with the request's cascade copy on, its stations are copied along.
	 */
	public MboRemote duplicate(int newVersionNum) throws MXException, RemoteException
	{
		// The copy belongs to the owner of the destination set and takes that owner's REQUESTNUM;
		// the owner must be a PlusDEstControl.
		MboSetRemote target = destSet != null ? destSet : getThisMboSet();
		PlusDEstControl control = (PlusDEstControl) target.getOwner();
		MboRemote copy = copy(target);
		copy.setValue("REQUESTNUM", control.getString("REQUESTNUM"), NOACCESSCHECK);
		copy.setValue("ESTVERSION", newVersionNum, NOACCESSCHECK);
		// The copy starts with the bypass and error flags cleared and status NEW, whatever the
		// source had.
		copy.setValue("BYPASSINACTIVECU", false, NOACCESSCHECK);
		copy.setValue("ERRORFLAG", false, NOACCESSCHECK);
		((PlusDEstVersion) copy).setStatus("NEW");
		if (control.isCascadeCopy())
		{
			MboSetRemote stations = getMboSet("PLUSDSTATIONREL");
			// Stations are read from this version and copied under their own names into the copy's
			// stations, with their parameters and CUs.
			for (int i = 0; stations.getMbo(i) != null; i++)
			{
				((PlusDStation) stations.getMbo(i)).copyInto(copy.getMboSet("PLUSDSTATIONREL"), stations.getMbo(i).getString("STATION"));
			}
		}
		return copy;
	}

	/**
	 * Whether a station of the version uses a CU version that is missing or not active.
	 */
	boolean hasNonActiveCUs() throws MXException, RemoteException
	{
		// Stops at the first missing or non-active CU; status is compared on its internal
		// PLUSDCUSTATUS value.
		MboSetRemote stations = getMboSet("PLUSDSTATIONREL");
		for (int i = 0; stations.getMbo(i) != null; i++)
		{
			MboSetRemote stationCUs = stations.getMbo(i).getMboSet("PLUSDSTNDETAIL");
			for (int j = 0; stationCUs.getMbo(j) != null; j++)
			{
				MboRemote cu = stationCUs.getMbo(j).getMboSet("PLUSDCU").getMbo(0);
				if (cu == null || !"ACTIVE".equals(getTranslator().toInternalString("PLUSDCUSTATUS", cu.getString("STATUS"))))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * One task on the request's master work order for each task type (with tasks by type) or
	 * station of the version's rows not copied yet, unless the work order has it already.
	 */
	public void createWOTasks(PlusDEstControlRemote control) throws MXException, RemoteException
	{
		MboRemote wo = control.getWO(control.getString("MASTERWONUM"), control.getString("SITEID"), -1);
		MboSetRemote details = getMboSet("PLUSDESTDETAIL");
		for (int i = 0; details.getMbo(i) != null; i++)
		{
			MboRemote detail = details.getMbo(i);
			// Rows already copied, or without a value for the key, need no task.
			if (detail.getInt("PROCESSCODE") == 0 && !detail.isNull(taskKey()))
			{
				getWOTask(wo, detail.getString(taskKey()), true);
			}
		}
		// getWOTask only adds tasks to the set; saving the work order set here writes them.
		wo.getThisMboSet().save();
	}

	/**
	 * What a task of the work order stands for: a task type with tasks by type, else a station.
	 */
	String taskKey() throws MXException, RemoteException
	{
		return useTasksByType() ? "TASKTYPE" : "STATION";
	}

	/**
	 * The task of the work order for the task type or station, added when there is none and one
	 * is wanted.
	 */
	MboRemote getWOTask(MboRemote wo, String key, boolean create) throws MXException, RemoteException
	{
		MboSetRemote tasks = wo.getMboSet("PLUSDWOTASKS");
		for (int i = 0; tasks.getMbo(i) != null; i++)
		{
			// Tasks match on DESCRIPTION, which holds the key when a task is added below; the
			// first match is returned.
			if (tasks.getMbo(i).getString("DESCRIPTION").equals(key))
			{
				return tasks.getMbo(i);
			}
		}
		if (!create)
		{
			return null;
		}
		// Task ids go up by 10 from the highest: with tasks 10 and 20 the new one is 30, and work
		// order 1001 gets task 1001-30.
		int taskId = (int) tasks.max("TASKID") + 10;
		MboRemote task = tasks.addAtEnd();
		task.setValue("WONUM", wo.getString("WONUM") + "-" + taskId, NOACCESSCHECK);
		task.setValue("PARENT", wo.getString("WONUM"), NOACCESSCHECK);
		task.setValue("ISTASK", true, NOACCESSCHECK);
		task.setValue("TASKID", taskId, NOACCESSCHECK);
		task.setValue("DESCRIPTION", key, NOACCESSCHECK);
		return task;
	}

	/**
	 * One task on the master work order for each task type of the organization that is created
	 * on every work order, unless the work order has it already.
	 */
	public void createWOTasksForAutoCreateTasks(PlusDEstControlRemote control) throws MXException, RemoteException
	{
		MboRemote wo = control.getWO(control.getString("MASTERWONUM"), control.getString("SITEID"), -1);
		MboSetRemote taskTypes = getMboSet("PLUSDAUTOTASKTYPE");
		for (int i = 0; taskTypes.getMbo(i) != null; i++)
		{
			getWOTask(wo, taskTypes.getMbo(i).getString("TASKTYPE"), true);
		}
		// Saves the work order set so the added tasks are written.
		wo.getThisMboSet().save();
	}
}
