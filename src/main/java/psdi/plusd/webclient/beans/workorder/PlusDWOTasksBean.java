/*
 * Task table bean that knows whether it is the prerequisite table: initialize sets onPrereqTable
 * from the bean id, and addrow passes that flag to the parent record before adding a row and
 * refreshing.
 */
package psdi.plusd.webclient.beans.workorder;

import java.rmi.RemoteException;

import psdi.plusd.app.workorder.PlusDWORemote;
import psdi.util.MXException;
import psdi.webclient.beans.workorder.WOTasksBean;

public class PlusDWOTasksBean extends WOTasksBean
{

    public PlusDWOTasksBean()
    {
        onPrereqTable = false;
    }

    protected void initialize()
        throws MXException, RemoteException
    {
        onPrereqTable = "plans_prereq_table".equals(getId());
        super.initialize();
    }

    public int addrow()
        throws MXException
    {
        try
        {
            ((PlusDWORemote)parent.getMbo()).setPrereqFlag(onPrereqTable);
        }
        catch(RemoteException e)
        {
            // A remote failure is only printed, and the row is still added.
            e.printStackTrace();
        }
        int retCode = super.addrow();
        refreshTable();
        return retCode;
    }

    private boolean onPrereqTable;
}
