/*
 * Narrows the asset meters table to meter names that also exist in the meter table; the where
 * clause is set once the inherited initialize has built the set, and reset re-runs the query with
 * it.
 */
package psdi.plusd.webclient.beans.asset;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.beans.asset.AssetMetersBean;

@SuppressWarnings("serial")
public class PlusDAssetMetersBean extends AssetMetersBean
{
	@Override
	protected void initialize() throws MXException, RemoteException
	{
		super.initialize();
		MboSetRemote meterTemplate = getMboSet();
		meterTemplate.setWhere("metername in (select metername from meter)");  //only meters present in the meter table
		meterTemplate.reset();
	}
}
