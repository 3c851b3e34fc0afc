/*
 * Clears the lookup's where clause after setup, so the duplicate-request lookup lists unfiltered
 * records.
 */
package psdi.plusd.webclient.beans.plusdcuest;

import psdi.mbo.MboConstants;
import psdi.webclient.system.beans.LookupBean;
import psdi.webclient.system.controller.SessionContext;

public class PlusDEstRequestDupBean extends LookupBean implements MboConstants {

	@Override
	public void setupBean(SessionContext sessionContext) {
		super.setupBean(sessionContext);
		try {
			this.getMboSet().setWhere("");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
