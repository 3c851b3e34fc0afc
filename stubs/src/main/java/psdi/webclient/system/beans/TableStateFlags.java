/* Stand-in for the host's state flags of a table. */
package psdi.webclient.system.beans;

/**
 * One bit mask, and isFlagSet needs all the given bits set.
 */
public class TableStateFlags
{
	/** Rows of the table are selected for an action. */
	public static final long TABLE_ROWS_SELECTED = 32768L;

	private long flags;

	public boolean isFlagSet(long flag)
	{
		return (flags & flag) == flag;
	}

	public void setFlag(long flag, boolean state)
	{
		flags = state ? flags | flag : flags & ~flag;
	}
}
