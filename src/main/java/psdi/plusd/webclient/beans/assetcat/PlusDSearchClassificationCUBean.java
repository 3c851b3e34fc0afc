/*
 * Classification lookup that returns the cuname of PLUSDCU rows under the chosen classification,
 * with the classification set marked as opened from PLUSDCU.
 */
package psdi.plusd.webclient.beans.assetcat;

import java.rmi.RemoteException;

import psdi.app.assetcatalog.ClassStructureSetRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.beans.assetcat.SearchClassificationBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.ControlHandler;
import psdi.webclient.system.controller.Utility;

public class PlusDSearchClassificationCUBean extends SearchClassificationBean {
	private DataBean originalBean = null;

	@Override
	public void initialize() throws MXException, RemoteException {
		super.initialize();
		ControlHandler cHandler = this.creatingEvent.getSourceControl();
		// This is the data bean bound to the control that opened the lookup, found through the
		// session context.
		originalBean = Utility.getDataSource(this.sessionContext, cHandler);
		originalBean.getMboSet();

		ClassStructureSetRemote classStructureset = (ClassStructureSetRemote) this.getMboSet();
		classStructureset.setOriginatingObject("PLUSDCU");

	}

	@Override
	public MboSetRemote getResultSetForReturn() throws MXException, RemoteException {
		MboRemote classStructure = getSelectedClassStructure();
		// Results are read from the PLUSDCU relationship of the selected classification, not from
		// the classification set itself.
		return classStructure.getMboSet("PLUSDCU");
	}

	@Override
	public String getAttributeForReturn() throws MXException, RemoteException {

		return "cuname"; // Return attribute name
	}

	@Override
	public String getResultObjectName() throws MXException, RemoteException {

		return "PLUSDCU"; // Return object name
	}
}
