/*
 * Before running the inherited work order action, deletes the first WPMATERIAL row unless
 * PLUSDNPREPLACEMETER is set, and turns the inherited missing-location error into a
 * storeroom-needed error.
 */
package psdi.plusd.webclient.beans.asset;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.beans.asset.WorkorderBean;

public class PlusDWorkorderBean extends WorkorderBean {

	@Override
	public synchronized int execute() throws MXException, RemoteException {

		// getMbo(0) gives null when WPMATERIAL is empty, and then nothing is deleted.
		MboRemote matrec = getMbo().getMboSet("WPMATERIAL").getMbo(0);

		if (matrec != null && !getMbo().getBoolean("PLUSDNPREPLACEMETER"))
			matrec.delete();

		int ret = -1;
		try {
			ret = super.execute();
		} catch (MXApplicationException mxe) {
			// Report a missing storeroom instead of a missing location
			if (mxe.getErrorGroup().equalsIgnoreCase("workorder") && mxe.getErrorKey().equalsIgnoreCase("LocMissing"))
				throw new MXApplicationException("PLUSDWORKORDER", "StoreRoomNeeded");
			else
				throw mxe;
		}

		return ret;
	}

}
