/*
 * Asset record taking part in map display: it gathers the GIS features linked to its related
 * records and, for autolocation, names its location as the entity that shows it. linkedFeatures is
 * the shared helper; for each named relationship it walks the related rows and collects each row's
 * linked feature through LinkUtil, and PlusSLocation reuses it with its own relationships. The
 * autolocate methods all key off the LOCATION column, so an asset without a location has no
 * autolocate entity and an empty set of autolocate-related features.
 */
package psdi.pluss.app.asset;

import com.ibm.tivoli.maximo.map.mapman.app.MapManagerRemote;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Set;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.pluss.app.plussgis.helper.LinkUtil;
import psdi.pluss.app.plussmngr.autolocate.SpatialAutoLocateLabel;
import psdi.pluss.mbo.IterableMboSet;
import psdi.pluss.mbo.interfaces.SpatialAutolocatableMbo;
import psdi.pluss.mbo.interfaces.SpatialAutolocateRelatedMbo;
import psdi.pluss.mbo.interfaces.SpatialRelatedMbo;
import psdi.util.MXException;

/**
 * An asset on the map: shown by its own feature, else through its location; its related features
 * are those of its location, work orders and service requests.
 */
public class PlusSAsset extends Mbo implements SpatialAutolocatableMbo, SpatialAutolocateRelatedMbo
{
	public PlusSAsset(MboSet ms)
	{
		super(ms);
	}

	public Set<MboRemote> findRelatedFeatures() throws MXException, RemoteException
	{
		return linkedFeatures(this, "PLUSSRELATEDLOC", "PLUSSRELATEDWOS", "PLUSSRELATEDSR");
	}

	/** The features related to the location that shows the asset. */
	public Set<MboRemote> findAutolocateRelatedFeatures() throws MXException, RemoteException
	{
		MboRemote location = getAutolocateEntity();
		// A null location, or one that does not implement SpatialRelatedMbo, yields an empty set
		// rather than null, so callers can iterate the result directly.
		return location instanceof SpatialRelatedMbo ? ((SpatialRelatedMbo) location).findRelatedFeatures() : new HashSet<MboRemote>();
	}

	/** The features the records of the relationships are linked to. */
	public static Set<MboRemote> linkedFeatures(MboRemote record, String... relationships) throws MXException, RemoteException
	{
		// Features are gathered into a set, so the same feature object reached through several
		// relationships or rows is held once.
		Set<MboRemote> features = new HashSet<MboRemote>();
		for (String relationship : relationships)
		{
			for (MboRemote related : new IterableMboSet(record.getMboSet(relationship)))
			{
				MboRemote feature = LinkUtil.getLinkedGISMbo(related);
				// Related rows with no linked feature are skipped.
				if (feature != null)
				{
					features.add(feature);
				}
			}
		}
		return features;
	}

	/** The asset's location, null when it has none. */
	public MboRemote getAutolocateEntity() throws MXException, RemoteException
	{
		// The column is checked first so an empty LOCATION returns null without a query; otherwise
		// the result is the first PLUSSRELATEDLOC row, which can itself be null.
		return isNull("LOCATION") ? null : getMboSet("PLUSSRELATEDLOC").moveFirst();
	}

	/** The label shows the asset number. */
	public SpatialAutoLocateLabel getLabelConfiguration(MapManagerRemote mapManager) throws MXException, RemoteException
	{
		SpatialAutoLocateLabel label = new SpatialAutoLocateLabel();
		// Only the text setting is filled, with ASSETNUM.
		label.setSetting("text", getString("ASSETNUM"));
		return label;
	}

	public String getAutoLocateEntityColumn()
	{
		return "LOCATION";
	}

	public String getAutoLocateEntityNum() throws MXException, RemoteException
	{
		return getString("LOCATION");
	}
}
