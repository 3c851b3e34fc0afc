/* Stand-in for the host's app bean: the main object of an application and the actions on any app. */
package psdi.webclient.system.beans;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.system.controller.SessionContext;

public class AppBean extends DataBean
{
	protected ResultsBean resultsBean;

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

	/** The next record is shown; on the last one the app stays there. */
	public int NEXT() throws MXException
	{
		try
		{
			next();
		}
		catch (RemoteException e)
		{
			handleRemoteException(e);
		}
		return 1;
	}

	/** The previous record is shown; on the first one the app stays there. */
	public int PREVIOUS() throws MXException
	{
		try
		{
			getMboSet().moveTo(getCurrentRow() - 1);
		}
		catch (RemoteException e)
		{
			handleRemoteException(e);
		}
		return 1;
	}

	/** Deletes the current record once the user says yes to the question. */
	public int DELETE() throws MXException, RemoteException
	{
		delete(0);
		return 1;
	}

	/** Deletes the current record and saves once the user says yes (or ok) to the question. */
	public void delete(int clearance) throws MXException, RemoteException
	{
		int reply = clientSession.getCurrentEvent().getMessageReturn();
		if (reply < 0)
		{
			throw new MXApplicationYesNoCancelException("deletecontinue", "system", "deletecontinue");
		}
		if (reply == MXApplicationYesNoCancelException.YES || reply == MXApplicationYesNoCancelException.OK)
		{
			getMbo().delete();
			save();
		}
	}

	/** Called once when the application opens. */
	public void initializeApp() throws MXException, RemoteException
	{
		resultsBean = app.getResultsBean();
	}

	public boolean toBeSaved() throws MXException, RemoteException
	{
		return getMboSet().toBeSaved();
	}

	/** Shows a tab of the application. */
	public void gotoTab(SessionContext sessionContext, String tabId)
	{
		app.setCurrentTab(tabId);
	}

	/** Duplicates the current record. */
	public int DUPLICATE() throws MXException, RemoteException
	{
		duplicateMbo();
		return 1;
	}

	/** A copy of the current record, made the current one; it is saved only when the user saves. */
	public MboRemote duplicateMbo() throws MXException, RemoteException
	{
		return getMbo().duplicate();
	}
}
