/*
 * Dialog bean that starts work order generation for a meter sampling group, listing only groups
 * that are neither excluded nor disabled. generateSamplingWO is called again after each yes/no
 * dialog. On each call, checkScheduled first runs and may ask about a group that is already
 * scheduled. The record is then validated, and when there is no answer yet, the population and
 * sample sizes are checked and a confirmation is raised. On OK the cron task is started and the
 * record saved. The jobScheduled field is shared by both methods: it is set when the scheduled
 * prompt is considered and cleared only after an OK run.
 */
package psdi.plusd.webclient.beans.asset;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.plusd.app.asset.PlusDMeterGroupRemote;
import psdi.server.MXServer;
import psdi.util.BidiUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.runtime.WebClientRuntime;

public class PlusDGenerateSamplingWOBean extends DataBean
{
	protected MboRemote history = null;

        @Override
	protected void initialize() throws MXException, RemoteException
	{
		super.initialize();

		setUserWhere("excludeflag = :no and disabledflag = :no");
	}

	public int generateSamplingWO() throws MXException, RemoteException, SQLException
	{
		// if there are no mbos to process
		if(getMbo() == null)
		{
			throw new MXApplicationException("asset", "plusdnosamplinggroup");
		}
		else
		{
			// checkScheduled may throw its own prompt. Once that prompt has a reply, it returns
			// and generation goes on to validation.
			checkScheduled();

			// validate the mbo
			getMbo().validate();
			
			// check the response from the dialog
			int retval = MXApplicationYesNoCancelException.getUserInput("GenerateSamplingWO", MXServer.getMXServer(), getMbo().getUserInfo());
			PlusDMeterGroupRemote pmgr = (PlusDMeterGroupRemote)getMbo();

			// the dialog has not been answered yet
			if(retval == MXApplicationYesNoCancelException.NULL)
			{
				int populationSize = pmgr.getInt("nppopulationsize");

				// find the template
				MboRemote template = pmgr.getMboSet("PLUSDMETERTEMPLATE").moveFirst();
				// For a non-linear template the population may not exceed the highest child
				// threshold. For example, thresholds of 50, 200 and 500 with a population of 600
				// raise limitedpopulation with 500.
				if(!template.getBoolean("linear"))  // limited population
				{
					// the highest threshold is the population limit
					int maxthreshold = (int)template.getMboSet("PLUSDCHILDMTEMPLATE").max("threshold");
					if(populationSize > maxthreshold)
					{
						String [] param = { pmgr.getString("templatename"), maxthreshold+"", pmgr.getString("samplinggroup") };
						if(BidiUtils.isBidiEnabled())
						{
							param[0] = BidiUtils.buildAndPush(param[0], pmgr.getUserInfo().getLangCode());
							param[1] = BidiUtils.buildAndPush(param[1], pmgr.getUserInfo().getLangCode());
							param[2] = BidiUtils.buildAndPush(param[2], pmgr.getUserInfo().getLangCode());
						}//if
			            throw new MXApplicationException("plusdasset", "limitedpopulation", param);
					}//if
				}//if

				// The sample size is the base size plus the adjustment. For example, 40 + 5 gives
				// 45, which fails against a population of 30.
				Integer sampleSize = pmgr.getInt("npsamplesize") + pmgr.getInt("npsamplesizeadjust");

				// sample is larger than population
				if(sampleSize > populationSize)
				{
		            throw new MXApplicationException("plusdasset", "invalidsamplesize");
				}
		            
				// get the date for the next schedule
				Date nextSchedule = pmgr.getNextScheduledDate();
							
				// ask the user to confirm
				DateFormat df = new SimpleDateFormat();
				String [] newparam = {  sampleSize+"", pmgr.getString("samplinggroup"), df.format(nextSchedule) };
				if(BidiUtils.isBidiEnabled())
				{
					newparam[0] = BidiUtils.buildAndPush(newparam[0], pmgr.getUserInfo().getLangCode());
					newparam[1] = BidiUtils.buildAndPush(pmgr.getName(), "samplinggroup", newparam[1], pmgr.getUserInfo().getLangCode());
					newparam[2] = BidiUtils.buildAndPush(newparam[2], pmgr.getUserInfo().getLangCode());
				}//if
              	// Throwing this exception raises the confirmation dialog; the answer arrives when
              	// the method is called again and getUserInput returns it.
              	throw new MXApplicationYesNoCancelException("GenerateSamplingWO", "plusdasset", "gensamplingwoinfo", newparam);
			}
			// the user confirmed
			else if(retval == MXApplicationYesNoCancelException.OK)
			{
				try
				{
					// The cron task is started before the save. If either step fails, the group's
					// sample history is deleted and the error is thrown again.
					pmgr.startCronTask();
					save();
					WebClientRuntime.sendEvent(clientSession, app.getCurrentPageId(), "dialogclose", null);
				}
				catch (MXException e)
				{
					// remove the sample history on failure
					pmgr.getMboSet("PLUSDSAMPLEHISTORY").deleteAndRemoveAll();
					throw e;
				}
				finally
				{
					// The flag is cleared whether the run succeeded or failed, so a later attempt
					// can prompt about the schedule again.
					jobScheduled = false;
				}
				return 1;
			}
			else if(retval == MXApplicationYesNoCancelException.NO || retval == MXApplicationYesNoCancelException.CANCEL)
			{
				return 1;
			}
			return 1;
		}//if-else
	}//method

	/**
	 * Set once the already-scheduled check has fired, so later calls do not repeat it. It is
	 * cleared only in the OK branch.
	 */
	private boolean jobScheduled = false;
	public void checkScheduled() throws RemoteException, MXException
	{
		PlusDMeterGroupRemote pmgr = (PlusDMeterGroupRemote)getMbo();
		
		int retval = MXApplicationYesNoCancelException.getUserInput("jobalreadyscheduled", MXServer.getMXServer(), getMbo().getUserInfo());
		// The schedule question is considered only while no reply to it exists yet.
		boolean showDialog = (retval == MXApplicationYesNoCancelException.NULL);
		// if its scheduled then i should ask 
		 if(showDialog)
		 {
            if(pmgr.isScheduled() && jobScheduled==false)
            {
                //update jobScheduled value in order to avoid this call on multiple datasource listener events for the same datasource
                jobScheduled = true;
                MboRemote hist = pmgr.getMboSet("PLUSDSCHEDSAMPLEHISTORY").moveFirst();
                // The prompt is raised only if the scheduled history has a record. Without one,
                // the flag stays set and no prompt appears.
                if(hist != null)
                {
                    SimpleDateFormat sdf = new SimpleDateFormat();
                    String [] param = {pmgr.getString("samplinggroup"), sdf.format(pmgr.getNextScheduledDate()) };
					if(BidiUtils.isBidiEnabled())
					{
						param[0] = BidiUtils.buildAndPush(pmgr.getName(), "samplinggroup", param[0], pmgr.getUserInfo().getLangCode());
						param[1] = BidiUtils.buildAndPush(param[1], pmgr.getUserInfo().getLangCode());
					}//if
                    throw new MXApplicationYesNoCancelException("jobalreadyscheduled","plusdasset","jobalreadyscheduled", param);
                }
            }
		 }//if
	}//method
}
