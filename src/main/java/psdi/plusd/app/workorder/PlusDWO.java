/*
 * Work order subclass that marks a newly added child task as a prerequisite when its owning work
 * order has raised a one-shot flag. A caller sets the flag through setPrereqFlag on the owner
 * before adding the task, and add clears it once used, so only the next task added is marked. It
 * also offers two lookups through named relationships: a check that PLUSDESTCONTROL has rows, and
 * the first WPEDITSETTING row.
 */
package psdi.plusd.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.pluss.app.workorder.PlusSWO;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * A work order of the utility add-on.
 */
public class PlusDWO extends PlusSWO implements PlusDWORemote
{
	// set when the next task is added from the prerequisite table
	private boolean prereqFlag;

	public PlusDWO(MboSet ms)
	{
		super(ms);
	}

	/**
	 * A task added from the owner's prerequisite table is a prerequisite; the owner's flag is
	 * spent on it.
	 */
	public void add() throws MXException, RemoteException
	{
		super.add();
		// Only the owner's flag is read and cleared, so a task added under an owner that is not a
		// PlusDWO is never marked.
		if (getOwner() instanceof PlusDWO && ((PlusDWO) getOwner()).prereqFlag)
		{
			setValue("plusdprereq", true, NOACCESSCHECK);
			((PlusDWO) getOwner()).prereqFlag = false;
		}
	}

	public void setPrereqFlag(boolean prereq)
	{
		prereqFlag = prereq;
	}

	/**
	 * Finds the CU estimate request whose master work order this is; without one there is no
	 * estimate to show.
	 */
	public void checkForEstimateCU() throws MXException, RemoteException
	{
		if (getMboSet("PLUSDESTCONTROL").isEmpty())
		{
			throw new MXApplicationException("plusdwo", "noestimaterequest", new Object[] { getString("wonum") });
		}
	}

	/**
	 * The work plan edit settings of the work order's status in its organization; null when its
	 * work plan cannot be edited in that status.
	 */
	public MboRemote getWorkPlanEditSettings() throws MXException, RemoteException
	{
		// getMbo(0) gives the first row of the related set, or null when the relationship finds
		// none.
		return getMboSet("WPEDITSETTING").getMbo(0);
	}
}
