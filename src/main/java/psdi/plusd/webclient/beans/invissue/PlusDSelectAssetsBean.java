/*
 * Dialog bean that lists assets for the current splituselines record and copies the chosen ones
 * into its LINESPLIT set. initialize builds a bound where clause from that record: item, store
 * location, condition, site, and leaving out assets already on staged or shipped usages. execute
 * copies either the whole result set or only the selection, and the addAll flag picks which.
 * addAll() sets that flag after the user confirms.
 */
package psdi.plusd.webclient.beans.invissue;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import psdi.app.item.ItemRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.BidiUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.MultiselectDataBean;
import psdi.webclient.system.runtime.WebClientRuntime;

public class PlusDSelectAssetsBean extends MultiselectDataBean {

	/**
	 * Only addAll() sets this, just before it calls execute, and execute clears it, so a plain
	 * execute call copies only the selected rows.
	 */
	private boolean addAll = false;

	@Override
	protected void initialize() throws MXException, RemoteException {
		super.initialize();

		DataBean infoBean = app.getDataBean("splituselines");
		StringBuffer buffer = new StringBuffer();
		ArrayList<String[]> insertValues = new ArrayList<String[]>();
		int wherecount = 0;
		MboRemote mbo = infoBean.getMbo();

		String status = "DECOMMISSIONED";
		String[] statuses = new String[2];
		// The translator gives the external list for the internal status in the LOCASSETSTATUS
		// domain, and that list goes straight into the not-in clause.
		statuses[wherecount] = ((Mbo) mbo).getTranslator().toExternalList("LOCASSETSTATUS", status, mbo);
		buffer.append("status not in (" + statuses[wherecount] + ") and parent is null");

		if (!mbo.isNull("itemnum")) {
			// Each placeholder number comes from ++wherecount, and the matching insertValues entry
			// is added in the same order, because the loop below binds entry i to :i+1. With an
			// item, a store location and no condition tracking, the clause gets itemnum=:1,
			// itemsetid=:2, location=:3, siteid=:4.
			buffer.append(" and itemnum=:" + ++wherecount + " and itemsetid=:" + ++wherecount);
			insertValues.add(new String[] { "itemnum", mbo.getString("itemnum") });
			insertValues.add(new String[] { "itemsetid", mbo.getString("itemsetid") });
		} else {
			buffer.append(" and itemnum is not null");
		}

		if (!mbo.getString("fromstoreloc").equals("")) {
			buffer.append(" and location=:" + ++wherecount);
			insertValues.add(new String[] { "location", mbo.getString("fromstoreloc") });

		}
		ItemRemote item = ((ItemRemote) mbo.getMboSet("ITEM").getMbo(0));
		// The condition code is bound from fromconditioncode only when the line's item is
		// condition-enabled, and a line with no ITEM row skips it.
		if (item != null && item.isConditionEnabled() == true) {
			buffer.append(" and conditioncode=:" + ++wherecount);
			insertValues.add(new String[] { "conditioncode", mbo.getString("fromconditioncode") });
		}

		buffer.append(" and siteid=:" + ++wherecount);
		insertValues.add(new String[] { "siteid", mbo.getString("siteid") });

		// Hides assets already named as rotassetnum on a split line whose usage at the same site
		// has a STAGED or SHIPPED status and receipts NONE, matched on item, store location and
		// site.
		buffer.append(
				" and assetnum not in (select rotassetnum from invuselinesplit where itemnum=asset.itemnum and itemsetid=asset.itemsetid "
						+ " and fromstoreloc=asset.location and siteid=asset.siteid and invusenum in ( select invusenum from invuse "
						+ " where siteid=asset.siteid " + " and status in ( select value from synonymdomain"
						+ " where domainid = 'INVUSESTATUS' and maxvalue in ('STAGED', 'SHIPPED'))"
						+ " and receipts in ( select value from synonymdomain where domainid='RECEIPTS' and maxvalue in ('NONE'))))");

		SqlFormat sqf = new SqlFormat(buffer.toString());
		for (int i = 0; i < insertValues.size(); i++) {
			// Each value is bound as a string typed by the named ASSET attribute.
			sqf.setObject(i + 1, "ASSET", "" + insertValues.get(i)[0] + "", "" + insertValues.get(i)[1] + "");
		}
		this.setUserWhere(sqf.format());
	}

	public int execute(MboSetRemote fromAssets) throws MXException, RemoteException {
		DataBean bean = app.getDataBean("splituselines");
		MboSetRemote transmboset = bean.getMbo().getMboSet("LINESPLIT");

		MXException mxe = null;

		// Copying stops at the first failure: the row just added is removed, and the error is
		// thrown only after both result tables are refreshed, so rows copied before it stay in
		// LINESPLIT.
		if (addAll) {
			MboSetRemote mbos = getMboSet();
			MboRemote mboFromRem = mbos.moveFirst();
			MboRemote mboToRem = null;

			while (mboFromRem != null) {
				mboToRem = null;
				try {
					mboToRem = transmboset.add();
					mboToRem.copyValue(mboFromRem, "assetnum", "rotassetnum", MboConstants.NOACCESSCHECK);

					mboFromRem = mbos.moveNext();
				} catch (MXException mxeraw) {
					transmboset.deleteAndRemove(mboToRem, MboConstants.NOACCESSCHECK);
					mboFromRem = mbos.moveNext();
					mxe = mxeraw;
					break;
				}
			}
		} else {
			Vector vec = getMboSet().getSelection();
			MboRemote mboFromRem = null;

			for (Iterator it = vec.iterator(); it.hasNext();) {
				mboFromRem = (MboRemote) it.next();
				MboRemote mboToRem = null;
				try {
					mboToRem = transmboset.add();
					mboToRem.copyValue(mboFromRem, "assetnum", "rotassetnum", MboConstants.NOACCESSCHECK);
				} catch (MXException mxeraw) {
					transmboset.deleteAndRemove(mboToRem, MboConstants.NOACCESSCHECK);
					mxe = mxeraw;
					break;
				}
			}
		}
		addAll = false;
		app.getDataBean("splitteduselinesRotCost").refreshTable();
		app.getDataBean("splitteduselinesRot").refreshTable();
		if (mxe != null) {
			throw mxe;
		} else
			return 1;
	}

	/**
	 * NULL means no answer yet, so the prompt is raised with the row count. The call is repeated
	 * with the answer, and only answer OK acts. With zero rows there is no prompt and nothing is
	 * added.
	 */
	public int addAll() throws MXException, RemoteException {
		int limit = getMboSet().getMboSetInfo().getFetchStopLimit();
		int count = getMboSet().count();
		int userInput = MXApplicationYesNoCancelException.getUserInput("addAllToIssueOrTransfer",
				MXServer.getMXServer(), getMbo().getUserInfo());
		if (userInput == MXApplicationYesNoCancelException.NULL && count > 0) {
			String args[] = { String.valueOf(count) };
			if (BidiUtils.isBidiEnabled())
				args[0] = BidiUtils.buildAndPush(args[0], getMbo(0).getUserInfo().getLangCode());
			throw new MXApplicationYesNoCancelException("addAllToIssueOrTransfer", "inventory", "plusdaddallrecinfo",
					args);
		}
		if (userInput == MXApplicationYesNoCancelException.OK)
			if (count < limit) {
				addAll = true;
				int i = execute(getMboSet());
				WebClientRuntime.sendEvent(clientSession, app.getCurrentPageId(), "dialogclose", null);
				return i;
			} else {
				String[] args = { String.valueOf(limit) };
				if (BidiUtils.isBidiEnabled())
					args[0] = BidiUtils.buildAndPush(args[0], getMbo(0).getUserInfo().getLangCode());
				throw new MXApplicationException("jspmessages", "tomanyresults", args);
			}
		return 1;
	}

	public int doRefresh() throws MXException, RemoteException {
		// Requeries the set, then signals a structure change and queues a refresh so the table is
		// redrawn.
		reset();
		fireStructureChangedEvent();
		sessionContext.queueRefreshEvent();
		return 1;
	}
}
