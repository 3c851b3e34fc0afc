/*
 * Holds the dialog's values in memory only, never saved to the database; setup adds the single row
 * when the set is set up, so the dialog has a row to bind to.
 */
package psdi.plusd.app.plusdcuest;

import java.rmi.RemoteException;

import psdi.mbo.NonPersistentMboSet;
import psdi.util.MXException;

/**
 * The record of the estimate and acceptance dialogs (PLUSDESTRUN): whether the work runs in the
 * background, and the address its e-mail goes to. The dialog always has its one record.
 */
public class PlusDEstRunSet extends NonPersistentMboSet
{
	@Override
	protected void setup() throws MXException, RemoteException
	{
		add();
	}
}
