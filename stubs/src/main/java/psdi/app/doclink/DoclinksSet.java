/* Stand-in for the host's set of attached documents of a record (DOCLINKS). */
package psdi.app.doclink;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class DoclinksSet extends MboSet
{
	@Override
	protected Mbo getMboInstance(MboSet ms)
	{
		return new Mbo(ms)
		{
			/** A new document is attached to the owner record of the set. */
			@Override
			public void add() throws MXException, RemoteException
			{
				MboRemote owner = getOwner();
				if (owner != null)
				{
					setValue("OWNERTABLE", owner.getName(), NOACCESSCHECK);
					setValue("OWNERID", owner.getUniqueIDValue(), NOACCESSCHECK);
				}
			}

			/** A document needs its name. */
			@Override
			public void validate() throws MXException, RemoteException
			{
				if (isNull("DOCUMENT"))
				{
					throw new MXApplicationException("system", "null", new Object[] { "DOCUMENT" });
				}
			}
		};
	}
}
