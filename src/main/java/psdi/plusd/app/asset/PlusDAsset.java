/*
 * Keeps the date and result of the asset's latest meter test on the asset. checkForTestResults
 * walks the results of both test relationships and lets each result dated at or after the stored
 * date overwrite it. It marks every visited result applied; nothing is saved here.
 */
package psdi.plusd.app.asset;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.pluss.app.asset.PlusSAsset;
import psdi.util.MXException;

/**
 * A meter asset. The electric and gas flow test files load their results against the asset;
 * applying them puts the latest test's date and result on the asset.
 */
public class PlusDAsset extends PlusSAsset implements PlusDAssetRemote
{
	public PlusDAsset(MboSet ms)
	{
		super(ms);
	}

	public boolean checkForTestResults() throws MXException, RemoteException
	{
		boolean found = false;
		// results not applied yet, of both kinds of test
		for (String relationship : new String[] { "PLUSDNEWELECTEST", "PLUSDNEWFLOWTEST" })
		{
			MboSetRemote results = getMboSet(relationship);
			results.reset();
			for (MboRemote result = results.moveFirst(); result != null; result = results.moveNext())
			{
				// A result with the same date as the stored one still replaces it; with a stored
				// date D and results before and after D, only the later one is kept.
				if (isNull("plusdtestdate") || !result.getDate("testdate").before(getDate("plusdtestdate")))
				{
					setValue("plusdtestdate", result.getDate("testdate"), NOACCESSCHECK);
					setValue("plusdtestresult", result.getString("result"), NOACCESSCHECK);
				}
				result.setValue("applied", true, NOACCESSCHECK);
				found = true;
			}
		}
		return found;
	}
}
