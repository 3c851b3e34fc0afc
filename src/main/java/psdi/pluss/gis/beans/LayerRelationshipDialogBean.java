/*
 * Backs a dialog that edits relationship rows for a GIS object. initialize takes the object name
 * from the parent and looks up its parent object name in JSONOBJECTMAP for the "attributes"
 * relation property, keeping both in fields. addrow stamps those two names onto each new row, and
 * callMethod runs event methods against the bean's set and then refreshes the grandparent while
 * keeping the parent on its row.
 */
package psdi.pluss.gis.beans;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.pluss.util.SpatialLogger;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;

public class LayerRelationshipDialogBean extends DataBean {

	/**
	 * Set by initialize and read by addrow; until initialize runs both are null, and parentObjName
	 * stays null when no map row matches.
	 */
	String gisObjName = null;
	String parentObjName = null;

	@Override
	public void initialize() throws MXException, RemoteException {
		// Get GIS Object Name from Parent
		gisObjName = getParent().getMbo().getString("OBJECTNAME");
		String relProp = "attributes";
		UserInfo aUser = this.mboSetRemote.getUserInfo();
		MboSetRemote jsonSet = MXServer.getMXServer().getMboSet("JSONOBJECTMAP", aUser);
		// SqlFormat binds both values as typed parameters instead of pasting them into the where
		// clause.
		SqlFormat aSqlFormat = new SqlFormat(aUser,"objectname=:1 and relpropname=:2");
		aSqlFormat.setObject(1, "JSONOBJECTMAP", "OBJECTNAME", gisObjName);
		aSqlFormat.setObject(2, "JSONOBJECTMAP", "RELPROPNAME", relProp);
		jsonSet.setWhere(aSqlFormat.format());
		// The parent object name comes from the first matching JSONOBJECTMAP row, and stays null
		// when there is none.
		try {
			if (!jsonSet.isEmpty())
				parentObjName = jsonSet.getMbo(0).getString("PARENTOBJECTNAME");
		} finally {
			jsonSet.close();
		}
	}

	@Override
	public int callMethod(WebClientEvent event) throws psdi.util.MXException {
		try {

			MboSetRemote mset = getMboSet();
			// The event's method is invoked with the bean's own set as its single argument.
			int result = callMethod(event, new Class[] { MboSetRemote.class },
					new Object[] { mset });

			// The parent's row is saved before the structure-changed event and restored
			// afterwards, so the parent stays on the same row.
			int currentRow = parent.getCurrentRow();
			parent.getParent().fireStructureChangedEvent();
			parent.setCurrentRow(currentRow);
			return result;
		} catch (Exception e) {
			if (e instanceof MXException) {
				throw (MXException) e;
			} else {
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	@Override
	public int addrow() throws MXException
    {
        int done = super.addrow();
        // 1 means a row was added; the names are then written to it without access checks or
        // validation.
        if (done == 1)
        {
        	try {
        	this.getMbo().setValue("GISOBJECTNAME", this.gisObjName, psdi.mbo.MboConstants.NOACCESSCHECK | psdi.mbo.MboConstants.NOVALIDATION_AND_NOACTION);
        	this.getMbo().setValue("PARENTOBJNAME",this.parentObjName, psdi.mbo.MboConstants.NOACCESSCHECK | psdi.mbo.MboConstants.NOVALIDATION_AND_NOACTION);
        	}
        	catch (RemoteException e) {
	            SpatialLogger.getLogger()
				.error("[Remote Exception Occured]: " + e.getMessage(), e);
				throw new MXSystemException("system", "remoteexception", e);
	        } 
            }
        return done;
  }
	
	@Override
	public int instantdelete() throws MXException {
		// The row to delete is taken from the current event; a RemoteException is passed to
		// handleRemoteException, and the method returns 1 either way.
		WebClientEvent event = this.clientSession.getCurrentEvent();
		try {
			int oldstartrow = this.startrow;
			int oldlastrow = this.lastfetchedindex;
			int localind = this.getRowIndexFromEvent(event);
			this.deleteAndRemove(localind);
			int amove = oldstartrow - this.rowsperpage;
			if(localind == oldstartrow && localind == oldlastrow && amove < 0)
				amove = 0;
		} catch (RemoteException ex) {
			this.handleRemoteException(ex);
		}
		return 1;
	}
}
