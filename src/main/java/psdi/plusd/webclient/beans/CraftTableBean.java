package psdi.plusd.webclient.beans;

import java.rmi.RemoteException;

import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;

public class CraftTableBean extends DataBean
{
	@Override
	public int toggledeleterow() throws MXException
	{
		int returnValue = 1;

		WebClientEvent event = this.sessionContext.getCurrentEvent();

		try
		{
			// A negative reply means no answer yet: ask to confirm the delete. Yes runs the inherited delete toggle and no
			// resets the bean. Any other reply changes nothing and returns 1.
			int reply = event.getMessageReturn();

			if (reply < 0)
			{
				this.getMbo(this.getCurrentRow());
				throw new MXApplicationYesNoCancelException("deletecontinue", "system", "deletecontinue");
			}
			else if (reply == MXApplicationYesNoCancelException.YES)
			{
				returnValue = super.toggledeleterow();
			}
			else if (reply == MXApplicationYesNoCancelException.NO)
			{
				this.reset();
			}
		}
		catch (RemoteException e)
		{
			this.handleRemoteException(e);
		}

		return (returnValue);
	}
}
