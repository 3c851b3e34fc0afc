/*
 * Keeps a sampling group's member meters, population and sample size in step, and runs its
 * sampling. init sizes the group from its current members. updateMeters, called by the group set,
 * reassigns meters and resizes the group. startCronTask draws the sample using npsamplesize plus
 * npsamplesizeadjust. setSizes is the only place both size fields are written, and the pending-run
 * rows are shared by isScheduled, getNextScheduledDate and startCronTask.
 */
package psdi.plusd.app.asset;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * A meter sampling group: the meter assets of one meter type and item at a site. Its template
 * gives the sample size for the group's population: a share of it for a linear template, else the
 * size of the lowest threshold that the population does not pass. A sampling run picks that many
 * of the group's meters at random and makes a work order and a sample history row for each.
 */
public class PlusDMeterGroup extends Mbo implements PlusDMeterGroupRemote
{
	public PlusDMeterGroup(MboSet ms)
	{
		super(ms);
	}

	@Override
	public void init() throws MXException
	{
		super.init();
		try
		{
			setSizes(getMboSet("PLUSDGROUPASSETS").count());
			// Each load resets the adjustment to 0, so startCronTask draws exactly npsamplesize
			// unless the adjustment is changed after loading.
			setValue("npsamplesizeadjust", 0, NOACCESSCHECK);
		}
		catch (RemoteException e)
		{
			throw new MXSystemException("system", "remote", e);
		}
	}

	/** The population and the sample size the template gives for it. */
	private void setSizes(int population) throws MXException, RemoteException
	{
		int sampleSize = 0;
		MboRemote template = getMboSet("PLUSDMETERTEMPLATE").moveFirst();
		if (template != null && template.getBoolean("linear"))
		{
			// For example, 45 meters at 10 percent give ceil(4.5) = 5; because of the ceiling, any
			// nonzero percent of a nonzero population samples at least one meter.
			sampleSize = (int) Math.ceil(population * template.getDouble("samplepercent") / 100);
		}
		else if (template != null)
		{
			// Takes the step with the smallest threshold that is at least the population;
			// thresholds 50, 100 and 200 with 75 meters take the 100 step's size. With no step
			// that high, or no template, the size stays 0.
			int lowest = Integer.MAX_VALUE;
			MboSetRemote steps = template.getMboSet("PLUSDCHILDMTEMPLATE");
			for (MboRemote step = steps.moveFirst(); step != null; step = steps.moveNext())
			{
				if (step.getInt("threshold") >= population && step.getInt("threshold") < lowest)
				{
					lowest = step.getInt("threshold");
					sampleSize = step.getInt("samplesize");
				}
			}
		}
		setValue("nppopulationsize", population, NOACCESSCHECK);
		setValue("npsamplesize", sampleSize, NOACCESSCHECK);
	}

	/**
	 * Gives the group the meters of its meter type and item, and takes away those that no longer
	 * are. Nothing is done for a group that has meters when only empty groups are asked for.
	 */
	void updateMeters(boolean emptyOnly) throws MXException, RemoteException
	{
		MboSetRemote members = getMboSet("PLUSDGROUPASSETS");
		// With emptyOnly, a group that has members keeps them and its sizes untouched.
		if (emptyOnly && !members.isEmpty())
		{
			return;
		}
		for (MboRemote meter = members.moveFirst(); meter != null; meter = members.moveNext())
		{
			// Members whose meter type or item differs from the group's lose their group value.
			if (!meter.getString("plusdmetertype").equals(getString("plusdmetertype")) || !meter.getString("itemnum").equals(getString("itemnum")))
			{
				meter.setValueNull("plusdsamplinggroup", NOACCESSCHECK);
			}
		}
		int population = 0;
		MboSetRemote matching = getMboSet("PLUSDMATCHASSETS");
		for (MboRemote meter = matching.moveFirst(); meter != null; meter = matching.moveNext())
		{
			meter.setValue("plusdsamplinggroup", getString("samplinggroup"), NOACCESSCHECK);
			population++;
		}
		// The population counts the matching meters, not the earlier members; with none, the set
		// gets a warning naming the group and the sizes are still written.
		if (population == 0)
		{
			getThisMboSet().addWarning(new MXApplicationException("plusdasset", "emptysamplinggroup", new Object[] { getString("samplinggroup") }));
		}
		setSizes(population);
	}

	public boolean isScheduled() throws MXException, RemoteException
	{
		return !getMboSet("PLUSDSCHEDSAMPLEHISTORY").isEmpty();
	}

	/** The date of the pending run; with none, a run started now. */
	public Date getNextScheduledDate() throws MXException, RemoteException
	{
		Date next = null;
		MboSetRemote scheduled = getMboSet("PLUSDSCHEDSAMPLEHISTORY");
		for (MboRemote run = scheduled.moveFirst(); run != null; run = scheduled.moveNext())
		{
			// With several pending runs, the earliest sampledate wins.
			if (next == null || run.getDate("sampledate").before(next))
			{
				next = run.getDate("sampledate");
			}
		}
		return next == null ? MXServer.getMXServer().getDate() : next;
	}

	/**
	 * Runs the sampling now, in place of a pending run: picks the sample size (with its
	 * adjustment) of the group's meters and makes a work order and a history row for each. All is
	 * saved with the group.
	 */
	public void startCronTask() throws MXException, RemoteException
	{
		int sampleSize = getInt("npsamplesize") + getInt("npsamplesizeadjust");
		List<MboRemote> meters = new ArrayList<MboRemote>();
		MboSetRemote members = getMboSet("PLUSDGROUPASSETS");
		for (MboRemote meter = members.moveFirst(); meter != null; meter = members.moveNext())
		{
			meters.add(meter);
		}
		// For example, npsamplesize 5 with an adjustment of -5 gives 0 and throws, as does a group
		// with no members.
		if (sampleSize <= 0 || meters.isEmpty())
		{
			throw new MXApplicationException("plusdasset", "nosamplemeters", new Object[] { getString("samplinggroup") });
		}
		// Shuffling and then taking the first sampleSize meters picks each meter with equal
		// chance; a size of 3 from 10 members takes three at random, and a size above the member
		// count takes all.
		Collections.shuffle(meters);
		// Pending runs are deleted first, as this run takes their place.
		getMboSet("PLUSDSCHEDSAMPLEHISTORY").deleteAll();
		MboSetRemote history = getMboSet("PLUSDSAMPLEHISTORY");
		MboSetRemote workOrders = getMboSet("PLUSDSAMPLEWO");
		Date now = MXServer.getMXServer().getDate();
		for (MboRemote meter : meters.subList(0, Math.min(sampleSize, meters.size())))
		{
			MboRemote wo = workOrders.add();
			wo.setValue("assetnum", meter.getString("assetnum"), NOACCESSCHECK);
			wo.setValue("location", meter.getString("location"), NOACCESSCHECK);
			wo.setValue("description", getString("samplinggroup"), NOACCESSCHECK);
			MboRemote sample = history.add();
			sample.setValue("samplinggroup", getString("samplinggroup"), NOACCESSCHECK);
			sample.setValue("assetnum", meter.getString("assetnum"), NOACCESSCHECK);
			// Reads the new work order's wonum just after the add, so the history row links to
			// whatever number the add assigned.
			sample.setValue("wonum", wo.getString("wonum"), NOACCESSCHECK);
			sample.setValue("sampledate", now, NOACCESSCHECK);
			sample.setValue("status", "WOCREATED", NOACCESSCHECK);
		}
	}
}
