/*
 * Guards deletion of a feature class record and clears or refreshes related data around setup and
 * save. delete works in rounds driven by the user's answer to a dialog: each round first scans
 * every PLUSSMAPSERVICELAYER record and stops with an error naming the object and map if a layer
 * uses this record's OBJECTNAME. If none does, a round with no answer yet asks for confirmation,
 * and only an OK answer reaches the base delete. setupBean clears the SDEHelper feature class
 * cache, and save runs as a long operation.
 */
package psdi.pluss.webclient.beans.plussgisad;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.pluss.gis.util.GISSessionController;
import psdi.pluss.mbo.interfaces.SDEHelper;
import psdi.server.MXServer;
import psdi.util.BidiUtils;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.session.WebClientSession;

public class PlusSFeatureClassAppBean extends AppBean
{
	protected void initialize() throws MXException, RemoteException
    {
        super.initialize();
    }

    public synchronized void delete(int clearance) throws MXException, RemoteException
    {
        // A negative value is handled as no answer given yet; OK is the only other value acted on.
        int messageReturn = clientSession.getCurrentEvent().getMessageReturn();
        // check if this object is being referenced in
        // PLUSSMAPSERVICELAYER
        // if so, throw exception saying unable to delete, otherwise
        // show the yes/no/cancel box
        MboSetRemote set = MXServer.getMXServer().getMboSet(
                "PLUSSMAPSERVICELAYER", clientSession.getUserInfo());
        int setCt = set.count();
        for (int i = 0; i < setCt; i++)
        {
            MboRemote mbo = set.getMbo(i);
            // The comparison is exact and case-sensitive, and the first matching layer ends the
            // scan with the error.
            if (mbo.getString("OBJECTNAME").equals(getString("OBJECTNAME")))
            {
                String objectName = mbo.getString("OBJECTNAME");
                String mapName = mbo.getString("MAPNAME");
                String[] parms = new String[] { objectName, mapName };
                // With bidirectional text enabled, both values are prepared for the user's
                // language before going into the message.
                if(BidiUtils.isBidiEnabled()) {
                	String langCode = clientSession.getUserInfo().getLangCode();
                	parms[0] = BidiUtils.buildAndPush("PLUSSMAPSERVICELAYER", "OBJECTNAME", parms[0], langCode);
                	parms[1] = BidiUtils.buildAndPush("PLUSSMAPSERVICELAYER", "MAPNAME", parms[1], langCode);
                }
                throw new MXApplicationYesNoCancelException(
                        "deleteid", "plussgisad",
                        "gisad_cannot_delete_object", parms);
            }
        }
        if(messageReturn < 0)
        {
            // only reached if object is not found in
            // PLUSSMAPSERVICELAYER
            throw new MXApplicationYesNoCancelException("deletecontinueid",
                    "pluss", "confirm_delete");
        }
        else if(messageReturn == MXApplicationYesNoCancelException.OK)
        {
            // Reached only with an OK answer; any other answer leaves the record in place.
            super.delete(clearance);
        }
    }

    public void setupBean(WebClientSession clientSession)
    {
        super.setupBean(clientSession);
        
        // Clears the cached feature class info each time the bean is set up.
        SDEHelper.clearFcInfoCache();
    }
    
    public synchronized void save() throws MXException
    {
    	WebClientSession wCSession = this.app.getWebClientSession();
    	// The save and the map context call below happen only when runLongOp returns true.
    	if (wCSession.runLongOp(this, "save"))
    	{
    		super.save();
    		GISSessionController.retrieveAttribute(clientSession.getHttpSession(), GISSessionController.SessionKeys.MAP_CONTEXT);
    	}
    }
}
