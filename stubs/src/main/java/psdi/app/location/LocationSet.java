/* Stand-in for the host's set of locations (object LOCATIONS). */
package psdi.app.location;

import psdi.mbo.MboSet;

public class LocationSet extends MboSet
{
}
