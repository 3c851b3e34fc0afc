/*
 * Remote contract of one map tip menu entry that exposes getters only: the object name, the menu
 * item name and two separate dialog ids, with no setters declared.
 */
package psdi.pluss.mbo.interfaces;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * One menu entry of the advanced map tips: the object, its label, and the dialog it opens.
 */
public interface PlussMapTipsCfgRemote extends MboRemote
{
	public String getMxObjectName() throws MXException, RemoteException;

	public String getMenuItemName() throws MXException, RemoteException;

	public String getMaximoDialogId() throws MXException, RemoteException;

	public String getPlussDialogId() throws MXException, RemoteException;
}
