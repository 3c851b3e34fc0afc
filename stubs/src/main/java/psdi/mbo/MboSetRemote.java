/* Stand-in for the host's set of business objects of one object, as a where clause selects them. */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.security.UserInfo;
import psdi.util.MXException;

public interface MboSetRemote
{
	public String getName() throws RemoteException;

	public UserInfo getUserInfo() throws RemoteException;

	public MboRemote getOwner() throws RemoteException;

	public void setOwner(MboRemote owner) throws MXException, RemoteException;

	public MboRemote getMbo() throws RemoteException;

	/** The value of an attribute of the current row. */
	public String getString(String attr) throws MXException, RemoteException;

	/** Sets an attribute of the current row. */
	public void setValue(String attr, String value) throws MXException, RemoteException;

	public void setValue(String attr, String value, long flags) throws MXException, RemoteException;

	public MboRemote getMbo(int index) throws MXException, RemoteException;

	public MboRemote moveFirst() throws MXException, RemoteException;

	public MboRemote moveNext() throws MXException, RemoteException;

	public MboRemote movePrevious() throws MXException, RemoteException;

	public MboRemote moveLast() throws MXException, RemoteException;

	public MboRemote moveTo(int index) throws MXException, RemoteException;

	public int getCurrentPosition() throws RemoteException;

	public int count() throws MXException, RemoteException;

	public boolean isEmpty() throws MXException, RemoteException;

	public MboRemote add() throws MXException, RemoteException;

	public MboRemote add(long flags) throws MXException, RemoteException;

	public MboRemote addAtEnd() throws MXException, RemoteException;

	public void setWhere(String where) throws MXException, RemoteException;

	public String getWhere() throws MXException, RemoteException;

	public void setUserWhere(String where) throws MXException, RemoteException;

	public void setRelationship(String where) throws MXException, RemoteException;

	public String getCompleteWhere() throws MXException, RemoteException;

	public void setOrderBy(String orderBy) throws MXException, RemoteException;

	public String getOrderBy() throws MXException, RemoteException;

	public void setQbe(String attr, String value) throws MXException, RemoteException;

	public String getQbe(String attr) throws MXException, RemoteException;

	public void setQbeExactMatch(boolean exact) throws MXException, RemoteException;

	public void resetQbe() throws MXException, RemoteException;

	public void reset() throws MXException, RemoteException;

	public void clear() throws MXException, RemoteException;

	public void save() throws MXException, RemoteException;

	public void save(long flags) throws MXException, RemoteException;

	public boolean toBeSaved() throws RemoteException;

	public void deleteAll() throws MXException, RemoteException;

	public void deleteAll(long flags) throws MXException, RemoteException;

	public MboRemote getMboForUniqueId(long id) throws MXException, RemoteException;

	public Vector<MboRemote> getSelection() throws MXException, RemoteException;

	public void selectAll() throws MXException, RemoteException;

	public void select(int index) throws MXException, RemoteException;

	public MboRemote getZombie() throws MXException, RemoteException;

	public void unselectAll() throws MXException, RemoteException;

	public void setFlag(long flag, boolean state) throws RemoteException;

	public boolean isFlagSet(long flag) throws RemoteException;

	public String getApp() throws RemoteException;

	public void setApp(String app) throws RemoteException;

	public void close() throws MXException, RemoteException;

	public boolean hasWarnings() throws RemoteException;

	public MXException[] getWarnings() throws RemoteException;

	public void addWarning(MXException warning) throws RemoteException;

	public void setQbe(String[] attrs, String[] values) throws MXException, RemoteException;

	public void setNoNeedtoFetchFromDB(boolean noNeed) throws RemoteException;

	public psdi.security.ProfileRemote getProfile() throws MXException, RemoteException;

	public MboSetInfo getMboSetInfo() throws RemoteException;

	public psdi.txn.MXTransaction getMXTransaction() throws RemoteException;

	public void setMXTransaction(psdi.txn.MXTransaction transaction) throws RemoteException;

	public void remove(MboRemote mbo) throws MXException, RemoteException;

	public void remove(int index) throws MXException, RemoteException;

	public void copy(MboSetRemote target) throws MXException, RemoteException;

	public void deleteAndRemove(MboRemote mbo) throws MXException, RemoteException;

	public String getSelectionWhere() throws MXException, RemoteException;

	public double max(String attr) throws MXException, RemoteException;

	public void deleteAndRemoveAll() throws MXException, RemoteException;

	public void deleteAndRemove(MboRemote mbo, long flags) throws MXException, RemoteException;
}
