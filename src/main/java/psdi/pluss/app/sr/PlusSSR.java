/*
 * A service request that uses the work order's static helpers to find its asset or location.
 * getAutoLocateEntityNum chains through getAutoLocateEntityColumn to getAutolocateEntity, so the
 * entity is looked up again on every call.
 */
package psdi.pluss.app.sr;

import com.ibm.tivoli.maximo.map.mapman.app.MapManagerRemote;

import java.rmi.RemoteException;

import psdi.app.ticket.SR;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.pluss.app.plussmngr.autolocate.SpatialAutoLocateLabel;
import psdi.pluss.app.workorder.PlusSWO;
import psdi.pluss.mbo.interfaces.SpatialAutolocatableMbo;
import psdi.util.MXException;

/**
 * A service request on the map: without a feature of its own it is placed by its asset or
 * location, as a work order is.
 */
public class PlusSSR extends SR implements SpatialAutolocatableMbo
{
	public PlusSSR(MboSet ms)
	{
		super(ms);
	}

	public MboRemote getAutolocateEntity() throws MXException, RemoteException
	{
		// The same rule as a work order: an asset with a feature class first, then a location.
		return PlusSWO.getAutolocateEntity(this);
	}

	/** The label shows the ticket number. */
	public SpatialAutoLocateLabel getLabelConfiguration(MapManagerRemote mapManager) throws MXException, RemoteException
	{
		SpatialAutoLocateLabel label = new SpatialAutoLocateLabel();
		label.setSetting("text", getString("TICKETID"));
		return label;
	}

	public String getAutoLocateEntityColumn() throws MXException, RemoteException
	{
		// The helper calls back into this record's getAutolocateEntity, so the column follows the
		// rule above.
		return PlusSWO.getAutoLocateEntityColumn(this);
	}

	public String getAutoLocateEntityNum() throws MXException, RemoteException
	{
		String column = getAutoLocateEntityColumn();
		// Reads this request's own ASSETNUM or LOCATION value. With no entity, it returns null
		// without reading.
		return column == null ? null : getString(column);
	}
}
