/*
 * Remote contract for records that have no feature of their own and are drawn at the feature of a
 * related entity. It declares what drawing such a record takes: the column naming the entity and
 * the number held in it, the entity record itself, and a label configuration that is built against
 * the map manager passed in.
 */
package psdi.pluss.mbo.interfaces;

import com.ibm.tivoli.maximo.map.mapman.app.MapManagerRemote;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.pluss.app.plussmngr.autolocate.SpatialAutoLocateLabel;
import psdi.util.MXException;

/**
 * A record located on the map through another entity (its asset or location) when it has no
 * feature of its own.
 */
public interface SpatialAutolocatableMbo extends MboRemote
{
	/** The entity that places the record, null when there is none. */
	public MboRemote getAutolocateEntity() throws MXException, RemoteException;

	public SpatialAutoLocateLabel getLabelConfiguration(MapManagerRemote mapManager) throws MXException, RemoteException;

	/** The record's attribute that names the entity. */
	public String getAutoLocateEntityColumn() throws MXException, RemoteException;

	/** The entity's number, as the record holds it. */
	public String getAutoLocateEntityNum() throws MXException, RemoteException;
}
