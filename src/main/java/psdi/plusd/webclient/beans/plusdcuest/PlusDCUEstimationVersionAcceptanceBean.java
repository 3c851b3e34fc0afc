/*
 * Runs the acceptance of one estimate version, picked from a dialog row, as a long operation.
 * selectrecord resolves the row's version and calls acceptCUEstimation. When acceptance is refused
 * because non-active CUs were found, handleOverlapCUs asks the user whether to bypass them and
 * retries. Whatever the outcome, the application bean is saved and the version table reset. When
 * the long operation completes, the dialog is closed.
 */
package psdi.plusd.webclient.beans.plusdcuest;

import java.rmi.RemoteException;
import java.sql.SQLException;

import psdi.mbo.MboConstants;
import psdi.plusd.app.plusdcuest.PlusDEstVersionRemote;
import psdi.util.BidiUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

public class PlusDCUEstimationVersionAcceptanceBean extends DataBean implements MboConstants
{

	/**
	 * Returns 1 in every case that does not throw. The "accepted" message is shown after any
	 * normal return, including when the user answered No in handleOverlapCUs.
	 */
	public int acceptCUEstimation(PlusDEstVersionRemote plusdVer) throws MXException, RemoteException, SQLException
	{

		WebClientEvent event = clientSession.getCurrentEvent();
		DataBean versionBean = this.app.getDataBean("main_estreq_defparam_table");
		try
		{
			plusdVer.acceptEstimate();
		}

		catch (MXApplicationException e)
		{
			// Only the NonActiveCUsFound key in the plusdcuest group is handled here. Any other
			// application error is rethrown after the finally block runs.
			if ((e.getErrorKey().equals("NonActiveCUsFound")) && (e.getErrorGroup().equals("plusdcuest")))
			{
				handleOverlapCUs(plusdVer);
			}

			else
				throw e;
		}
		finally
		{
			// Runs even when handleOverlapCUs throws its yes/no prompt, so the app is saved and
			// the version table refreshed before the user sees the question.
			this.app.getAppBean().save();
			versionBean.reset();

		}

		clientSession.showMessageBox(event, "plusdcuest", "accepted", null);
		return 1;
	}

	/**
	 * Acts only for interactive users and is a no-op otherwise. A Yes answer records the bypass
	 * flag and falls through to a second acceptEstimate. A No answer records false and returns
	 * without retrying. Any other answer skips both branches and still retries the acceptance.
	 */
	protected void handleOverlapCUs(PlusDEstVersionRemote plusdVers) throws RemoteException, MXException
	{
		if (this.app.getAppBean().getMbo().getUserInfo().isInteractive())
		{
			WebClientEvent event = clientSession.getCurrentEvent();
			switch (event.getMessageReturn())
			{
			// No answer is recorded yet, so throwing the yes/no/cancel exception raises the prompt
			// with the version number as its parameter.
			case MXApplicationYesNoCancelException.NULL:

				String params[] = new String[1];
				params[0] = plusdVers.getString("estversion");
				if (BidiUtils.isBidiEnabled())
					params[0] = BidiUtils.buildAndPush(params[0], plusdVers.getUserInfo().getLangCode());
				throw new MXApplicationYesNoCancelException("NonActiveCUsFound", "plusdcuest", "NonActiveCUsFound", params);

			case MXApplicationYesNoCancelException.YES:
				plusdVers.setValue("bypassinactivecu", true, NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
				break;

			case MXApplicationYesNoCancelException.NO:
				plusdVers.setValue("bypassinactivecu", false, NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
				return;
			}
			
			plusdVers.acceptEstimate();
		}
	}

	@Override
	public int selectrecord() throws MXException
	{

		int i = getRowIndexFromEvent(clientSession.getCurrentEvent());
		try
		{

			// While the long operation is still running, the accept is done on the clicked row.
			// Once it has completed, only the dialog-close event is sent.
			if (clientSession.runLongOp(this, "selectrecord") && !clientSession.hasLongOpCompleted())
			{
				PlusDEstVersionRemote plusdEstVersionMbo = (PlusDEstVersionRemote) this.getMbo(i);
				acceptCUEstimation(plusdEstVersionMbo);

			}
			else if (clientSession.hasLongOpCompleted())
			{
				WebClientRuntime.sendEvent(new WebClientEvent("dialogclose", app.getCurrentPageId(), null, clientSession));
			}
		}
		catch (RemoteException e)
		{
			// Remote and SQL failures are rewrapped as system exceptions, so callers only deal
			// with MXException.
			throw new MXSystemException("system", "remoteexception", e);
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sqlexception", e);
		}
		return 1;
	}
}
