/* Stand-in for the host's feature of an ArcGIS feature service (see ArcGISMboSet). */
package com.ibm.tivoli.maximo.fdmbo.arcgis;

import java.rmi.RemoteException;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.pluss.mbo.helper.GISGeometry;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class ArcGISMbo extends Mbo
{
	/** The geometry to send with the feature when it is saved, null for none. */
	GISGeometry geometry;

	public ArcGISMbo(MboSet ms)
	{
		super(ms);
	}

	public void setTemporaryGeometry(GISGeometry geometry)
	{
		this.geometry = geometry;
	}

	/** Deletes the features of the ids (comma separated) from the feature service. */
	public void deleteFeatures(String objectIds) throws MXException, RemoteException
	{
		JSONObject result = ArcGISMboSet.post(((ArcGISMboSet) getThisMboSet()).getLayerURL() + "/deleteFeatures", "objectIds=" + objectIds + "&f=json");
		for (Object r : (JSONArray) result.get("deleteResults"))
		{
			if (!Boolean.TRUE.equals(((JSONObject) r).get("success")))
			{
				throw new MXSystemException("system", "remote", new Object[] { "feature " + ((JSONObject) r).get("objectId") + " not deleted" });
			}
		}
		delete();
	}
}
