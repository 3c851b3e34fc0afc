/*
 * The set creates each row as a PlusSSR so service requests answer the autolocate interface.
 */
package psdi.pluss.app.sr;

import psdi.app.ticket.SRSet;
import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * The service requests, as spatial records.
 */
public class PlusSSRSet extends SRSet
{
	protected Mbo getMboInstance(MboSet ms)
	{
		return new PlusSSR(ms);
	}
}
