/*
 * Keeps a drill-down data bean in step with a tree control. When a node is selected, the tree's
 * own selection runs first. The CU matching the node's unique id is then looked up through the
 * PlusDCUSetRemote set, and its name is written into the bean registered as "drilldown".
 */
package psdi.plusd.webclient.beans.plusdculib;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.plusd.app.plusdculib.PlusDCUSetRemote;
import psdi.util.MXException;
import psdi.webclient.beans.common.TreeControlBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.Utility;

public class PlusDCULibTreeBean extends TreeControlBean
{
    @Override
    public int selectnode() throws MXException, RemoteException
    {
        super.selectnode();
        PlusDCUSetRemote cUSet = (PlusDCUSetRemote) getMboSet();
        MboRemote m = cUSet.getCUForUniqueId(getuniqueidvalue());
        DataBean drillBean = Utility.getDataBean(sessionContext,"drilldown");
        if (drillBean != null)
        {
            // An empty drill-down bean gets a row first, so the CUNAME value has a row to go into.
            if (drillBean.isEmpty())
                drillBean.addrow();
            // If no CU matches the id, the row is left unchanged and nothing is saved.
            if (m != null)
            {
               drillBean.setValue("CUNAME", m.getString("cuname"));
                drillBean.save();
            }
        }
        return 1;
    }

}
