/*
 * Runs the meter test-result file load dialogs. load executes the dialog's non-persistent set and
 * then closes the dialog. loadData reads an uploaded file and passes its bytes to importData on
 * the selected inbound interface. It also passes the file type, delimiter, preview flag, extract
 * flag and text qualifier, all read from the import record of the current page. In preview mode
 * the result text goes into that record's warningmsg; otherwise it is queued as a session warning.
 * After a preview it opens the matching preview results dialog, may open the extract file and
 * closes this dialog, and in every case it ends by showing the queued warnings.
 */
package psdi.plusd.webclient.beans.asset;

import java.io.ByteArrayInputStream;
import java.rmi.RemoteException;

import javax.servlet.http.HttpServletRequest;

import psdi.iface.app.extsystem.MaxExtIfaceInRemote;
import psdi.iface.load.FileLoaderImpl;
import psdi.iface.mic.MicUtil;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMboSetRemote;
import psdi.util.BidiUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.MPFormData;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

@SuppressWarnings("serial")
public class PlusDAssetLoadBean extends DataBean {
    private static final MXLogger integrationLogger = MicUtil.INTEGRATIONLOGGER;

	@Override
	protected void initialize() throws MXException, RemoteException {
		super.initialize();
	}

	public int load() throws MXException, RemoteException
	{
		// The cast requires the bean's set to be non-persistent; execute runs the set's processing
		// before the dialog closes.
		NonPersistentMboSetRemote iSet = (NonPersistentMboSetRemote) getMboSet();
		iSet.execute();
        WebClientRuntime.sendEvent(new WebClientEvent("dialogclose", app.getCurrentPageId(), null, clientSession));
        return 1;
	}

	@SuppressWarnings("deprecation")
	public int loadData() throws MXException, RemoteException {
		MboRemote importmbo = null;
		ByteArrayInputStream bios = null;
		boolean preview = false;
		boolean export = false;
		String warningsLoader = "";
		FileLoaderImpl loader = null;

		// need to get current page
		String sPageId = app.getCurrentPageId();
		// The page id chooses the section bean that holds the import record; any page other than
		// plusdloadelec uses the gas section.
		if(sPageId.equalsIgnoreCase("plusdloadelec")) {
			importmbo = app.getDataBean("plusdloadelec_sec_2a").getMbo();
		} else importmbo = app.getDataBean("plusdloadgas_sec_2").getMbo();
        
        HttpServletRequest request = clientSession.getRequest();
        String filename = null;
        boolean isRequestMultipart = MPFormData.isRequestMultipart(request);

        // A request that is not multipart skips the import entirely; preview stays false, so the
        // method only shows pending warnings and returns 1.
        if (isRequestMultipart) {
            try {
                String maxfs = clientSession.getCurrentEvent().getSourceControlInstance().getProperty("maxfilesize");
                // The maxfilesize property of the source control is parsed as an int. A missing or
                // non-numeric value throws before filename is set, so the catch reports the
                // generic import_process_error.
                MPFormData formData = new MPFormData(request, Integer.parseInt(maxfs));
                filename = formData.getFileName();
                importmbo.setValue("filename", filename);
                byte[] fileBytes = formData.getFileOutputStream().toByteArray();
                bios = new ByteArrayInputStream(fileBytes);
                String filetype = importmbo.getString("filetype");
                String delimiter = importmbo.getString("delimiter");
                preview = importmbo.getBoolean("ispreview");
                export = importmbo.getBoolean("isfileextract");
                String textQualifier = importmbo.getString("textqualifier");
                // The selected interface row performs the import. The loader it returns is kept
                // because the preview path later reads the extract file name from it.
                loader = ((MaxExtIfaceInRemote)getMbo()).importData(bios, filetype, delimiter, preview, importmbo, export, filename, textQualifier);
                // The stream is closed here and again in the finally block; closing a
                // ByteArrayInputStream a second time has no effect.
                bios.close();

                // Warnings on the import record's set decide whether a success message is built or
                // the collected warnings are reported.
                if (!importmbo.getThisMboSet().hasWarnings())
                {
                    if (preview)
                    {
                        String[] exceptionargs = {
                            filename
                        };
                        
						// With bidirectional text enabled, the file name argument is replaced by
						// its bidi-wrapped form, built from the filename attribute and the user's
						// language.
						if(BidiUtils.isBidiEnabled())
            				exceptionargs[0] = BidiUtils.buildAndPush(importmbo.getName(), "filename", filename, importmbo.getUserInfo().getLangCode());
                        
                        MXApplicationException mxae = new MXApplicationException("iface", "preview_successful", exceptionargs);
                        warningsLoader = warningsLoader + clientSession.getMessage(mxae);
                        if (integrationLogger.isInfoEnabled()) integrationLogger.info(warningsLoader);
                        // In preview the message is written to warningmsg, so the dialog shows it
                        // on the record and no message box is raised.
                        importmbo.setValue("warningmsg", warningsLoader);
                    }
                    else
                    {
                        String msgargs[] = {
                            filename
                        };
                        
						if(BidiUtils.isBidiEnabled())
            				msgargs[0] = BidiUtils.buildAndPush(importmbo.getName(), "filename", filename, importmbo.getUserInfo().getLangCode());
                        
                        MXException mxae = new MXApplicationException("iface", "successfully_processed_to_q", msgargs);
                        if (integrationLogger.isInfoEnabled()) integrationLogger.info(mxae.getMessage());
                        // In a real load the success message is queued as a session warning and
                        // shown by the handleMXWarnings call at the end.
                        clientSession.addWarning(mxae);
                    }
                }
                else
                {
                    if (preview)
                    {
                        // In preview the set's warnings are turned into status text and stored on
                        // the record in place of a success message.
                        warningsLoader = WebClientRuntime.createStatusText(importmbo.getThisMboSet().getWarnings(), clientSession);
                        if (integrationLogger.isInfoEnabled()) integrationLogger.info(warningsLoader);
                        importmbo.setValue("warningmsg", warningsLoader);

                    }
                    else
                    {
                    	// The cast requires the import record's set to be a local MboSet; its
                    	// warnings join the session warnings shown at the end.
                    	clientSession.addMXWarnings(((MboSet)importmbo.getThisMboSet()).getWarnings());
                    }
                }
            }
            catch (Exception e)
            {
                try
                {
                    MXApplicationException mxae = null;
                    // In preview, any warnings gathered before the failure come first, and the
                    // error message is appended after a newline.
                    if (preview && importmbo.getThisMboSet().hasWarnings())
                    {
                        warningsLoader = WebClientRuntime.createStatusText(importmbo.getThisMboSet().getWarnings(), clientSession);
                    }

                    // A null filename means the failure came before the upload was read, so a
                    // generic error without a file name is built.
                    if (filename == null)
                    {
                        mxae = new MXApplicationException("iface", "import_process_error", e);
                        warningsLoader = warningsLoader + "\n" + clientSession.getMessage(mxae);
                    }
                    else if (filename != null && !filename.trim().equalsIgnoreCase(""))
                    {
                        String msgargs[] = {
                            filename
                        };
                        
						if(BidiUtils.isBidiEnabled())
            				msgargs[0] = BidiUtils.buildAndPush(importmbo.getName(), "filename", filename, importmbo.getUserInfo().getLangCode());
                        
                        mxae = new MXApplicationException("iface", "fileimport_process_error", msgargs, e);
                        warningsLoader = warningsLoader + "\n" + clientSession.getMessage(mxae);
                    }

                    // A preview keeps the error text on the record and carries on to the preview
                    // dialog; a real load throws the error instead.
                    if (preview)
                    {
                        importmbo.setValue("warningmsg", warningsLoader);
                    }
                    else
                    {
                        throw mxae;
                    }
                }
                catch (Exception excg)
                {
                    // Application exceptions, including the one just thrown, leave the method. Any
                    // other failure only prints the original exception's stack trace, and the
                    // method continues.
                    if (excg instanceof MXException)
                    {
                        throw (MXException) excg;
                    }
                    else
                    {
                        e.printStackTrace();
                    }
                }
            }
            finally
            {
                try
                {
                    if (bios != null)
                    {
                        bios.close();
                    }
                }
                catch (Exception excg)
                {
                    excg.printStackTrace();
                }
            }
        }

        // Only a preview opens the results dialog, and the event name chooses the electric or the
        // gas variant by page.
        if (preview)
        {
        	if(sPageId.equalsIgnoreCase("plusdloadelec")) {
        		WebClientRuntime.sendEvent(new WebClientEvent("plusdpreviewresultselec", sPageId, null, clientSession));
	        } else {
	        	WebClientRuntime.sendEvent(new WebClientEvent("plusdpreviewresultsgas", sPageId, null, clientSession));
	        }

            try
            {
                if (preview && export)
                {
					// The extract file is opened only when importData returned a loader and that
					// loader names a non-blank output file.
					if(loader != null)
                    {
						String sExtractFileName = loader.getExtractOutputFile();
				        if (sExtractFileName != null && sExtractFileName.trim().length() > 0 )
				        {
                            String type = importmbo.getString("filetype").toLowerCase();
                            String sExtSysName = getMbo().getString("extsysname");
                            // The relative URL is built from the interface's external system name,
                            // the file type in lowercase followed by "files", and the extract file
                            // name. For example, type XML and system EXTSYS give
                            // ../intdownload/errorextract/EXTSYS/xmlfiles/ plus the file name.
                            String fileURL = "../intdownload/errorextract/" + sExtSysName + "/" + type + "files" + "/" + loader.getExtractOutputFile();
							clientSession.getCurrentApp().openURL(fileURL, true);
				        }
					}
                }
            }
            catch (Exception exception)
            {
                // An application exception leaves the method before the dialog closes. Any other
                // failure is logged to the integration logger, and the dialog still closes.
                if (exception instanceof MXException)
                {
                    throw (MXException) exception;
                }
                else
                {
                    MicUtil.INTEGRATIONLOGGER.error(exception.getMessage(), exception);
                }
            }
        
            WebClientRuntime.sendEvent(new WebClientEvent("dialogclose", sPageId, null, clientSession));
        }

        // Shows the session warnings queued above, such as the success message or the import
        // warnings.
        clientSession.handleMXWarnings(false);
        return 1;
    }
}
