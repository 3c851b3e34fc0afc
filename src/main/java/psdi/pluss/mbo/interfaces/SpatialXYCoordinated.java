/*
 * Coordinate contract not tied to MboRemote, so any class can implement it; X, Y and the lat/long
 * flag are boxed types, so each can be null.
 */
package psdi.pluss.mbo.interfaces;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * A record that carries its own X/Y coordinates.
 */
public interface SpatialXYCoordinated
{
	public boolean hasCoordinates() throws MXException, RemoteException;

	public Double getX() throws MXException, RemoteException;

	public Double getY() throws MXException, RemoteException;

	/** Whether X/Y are longitude/latitude. */
	public Boolean isCoordinatesLatLong() throws MXException, RemoteException;
}
