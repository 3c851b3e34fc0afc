/*
 * Copies one estimate row into the master work order's work plan. The row's RECORDTYPE picks its
 * RESOURCES entry. The plan row goes on the task that PlusDEstVersion.getWOTask finds for the
 * row's task key, or else on the work order itself. The work order set is then saved, and this row
 * and the matching rows of the accepted version are marked as copied.
 */
package psdi.plusd.app.plusdcuest;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * A row of an estimate: a material, labor, tool or service line of a CU on a station, with its
 * quantity and cost. PROCESSCODE 0 marks a row not copied to the work order yet.
 */
public class PlusDEstDetail extends Mbo implements PlusDEstDetailRemote
{
	/**
	 * Per record type: the CU library rows it comes from, the attribute naming the item or craft,
	 * the attribute of its rate, and the work plan object and its quantity attribute.
	 */
	static final String[][] RESOURCES = {
			{ "MTL", "PLUSDCUMATERIAL", "ITEMNUM", "UNITCOST", "WPMATERIAL", "ITEMQTY" },
			{ "LBR", "PLUSDCULABOR", "CRAFT", "RATE", "WPLABOR", "LABORHRS" },
			{ "TOOL", "PLUSDCUTOOL", "ITEMNUM", "RATE", "WPTOOL", "ITEMQTY" },
			{ "SRV", "PLUSDCUSERVICE", "ITEMNUM", "UNITCOST", "WPSERVICE", "ITEMQTY" } };

	public PlusDEstDetail(MboSet ms)
	{
		super(ms);
	}

	/**
	 * Adds the row to the work plan of the master work order, on the task of its task type or
	 * station when the work order has one, and marks it copied, with the same row of the accepted
	 * version. The work order's status must let its work plan be edited.
	 */
	public void copyToWorkPlan(MboRemote woWorkPlanSettings, PlusDEstDetailSetRemote acceptedDetails, PlusDEstVersion version) throws MXException, RemoteException
	{
		// The version's owner must be the request, which supplies MASTERWONUM and SITEID.
		PlusDEstControlRemote control = (PlusDEstControlRemote) version.getOwner();
		if (woWorkPlanSettings == null)
		{
			throw new MXApplicationException("plusdcuest", "woplannotedit", new Object[] { control.getString("MASTERWONUM") });
		}
		String[] resource = null;
		// Every entry is checked, so the last entry whose record type matches wins; with no match,
		// resource stays null.
		for (String[] r : RESOURCES)
		{
			resource = r[0].equals(getString("RECORDTYPE")) ? r : resource;
		}
		// isNull(resource[2]) checks this row's item or craft attribute, for example CRAFT for an
		// LBR row, so a row with nothing to plan is stopped here.
		if (resource == null || isNull(resource[2]))
		{
			throw new MXApplicationException("plusdcuest", "noresource", new Object[] { getString("RECORDTYPE"), getString("CUNAME") });
		}
		MboRemote wo = control.getWO(control.getString("MASTERWONUM"), control.getString("SITEID"), -1);
		// Passing false adds no task, so when the key has no task the plan row goes on the work
		// order.
		MboRemote target = version.getWOTask(wo, getString(version.taskKey()), false);
		target = target != null ? target : wo;
		MboRemote plan = target.getMboSet(resource[4]).add();
		plan.setValue("WONUM", target.getString("WONUM"));
		plan.setValue(resource[2], getString(resource[2]));
		// The row's QUANTITY goes into ITEMQTY or LABORHRS, and its UNITCOST goes into UNITCOST or
		// RATE, as the entry names them.
		plan.setValue(resource[5], getDouble("QUANTITY"));
		plan.setValue(resource[3], getDouble("UNITCOST"));
		plan.setValue("LINECOST", getDouble("LINECOST"));
		wo.getThisMboSet().save();
		setValue("PROCESSCODE", 1, NOACCESSCHECK);
		for (int i = 0; acceptedDetails != null && acceptedDetails.getMbo(i) != null; i++)
		{
			MboRemote accepted = acceptedDetails.getMbo(i);
			// An accepted row can only count as the same while it is not yet copied and is not
			// this very row; the loop below also needs equal station, CU, record type and item or
			// craft.
			boolean same = accepted.getInt("PROCESSCODE") == 0 && accepted.getUniqueIDValue() != getUniqueIDValue();
			for (String attr : new String[] { "STATION", "CUNAME", "RECORDTYPE", resource[2] })
			{
				same = same && accepted.getString(attr).equals(getString(attr));
			}
			if (same)
			{
				accepted.setValue("PROCESSCODE", 1, NOACCESSCHECK);
			}
		}
	}
}
