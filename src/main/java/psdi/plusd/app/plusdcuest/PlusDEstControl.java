/*
 * Runs an estimate request's acceptance and copying. The picked version lives only in the
 * acceptVersion field. setAcceptanceObject clears it, setCurrentRow or setCurrentVersion sets it,
 * and validateVersionStatus, validateVersion and acceptEstimate fail with noversion until a
 * version is picked. The duplicating and cascadeCopy flags are read through package-level getters,
 * and duplicate uses both when copying versions. Work order, quoted version and estimate detail
 * lookups use SqlFormat queries bound to this request.
 */
package psdi.plusd.app.plusdcuest;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * An estimate request. A request that is closed or cancelled takes no more changes. One of its
 * versions at a time is picked for acceptance (setCurrentRow or setCurrentVersion), checked, and
 * accepted: the request then records it as its accepted version.
 */
public class PlusDEstControl extends Mbo implements PlusDEstControlRemote
{
	/**
	 * Held in memory only, not in any attribute.
	 */
	private PlusDEstVersionRemote acceptVersion;
	private boolean duplicating = false;
	/**
	 * Defaults to true, so duplicate copies the versions unless setCascadeCopy(false) is called
	 * first.
	 */
	private boolean cascadeCopy = true;

	public PlusDEstControl(MboSet ms)
	{
		super(ms);
	}

	/**
	 * The template request of a version copy is this request until the user names another.
	 */
	@Override
	public void init() throws MXException
	{
		super.init();
		try
		{
			if (isNull("NPREQUESTNUM"))
			{
				initValue("NPREQUESTNUM", getString("REQUESTNUM"));
			}
		}
		catch (RemoteException e)
		{
			throw new MXApplicationException("system", "remoteexception", e);
		}
	}

	public void validateRequestStatus() throws MXException, RemoteException
	{
		// Statuses are compared by internal value through the PLUSDRQSTSTATUS synonym domain, so a
		// renamed external value still matches.
		String status = getTranslator().toInternalString("PLUSDRQSTSTATUS", getString("STATUS"));
		if ("CLOSE".equals(status) || "CAN".equals(status))
		{
			throw new MXApplicationException("plusdcuest", "invalidrequeststatus", new Object[] { getString("STATUS") });
		}
	}

	/**
	 * Only an estimated or quoted version can be accepted.
	 */
	public void validateVersionStatus() throws MXException, RemoteException
	{
		PlusDEstVersionRemote version = getAcceptVersion();
		String status = getTranslator().toInternalString("PLUSDVRSNSTATUS", version.getString("STATUS"));
		if (!"ESTIMATED".equals(status) && !"QUOTED".equals(status))
		{
			throw new MXApplicationException("plusdcuest", "cannotaccept", new Object[] { version.getString("ESTVERSION"), version.getString("STATUS") });
		}
	}

	/**
	 * A version whose stations use CUs that are not active is accepted only when the user bypasses
	 * them; the version then keeps that choice.
	 */
	public void validateVersion(boolean bypass) throws MXException, RemoteException
	{
		// The cast requires the picked version to be a PlusDEstVersion instance; any other
		// implementation of the remote interface throws ClassCastException.
		PlusDEstVersion version = (PlusDEstVersion) getAcceptVersion();
		if (bypass)
		{
			// Bypassing skips the CU check entirely and marks the version, without saving it.
			version.setValue("BYPASSINACTIVECU", true, NOACCESSCHECK);
		}
		else if (version.hasNonActiveCUs())
		{
			throw new MXApplicationException("plusdcuest", "NonActiveCUsFound", new Object[] { version.getString("ESTVERSION") });
		}
	}

	/**
	 * The master work order, when the request names one, must be on file.
	 */
	public void validateWO() throws MXException, RemoteException
	{
		// A blank master work order passes; -1 asks getWO for the work order itself, not a task.
		if (!isNull("MASTERWONUM") && getWO(getString("MASTERWONUM"), getString("SITEID"), -1) == null)
		{
			throw new MXApplicationException("plusdcuest", "invalidwo", new Object[] { getString("MASTERWONUM") });
		}
	}

	/**
	 * Starts an acceptance of this request: no version is picked yet.
	 */
	public void setAcceptanceObject() throws MXException, RemoteException
	{
		acceptVersion = null;
	}

	public void setCurrentRow(int versionRow) throws MXException, RemoteException
	{
		// A row index past the end of the versions gives null, which later makes getAcceptVersion
		// throw noversion.
		acceptVersion = (PlusDEstVersionRemote) getMboSet("PLUSDESTVERSION").getMbo(versionRow);
	}

	public void setCurrentVersion(PlusDEstVersionRemote version) throws MXException, RemoteException
	{
		acceptVersion = version;
	}

	private PlusDEstVersionRemote getAcceptVersion() throws MXException
	{
		if (acceptVersion == null)
		{
			throw new MXApplicationException("plusdcuest", "noversion");
		}
		return acceptVersion;
	}

	/**
	 * The picked version becomes the accepted one.
	 */
	public void acceptEstimate() throws MXException, RemoteException
	{
		// The pick is not cleared afterwards, so a second call accepts the same version again.
		PlusDEstVersionRemote version = getAcceptVersion();
		setValue("ACCEPTEDVERSION", version.getInt("ESTVERSION"), NOACCESSCHECK);
		// The status is written as the default external value of internal ACCEPTED, looked up for
		// this version.
		version.setValue("STATUS", getTranslator().toExternalDefaultValue("PLUSDVRSNSTATUS", "ACCEPTED", version), NOACCESSCHECK);
		version.setValue("CHANGEDATE", MXServer.getMXServer().getDate(), NOACCESSCHECK);
	}

	/**
	 * Records that the version was quoted, with its cost, when and by whom.
	 */
	public void setQuoteHistory(int estVersion) throws MXException, RemoteException
	{
		// :requestnum and :orgid bind from this request's own attributes, so only this request's
		// versions are seen; :1 is the version number.
		SqlFormat sf = new SqlFormat(this, "requestnum = :requestnum and orgid = :orgid and estversion = :1");
		sf.setInt(1, estVersion);
		MboRemote version = getMboSet("$QUOTEDVERSION", "PLUSDESTVERSION", sf.format()).getMbo(0);
		MboRemote quote = getMboSet("PLUSDESTQUOTE").add();
		// These values go through normal access checks, unlike the NOACCESSCHECK writes elsewhere
		// in this class.
		quote.setValue("REQUESTNUM", getString("REQUESTNUM"));
		quote.setValue("ESTVERSION", estVersion);
		// With no such version the quote is still written, with a cost of 0.
		quote.setValue("TOTALCOST", version == null ? 0 : version.getDouble("TOTALCOST"));
		quote.setValue("QUOTEDATE", MXServer.getMXServer().getDate());
		quote.setValue("QUOTEDBY", getUserInfo().getUserName());
	}

	/**
	 * While set, rows added to this request are copies that keep the values they are given.
	 */
	public void setDuplicateFlag() throws MXException, RemoteException
	{
		duplicating = true;
	}

	public void setDuplicateFlagFalse() throws MXException, RemoteException
	{
		duplicating = false;
	}

	boolean isDuplicating()
	{
		return duplicating;
	}

	/**
	 * While on, a copied request or version takes its stations along.
	 */
	public void setCascadeCopy(boolean cascade) throws MXException, RemoteException
	{
		cascadeCopy = cascade;
	}

	boolean isCascadeCopy()
	{
		return cascadeCopy;
	}

	/**
	 * The names of the task types of the version's rows not yet copied to the work order, one per
	 * row.
	 */
	public String[] getNewlyEstDetailTaskTypeNames(int estVersion) throws MXException, RemoteException
	{
		SqlFormat sf = new SqlFormat(this, "requestnum = :requestnum and orgid = :orgid and processcode = 0 and tasktype is not null and estversion = :1");
		sf.setInt(1, estVersion);
		MboSetRemote details = MXServer.getMXServer().getMboSet("PLUSDESTDETAIL", getUserInfo());
		details.setWhere(sf.format());
		List<String> names = new ArrayList<String>();
		for (int i = 0; details.getMbo(i) != null; i++)
		{
			MboRemote taskType = details.getMbo(i).getMboSet("PLUSDTASKTYPE").getMbo(0);
			// Falls back to the raw TASKTYPE code when the related task type is missing; names are
			// not deduplicated, so two rows of one type give two entries.
			names.add(taskType == null ? details.getMbo(i).getString("TASKTYPE") : taskType.getString("DESCRIPTION"));
		}
		return names.toArray(new String[0]);
	}

	/**
	 * The work order of the number at the site; with a task id of -1 the work order itself, else
	 * its task of that id. Null when there is none.
	 */
	public MboRemote getWO(String wonum, String siteid, int taskId) throws MXException, RemoteException
	{
		// For a task, wonum is matched against PARENT; getWO("1001", site, 2) finds the task with
		// taskid 2 under work order 1001.
		SqlFormat sf = new SqlFormat(this, taskId == -1 ? "wonum = :1 and siteid = :2" : "parent = :1 and siteid = :2 and taskid = :3");
		sf.setObject(1, "WORKORDER", "WONUM", wonum);
		sf.setObject(2, "WORKORDER", "SITEID", siteid);
		sf.setInt(3, taskId);
		MboSetRemote workOrders = MXServer.getMXServer().getMboSet("WORKORDER", getUserInfo());
		workOrders.setWhere(sf.format());
		return workOrders.getMbo(0);
	}

	/**
	 * A copy of the request under a new number, not accepted, not history; with cascade copy on,
	 * its versions are copied along.
	 */
	@Override
	public MboRemote duplicate() throws MXException, RemoteException
	{
		PlusDEstControl copy = (PlusDEstControl) copy();
		// The copy's request number is its own unique id value as text.
		copy.setValue("REQUESTNUM", String.valueOf(copy.getUniqueIDValue()), NOACCESSCHECK);
		copy.setValueNull("ACCEPTEDVERSION", NOACCESSCHECK);
		copy.setValue("HISTORYFLAG", false, NOACCESSCHECK);
		// The status is the default external value of internal WAPPR, looked up for the copy.
		copy.setValue("STATUS", getTranslator().toExternalDefaultValue("PLUSDRQSTSTATUS", "WAPPR", copy), NOACCESSCHECK);
		if (cascadeCopy)
		{
			MboSetRemote versions = getMboSet("PLUSDESTVERSION");
			// The flag is set on the copy before versions are duplicated into it and cleared
			// afterwards, so only rows added during this loop count as copies.
			copy.setDuplicateFlag();
			for (int i = 0; versions.getMbo(i) != null; i++)
			{
				PlusDEstVersionRemote version = (PlusDEstVersionRemote) versions.getMbo(i);
				// Each version is pointed at the copy's version set, duplicated with its own
				// ESTVERSION so the numbering is kept, then reset to null.
				version.setDestMboSet(copy.getMboSet("PLUSDESTVERSION"));
				version.duplicate(version.getInt("ESTVERSION"));
				version.setDestMboSet(null);
			}
			copy.setDuplicateFlagFalse();
		}
		return copy;
	}
}
