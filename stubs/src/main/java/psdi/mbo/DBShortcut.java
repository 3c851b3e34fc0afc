/* Stand-in for the host's direct database access helper; only declared by the code. */
package psdi.mbo;

public class DBShortcut
{
}
