/*
 * Remote contract with one lookup, findRelatedFeatures, which returns the feature rows related to
 * the record as a Set.
 */
package psdi.pluss.mbo.interfaces;

import java.rmi.RemoteException;
import java.util.Set;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A record with GIS features related to it (the features of its related records).
 */
public interface SpatialRelatedMbo extends MboRemote
{
	public Set<MboRemote> findRelatedFeatures() throws MXException, RemoteException;
}
