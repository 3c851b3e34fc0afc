/* Stand-in for the host's map manager record: one map, its extents, services and settings. */
package com.ibm.tivoli.maximo.map.mapman.app;

import psdi.mbo.MboRemote;

public interface MapManagerRemote extends MboRemote
{
}
