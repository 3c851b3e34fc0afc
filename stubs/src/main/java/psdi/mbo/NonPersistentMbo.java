/* Stand-in for the host's record of an object without a table. */
package psdi.mbo;

public class NonPersistentMbo extends Mbo implements NonPersistentMboRemote
{
	public NonPersistentMbo(MboSet ms)
	{
		super(ms);
	}

	public void setNewMbo(boolean isNew)
	{
		toBeAdded = isNew;
	}
}
