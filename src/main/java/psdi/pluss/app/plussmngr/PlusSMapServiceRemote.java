package psdi.pluss.app.plussmngr;

import psdi.mbo.MboRemote;

/**
 * A map service of a map: its URL, order and layers.
 */
public interface PlusSMapServiceRemote extends MboRemote
{
}
