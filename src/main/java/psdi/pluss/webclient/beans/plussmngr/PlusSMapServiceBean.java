/*
 * Deletes a map service only after the user confirms a prompt about deleting its child records: a
 * delete with no answer yet raises the yes/no/cancel dialog, and only the call carrying an OK
 * answer runs the base delete.
 */
package psdi.pluss.webclient.beans.plussmngr;

import java.rmi.RemoteException;

import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class PlusSMapServiceBean extends DataBean
{
    public synchronized void delete(int clearance) throws MXException, RemoteException
    {
        int messageReturn = clientSession.getCurrentEvent().getMessageReturn();
        if(messageReturn < 0)
        {
        	//ask for deletion of all child records
            throw new MXApplicationYesNoCancelException("deletecontinueid",
                    "pluss", "confirm_delete_child");
        }
        else if(messageReturn == MXApplicationYesNoCancelException.OK)
        {
            super.delete(clearance);
        }
    }
}
