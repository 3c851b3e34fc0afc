/* Stand-in for the host's business object (one row of an object). */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.security.UserInfo;
import psdi.util.MXException;

public interface MboRemote
{
	public String getName() throws RemoteException;

	public UserInfo getUserInfo() throws RemoteException;

	public MboSetRemote getThisMboSet() throws RemoteException;

	public MboRemote getOwner() throws RemoteException;

	public String getString(String attr) throws MXException, RemoteException;

	public int getInt(String attr) throws MXException, RemoteException;

	public long getLong(String attr) throws MXException, RemoteException;

	public double getDouble(String attr) throws MXException, RemoteException;

	public boolean getBoolean(String attr) throws MXException, RemoteException;

	public Date getDate(String attr) throws MXException, RemoteException;

	public boolean isNull(String attr) throws MXException, RemoteException;

	public void setValue(String attr, String value) throws MXException, RemoteException;

	public void setValue(String attr, String value, long flags) throws MXException, RemoteException;

	public void setValue(String attr, int value) throws MXException, RemoteException;

	public void setValue(String attr, int value, long flags) throws MXException, RemoteException;

	public void setValue(String attr, long value) throws MXException, RemoteException;

	public void setValue(String attr, long value, long flags) throws MXException, RemoteException;

	public void setValue(String attr, double value) throws MXException, RemoteException;

	public void setValue(String attr, double value, long flags) throws MXException, RemoteException;

	public void setValue(String attr, boolean value) throws MXException, RemoteException;

	public void setValue(String attr, boolean value, long flags) throws MXException, RemoteException;

	public void setValue(String attr, Date value) throws MXException, RemoteException;

	public void setValue(String attr, Date value, long flags) throws MXException, RemoteException;

	public void setValueNull(String attr) throws MXException, RemoteException;

	public void setValueNull(String attr, long flags) throws MXException, RemoteException;

	public MboSetRemote getMboSet(String relationship) throws MXException, RemoteException;

	public MboSetRemote getMboSet(String name, String objectName, String where) throws MXException, RemoteException;

	public String getUniqueIDName() throws MXException, RemoteException;

	public long getUniqueIDValue() throws MXException, RemoteException;

	public void delete() throws MXException, RemoteException;

	public void delete(long flags) throws MXException, RemoteException;

	public void undelete() throws MXException, RemoteException;

	public boolean toBeDeleted() throws RemoteException;

	public boolean toBeAdded() throws RemoteException;

	public boolean toBeSaved() throws RemoteException;

	public boolean isModified() throws RemoteException;

	public boolean isNew() throws RemoteException;

	public MboRemote copy() throws MXException, RemoteException;

	public MboRemote copy(MboSetRemote target) throws MXException, RemoteException;

	public MboRemote duplicate() throws MXException, RemoteException;

	public void setFieldFlag(String attr, long flag, boolean state) throws RemoteException;

	public void setFlag(long flag, boolean state) throws RemoteException;

	public boolean isFlagSet(long flag) throws RemoteException;

	public MboValueData getMboValueData(String attr) throws MXException, RemoteException;

	public MboValueData[] getMboValueData(String[] attrs) throws MXException, RemoteException;

	public MboValueInfoStatic getMboValueInfoStatic(String attr) throws MXException, RemoteException;

	public void select() throws MXException, RemoteException;

	public void unselect() throws MXException, RemoteException;

	public boolean isSelected() throws RemoteException;

	public String getOrgSiteForMaxvar(String varName) throws MXException, RemoteException;

	public void sigOptionAccessAuthorized(String sigOption) throws MXException, RemoteException;

	public psdi.txn.MXTransaction getMXTransaction() throws RemoteException;

	public String getRecordIdentifer() throws MXException, RemoteException;

	public MboSetRemote smartFindByObjectName(String objectName, String attr, String value, boolean exact) throws MXException, RemoteException;

	public void startCheckpoint() throws MXException, RemoteException;

	public void rollbackToCheckpoint() throws MXException, RemoteException;

	public void setModified(boolean modified) throws RemoteException;

	public void validate() throws MXException, RemoteException;

	/** The list of values of an attribute; null when it has none. */
	public MboSetRemote getList(String attr) throws MXException, RemoteException;

	public void copyValue(MboRemote from, String fromAttr, String toAttr, long flags) throws MXException, RemoteException;
}
