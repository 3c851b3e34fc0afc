/* Stand-in for the host's set of classifications (CLASSSTRUCTURE), marked with the object they classify. */
package psdi.app.assetcatalog;

import psdi.mbo.MboSet;

public class ClassStructureSet extends MboSet implements ClassStructureSetRemote
{
	private String originatingObject;

	public void setOriginatingObject(String objectName)
	{
		originatingObject = objectName;
	}

	public String getOriginatingObject()
	{
		return originatingObject;
	}
}
