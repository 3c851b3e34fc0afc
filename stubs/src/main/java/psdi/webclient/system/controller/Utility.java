/* Stand-in for the host's helpers that find the beans of a session. */
package psdi.webclient.system.controller;

import psdi.webclient.system.beans.DataBean;

public class Utility
{
	/** The bean of a data source of the open app, null when there is none. */
	public static DataBean getDataBean(SessionContext sc, String beanId)
	{
		return sc.getCurrentApp().getDataBean(beanId);
	}

	/** The bean whose data a control shows. */
	public static DataBean getDataSource(SessionContext sc, ControlHandler control)
	{
		return control == null ? null : ((ComponentInstance) control).getDataBean();
	}

	/** Sends an event to its session, which dispatches it. */
	public static int sendEvent(WebClientEvent event) throws psdi.util.MXException
	{
		return event.getWebClientSession().dispatch(event);
	}
}
