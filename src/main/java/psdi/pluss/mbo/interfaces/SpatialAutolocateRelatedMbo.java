/*
 * Extends SpatialRelatedMbo with a second lookup, findAutolocateRelatedFeatures, which returns a
 * Set of feature rows reached through the autolocating entity.
 */
package psdi.pluss.mbo.interfaces;

import java.rmi.RemoteException;
import java.util.Set;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A record shown on the map through another entity, with GIS features related to it through that
 * entity.
 */
public interface SpatialAutolocateRelatedMbo extends SpatialRelatedMbo
{
	public Set<MboRemote> findAutolocateRelatedFeatures() throws MXException, RemoteException;
}
