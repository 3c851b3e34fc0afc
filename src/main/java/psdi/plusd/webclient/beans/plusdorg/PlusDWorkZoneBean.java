/*
 * A lookup bean for work zones whose set comes straight from LookupBean, since the override only
 * passes the call through.
 */
package psdi.plusd.webclient.beans.plusdorg;

import java.rmi.RemoteException;

import psdi.mbo.MboConstants;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.LookupBean;

public class PlusDWorkZoneBean extends LookupBean implements MboConstants
{
    public PlusDWorkZoneBean()
    {
    }

    @Override
    public MboSetRemote getMboSetRemote() throws MXException, RemoteException
    {
        return super.getMboSetRemote();
    }

}
