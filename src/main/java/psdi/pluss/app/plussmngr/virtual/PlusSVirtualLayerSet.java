package psdi.pluss.app.plussmngr.virtual;

import com.ibm.tivoli.maximo.fdmbo.arcgis.util.LayerInfoUtility;

import psdi.mbo.NonPersistentMboSet;

/**
 * The attributes of a map service layer offered for its GIS object (ATTRIBUTENAME, ATTRIBUTETITLE,
 * ATTRIBUTETYPE, ATTRIBUTEDOMAIN), with the layer as its feature server and one of its features
 * describe it.
 */
public class PlusSVirtualLayerSet extends NonPersistentMboSet
{
	private LayerInfoUtility liuFeatureObject;
	private LayerInfoUtility liuFeatureServer;

	public void setLiuFeatureObject(LayerInfoUtility liuFeatureObject)
	{
		this.liuFeatureObject = liuFeatureObject;
	}

	public void setLiuFeatureServer(LayerInfoUtility liuFeatureServer)
	{
		this.liuFeatureServer = liuFeatureServer;
	}
}
