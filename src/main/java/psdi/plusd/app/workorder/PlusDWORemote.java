/*
 * Remote view of the utility work order, exposing the estimate check and the prerequisite flag
 * setter to client code.
 */
package psdi.plusd.app.workorder;

import java.rmi.RemoteException;

import psdi.app.workorder.WORemote;
import psdi.util.MXException;

/**
 * A work order of the utility add-on: its CU estimate check, and the table its next task comes
 * from.
 */
public interface PlusDWORemote extends WORemote
{
	public void checkForEstimateCU() throws MXException, RemoteException;

	public void setPrereqFlag(boolean prereq) throws RemoteException;
}
