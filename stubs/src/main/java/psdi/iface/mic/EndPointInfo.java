/* Stand-in for the host's integration end point. */
package psdi.iface.mic;

public class EndPointInfo
{
	private final String endPointName;

	public EndPointInfo(String endPointName)
	{
		this.endPointName = endPointName;
	}

	public String getEndPointName()
	{
		return endPointName;
	}
}
