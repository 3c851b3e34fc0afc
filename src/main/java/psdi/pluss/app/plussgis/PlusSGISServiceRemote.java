package psdi.pluss.app.plussgis;

import com.ibm.tivoli.maximo.map.mapman.app.MapManagerRemote;

import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * The spatial service (PLUSSGIS): the user's map and the map's linking settings.
 */
public interface PlusSGISServiceRemote
{
	/** The map of the user's site, null when the site has none. */
	public MapManagerRemote getMap(UserInfo userInfo) throws MXException, RemoteException;

	/** How each GIS object of the map links to its records, as JSON. */
	public Object getGlobalLinkingInfo(MapManagerRemote mapManager) throws MXException, RemoteException;
}
