/* Stand-in for the host's integration end point. */
package psdi.iface.mic;

public class EndPointInfo
{
}
