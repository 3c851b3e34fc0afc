/* Stand-in for the host's per-request view of the user's session; the session itself is the one implementation. */
package psdi.webclient.system.controller;

public abstract class SessionContext
{
	public abstract WebClientEvent getCurrentEvent();

	public abstract AppInstance getCurrentApp();

	public String getCurrentPageId()
	{
		return getCurrentApp().getCurrentPageId();
	}

	public void queueRefreshEvent()
	{
	}
}
