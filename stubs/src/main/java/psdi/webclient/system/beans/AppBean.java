/* Stand-in for the host's app bean: the main object of an application and the actions on any app. */
package psdi.webclient.system.beans;

import java.rmi.RemoteException;

import psdi.util.MXException;

public class AppBean extends DataBean
{
	public int SAVE() throws MXException, RemoteException
	{
		save();
		return 1;
	}

	/** A new record of the main object, shown on the main tab. */
	public int INSERT() throws MXException, RemoteException
	{
		getMboSet().add();
		app.setCurrentTab("main");
		return 1;
	}

	public int NEXT() throws MXException, RemoteException
	{
		getMboSet().moveNext();
		return 1;
	}

	public int PREVIOUS() throws MXException, RemoteException
	{
		getMboSet().movePrevious();
		return 1;
	}

	public ResultsBean getResultsBean()
	{
		return app.getResultsBean();
	}
}
