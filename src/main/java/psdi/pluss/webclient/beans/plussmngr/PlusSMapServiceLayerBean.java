/*
 * Deletes a map service layer only after the user confirms: a delete with no answer yet raises a
 * yes/no/cancel dialog, and only the call carrying an OK answer runs the base delete.
 */
package psdi.pluss.webclient.beans.plussmngr;

import java.rmi.RemoteException;

import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class PlusSMapServiceLayerBean extends DataBean
{
    public synchronized void delete(int clearance) throws MXException, RemoteException
    {
        int messageReturn = clientSession.getCurrentEvent().getMessageReturn();
        if(messageReturn < 0)
        {
            throw new MXApplicationYesNoCancelException("deletecontinueid",
                    "pluss", "confirm_delete");
        }
        else if(messageReturn == MXApplicationYesNoCancelException.OK)
        {
            super.delete(clearance);
        }
    }
}
