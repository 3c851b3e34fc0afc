/* Stand-in for the host's snapshot of one attribute's value and flags. */
package psdi.mbo;

public class MboValueData
{
	private String data;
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

	public boolean isNull()
	{
		return data == null || data.isEmpty();
	}

	/** Shows another value in the field in place of the attribute's own. */
	public void overrideStringData(String data)
	{
		this.data = data;
	}
}
