/*
 * Fills the full-extent fields of the parent record from the user's last map position before
 * completing the location selection. It reads the JSON text stored under lastUserLocation in the
 * session's mxmap attribute, writes latitude, longitude and zoom level as locale-formatted text
 * into three parent fields, then hands off to the base execute.
 */
package psdi.pluss.webclient.beans.plussmngr;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.map.mapman.beans.MapManagerLocationSelectBean;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;
import psdi.webclient.system.beans.DataBean;

public class MapManagerFullExtentSelectBean extends MapManagerLocationSelectBean
{
	@Override
    public int execute() throws MXException, RemoteException
    {
        HttpServletRequest request = clientSession.getRequest();
        HttpSession session = request.getSession();
        @SuppressWarnings("unchecked")
		Map<String, Object> mxMap = (Map<String, Object>) session.getAttribute("mxmap");
        // JSON text with lat, lng and level members, for example
        // {"lat":45.5,"lng":-73.6,"level":12}.
        String lastLocation = (String) mxMap.get("lastUserLocation");
        
        try
        {
        	JSONObject obj;
    	    obj = JSONObject.parse(lastLocation);
    	    DataBean parentDataBean = getParent();
    	    // Latitude goes to Y and longitude to X. lat and lng must parse as numbers (a whole one
    	    // parses as Long) and level as Long, or the casts throw.
    	    parentDataBean.setValue("PLUSSFULLEXTY",MXFormat.doubleToString(((Number)obj.get("lat")).doubleValue(), clientSession.getLocale()));
    	    parentDataBean.setValue("PLUSSFULLEXTX",MXFormat.doubleToString(((Number)obj.get("lng")).doubleValue(), clientSession.getLocale()));
    	    parentDataBean.setValue("PLUSSFULLEXTZOOMLVL",MXFormat.longToString((Long)obj.get("level"), clientSession.getLocale()));
        }
        catch (IOException e)
        {
        	// A parse failure is rethrown as a system error, so the parent fields are left as they
        	// were and the base execute does not run.
        	throw new MXSystemException("system", "unknownerror", e);
        }
       
        return super.execute();
    }
}
