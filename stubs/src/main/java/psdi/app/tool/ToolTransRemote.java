/* Stand-in for the host's tool transaction (a tool actual of a work order). */
package psdi.app.tool;

import psdi.mbo.MboRemote;

public interface ToolTransRemote extends MboRemote
{
}
