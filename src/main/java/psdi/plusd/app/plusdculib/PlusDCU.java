/*
 * Keeps a CU version's history and child rows in step with it. A status change through setValue
 * adds a history row. delete clears the child relationships before the version itself.
 */
package psdi.plusd.app.plusdculib;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * One version of a CU. A status change of a version on file, made with its action, adds a row to
 * the status history, and deleting a version deletes its structure, material, service, labor,
 * tool and spec rows.
 */
public class PlusDCU extends Mbo
{
	private static final String[] CHILDREN = { "PLUSDCUDETAIL", "PLUSDCUMATERIAL", "PLUSDCUSERVICE", "PLUSDCULABOR", "PLUSDCUTOOL", "PLUSDCUSPEC" };

	public PlusDCU(MboSet ms)
	{
		super(ms);
	}

	@Override
	public void setValue(String attr, String value) throws MXException, RemoteException
	{
		// Two-argument calls pass no flags, so they count as actions and can add history.
		setValue(attr, value, 0);
	}

	@Override
	public void setValue(String attr, String value, long accessFlags) throws MXException, RemoteException
	{
		super.setValue(attr, value, accessFlags);
		// Setting the value with NOACTION skips the history row.
		if (attr.equalsIgnoreCase("STATUS") && (accessFlags & NOACTION) == 0 && !isNew())
		{
			// the new history row takes its name, version and status from this version; a new
			// version starts its history when it is made active
			getMboSet("PLUSDCUSTATUS").add(NOACCESSCHECK);
		}
	}

	@Override
	public void delete(long accessFlags) throws MXException, RemoteException
	{
		for (String child : CHILDREN)
		{
			// The children are deleted with the same access flags as the version itself.
			getMboSet(child).deleteAll(accessFlags);
		}
		super.delete(accessFlags);
	}
}
