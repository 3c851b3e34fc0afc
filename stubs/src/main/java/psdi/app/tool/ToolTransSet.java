/* Stand-in for the host's set of tool transactions. */
package psdi.app.tool;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

public class ToolTransSet extends MboSet
{
	@Override
	protected Mbo getMboInstance(MboSet ms)
	{
		return new ToolTrans(ms);
	}
}
