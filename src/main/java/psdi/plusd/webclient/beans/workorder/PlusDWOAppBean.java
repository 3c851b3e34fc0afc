/*
 * Extends the work order application bean: SAVE and initialize only pass through to the parent
 * class, and PLUSDVWCUE casts the app bean's current record to PlusDWORemote and runs its
 * checkForEstimateCU check.
 */
package psdi.plusd.webclient.beans.workorder;

import java.rmi.RemoteException;

import psdi.plusd.app.workorder.PlusDWORemote;
import psdi.util.MXException;
import psdi.webclient.beans.workorder.WorkorderAppBean;

public class PlusDWOAppBean extends WorkorderAppBean
{

    public PlusDWOAppBean()
    {
    }

    public int SAVE()
        throws MXException, RemoteException
    {
        return super.SAVE();
    }

    protected void initialize()
        throws MXException, RemoteException
    {
        super.initialize();
    }

    public int PLUSDVWCUE()
        throws MXException, RemoteException
    {
        PlusDWORemote mbo = (PlusDWORemote)app.getAppBean().getMbo();
        mbo.checkForEstimateCU();
        return 2;
    }
}
