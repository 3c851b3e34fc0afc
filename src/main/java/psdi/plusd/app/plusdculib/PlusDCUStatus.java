/*
 * Fills a new status history row from its owner when that owner is a PLUSDCU row, copying CUNAME,
 * CUVERSION, STATUS and ORGID, and always stamps the server's current date and the adding user's
 * name.
 */
package psdi.plusd.app.plusdculib;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * A status history row of a CU version. Added from a version, it records that version's name,
 * number and status, when and by whom.
 */
public class PlusDCUStatus extends Mbo
{
	public PlusDCUStatus(MboSet ms)
	{
		super(ms);
	}

	@Override
	public void add() throws MXException, RemoteException
	{
		MboRemote cu = getOwner();
		// Any other owner, or none, leaves the CU fields unset, but the change date and user below
		// are still written.
		if (cu != null && cu.getName().equals("PLUSDCU"))
		{
			setValue("CUNAME", cu.getString("CUNAME"), NOACCESSCHECK);
			setValue("CUVERSION", cu.getInt("CUVERSION"), NOACCESSCHECK);
			setValue("STATUS", cu.getString("STATUS"), NOACCESSCHECK);
			setValue("ORGID", cu.getString("ORGID"), NOACCESSCHECK);
		}
		setValue("CHANGEDATE", MXServer.getMXServer().getDate(), NOACCESSCHECK);
		setValue("CHANGEBY", getUserInfo().getUserName(), NOACCESSCHECK);
	}
}
