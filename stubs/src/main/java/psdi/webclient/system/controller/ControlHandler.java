/* Stand-in for the host's handle on a screen control. */
package psdi.webclient.system.controller;

public interface ControlHandler
{
	public String getId();
}
