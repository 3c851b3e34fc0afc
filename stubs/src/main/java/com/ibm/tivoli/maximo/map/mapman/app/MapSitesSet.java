/* Stand-in for the host's set of map sites (MAPSITES): which map a site uses. */
package com.ibm.tivoli.maximo.map.mapman.app;

import psdi.mbo.MboSet;

public class MapSitesSet extends MboSet
{
}
