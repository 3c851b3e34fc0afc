/*
 * Declares the calls that other objects make on an estimate version through the remote interface;
 * the estimating, accepting and copying work lives in PlusDEstVersion.
 */
package psdi.plusd.app.plusdcuest;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * A version of an estimate request (PLUSDESTVERSION): its estimate, acceptance, quote and copy.
 */
public interface PlusDEstVersionRemote extends MboRemote
{
	public void propagate() throws MXException, RemoteException;

	/**
	 * Accepts without the request and version checks that acceptEstimate runs, and saves the
	 * request set.
	 */
	public void accept(PlusDEstControlRemote control) throws MXException, RemoteException;

	public void acceptEstimate() throws MXException, RemoteException;

	public void checkVersionStatusToEstimate(PlusDEstControlRemote control) throws MXException, RemoteException;

	public void performCUEstimate() throws MXException, RemoteException;

	public void performCUEstimateInBackground(String toEmail, long versionUniqueId) throws MXException, RemoteException;

	public boolean useTasksByType() throws MXException, RemoteException;

	public void setToQuote() throws MXException, RemoteException;

	/**
	 * Must come before duplicate when copying into another request's set.
	 */
	public void setDestMboSet(MboSetRemote destSet) throws MXException, RemoteException;

	public MboRemote duplicate(int newVersionNum) throws MXException, RemoteException;
}
