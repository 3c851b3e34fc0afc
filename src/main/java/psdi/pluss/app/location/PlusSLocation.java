/*
 * Location record for the map: its related features come from PlusSAsset.linkedFeatures over its
 * asset, work order and service request relationships, and it exposes its own LONGITUDEX and
 * LATITUDEY as a point.
 */
package psdi.pluss.app.location;

import java.rmi.RemoteException;
import java.util.Set;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.pluss.app.asset.PlusSAsset;
import psdi.pluss.mbo.interfaces.SpatialRelatedMbo;
import psdi.pluss.mbo.interfaces.SpatialXYCoordinated;
import psdi.util.MXException;

/**
 * A location on the map: its related features are those of its assets, work orders and service
 * requests; without a feature it may carry its own longitude and latitude.
 */
public class PlusSLocation extends Mbo implements SpatialRelatedMbo, SpatialXYCoordinated
{
	public PlusSLocation(MboSet ms)
	{
		super(ms);
	}

	public Set<MboRemote> findRelatedFeatures() throws MXException, RemoteException
	{
		return PlusSAsset.linkedFeatures(this, "PLUSSRELATEDASSET", "PLUSSRELATEDWOS", "PLUSSRELATEDSR");
	}

	public boolean hasCoordinates() throws MXException, RemoteException
	{
		// Both columns must be set; a location with only one of them counts as having no
		// coordinates, so callers should check this before getX and getY.
		return !isNull("LONGITUDEX") && !isNull("LATITUDEY");
	}

	public Double getX() throws MXException, RemoteException
	{
		return getDouble("LONGITUDEX");
	}

	public Double getY() throws MXException, RemoteException
	{
		return getDouble("LATITUDEY");
	}

	public Boolean isCoordinatesLatLong()
	{
		// The coordinates are always reported as latitude and longitude.
		return Boolean.TRUE;
	}
}
