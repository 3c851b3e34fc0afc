package psdi.pluss.mbo.interfaces;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The features of a feature class.
 */
public interface GISMboSetRemote extends MboSetRemote
{
	/** The spatial reference of the feature class, -1 when unknown. */
	public int getFeatureClassSpatialReferenceID() throws MXException, RemoteException;

	/** The helper for the SQL of the feature class's database. */
	public SDEHelper getHelper(java.sql.Connection connection) throws java.sql.SQLException, MXException, RemoteException;
}
