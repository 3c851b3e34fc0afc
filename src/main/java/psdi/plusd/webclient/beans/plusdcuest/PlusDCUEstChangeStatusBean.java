package psdi.plusd.webclient.beans.plusdcuest;

import java.rmi.RemoteException;
import java.util.Stack;

import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.beans.common.ChangeStatusBean;
import psdi.webclient.system.beans.DataBean;

public class PlusDCUEstChangeStatusBean extends ChangeStatusBean
{
	/**
	 * The success warning is added only when warningsStack is missing or empty. A yes/no/cancel
	 * question, like any other save error, is rethrown so it reaches the user.
	 */
	@Override
	public int execute() throws MXException, RemoteException
	{
		super.execute();
		try
		{
			save();

			Stack warningsStack = (Stack) app.get("warningsStack");
			if((warningsStack == null) || (warningsStack.empty()))
			{
				//successful save
				MXApplicationException[] warnings = {new MXApplicationException("workorder", "StatusChangeSuccess")};
				clientSession.addMXWarnings(warnings);
			}

		}
		catch (MXApplicationYesNoCancelException m)
		{
			throw m;
		}
		catch (MXException m)
		{
			throw m;
		}

		return (1);
	}

	// Save the app bean before closing the dialog
    @Override
    public int cancelDialog() throws MXException, RemoteException
    {
        // Pending changes are saved even when the dialog is cancelled.
        DataBean appBean = app.getAppBean();
        appBean.save();	
        return super.cancelDialog();
    }
}
