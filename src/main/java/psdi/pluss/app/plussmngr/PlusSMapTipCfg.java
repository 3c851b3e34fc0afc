/*
 * One advanced map tip entry, exposed through the map tip interface. Each getter returns one
 * attribute of the row as a string.
 */
package psdi.pluss.app.plussmngr;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.pluss.mbo.interfaces.PlussMapTipsCfgRemote;
import psdi.util.MXException;

/**
 * One advanced map tip entry of a map (PLUSSMAPTIPCFG).
 */
public class PlusSMapTipCfg extends Mbo implements PlussMapTipsCfgRemote
{
	public PlusSMapTipCfg(MboSet ms)
	{
		super(ms);
	}

	public String getMxObjectName() throws MXException, RemoteException
	{
		return getString("MXOBJECTNAME");
	}

	public String getMenuItemName() throws MXException, RemoteException
	{
		return getString("MENUITEMNAME");
	}

	/**
	 * The interface's Maximo dialog id is stored in DIALOGID, and the plus dialog id is stored in
	 * PLUSSDIALOGID.
	 */
	public String getMaximoDialogId() throws MXException, RemoteException
	{
		return getString("DIALOGID");
	}

	public String getPlussDialogId() throws MXException, RemoteException
	{
		return getString("PLUSSDIALOGID");
	}
}
