/*
 * Adapts a set to Iterable by fetching rows by rising index until getMbo returns null. The set is
 * read on each step, so rows are fetched as the loop needs them.
 */
package psdi.pluss.mbo;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Walks the rows of a set by index, for use in for-each loops.
 */
public class IterableMboSet implements Iterable<MboRemote>
{
	private final MboSetRemote set;

	public IterableMboSet(MboSetRemote set)
	{
		this.set = set;
	}

	public Iterator<MboRemote> iterator()
	{
		return new Iterator<MboRemote>()
		{
			private int index;

			public boolean hasNext()
			{
				// Peeks at the current index without advancing, so repeated hasNext calls are
				// harmless.
				return row(index) != null;
			}

			public MboRemote next()
			{
				// The index advances before the null check. Past the end, next throws
				// NoSuchElementException as Iterator requires.
				MboRemote mbo = row(index++);
				if (mbo == null)
				{
					throw new NoSuchElementException();
				}
				return mbo;
			}
		};
	}

	private MboRemote row(int index)
	{
		try
		{
			return set.getMbo(index);
		}
		catch (MXException | RemoteException e)
		{
			// Iterator methods cannot throw checked exceptions, so set errors are rethrown
			// unchecked with their cause kept.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
