/* Stand-in for the host's snapshot of one attribute's value and flags. */
package psdi.mbo;

public class MboValueData
{
	private final String data;
	private final boolean readOnly;

	public MboValueData(String data, boolean readOnly)
	{
		this.data = data;
		this.readOnly = readOnly;
	}

	public String getData()
	{
		return data;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}
}
