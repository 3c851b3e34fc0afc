/* Stand-in for the host's bean of a tree control: picking a node sends its record's unique id as the event's value. */
package psdi.webclient.beans.common;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class TreeControlBean extends DataBean
{
	private long uniqueIdValue;

	public int selectnode() throws MXException, RemoteException
	{
		uniqueIdValue = Long.parseLong(clientSession.getCurrentEvent().getValueString());
		return 1;
	}

	/** The unique id of the node picked last. */
	public long getuniqueidvalue()
	{
		return uniqueIdValue;
	}
}
