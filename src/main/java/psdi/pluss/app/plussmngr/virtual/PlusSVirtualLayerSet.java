/*
 * The owner is a map service. Its current PLUSSMAPSERVICELAYER row supplies the GIS object name.
 * The feature server utility supplies the key field. The selected attribute rows supply the
 * attributes. execute writes the object and attribute rows through JDBC, then adds and saves a
 * MAXOBJECTCFG record through the set framework.
 */
package psdi.pluss.app.plussmngr.virtual;

import com.ibm.tivoli.maximo.fdmbo.arcgis.util.LayerInfoUtility;
import com.ibm.tivoli.maximo.fdmbo.arcgis.util.LayerPropertyInfo;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSet;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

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

	/**
	 * execute reads this utility's field map, so it must be set before execute runs.
	 */
	public void setLiuFeatureServer(LayerInfoUtility liuFeatureServer)
	{
		this.liuFeatureServer = liuFeatureServer;
	}

	/**
	 * The attributes picked make the GIS object of the map service's current layer an object of the
	 * data dictionary kept in the layer's feature service, keyed by the layer's object id field, and
	 * a feature class of the configuration.
	 */
	public void execute() throws MXException, RemoteException
	{
		Vector<MboRemote> picked = getSelection();
		// With nothing selected, nothing is written at all.
		if (picked.isEmpty())
		{
			return;
		}
		// Takes the current row of the owner's layer set, so the layer being configured must be
		// current.
		MboRemote layer = getOwner().getMboSet("PLUSSMAPSERVICELAYER").getMbo();
		String objectName = layer.getString("GISOBJECTNAME");
		String key = null;
		// Every field is scanned and the last field of type esriFieldTypeOID wins. With no such
		// field, the unique column is written as null.
		for (LayerPropertyInfo field : liuFeatureServer.getFieldMap().values())
		{
			if (field.getType().equals("esriFieldTypeOID"))
			{
				key = field.getName();
			}
		}
		// One connection serves both statements. The object row is inserted before its attribute
		// rows.
		try (Connection c = MXServer.getMXServer().getDBManager().getConnection(null);
			PreparedStatement object = c.prepareStatement("insert into MAXOBJECT (OBJECTNAME, CLASSNAME, UNIQUECOLUMNNAME, PERSISTENT) values (?, ?, ?, 0)");
			PreparedStatement attribute = c.prepareStatement("insert into MAXATTRIBUTE (OBJECTNAME, ATTRIBUTENAME, MAXTYPE) values (?, ?, ?)"))
		{
			// The object is stored as non-persistent (PERSISTENT 0), with the ArcGIS set class as
			// its class.
			object.setString(1, objectName);
			object.setString(2, "com.ibm.tivoli.maximo.fdmbo.arcgis.ArcGISMboSet");
			object.setString(3, key);
			object.executeUpdate();
			for (MboRemote attr : picked)
			{
				String type = attr.getString("ATTRIBUTETYPE");
				attribute.setString(1, objectName);
				attribute.setString(2, attr.getString("ATTRIBUTENAME"));
				// The type is chosen by suffix. For example, esriFieldTypeSmallInteger becomes
				// INTEGER, esriFieldTypeSingle becomes DECIMAL, esriFieldTypeDate becomes
				// DATETIME, and esriFieldTypeString falls through to ALN.
				attribute.setString(3, type.endsWith("Integer") ? "INTEGER" : type.endsWith("Double") || type.endsWith("Single") ? "DECIMAL" : type.endsWith("Date") ? "DATETIME" : "ALN");
				attribute.executeUpdate();
			}
		}
		catch (SQLException e)
		{
			// SQL failures surface as a system error with key system/sql, carrying the cause.
			throw new MXSystemException("system", "sql", e);
		}
		// The feature class record is saved in its own set, separately from the JDBC inserts.
		MboSetRemote featureClasses = MXServer.getMXServer().getMboSet("MAXOBJECTCFG", getUserInfo());
		MboRemote featureClass = featureClasses.add();
		featureClass.setValue("OBJECTNAME", objectName);
		featureClass.setValue("DESCRIPTION", layer.getString("LAYERNAME"));
		featureClass.setValue("USERDEFINED", true);
		featureClasses.save();
	}
}
