/*
 * Declares the calls that estimate versions and rows make on their owning request.
 * PlusDEstVersion.acceptEstimate runs the three validate checks before the request's
 * acceptEstimate. Both acceptance paths call setCurrentVersion before acceptEstimate, so the
 * request knows which version it is accepting.
 */
package psdi.plusd.app.plusdcuest;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * An estimate request (PLUSDESTCONTROL): its checks, the acceptance of one of its versions, its
 * quote history and the flags that steer copying.
 */
public interface PlusDEstControlRemote extends MboRemote
{
	public void validateRequestStatus() throws MXException, RemoteException;

	public void validateVersionStatus() throws MXException, RemoteException;

	/**
	 * PlusDEstVersion passes its own BYPASSINACTIVECU flag here.
	 */
	public void validateVersion(boolean bypass) throws MXException, RemoteException;

	public void validateWO() throws MXException, RemoteException;

	public void setAcceptanceObject() throws MXException, RemoteException;

	public void setCurrentRow(int versionRow) throws MXException, RemoteException;

	public void setCurrentVersion(PlusDEstVersionRemote version) throws MXException, RemoteException;

	public void acceptEstimate() throws MXException, RemoteException;

	public void setQuoteHistory(int estVersion) throws MXException, RemoteException;

	public void setDuplicateFlag() throws MXException, RemoteException;

	public void setDuplicateFlagFalse() throws MXException, RemoteException;

	public void setCascadeCopy(boolean cascade) throws MXException, RemoteException;

	public String[] getNewlyEstDetailTaskTypeNames(int estVersion) throws MXException, RemoteException;

	/**
	 * The versions and rows pass -1 as taskId when they want the master work order named by
	 * MASTERWONUM and SITEID.
	 */
	public MboRemote getWO(String wonum, String siteid, int taskId) throws MXException, RemoteException;
}
