/*
 * Exposes propagatestnparam, which copies a parameter's value to its namesakes on other stations.
 */
package psdi.plusd.app.plusdcuest;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A parameter of a station.
 */
public interface PlusDStnParamRemote extends MboRemote
{
	public void propagatestnparam() throws MXException, RemoteException;
}
