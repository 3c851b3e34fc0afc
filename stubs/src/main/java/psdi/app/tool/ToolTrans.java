/* Stand-in for the host's tool transaction. */
package psdi.app.tool;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

public class ToolTrans extends Mbo implements ToolTransRemote
{
	public ToolTrans(MboSet ms)
	{
		super(ms);
	}
}
