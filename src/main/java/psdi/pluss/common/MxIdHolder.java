/*
 * Gathers unique ids in insertion order and joins them with commas, with duplicates kept.
 */
package psdi.pluss.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The unique ids of the records whose features the map highlights. Sent as text: the ids
 * separated by commas.
 */
public class MxIdHolder
{
	private final List<Long> ids = new ArrayList<Long>();

	public void add(long id)
	{
		ids.add(id);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (Long id : ids)
		{
			if (sb.length() > 0)
			{
				sb.append(",");
			}
			// For example, adding 7 then 9 gives "7,9". With no ids, the result is an empty
			// string.
			sb.append(id);
		}
		return sb.toString();
	}
}
