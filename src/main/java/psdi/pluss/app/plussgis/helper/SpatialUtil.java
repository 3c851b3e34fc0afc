/*
 * Collects the names of the objects that are the PARENT of some relationship whose name starts
 * with SPATIAL_, read from MAXRELATIONSHIP as the given user.
 */
package psdi.pluss.app.plussgis.helper;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.pluss.mbo.IterableMboSet;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Which objects are spatial-enabled.
 */
public class SpatialUtil
{
	/** The objects that are the parent of a SPATIAL_ relationship. */
	public static Collection<String> getSpatialEnabledMaxObjects(UserInfo userInfo) throws MXException, RemoteException
	{
		// A set, so a parent object with several SPATIAL_ relationships appears once.
		Set<String> objects = new HashSet<String>();
		MboSetRemote relationships = MXServer.getMXServer().getMboSet("MAXRELATIONSHIP", userInfo);
		// The % is a QBE wildcard, so every name beginning with SPATIAL_ matches.
		relationships.setQbe("NAME", "SPATIAL_%");
		for (MboRemote relationship : new IterableMboSet(relationships))
		{
			objects.add(relationship.getString("PARENT"));
		}
		return objects;
	}
}
