/* Stand-in for the host's set of map manager records (MAPMANAGER). */
package com.ibm.tivoli.maximo.map.mapman.app;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

public class MapManagerSet extends MboSet implements MapManagerSetRemote
{
	protected Mbo getMboInstance(MboSet ms)
	{
		return new MapManager(ms);
	}
}
