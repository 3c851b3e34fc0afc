/* Stand-in for the host's set of relationships (MAXRELATIONSHIP). */
package psdi.app.configure;

import psdi.mbo.MboSetRemote;

public interface MaxRelationshipSetRemote extends MboSetRemote
{
}
