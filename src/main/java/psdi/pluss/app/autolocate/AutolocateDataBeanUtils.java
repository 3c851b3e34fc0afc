/*
 * Static helper for autolocate beans that turns an entity into the OBJECTID of its linked GIS
 * feature, returning null whenever LinkUtil finds no link, including for a null entity.
 */
package psdi.pluss.app.autolocate;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.pluss.app.plussgis.helper.LinkUtil;
import psdi.util.MXException;

/**
 * Helpers of the beans that show records through the entity that locates them.
 */
public class AutolocateDataBeanUtils
{
	/** The OBJECTID of the feature the entity is linked to, null when it is not linked. */
	public static String getAutoLocateFeatureNum(MboRemote autolocateEntity) throws MXException, RemoteException
	{
		MboRemote feature = LinkUtil.getLinkedGISMbo(autolocateEntity);
		return feature == null ? null : feature.getString("OBJECTID");
	}
}
