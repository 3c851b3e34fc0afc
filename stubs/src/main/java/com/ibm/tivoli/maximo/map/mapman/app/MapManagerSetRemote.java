/* Stand-in for the host's set of map manager records. */
package com.ibm.tivoli.maximo.map.mapman.app;

import psdi.mbo.MboSetRemote;

public interface MapManagerSetRemote extends MboSetRemote
{
}
