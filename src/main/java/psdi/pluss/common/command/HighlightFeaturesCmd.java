package psdi.pluss.common.command;

import psdi.pluss.common.MxIdHolder;

/**
 * There is no toJson override. The base writes getIdHolder's toString under "IdHolder", or "" when
 * unset.
 */
public class HighlightFeaturesCmd extends UICommand {

	private MxIdHolder idHolder = null;
	
	/**
	 * @return the id holder
	 */
	public MxIdHolder getIdHolder() {
		return idHolder;
	}

	/**
	 * @param mxId the id holder to set
	 */
	public void setIdHolder(MxIdHolder mxId) {
		this.idHolder = mxId;
	}
	
	@Override
	public String[] getParamMethods() {
		return new String[]{"getIdHolder"};
	}

}
