/* Stand-in for the host's data dictionary entry of one attribute. */
package psdi.mbo;

public class MboValueInfo
{
	private final String attributeName;

	public MboValueInfo(String attributeName)
	{
		this.attributeName = attributeName;
	}

	public String getAttributeName()
	{
		return attributeName;
	}

	/** The attribute's title; the dictionary here has none, so it is the name. */
	public String getTitle()
	{
		return attributeName;
	}
}
