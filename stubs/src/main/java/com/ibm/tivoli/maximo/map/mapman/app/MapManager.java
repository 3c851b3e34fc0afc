/* Stand-in for the host's map manager record (MAPMANAGER). */
package com.ibm.tivoli.maximo.map.mapman.app;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

public class MapManager extends Mbo implements MapManagerRemote
{
	public MapManager(MboSet ms)
	{
		super(ms);
	}
}
