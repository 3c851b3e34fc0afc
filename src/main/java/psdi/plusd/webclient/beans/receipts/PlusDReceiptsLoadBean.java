/*
 * Takes a receipts file uploaded through a multipart form and hands it to the external interface
 * record that is this bean's current row. loadData reads the import settings from the record of
 * the "plusdrecmeters_sec_2a" bean and checks a single-record XML file against the parent purchase
 * order before calling importData. In preview mode, results and errors go into that record's
 * warningmsg field; otherwise they go to the client session as warnings or a thrown error. A
 * preview then opens the preview result page, opens any extract file and closes the dialog. load
 * only executes the non-persistent set and closes the dialog.
 */
package psdi.plusd.webclient.beans.receipts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.rmi.RemoteException;

import javax.servlet.http.HttpServletRequest;

import psdi.iface.app.extsystem.MaxExtIfaceInRemote;
import psdi.iface.load.FileLoaderImpl;
import psdi.iface.mic.MicUtil;
import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMboSetRemote;
import psdi.util.BidiUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.MPFormData;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

public class PlusDReceiptsLoadBean extends DataBean
{

	/**
	 * Integration logger taken from the MIC layer; messages go to it only when its info level is
	 * on.
	 */
	private static final MXLogger integrationLogger;

    static {
        integrationLogger = MicUtil.INTEGRATIONLOGGER;
    }

    @Override
    protected void initialize() throws MXException, RemoteException {
        super.initialize();
    }
    
    /**
     * Runs execute on this bean's set, which must be a NonPersistentMboSetRemote or the cast
     * fails, then closes the dialog on the current page.
     */
    public int load()   throws MXException, RemoteException {
        ((NonPersistentMboSetRemote)this.getMboSet()).execute();
        WebClientRuntime.sendEvent(new WebClientEvent("dialogclose", this.app.getCurrentPageId(), null, this.clientSession));
        return 1;
    }

    public int loadData()
        throws MXException, RemoteException
    {
    	String extractFile = null;
    	// The page id is captured once, and both the preview and close events use it.
    	String pageName = app.getCurrentPageId();
        // Settings and results live on the record of the "plusdrecmeters_sec_2a" bean, so that
        // bean must exist on the app.
        MboRemote importMbo = app.getDataBean("plusdrecmeters_sec_2a").getMbo();
        String warnMsg = "";
        boolean isPreview = false;
        
        ByteArrayInputStream inputStream = null;
        HttpServletRequest request = clientSession.getRequest();
		String fileName = null;
		boolean isfileextract = false;
		FileLoaderImpl loader = null;
        // Without a multipart request nothing is read and isPreview stays false, so the method
        // only flushes session warnings.
        if (MPFormData.isRequestMultipart(request)) {
			try {
				WebClientEvent event = clientSession.getCurrentEvent();
				ControlInstance ci = event.getSourceControlInstance();
				// The upload limit comes from the source control's maxfilesize property. A missing
				// or non-numeric value makes parseInt throw, which reaches the catch below with no
				// file name set.
				String maxfilesize_string_value = ci.getProperty("maxfilesize");
				MPFormData form = new MPFormData(request, Integer.parseInt(maxfilesize_string_value));
				fileName = form.getFileName();
				// The file name is stored on the record before parsing, so the record carries it
				// even when a later step throws.
				importMbo.setValue("filename", fileName);
				ByteArrayOutputStream fileos = form.getFileOutputStream();
				byte[] mbFileContents = fileos.toByteArray();
				inputStream = new ByteArrayInputStream(mbFileContents);
				// Type, delimiter, flags and qualifier come from the import record's fields, not
				// from the upload.
				String fileType = importMbo.getString("filetype");
				String delimiter = importMbo.getString("delimiter");
				isPreview = importMbo.getBoolean("ispreview");
				isfileextract = importMbo.getBoolean("isfileextract");
				String textQualifier = importMbo.getString("textqualifier");
				if (fileType.equalsIgnoreCase("XML")) {
					StructureData sData = new StructureData(mbFileContents);
					sData.breakData();
					// A single-record XML file must belong to the selected PO
					if (sData.getPrimaryObjectList().size() <= 1) {
						// PONUM is compared ignoring case, so "po100" matches "PO100"; a file with
						// several primary records skips this check.
						String PONUM = sData.getCurrentDataAsString("PONUM");
						MboRemote poMbo = this.parent.getMbo();
						if (!poMbo.getString("ponum").equalsIgnoreCase(PONUM)) {
							throw new MXApplicationException("receipts", "plusdnotselectedpo");
						}
					}
				}
				// The loader returned by importData is kept for the extract file lookup after a
				// preview.
				loader = ((MaxExtIfaceInRemote) this.getMbo()).importData(inputStream, fileType, delimiter,
						isPreview, importMbo, isfileextract, fileName, textQualifier);

				// Closing a ByteArrayInputStream has no effect, so the second close in finally
				// does no harm.
				inputStream.close();

				// Warnings on the import record's set decide the branch: none means a success
				// message, and any means the warnings themselves are reported.
				if (!importMbo.getThisMboSet().hasWarnings()) {
					if (isPreview) {
						String[] arr = { fileName };
						// With bidirectional text enabled, the file name is wrapped for the user's
						// language before it goes into the message.
						if (BidiUtils.isBidiEnabled()) {
							arr[0] = BidiUtils.buildAndPush(importMbo.getName(), "filename", fileName,
									importMbo.getUserInfo().getLangCode());
						}
						MXApplicationException mae1 = new MXApplicationException("iface", "preview_successful",
								arr);
						warnMsg += clientSession.getMessage(mae1);
						if (integrationLogger.isInfoEnabled()) {
							integrationLogger.info(warnMsg);
						}
						importMbo.setValue("warningmsg", warnMsg);
					} else {
						String[] arr = { fileName };
						if (BidiUtils.isBidiEnabled()) {
							arr[0] = BidiUtils.buildAndPush(importMbo.getName(), "filename", fileName,
									importMbo.getUserInfo().getLangCode());
						}
						MXException mae = new MXApplicationException("iface", "successfully_processed_to_q", arr
								);
						if (integrationLogger.isInfoEnabled()) {
							integrationLogger.info(mae.getMessage());
						}
						clientSession.addWarning(mae);
					}
				} else {
					if (isPreview) {
						// createStatusText joins the set's warnings into one status string for the
						// preview field.
						warnMsg = WebClientRuntime.createStatusText(importMbo.getThisMboSet().getWarnings(),
								clientSession);
						if (integrationLogger.isInfoEnabled()) {
							integrationLogger.info(warnMsg);
						}
						importMbo.setValue("warningmsg", warnMsg);
					} else {
						// Outside preview, the set's warnings are added to the session and shown
						// by handleMXWarnings at the end.
						clientSession.addMXWarnings(((MboSet) importMbo.getThisMboSet()).getWarnings());
					}
				}

			} catch (Exception e) {
				try {
					// In preview, the set's existing warnings are collected first so the error
					// text is appended after them.
					if (isPreview) {
						if (importMbo.getThisMboSet().hasWarnings()) {
							warnMsg = WebClientRuntime.createStatusText(importMbo.getThisMboSet().getWarnings(),
									clientSession);
						}
					}
					MXApplicationException e1 = null;
					// A null or blank file name means the upload was never read or no file was chosen,
					// so the message is one that names no file.
					if (fileName == null || fileName.trim().equalsIgnoreCase("")) {
						e1 = new MXApplicationException("iface", "import_process_error", e);
						warnMsg += "\n" + clientSession.getMessage(e1);

					} else if (fileName != null && !fileName.trim().equalsIgnoreCase("")) {
						String[] arr = { fileName };
						if (BidiUtils.isBidiEnabled()) {
							arr[0] = BidiUtils.buildAndPush(importMbo.getName(), "filename", fileName,
									importMbo.getUserInfo().getLangCode());
						}
						e1 = new MXApplicationException("iface", "fileimport_process_error", arr, e);
						warnMsg += "\n" + clientSession.getMessage(e1);
					}
					// A preview keeps the error in warningmsg so the preview page still opens,
					// while a real load throws it.
					if (isPreview) {
						importMbo.setValue("warningmsg", warnMsg);
					} else {
						throw e1;
					}
				} catch (Exception ee) {
					if (ee instanceof MXException) {
						throw (MXException) ee;
					}
					e.printStackTrace();
				}

			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		// isPreview is true only if the import record was read, so a failure before that point
		// skips the preview page.
		if(isPreview){
			WebClientRuntime.sendEvent(new WebClientEvent("plusdpreviewresultrec", pageName, null, clientSession));
			try {
				// An extract file can exist only when preview and file extract were both on and
				// importData returned a loader.
				if (isPreview && isfileextract && loader !=null) {
					extractFile = loader.getExtractOutputFile();
					if(extractFile !=null && extractFile.trim().length() > 0){
						String fileType1 = importMbo.getString("filetype").toLowerCase();
						String parentMboName = this.getMbo().getString("extsysname");
						// The path uses the interface's extsysname and the lower-cased file type;
						// for example, type "XML" on system "EXT1" gives
						// ../intdownload/errorextract/EXT1/xmlfiles/ followed by the extract file
						// name.
						String fileurl = "../intdownload/errorextract/" + parentMboName + "/" + fileType1 + "files" + "/" + 
						loader.getExtractOutputFile();
						this.clientSession.getCurrentApp().openURL(fileurl, true);
					}
				}
		} catch (Exception ee) {
			// An MXException propagates, while any other error opening the extract is logged and
			// the dialog still closes.
			if (ee instanceof MXException) {
				throw (MXException) ee;
			}
			MicUtil.INTEGRATIONLOGGER.error(ee.getMessage(), ee);
		}
			// The dialog is closed here only for a preview; after a real load this method leaves
			// it open.
			WebClientRuntime.sendEvent(new WebClientEvent("dialogclose", pageName, null, clientSession));
		}
		// Warnings queued on the session above, such as the success message or import warnings,
		// are shown now.
		clientSession.handleMXWarnings(false);
		return 1;
	}

}
