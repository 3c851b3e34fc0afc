/*
 * Exposes copyToWorkPlan, so a caller holding a remote estimate row can copy that row into the
 * master work order's work plan.
 */
package psdi.plusd.app.plusdcuest;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A row of an estimate (PLUSDESTDETAIL): one material, labor, tool or service line.
 */
public interface PlusDEstDetailRemote extends MboRemote
{
	public void copyToWorkPlan(MboRemote woWorkPlanSettings, PlusDEstDetailSetRemote acceptedDetails, PlusDEstVersion version) throws MXException, RemoteException;
}
