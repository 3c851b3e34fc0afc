/*
 * Index-based cursor over a set: hasNext probes the row at the current index without advancing,
 * next returns that row and then advances, and iteration ends at the first null row.
 */
package psdi.plusd.common.mbo;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Walks every row of a set by its index, leaving the set's current row where it is.
 */
public class MboSetIterator
{
	private final MboSetRemote set;
	private int index = 0;

	public MboSetIterator(MboSetRemote set)
	{
		this.set = set;
	}

	public boolean hasNext() throws MXException, RemoteException
	{
		return set.getMbo(index) != null;
	}

	public Object next() throws MXException, RemoteException
	{
		return set.getMbo(index++);
	}
}
