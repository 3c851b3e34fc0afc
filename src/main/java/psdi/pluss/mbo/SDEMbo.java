/*
 * Holds one feature row as an Mbo, and lets a caller put a geometry's JSON text straight into the
 * SHAPE attribute.
 */
package psdi.pluss.mbo;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.pluss.mbo.helper.GISGeometry;
import psdi.pluss.mbo.interfaces.GISMboRemote;
import psdi.util.MXException;

/**
 * A feature of a feature class held in the database: its attributes and its geometry (SHAPE).
 */
public class SDEMbo extends Mbo implements GISMboRemote
{
	public SDEMbo(MboSet ms)
	{
		super(ms);
	}

	/** The geometry is written to SHAPE on save; null leaves the stored one. */
	public void setTemporaryGeometry(GISGeometry geometry) throws MXException, RemoteException
	{
		if (geometry != null)
		{
			// NOACCESSCHECK lets the value in even when SHAPE is read-only for the user; the JSON
			// text goes in as is, with no parsing here.
			setValue("SHAPE", geometry.toJson(), NOACCESSCHECK);
		}
	}
}
