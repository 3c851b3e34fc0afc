/*
 * Keeps a station's parameter rows (PLUSDSTNPARAM) and CU rows (PLUSDSTNDETAIL) tied to it by
 * REQUESTNUM, ESTVERSION and STATION. A new station takes its key and task type from its owning
 * version. Renaming a saved station renames its children too. copyInto rebuilds that key on a copy
 * and its children for whichever version owns the target set.
 */
package psdi.plusd.app.plusdcuest;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * A station of an estimate version, with its parameters and its CUs. The name of a station on
 * file is read-only until the user renames it.
 */
public class PlusDStation extends Mbo implements PlusDStationRemote
{
	/**
	 * Child relationships that share the station's key; rename and copy both walk them.
	 */
	private static final String[] CHILDREN = { "PLUSDSTNPARAM", "PLUSDSTNDETAIL" };

	public PlusDStation(MboSet ms)
	{
		super(ms);
	}

	@Override
	public void init() throws MXException
	{
		super.init();
		// Only stations already on file lock their name; a new one can be named freely.
		if (!toBeAdded())
		{
			setFieldFlag("STATION", READONLY, true);
		}
	}

	@Override
	public void add() throws MXException, RemoteException
	{
		MboRemote version = getOwner();
		if (version != null)
		{
			setValue("REQUESTNUM", version.getString("REQUESTNUM"), NOACCESSCHECK);
			setValue("ESTVERSION", version.getInt("ESTVERSION"), NOACCESSCHECK);
			setValue("TASKTYPE", version.getString("TASKTYPE"), NOACCESSCHECK);
		}
		setValue("CHANGEDATE", MXServer.getMXServer().getDate(), NOACCESSCHECK);
	}

	@Override
	public void setValue(String attr, String value) throws MXException, RemoteException
	{
		// Routes two-argument calls through the override below, so a rename made that way also
		// renames the children.
		setValue(attr, value, 0);
	}

	/**
	 * A renamed station takes its parameters and CUs along.
	 */
	@Override
	public void setValue(String attr, String value, long accessFlags) throws MXException, RemoteException
	{
		// New stations, and attributes other than STATION, are set plainly.
		if (!attr.equalsIgnoreCase("STATION") || toBeAdded())
		{
			super.setValue(attr, value, accessFlags);
			return;
		}
		// The child sets are fetched before the new name is set; each child row then gets the new
		// name with NOACCESSCHECK.
		MboSetRemote[] children = { getMboSet(CHILDREN[0]), getMboSet(CHILDREN[1]) };
		super.setValue(attr, value, accessFlags);
		for (MboSetRemote rows : children)
		{
			for (int i = 0; rows.getMbo(i) != null; i++)
			{
				rows.getMbo(i).setValue("STATION", value, NOACCESSCHECK);
			}
		}
	}

	/**
	 * Pushes the station's task type to its CUs; each parameter without a value is left as a
	 * warning on the parameters.
	 */
	public void propagatestation() throws MXException, RemoteException
	{
		MboSetRemote cus = getMboSet("PLUSDSTNDETAIL");
		// With no task type the loop ends at once and the CUs keep their own.
		for (int i = 0; !isNull("TASKTYPE") && cus.getMbo(i) != null; i++)
		{
			cus.getMbo(i).setValue("TASKTYPE", getString("TASKTYPE"));
		}
		MboSetRemote params = getMboSet("PLUSDSTNPARAM");
		for (int i = 0; params.getMbo(i) != null; i++)
		{
			if (params.getMbo(i).isNull("PARAMVALUE"))
			{
				// Each empty value gives a warning, not an error, so propagation carries on.
				params.addWarning(new MXApplicationException("plusdcuest", "noparamvalue", new Object[] { getString("STATION"), params.getMbo(i).getString("PARAMNAME") }));
			}
		}
	}

	/**
	 * A copy of the station in its version, with its parameters and CUs, named after it.
	 */
	@Override
	public MboRemote duplicate() throws MXException, RemoteException
	{
		// The name adds the set's count: in a version with three stations, copying S1 gives S1-3.
		return copyInto(getThisMboSet(), getString("STATION") + "-" + getThisMboSet().count());
	}

	/**
	 * A copy of the station, its parameters and CUs under the name given, in the stations of the
	 * version that owns the set.
	 */
	MboRemote copyInto(MboSetRemote stations, String name) throws MXException, RemoteException
	{
		MboRemote version = stations.getOwner();
		// The set given may belong to another version; the key comes from that set's owner.
		MboRemote copy = copy(stations);
		setKey(copy, version, name);
		copy.setValue("NAMECHGFLAG", false, NOACCESSCHECK);
		copy.setValue("CHANGEDATE", MXServer.getMXServer().getDate(), NOACCESSCHECK);
		for (String relationship : CHILDREN)
		{
			MboSetRemote from = getMboSet(relationship);
			MboSetRemote to = copy.getMboSet(relationship);
			for (int i = 0; from.getMbo(i) != null; i++)
			{
				// Each child copy gets the same key as the new station, so it stays attached to
				// that station.
				setKey(from.getMbo(i).copy(to), version, name);
			}
		}
		return copy;
	}

	private static void setKey(MboRemote row, MboRemote version, String station) throws MXException, RemoteException
	{
		row.setValue("REQUESTNUM", version.getString("REQUESTNUM"), NOACCESSCHECK);
		row.setValue("ESTVERSION", version.getInt("ESTVERSION"), NOACCESSCHECK);
		row.setValue("STATION", station, NOACCESSCHECK);
	}
}
