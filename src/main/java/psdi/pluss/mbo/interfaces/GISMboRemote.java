/*
 * Remote contract for a feature row that accepts a geometry; SDEMbo implements it by writing the
 * geometry's JSON to SHAPE.
 */
package psdi.pluss.mbo.interfaces;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.pluss.mbo.helper.GISGeometry;
import psdi.util.MXException;

/**
 * A GIS feature row: its attributes and a geometry written on save.
 */
public interface GISMboRemote extends MboRemote
{
	public void setTemporaryGeometry(GISGeometry geometry) throws MXException, RemoteException;
}
