/* Stand-in for the host's data dictionary. */
package psdi.mbo;

public class MaximoDD
{
	private final Translate translate = new Translate();

	public Translate getTranslator()
	{
		return translate;
	}

	/** The dictionary entry of an object, null when MAXOBJECT does not know it. */
	public MboSetInfo getMboSetInfo(String objectName)
	{
		try
		{
			return new MboSetInfo((MboSet) psdi.server.MXServer.getMXServer().getMboSet(objectName, null));
		}
		catch (psdi.util.MXException | java.rmi.RemoteException e)
		{
			return null;
		}
	}
}
