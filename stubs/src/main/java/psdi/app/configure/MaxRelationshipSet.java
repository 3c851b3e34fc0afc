/* Stand-in for the host's set of relationships (MAXRELATIONSHIP rows). */
package psdi.app.configure;

import psdi.mbo.MboSet;

public class MaxRelationshipSet extends MboSet implements MaxRelationshipSetRemote
{
}
