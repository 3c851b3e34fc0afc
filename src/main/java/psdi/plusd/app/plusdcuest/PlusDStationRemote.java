/*
 * Exposes propagatestation, which PlusDEstVersion.propagate calls on each station after setting
 * its task type.
 */
package psdi.plusd.app.plusdcuest;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A station of an estimate version: where its compatible units go.
 */
public interface PlusDStationRemote extends MboRemote
{
	public void propagatestation() throws MXException, RemoteException;
}
