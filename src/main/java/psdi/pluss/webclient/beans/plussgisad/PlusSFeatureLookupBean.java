package psdi.pluss.webclient.beans.plussgisad;

import java.rmi.RemoteException;

import psdi.app.configure.MaxRelationshipSetRemote;
import psdi.pluss.util.SpatialLogger;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.beans.LookupBean;
import psdi.webclient.system.session.WebClientSession;

/**
 * Lookup of user defined Feature Class objects, limited to the objects
 * that have a SPATIAL_ relationship with a where clause
 */
public class PlusSFeatureLookupBean extends LookupBean
{
	protected void initialize() throws MXException, RemoteException
    {
        super.initialize();
    }

    public void setupBean(WebClientSession clientSession)
    {
        super.setupBean(clientSession);
        defineUserWhereClause(clientSession);
    }
    
    protected void defineUserWhereClause(WebClientSession clientSession)
    {
        StringBuilder sb = new StringBuilder();
        try
        {
            MaxRelationshipSetRemote set = (MaxRelationshipSetRemote) MXServer.getMXServer().getMboSet("MAXRELATIONSHIP", clientSession.getUserInfo());
            
            // Keeps relationships named SPATIAL_ plus the child object, leaving out the built-in
            // spatial objects and self-relationships.
            String where = "NAME = concat('SPATIAL_' , child) and child not in ('ASSET','LOCATIONS','SR','SERVICEADDRESS','WORKORDER') and parent<>child";
            if (MXServer.getMXServer().getDBPlatform() == 2)
            {
            	// translate the where clause for MS SQL Server.  
            	// The concat clause is not allowed in MS SQL Server in this context
            	where = "NAME = 'SPATIAL_'+child and child not in ('ASSET','LOCATIONS','SR','SERVICEADDRESS','WORKORDER') and parent<>child";
            }
            
            set.setWhere(where);
            set.reset();
            boolean isAnyDefined = false;
            while (set.moveNext() != null)
            {
                String child = set.getString("CHILD");
                String wc = set.getString("WHERECLAUSE");
                // Only children whose relationship has a non-blank where clause are listed. Each
                // is quoted and followed by a comma.
                if(wc!=null && wc.trim().length()!=0)
                {
                    sb.append("'").append(child).append("'");
                    sb.append(",");
                    isAnyDefined = true;
                }
            }
            if(isAnyDefined)
            {
                // Drops the trailing comma. For example, children A and B give 'A','B'.
                sb.deleteCharAt(sb.length()-1);
            }
            set.close();
        }
        catch (RemoteException e)
        {
            SpatialLogger.getLogger().error(e.getMessage(), e);
        }
        catch (MXException e)
        {
            SpatialLogger.getLogger().error(e.getMessage(), e);
        }
        // Built even after an exception, from whatever the list holds at that point, less the comma
        // the last child left.
        if (sb.length() > 0 && sb.charAt(sb.length()-1) == ',')
        {
            sb.deleteCharAt(sb.length()-1);
        }
        userWhereClause = "userdefined = 1 and objectname in ("+sb+")";
        // An empty IN list is not valid SQL, so a condition that can never be true is used to
        // return no rows.
        if (sb.length()==0)
        {
            userWhereClause = "userdefined = 1 and userdefined = 2";
        }
    }

  

}
