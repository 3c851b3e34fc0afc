/*
 * Backs a map dialog that is opened from a field or a table and either links a GIS feature to the
 * originating record or returns records chosen on the map as a lookup value. setupBean reads the
 * source control of the current event and picks one of three modes: a plussfeatureclass field
 * (feature linking), a query-mode filter list (the list starts empty), or a normal lookup (the
 * list is narrowed to the record matching the field value). Callers then pass in state through the
 * setters, either the geometry strings or the ids picked on the map, before execute acts on them.
 * In feature-class mode, execute asks yes/no/cancel questions before replacing an existing link,
 * and performedQuestion remembers a yes to the first question.
 */
package psdi.pluss.webclient.system.beans;

import com.ibm.json.java.JSONObject;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueData;
import psdi.mbo.SqlFormat;
import psdi.pluss.app.plussgis.helper.JSONStream;
import psdi.pluss.app.plussgis.helper.LinkUtil;
import psdi.pluss.common.command.UICommand;
import psdi.pluss.mbo.helper.GISGeometry;
import psdi.pluss.mbo.interfaces.GISMboRemote;
import psdi.pluss.mbo.interfaces.GISMboSetRemote;
import psdi.pluss.util.SpatialLogger;
import psdi.pluss.webclient.beans.common.GISDataBean;
import psdi.pluss.webclient.beans.common.JSUtil;
import psdi.pluss.webclient.beans.common.MapConfig;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.BidiUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.ResultsBean;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.session.WebClientSession;

public class PlusSGoToMapDialogBean extends DataBean implements MboConstants
{
	/**
	 * Holds the field name passed in with the map ids; this class only stores and logs it, while
	 * the id array below is what execute turns into an IN filter.
	 */
	protected String mapResultsMboFilterField;// this is the field of the mbo
												// selected in the MAP view. Used to filter using in info from the
												// GIS side
	protected String[] returnedListIdsFromMapResults;// list of the selected ids
														// on the GIS side, used
														// to do the filtering
														// on the MIM side

	private DataBean originatingBean;
	/**
	 * Stays null when the dialog is opened from a ResultsBean, so the plussfeatureclass branch in
	 * setupBean is skipped in that case.
	 */
	private String originatingAttributeName;
	private String componentId;
	/**
	 * Set from the control's inputmode property; while true, setupBean shows an empty list and
	 * execute fills it from the ids returned by the map.
	 */
	private boolean isOpeningFromFilterList;// need to know if we are opening
											// from list of feeders
	private boolean isOpeningFromFeatureClassField;// to know if we open from
													// the dialog link in field
													// plussfeatureclass
	private String featureClassValue;
	/**
	 * While this is null, execute does nothing in feature-class mode beyond calling super.execute.
	 */
	private String editingObjectGeometryData;
	/**
	 * JSON text with a "type" key ("feature" for a feature picked on the map, anything else for a
	 * newly drawn one), plus "objectId" and an optional "reshape".
	 */
	private String editingObjectGeometryInfo;
	private String geometryService;
	/**
	 * Once the replace-link question is answered yes, confirmReplacingLink returns YES without
	 * asking again; cancelling either question sets it back to false.
	 */
	private boolean performedQuestion = false;
	
	public PlusSGoToMapDialogBean()
	{
	}

	/**
	 * Chooses the dialog mode and the first where clause. Remote and MX errors are logged and not
	 * rethrown, so the dialog still opens with whatever state was set before the failure.
	 */
	@Override
	public void setupBean(WebClientSession session)
	{
		super.setupBean(session);

		try
		{
			// The control whose event opened the dialog; its data bean becomes the bean that
			// results are returned to.
			ControlInstance eventControl = clientSession.getCurrentEvent().getSourceControlInstance();

			if (eventControl.getDataBean() instanceof ResultsBean) // it means
																	// we open
																	// through
																	// text
																	// field
																	// link
																	// icon
			{
				originatingBean = (ResultsBean) eventControl.getDataBean(); // this
																			// is
																			// the
																			// table
																			// that
																			// called
																			// go
																			// to
																			// map
																			// dialog
			}
			else
			{
				originatingBean = eventControl.getDataBean();
				originatingAttributeName = eventControl.getProperty("dataattribute");
			}

			// Kept so that execute can tell the originating bean which component receives the
			// returned value.
			componentId = clientSession.getCurrentEvent().getSourceComponentInstance().getProperty("linkedcomponent");
			
			// Compared case-insensitively, so "PLUSSFEATURECLASS" also switches on feature-class
			// mode.
			if (originatingAttributeName != null && originatingAttributeName.toLowerCase().equals("plussfeatureclass"))
			{
				isOpeningFromFeatureClassField(true);
				setFeatureClassValue(originatingBean.getString(originatingAttributeName));
				getOriginatingAttributeValue();
			}
			
			// Must run before the branch below, because it sets the flag that the branch tests.
			initializeOpeningFromFilterListData();

			if (isOpeningFromFilterList())
			{
				// Hides the first child control, and "1=2" matches no rows, so the list stays
				// empty until execute applies the ids picked on the map.
				ControlInstance firstChild = creator.getChildren().get(0);
				firstChild.setProperty("display", "false");
				this.userWhereClause = "1=2";
				this.getMboSet().clear();
				this.refreshTable();
				this.reloadTable();
			}
			else
			{
				String originatingAttributeValue = getOriginatingAttributeValue();
				if (isOpeningFromFeatureClassField)
				{
					// Narrows the dialog to the originating record itself; for example, a unique
					// id name X with value 42 gives "X='42'".
					this.userWhereClause = originatingBean.getMbo().getUniqueIDName() + "=" + "'"
							+ originatingBean.getMbo().getUniqueIDValue() + "'";
					getMboSet().setFlag(MboConstants.READONLY, true);
				}
				else if (originatingAttributeValue == null || originatingAttributeValue.length() == 0)
				{
					// With no value in the field, "1=2" shows an empty, read-only list.
					this.userWhereClause = "1=2";
					getMboSet().setFlag(MboConstants.READONLY, true);
				}
				else
				{
					// The value goes through SqlFormat.getSQLString before it is wrapped in
					// quotes.
					this.userWhereClause = originatingAttributeName + "=" + "'"
							+ SqlFormat.getSQLString(originatingAttributeValue) + "'";
					getMboSet().setFlag(MboConstants.READONLY, true);
					String popupIdentifier = getMbo().getUniqueIDName();
					// Finds the record that matches the field value under this set's object name,
					// then narrows the dialog by QBE on that record's unique id.
					MboSetRemote tmpMboSet = originatingBean.getMbo().smartFindByObjectName(getMboSet().getName(),
							originatingAttributeName, originatingAttributeValue, true);

					// A null result means no record matches the typed value; the set is then
					// emptied and a warning is logged.
					MboRemote tmpMbo = tmpMboSet.getMbo(0);
					if (tmpMbo != null)
					{
						long id = tmpMbo.getUniqueIDValue();
						getMboSet().setQbe(popupIdentifier, Long.toString(id));
					}
					else
					{
						this.getMboSet().setUserWhere("1=2");
						try
						{
							// Builds the localized "does not exist" message only so it can be
							// logged along with the failing query; any error while building it is
							// swallowed.
							String attrName = originatingBean.getMboValueInfo(originatingAttributeName).getTitle();
							Object[] param = new Object[2];
							param[0] = attrName;
							param[1] = originatingAttributeValue;
							param[0] = BidiUtils.buildAndPush("MAXATTRIBUTE", "TITLE", (String) param[0],
									getMXSession());
							param[1] = BidiUtils.buildAndPush(originatingBean.getMboName(),
									originatingAttributeName, (String) param[1], getMXSession());
							MXApplicationException mae = new MXApplicationException("iface", "doesnotexist_for_int",
									param);
							SpatialLogger.getLogger().warn(mae.getMessage() + ": select * from "
									+ tmpMboSet.getName().toLowerCase() + " where " + tmpMboSet.getCompleteWhere(),
									mae);
						}
						catch (Throwable t)
						{
							SpatialLogger.getLogger().warn(t.getMessage(), t);
						}
					}
				}

				// The reset applies the user where clause and QBE set above before the table is
				// redrawn.
				getMboSet().reset();
				refreshTable();
				this.reloadTable();
			}
		}
		catch (RemoteException re)
		{
			SpatialLogger.getLogger().error("Failed to open map dialog:" + re.getMessage(), re);
		}
		catch (MXException mxex)
		{
			SpatialLogger.getLogger().error("Failed to open map dialog:" + mxex.getMessage(), mxex);
		}
	}

	

	/**
	 * Takes its answer from the yes/no/cancel mechanism: while no answer exists (NULL), it throws
	 * the exception that carries the replace_entity_link_confirm prompt. A YES is remembered in
	 * performedQuestion, while NO and CANCEL clear it.
	 */
	private synchronized int confirmReplacingLink() throws MXApplicationYesNoCancelException, RemoteException
	{
		int userInput;
		
		if (performedQuestion)
			return MXApplicationYesNoCancelException.YES;
		
		UserInfo ui=clientSession.getUserInfo();
		userInput = MXApplicationYesNoCancelException.getUserInput("replace_confirm_value",
				MXServer.getMXServer(), ui);
		
		switch (userInput)
		{
		case MXApplicationYesNoCancelException.YES:
			performedQuestion = true;
			return userInput;
		case MXApplicationYesNoCancelException.NO:
			performedQuestion = false;
			return userInput;
		case MXApplicationYesNoCancelException.CANCEL:
			performedQuestion = false;
			return userInput;
		case MXApplicationYesNoCancelException.NULL:
			throw new MXApplicationYesNoCancelException("replace_confirm_value", "plussmap",
					"replace_entity_link_confirm");
		}
		
		return -1;
	}
	
	/**
	 * Asked every time it is reached, with no memory of earlier answers. CANCEL also clears
	 * performedQuestion, so the replace question is asked again next time.
	 */
	private synchronized int confirmDeletingPreviouslyLinkedFeature() throws MXApplicationYesNoCancelException, RemoteException
	{

		int userInput;
		
		UserInfo ui=clientSession.getUserInfo();
		
		userInput = MXApplicationYesNoCancelException.getUserInput("delete_previous_linked",
				MXServer.getMXServer(), ui);

		switch (userInput)
		{
		case MXApplicationYesNoCancelException.YES:
			return userInput;
		case MXApplicationYesNoCancelException.NO:
			return userInput;
		case MXApplicationYesNoCancelException.CANCEL:
			performedQuestion = false;
			return userInput;
		case MXApplicationYesNoCancelException.NULL:
			throw new MXApplicationYesNoCancelException("delete_previous_linked", "plussmap",
					"confirm_previous_linked_deletion");
		}
		return -1;
	}

	/**
	 * Reads the current value of originatingAttributeName from the originating bean's record.
	 */
	private String getOriginatingAttributeValue() throws MXException, RemoteException
	{
		MboValueData originatingAttributeValue = originatingBean
				.getMboValueData(originatingAttributeName);
		return originatingAttributeValue.getData();
	}

	/**
	 * Binds objectId into "OBJECTID=:1" through SqlFormat, using the OBJECTID attribute type of
	 * gisTableName. The query runs in a new set under the session user, and the first match, or
	 * null, is returned.
	 */
	private MboRemote findGisEntity(String gisTableName, String objectId, WebClientSession clientSession,
			MXTransaction useTxn, MboRemote originatingMbo) throws RemoteException, MXException
	{
		SqlFormat gisWhereClause = new SqlFormat(originatingMbo, "OBJECTID=:1");
		gisWhereClause.setObject(1, gisTableName, "OBJECTID", objectId);

		MboSetRemote gisSet = MXServer.getMXServer().getMboSet(gisTableName, clientSession.getUserInfo());
		gisSet.setWhere(gisWhereClause.format());
		gisSet.reset();

		return gisSet.moveFirst();
	}

	/**
	 * The relationship where clause is turned into a map from entity attributes to GIS columns,
	 * and an exact-match QBE is built from it. For example, a mapping ASSETNUM→FACILITYID with
	 * ASSETNUM "A1" queries FACILITYID exactly equal to A1.
	 */
	private MboRemote findGisLinkedEntity(String gisTableName, MboRemote entityMbo, WebClientSession clientSession,
			MXTransaction useTxn) throws RemoteException, MXException
	{
		 Map gisRelationships = LinkUtil.extractColumnMapping(LinkUtil
	                .getGISRelationshipWhereClause(entityMbo.getName(), gisTableName, entityMbo.getUserInfo()));
		
		String [] gisParams = new String[gisRelationships.size ()];
		String [] gisValues = new String[gisRelationships.size ()];

		
		int count = 0;
		
	    for (Iterator iter = gisRelationships.entrySet().iterator(); iter.hasNext();)
	    {
	        Map.Entry entry = (Map.Entry) iter.next();
	        String entityAttr = (String)entry.getKey();
	        String gisColumn = (String)entry.getValue();
	        gisParams[count] = gisColumn;
	        gisValues[count] = entityMbo.getString(entityAttr);
	        count ++;
		}
		
		MboSetRemote gisSet = MXServer.getMXServer().getMboSet(gisTableName, clientSession.getUserInfo());
		gisSet.setQbe(gisParams,gisValues);
		gisSet.setQbeExactMatch(true);
		gisSet.reset();

		return gisSet.moveFirst();
	}

	/**
	 * Calls super.execute first and returns its value, unless a prompt answer ends the method
	 * early with 0.
	 */
	public synchronized int execute() throws MXException, RemoteException
	{
		int retVal = super.execute();

		if (isOpeningFromFeatureClassField)
		{
			if (SpatialLogger.getLogger().isDebugEnabled())
				SpatialLogger.getLogger().debug("New geometry is: " + editingObjectGeometryData);
			boolean deletePrevious = false;
			if (editingObjectGeometryData != null)
			{
				try
				{
					String originatingAttributeValue = getOriginatingAttributeValue();

					JSONObject jsonObj;

					// First decode these

					try
					{
						// Entities are HTML-decoded and the text cleaned before parsing; any parse
						// failure becomes the editing_failed_parsing_featuredata application
						// error.
						jsonObj = JSONObject.parse(JSONStream.clean4Json4J(JSUtil.htmlEntityDecodeForJSON(editingObjectGeometryInfo)));
					}
					catch (Exception ex)
					{
						SpatialLogger.getLogger().error("Failed to update/create geometry json:" + editingObjectGeometryInfo , ex);
						
						throw new MXApplicationException("pluss","editing_failed_parsing_featuredata");
					}

					String featureType = (String) jsonObj.get("type");
					
					
					// A saved existing link triggers prompts; an unsaved one (isNew) is replaced
					// with no question asked.
					MboRemote existingLinkedMbo = LinkUtil.getLinkedGISMbo(originatingBean.getMbo());
					//this is to catch existing linkages and prompt user, otherwise if there was no previous linkage exists or to avoid prompting user if not needed, we'll add the newly created geometry and link them
					
					if (existingLinkedMbo != null && !existingLinkedMbo.isNew())
					{
						int oldObjId = existingLinkedMbo.getInt("OBJECTID");
						if (featureType.equalsIgnoreCase("feature"))
						{
							// Picking the same feature that is already linked skips both
							// questions.
							if (oldObjId != getObjId(jsonObj.get("objectId")))
							{
								// Outcomes: replace YES then delete YES sets deletePrevious;
								// replace YES then delete NO unlinks but keeps the old feature;
								// delete CANCEL or any answer other than YES to replace returns 0
								// with nothing changed.
								int userInput = confirmReplacingLink();	
								if (userInput == MXApplicationYesNoCancelException.YES)
								{
									userInput = confirmDeletingPreviouslyLinkedFeature();
									if (userInput == MXApplicationYesNoCancelException.YES)
									{
										deletePrevious = true;
									}
									// Cancel leaves the link as it is
									else if (userInput == MXApplicationYesNoCancelException.CANCEL)
										return 0;
								}
								// unless the user hit YES, the link is left as it is
								else
									return 0;
							}
						}
						else//newly created
						{
							// A newly drawn geometry always prompts when a saved link already
							// exists, because its object id cannot match.
							int userInput = confirmReplacingLink();	
							if (userInput == MXApplicationYesNoCancelException.YES)
							{
								userInput = confirmDeletingPreviouslyLinkedFeature();
								if (userInput == MXApplicationYesNoCancelException.YES)
								{
									deletePrevious = true;
								}
								else if (userInput == MXApplicationYesNoCancelException.CANCEL)
									return 0;
							}
							else
								return 0;
						}
					}
					
					
					// The plussfeatureclass value read above serves as the GIS table name in both
					// link methods.
					if(featureType.equalsIgnoreCase("feature"))
					{
						    linkWithSelectedFeature(existingLinkedMbo,jsonObj,originatingAttributeValue, deletePrevious);
					}
					else
					{
						linkWithNewFeature(existingLinkedMbo,jsonObj,originatingAttributeValue, deletePrevious);
					}
				}
				catch (MXSystemException mxe)
				{
					// Logged here and then rethrown unchanged.
					SpatialLogger.getLogger().error(mxe);
					throw mxe;
				}
			}
		}
		else // typical use of Go to Map inside a field when a popuplookup parameter
				// is set to "true"
		{
			originatingBean.setReturnComponentId(componentId);

			// open from clicking on the "link icon"
			if (isOpeningFromFilterList() || getMbo() == null)// if we are opening
																// from array of
																// feeders.
			{
				// The attribute configured in MapConfig for this dialog's object is what the map
				// ids are matched against.
				String mainAttribute = MapConfig.getMainAttribute(this.mboName);
				if (mainAttribute == null)
				{
					// no main attribute is configured for this object, so nothing can be linked
					throw new MXApplicationException("plussmap", "linker_tool_noLinkableFeaturesFound");
				}

				// remove all wheres and add a clause to select featuresselected in map only.
				if (returnedListIdsFromMapResults != null && returnedListIdsFromMapResults.length > 0)
				{
					// For example, main attribute ASSETNUM and ids ["A","B"] give "ASSETNUM in
					// ('A','B')". An empty or null id array returns nothing to the originating
					// bean.
					StringBuilder whereClause = new StringBuilder();
					whereClause.append(mainAttribute).append(" in (");
					boolean first = true;
					for (String item : returnedListIdsFromMapResults)
					{
						if (!first)
						{
							whereClause.append(",");
						}
						first = false;
						whereClause.append("'").append(SqlFormat.getSQLString(item)).append("'");
					}
					whereClause.append(")");

					// Clears the "1=2" user where set in setupBean, which would otherwise hide
					// every row.
					getMboSet().setUserWhere("");
					getMboSet().setWhere(whereClause.toString());
					getMboSet().reset();

					// Moving to the last row fetches the whole set, so selectAll then marks every
					// matched row before the set is returned.
					getMboSet().moveLast();
					getMboSet().selectAll();

					if (SpatialLogger.getLogger().isDebugEnabled())
					{
						SpatialLogger.getLogger().debug("getMboSet().getCompleteWhere() : " + getMboSet().getCompleteWhere());
						SpatialLogger.getLogger().debug("originatingBean.getClass().getName(): " + originatingBean.getClass().getName());
					}
					originatingBean.returnLookupValue(getMboSet());
				}
			}
			else
			{
				// A single chosen record is returned and the dialog filter is cleared.
				this.userWhereClause = "";
				originatingBean.returnLookupValue(getMbo());
			}
		}

		return retVal;
	}

	/**
	 * A saved previous link is either deleted (then joined to the originating transaction) or only
	 * unlinked. An unsaved linked record is reused; otherwise a new one is added to the SPATIAL_
	 * relationship set.
	 */
	private void linkWithNewFeature(MboRemote existingLinkedMbo,
			JSONObject jsonObj, String gisTableName, boolean deletePrevious) throws RemoteException, MXException 
	{
		if (existingLinkedMbo != null && !existingLinkedMbo.isNew())
		{
			if(deletePrevious)
			{
			 existingLinkedMbo.delete();
			 existingLinkedMbo.getThisMboSet().setMXTransaction(originatingBean.getMbo().getThisMboSet().getMXTransaction());
			}
			else
				LinkUtil.removeLink(originatingBean.getMbo(), existingLinkedMbo);
		}

		// For example, a table named PIPES is reached through the relationship "SPATIAL_PIPES" on
		// the originating record.
		MboSetRemote spatialSet = originatingBean.getMbo().getMboSet("SPATIAL_" + gisTableName);

		if (!(spatialSet instanceof GISMboSetRemote))
		{
			SpatialLogger.getLogger().error("--------");
			SpatialLogger.getLogger().error(gisTableName
					+ " is not a valid GIS object. Verify if the correct MboSet class is defined.");
			SpatialLogger.getLogger().error("--------");
			throw new MXSystemException("system", "unknownerror");
		}

		GISMboSetRemote gisSet = (GISMboSetRemote) spatialSet;

		GISGeometry geom = null;

		MboRemote linkedGISMbo = null;//for now we have to use GISMboRemote

		if (existingLinkedMbo != null && existingLinkedMbo.isNew())
			linkedGISMbo = (GISMboRemote) existingLinkedMbo;
		else
			linkedGISMbo = (GISMboRemote) gisSet.add();

		try
		{
			((GISMboRemote) linkedGISMbo).setTemporaryGeometry(null);

			//Set Temporary geom field
			int gisSpatialRefId = gisSet.getFeatureClassSpatialReferenceID();

			// With a spatial reference id of -1, the temporary geometry is left null.
			if (gisSpatialRefId != -1)
			{
				geom = LinkUtil.getGeometryFromJSON(gisSpatialRefId, JSUtil
						.htmlEntityDecodeForJSON(editingObjectGeometryData), JSUtil.htmlEntityDecodeForJSON(editingObjectGeometryInfo), geometryService,
						originatingBean.getMbo().getUserInfo());
			}

			((GISMboRemote) linkedGISMbo).setTemporaryGeometry(geom);
		}
		catch (MXException mxe)
		{
			// If building the geometry fails, the linked record is removed from the set before the
			// error is rethrown.
			gisSet.deleteAndRemove(linkedGISMbo);

			throw mxe;
		}
		catch (RemoteException re)
		{
			gisSet.deleteAndRemove(linkedGISMbo);

			throw re;
		}

		// OBJECTID is set to 0 only when the GIS object defines that attribute.
		if (gisSet.getMboSetInfo().getAttribute("OBJECTID") != null)
		{
			// With this value LinkUtil will know if the geometry was linked before
			// its saved or after.
			linkedGISMbo.setValue("OBJECTID", 0);
		}

		LinkUtil.linkFeature((GISMboRemote) linkedGISMbo, originatingBean.getMbo());
	}

	/**
	 * Relinks the originating record to an existing feature by its objectId, optionally reshaping
	 * that feature's geometry. When the originating bean is an AppBean, it also saves.
	 */
	private void linkWithSelectedFeature(MboRemote existingLinkedMbo,
			JSONObject jsonObj, String gisTableName, boolean deletePrevious) throws RemoteException, MXException 
	{

		Integer selectedObjId = getObjId(jsonObj.get("objectId"));

		if (existingLinkedMbo != null)
		{
			// An unsaved link is simply removed from the relationship set, with no delete and no
			// unlink.
			if (existingLinkedMbo.isNew())
			{
				originatingBean.getMbo().getMboSet("SPATIAL_" + gisTableName)
						.remove(existingLinkedMbo);
			}
			else
			{
				int oldObjId = existingLinkedMbo.getInt("OBJECTID");

				// When the old and new ids are equal, the existing link is left as it is and only
				// relinked below.
				if (!(oldObjId == selectedObjId))
				{
					if (deletePrevious)
					{
						existingLinkedMbo.delete(); 
						existingLinkedMbo.getThisMboSet().setMXTransaction(originatingBean.getMbo().getThisMboSet().getMXTransaction());
					}
					else
						LinkUtil.removeLink(originatingBean.getMbo(), existingLinkedMbo);
				}
			}
		}

		// It sure will already be within session so if found we don't need to worry about
		// storing this guy back in the session here. Plus if you do you'll be
		// overwriting the session database set (cause its already added) with a
		// different non-db version
		MboRemote selectedFeature = findGisEntity(gisTableName, selectedObjId.toString(), clientSession, originatingBean.getMbo().getThisMboSet().getMXTransaction(), originatingBean.getMbo());
		
		
		//I can use the startCheckpoint and rollbackToCheckpoint operations to protect from bad link operations 
		
		selectedFeature.startCheckpoint();
		// The feature joins the originating record's transaction, so it is saved along with that
		// record.
		selectedFeature.getThisMboSet()
        .setMXTransaction(originatingBean.getMbo().getThisMboSet().getMXTransaction());
		
		if (jsonObj.get("reshape") != null)
		{
			MboSetRemote tempSet = originatingBean.getMbo().getMboSet("SPATIAL_" + gisTableName);

			if (!(tempSet instanceof GISMboSetRemote))
			{
				SpatialLogger.getLogger().error("--------");
				SpatialLogger.getLogger().error(gisTableName
						+ " is not a valid GIS object. Verify if the correct MboSet class is defined.");
				SpatialLogger.getLogger().error("--------");
				throw new MXSystemException("system", "unknownerror");
			}

			//Set new geometry in mbo and set it as modified.
			GISMboSetRemote gisSet = (GISMboSetRemote) tempSet;
			GISGeometry newGeom = null;
			int gisSpatialRefId = gisSet.getFeatureClassSpatialReferenceID();

			if (gisSpatialRefId != -1)
			{
				// The reshape JSON text is passed as both the geometry data and the geometry info.
				newGeom = LinkUtil.getGeometryFromJSON(gisSpatialRefId, jsonObj.get("reshape")
						.toString(), jsonObj.get("reshape").toString(), geometryService,
						originatingBean.getMbo().getUserInfo());
			}

			((GISMboRemote) selectedFeature).setTemporaryGeometry(newGeom);
		}
		
		// Marks the feature as changed, so a save includes it even when no attribute was set on it
		// here.
		selectedFeature.setModified(true);

		//Link created and saved to DB or MBO if we are doing this through a bean, one needs to save the MBO
		LinkUtil.linkFeature(selectedFeature, originatingBean.getMbo());
		
		// Only an AppBean is saved here; with any other originating bean, the link waits for a
		// later save.
		if (originatingBean instanceof AppBean)
			((AppBean)originatingBean).SAVE();
	}

	/**
	 * Clears each GIS-side column named in the relationship mapping values, then calls
	 * rollbackToCheckpoint on the GIS record.
	 */
	private void removeSessionLink(String gisTableName, MboRemote originatingMbo,
			WebClientSession clientSession, MXTransaction useTxn, MboRemote gisMbo) throws RemoteException, MXException
	{
		String whereToFind = LinkUtil.getGISRelationshipWhereClause(originatingMbo.getName(), gisTableName,
				originatingMbo.getUserInfo());
		Map gisAttrToLinkedAttr = LinkUtil.extractColumnMapping(whereToFind);
		gisMbo.getThisMboSet().setMXTransaction(originatingMbo.getThisMboSet().getMXTransaction());
		for (Iterator iter = gisAttrToLinkedAttr.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry) iter.next();
			String gisAttr = (String) entry.getValue();
			gisMbo.setValueNull(gisAttr);
		}
		
		gisMbo.rollbackToCheckpoint();
	}

	/**
	 * The JSON objectId can be a String or a Long: "15" and 15L both give 15. Any other type
	 * throws ClassCastException, and a non-numeric string throws NumberFormatException.
	 */
	private Integer getObjId(Object objectId)
	{
		try
		{
			return Integer.parseInt((String) objectId);
		}
		catch (ClassCastException e)
		{
			return ((Long) objectId).intValue();
		}
	}

	private boolean isOpeningFromFilterList()
	{
		return this.isOpeningFromFilterList;
	}

	/**
	 * Sets isOpeningFromFilterList from the inputmode property of the control of the current event.
	 */
	private void initializeOpeningFromFilterListData()
	{
		// A null inputmode leaves the flag as it was. Otherwise the value is trimmed and
		// lowercased, so " Query " counts as query mode.
		ControlInstance ci = clientSession.getCurrentEvent().getSourceControlInstance();
		String inputmode = ci.getProperty("inputmode");
		if (inputmode != null)
		{
			if (inputmode.toLowerCase().trim().equals("query"))
			{
				isOpeningFromFilterList = true;
			}
			else
			{
				isOpeningFromFilterList = false;
			}
		}
	}

	/**
	 * Sets the list of the ids (if any) selected in the GIS side
	 */
	public void setReturnedListIdsFromMapResults(String[] returnedListIdsFromMapResults, String mapResultsMboFilterField)
	{
		// Must be called before execute in filter-list mode; with debug enabled, ids ["A","B"] are
		// logged as "A, B".
		this.returnedListIdsFromMapResults = returnedListIdsFromMapResults;
		this.mapResultsMboFilterField = mapResultsMboFilterField;

		if (SpatialLogger.getLogger().isDebugEnabled())
		{
			String idList = null;
			for (String id : this.returnedListIdsFromMapResults)
			{
				if (idList == null)
				{
					idList = id;
				}
				else
				{
					idList = idList.concat(", ").concat(id);
				}
			}
			SpatialLogger.getLogger().debug("mapResultsMboFilterField: " + this.mapResultsMboFilterField);
			SpatialLogger.getLogger().debug("returnedListIdsFromMapResults: " + idList);
		}
	}

	/**
	 * Raw geometry text, HTML-decoded before linkWithNewFeature uses it.
	 */
	public void setGeometryData(String editingObjectGeometryData)
	{
		this.editingObjectGeometryData = editingObjectGeometryData;
	}
	
	public void setGeometryInfo(String editingObjectGeometryInfo)
	{
		this.editingObjectGeometryInfo = editingObjectGeometryInfo;
	}

	/**
	 * Passed through to LinkUtil.getGeometryFromJSON when geometry is built.
	 */
	public void setGeometryService(String geometryService)
	{
		this.geometryService = geometryService;
	}

	public String getOriginatingAttributeName()
	{
		return originatingAttributeName;
	}

	public void setOriginatingAttributeName(String originatingAttributeName)
	{
		this.originatingAttributeName = originatingAttributeName;
	}

	public DataBean getOriginatingBean()
	{
		return originatingBean;
	}

	/**
	 * Takes an AppBean, although the field and getOriginatingBean use the wider DataBean type.
	 */
	public void setOriginatingBean(AppBean originatingBean)
	{
		this.originatingBean = originatingBean;
	}

	public String getComponentId()
	{
		return componentId;
	}

	public void setComponentId(String componentId)
	{
		this.componentId = componentId;
	}

	public boolean getIsOpeningFromFilterList()
	{
		return this.isOpeningFromFilterList;
	}

	public void setIsOpeningFromFilterList(boolean isOpeningFromFilterList)
	{
		this.isOpeningFromFilterList = isOpeningFromFilterList;
	}

	public boolean isOpeningFromFeatureClassField()
	{
		return isOpeningFromFeatureClassField;
	}

	/**
	 * The setter shares the getter's name and differs only by its boolean parameter.
	 */
	public void isOpeningFromFeatureClassField(boolean isOpeningFromFeatureClassField)
	{
		this.isOpeningFromFeatureClassField = isOpeningFromFeatureClassField;
	}

	public String getFeatureClassValue()
	{
		return featureClassValue;
	}

	public void setFeatureClassValue(String featureClassValue)
	{
		this.featureClassValue = featureClassValue;
	}

	/**
	 * The same String-or-Long to int conversion as getObjId, but static.
	 */
	private static Integer getInteger(Object objectId)
	{
		try
		{
			return Integer.parseInt((String) objectId);
		}
		catch (ClassCastException e)
		{
			return ((Long) objectId).intValue();
		}
	}
	
	/**
	 * Reads a list of UICommand objects from the current event. Two or more are merged by
	 * GISDataBean into one JSON object; a single one uses its own toJson. The result is stored as
	 * the request attribute "gisJsonCommand". The table is reloaded and 1 returned whether or not
	 * the list was null or empty.
	 */
	public synchronized int executeJSs() throws MXException, RemoteException {
		LinkedList jsCommands = (LinkedList) clientSession.getCurrentEvent().getValue();
		if ((jsCommands != null) && (!(jsCommands.isEmpty()))) {
			if (SpatialLogger.getLogger().isDebugEnabled()) {
				SpatialLogger.getLogger().debug("Cmds were stored in sesssion. Being executed now.");
			}
			if (jsCommands != null) {
				JSONObject jsCommandJsonObj = null;
				if (jsCommands.size() > 1)
					jsCommandJsonObj = GISDataBean.convertOperationList2JsonObject(jsCommands);
				else
					jsCommandJsonObj = ((UICommand)jsCommands.get(0)).toJson();
				
				clientSession.getRequest().setAttribute("gisJsonCommand", jsCommandJsonObj);
			}
		}
		
		this.reloadTable();
		
		return 1; 
	}
}
