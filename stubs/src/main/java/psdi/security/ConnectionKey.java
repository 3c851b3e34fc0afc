/* Stand-in for the host's database connection key. */
package psdi.security;

public class ConnectionKey
{
}
