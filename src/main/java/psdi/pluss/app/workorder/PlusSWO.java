/*
 * A work order that can be autolocated. The static helpers hold the rule that service requests
 * share. getAutoLocateEntityNum asks for the column, the column asks for the entity, and the
 * entity comes from the record's ASSET or LOCATION relationship.
 */
package psdi.pluss.app.workorder;

import com.ibm.tivoli.maximo.map.mapman.app.MapManagerRemote;

import java.rmi.RemoteException;

import psdi.app.workorder.WO;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.pluss.app.plussmngr.autolocate.SpatialAutoLocateLabel;
import psdi.pluss.mbo.interfaces.SpatialAutolocatableMbo;
import psdi.pluss.mbo.interfaces.SpatialXYCoordinated;
import psdi.util.MXException;

/**
 * A work order on the map: without a feature of its own it is placed by its asset or location.
 */
public class PlusSWO extends WO implements SpatialAutolocatableMbo
{
	public PlusSWO(MboSet ms)
	{
		super(ms);
	}

	public MboRemote getAutolocateEntity() throws MXException, RemoteException
	{
		return getAutolocateEntity(this);
	}

	/**
	 * The entity that places a work order or service request: its asset when the asset has a
	 * feature, else its location when the location has a feature or coordinates; null otherwise.
	 */
	public static MboRemote getAutolocateEntity(MboRemote record) throws MXException, RemoteException
	{
		// An empty ASSETNUM skips the relationship fetch. moveFirst gives null when the
		// relationship finds no asset.
		MboRemote asset = record.isNull("ASSETNUM") ? null : record.getMboSet("ASSET").moveFirst();
		// An asset without a feature class does not place the record, so the check falls through
		// to the location.
		if (asset != null && !asset.isNull("PLUSSFEATURECLASS"))
		{
			return asset;
		}
		MboRemote location = record.isNull("LOCATION") ? null : record.getMboSet("LOCATION").moveFirst();
		// A location qualifies through its own feature class, or through coordinates when it
		// implements SpatialXYCoordinated and reports having them.
		if (location != null && (!location.isNull("PLUSSFEATURECLASS") || location instanceof SpatialXYCoordinated && ((SpatialXYCoordinated) location).hasCoordinates()))
		{
			return location;
		}
		return null;
	}

	/** The label shows the work order number. */
	public SpatialAutoLocateLabel getLabelConfiguration(MapManagerRemote mapManager) throws MXException, RemoteException
	{
		SpatialAutoLocateLabel label = new SpatialAutoLocateLabel();
		label.setSetting("text", getString("WONUM"));
		return label;
	}

	public String getAutoLocateEntityColumn() throws MXException, RemoteException
	{
		return getAutoLocateEntityColumn(this);
	}

	/** The record's attribute that names its autolocate entity: ASSETNUM or LOCATION, null without one. */
	public static String getAutoLocateEntityColumn(SpatialAutolocatableMbo record) throws MXException, RemoteException
	{
		// The entity is found again on every call.
		MboRemote entity = record.getAutolocateEntity();
		// The column is chosen by the entity's object name. For example, an ASSET entity maps to
		// ASSETNUM, and any other entity (only a location here) maps to LOCATION.
		return entity == null ? null : entity.getName().equals("ASSET") ? "ASSETNUM" : "LOCATION";
	}

	public String getAutoLocateEntityNum() throws MXException, RemoteException
	{
		String column = getAutoLocateEntityColumn();
		// The value is read from this record. For example, a work order placed by its asset
		// returns its ASSETNUM.
		return column == null ? null : getString(column);
	}
}
