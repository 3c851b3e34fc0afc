/*
 * Dialog bean that attaches an exported map image to a record as a file document link. initialize
 * adds a new document row with defaults and keeps the map's JSON descriptor from the current
 * event. execute runs attachMap as a long operation. attachMap renders the map to PNG or PDF in
 * the doctype's default folder under an unused file name, stores that path on the row and fires a
 * save. cancelDialog deletes the new row if it does not validate. jsonDescriptorString carries the
 * state from initialize to attachMap, so initialize must run first.
 */
package psdi.pluss.webclient.beans.common;

import com.ibm.json.java.JSONObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Date;

import javax.imageio.ImageIO;

import psdi.app.doclink.DoclinkServiceRemote;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.pluss.app.plussgis.helper.JSONStream;
import psdi.pluss.gis.task.ImageExport;
import psdi.pluss.gis.util.MapImageExportUtils;
import psdi.pluss.util.SpatialLogger;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

public class AttachMapDocLinkBean extends DataBean {

	/** JSON descriptor of the map to export
	 *
	 */
	private String jsonDescriptorString;

	@Override
	protected void initialize() throws MXException, RemoteException {
		MboSetRemote thisMboSet = this.getMboSet();
		// The new row gets its defaults before super.initialize runs. NOACCESSCHECK lets the
		// values be written even where the fields are read-only.
		MboRemote newDocument = thisMboSet.add();
		newDocument.setValue("ADDINFO", true);
		// The internal value "FILE" is translated to the external default value the URLTYPE domain
		// expects.
		newDocument.setValue("URLTYPE", MXServer.getMXServer().getMaximoDD().getTranslator().toExternalDefaultValue("URLTYPE", "FILE", newDocument), MboConstants.NOACCESSCHECK);

		// The change date defaults to now and is replaced by the owner's CHANGEDATE when that can
		// be read. Any exception, such as a missing owner, keeps the current time.
		Date defaultTime = new Date();
		try
		{
			defaultTime = thisMboSet.getOwner().getDate("CHANGEDATE");
		}
		catch(Exception e)
		{
			//ignore
		}

		newDocument.setValue("CHANGEDATE", defaultTime, MboConstants.NOACCESSCHECK);

		super.initialize();
		setValue("APP", this.app.getId().toUpperCase());

		// The event value is the map descriptor. It arrives HTML-entity-encoded, so quotes,
		// apostrophes and parentheses are decoded back before it is parsed as JSON.
		jsonDescriptorString = (String) clientSession.getCurrentEvent().getValue();
		jsonDescriptorString = JSUtil.htmlEntityDecodeForJSON(jsonDescriptorString);

		//adding default to doctype field
		MboSetRemote listrem;
		MboRemote listMbo;
		// The first entry of the doctype value list becomes the default, but only if such a list
		// and entry exist.
		if ((listrem = this.getList("doctype")) != null && (listMbo = listrem.getMbo(0)) != null)
		{
			setValue("doctype", listMbo.getString("doctype"));
		}
	}

	@Override
	public int execute() throws MXException, RemoteException
	{
		// attachMap is called only when runLongOp reports that the work should run in this
		// request. execute returns 1 in every case.
		if(clientSession.runLongOp(this, "execute"))
			attachMap();
		if(clientSession.hasLongOpCompleted())
		{
		}
		return 1;
	}

	public void attachMap() throws MXException, RemoteException {
		try
		{
			MapImageExportUtils imageExportUtils = new MapImageExportUtils();
			// The descriptor is cleaned twice, once for map export and once for the JSON parser,
			// before JSONObject parses it.
			jsonDescriptorString = MapImageExportUtils.cleanJsonObject(jsonDescriptorString);
			JSONObject descriptor = JSONObject.parse(JSONStream.clean4Json4J(jsonDescriptorString));
			MboSetRemote docmboset = getMboSet();
			DoclinkServiceRemote doclinkserviceremote = (DoclinkServiceRemote) clientSession.getMXSession().getMXServerRemote().lookup("DOCLINK");
			String doctype = docmboset.getString("doctype");
			if(SpatialLogger.getLogger().isDebugEnabled())
				SpatialLogger.getLogger().debug( "Doctype=" + doctype);
			// The folder falls back in a fixed order. It tries the doctype's default path, then
			// the mxe.doclink.doctypes.defpath property, then separator + "DOCLINKS" + separator +
			// "default", which gives "/DOCLINKS/default" on Unix.
			String defpath_for_doctype = doclinkserviceremote.getDefaultFilePath(doctype, clientSession.getUserInfo());
			if ((defpath_for_doctype == null) || (defpath_for_doctype.length() == 0))
				defpath_for_doctype = MXServer.getMXServer().getProperty("mxe.doclink.doctypes.defpath");
			if ((defpath_for_doctype == null) || (defpath_for_doctype.length() == 0))
				defpath_for_doctype = File.separator + "DOCLINKS" + File.separator + "default";
			// If the path is still null, throw a MX error as this is most likely a configuration issue.
			if ((defpath_for_doctype == null) || (defpath_for_doctype.length() == 0))
			{
				throw new MXSystemException("system", "doclinkdefpathnull");
			}

			// only file allowed, Fetch  file path

			String plusAFullPath;

			WebClientEvent event = clientSession.getCurrentEvent();
			String source = event.getValueString();

			// Only "pdf", in any letter case, yields a PDF. Any other value, or no exportType at
			// all, yields PNG. For example, DOCUMENT "Map1" with "PDF" becomes "Map1.pdf".
			String exportType = (String) descriptor.get("exportType");
			String finalFileName;
			if("pdf".equalsIgnoreCase(exportType)){
				finalFileName = getString("DOCUMENT") + ".pdf";
			} else{
				finalFileName = getString("DOCUMENT") + ".png";
			}

			plusAFullPath = defpath_for_doctype + File.separator + getUniqueAttachDocFileName(defpath_for_doctype, finalFileName);
			File targetFileDirectory = new File(defpath_for_doctype);

			// The canonical-path check rejects a name that would resolve outside the folder, such
			// as a DOCUMENT value containing "../".
			if(!isInsideDirectory(targetFileDirectory, new File(plusAFullPath))){
				throw new MXApplicationException("plussgis", "unknown_error");
			}

			// The folder is created when missing, and a failed creation aborts with the same
			// generic error.
			if(!targetFileDirectory.exists() && !targetFileDirectory.mkdirs()){
				throw new MXApplicationException("plussgis", "unknown_error");
			}

			try{
				BufferedImage image = imageExportUtils.generateImage(descriptor);
				if("pdf".equalsIgnoreCase(exportType)){
					ImageExport.convertImage2PDFFile(image, new File(plusAFullPath));
				}else{
					ImageIO.write(image,  "png", new File(plusAFullPath));
				}
			}catch(IOException e){
				// A failure while rendering or writing the file is reported as a system message,
				// and the underlying IOException is dropped.
				throw new MXSystemException("system", "failtowritefile");
			}
			// URLNAME and NEWURLNAME both receive the written path. The "save" event sent to
			// toolactions then saves the row as a toolbar save would.
			docmboset.setValue("URLNAME", plusAFullPath);
			docmboset.setValue("NEWURLNAME", plusAFullPath);
			WebClientEvent wce = new WebClientEvent("save", "toolactions", null, clientSession);
			WebClientRuntime.sendEvent(wce);
		}
		catch(MXSystemException mxsyex)
		{
			// System exceptions pass through unchanged. Application exceptions thrown above are
			// not caught here and also propagate. Only the remaining IOExceptions, such as those
			// from canonical path lookup, are wrapped.
			throw mxsyex;
		}
		catch(IOException e)
		{
			throw new MXApplicationException("plussgis", "unknown_error", new String[0] , e);
		}
	}

	// Check that the given file lies within the given directory
	private boolean isInsideDirectory(File directory, File file) throws IOException
	{
		// A trailing separator is added so a sibling folder sharing the prefix does not match. For
		// example, "/d/docs2/x.png" does not start with "/d/docs/".
		String dirPath = directory.getCanonicalPath();
		if (!dirPath.endsWith(File.separator))
		{
			dirPath = dirPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}

	// Generate filename with timeStamp if the filepath already exists
	private String getUniqueAttachDocFileName(String defpath_for_doctype, String originalFileName)
	{
	    // Splits the name at its last dot. While the candidate path exists, it inserts the current
	    // millisecond time before the suffix and retries. For example, if "Map1.png" exists, the
	    // result is "Map1" + millis + ".png".
	    String  fileNamePrefix="",
	            fileNameSuffix="",
	            newFileName="",
	            fullPath="";

	    // Split filename into base name and suffix
	    int lastDotIdx = originalFileName.lastIndexOf(".");
	    // A name with no dot keeps the whole string as its base and gets an empty suffix, so the
	    // timestamp is appended at the end.
	    if (lastDotIdx != -1)
	    {
	        fileNameSuffix  = originalFileName.substring(lastDotIdx);
	        originalFileName    = originalFileName.substring(0, lastDotIdx);
	    }

	    // Check if filename is already taken. If so, add time stamp
	    newFileName = originalFileName + fileNameSuffix;
	    fullPath    = defpath_for_doctype + File.separator + newFileName;
	    File newFile = new File(fullPath);

	    // The loop repeats with a new timestamp if the timestamped name is also taken.
	    while (newFile.exists())
	    {
	        long currTime = System.currentTimeMillis();
	        newFileName    = originalFileName + currTime + fileNameSuffix;
	        fullPath        = defpath_for_doctype + File.separator + newFileName;
	        newFile = new File(fullPath);
	    }
	    return newFileName;
	}

	@Override
	public int cancelDialog() throws MXException, RemoteException
	{
		// The superclass cancel runs first. If the new row then fails validation, it is deleted
		// and removed from the set so a later save does not persist it. The superclass result is
		// returned either way.
		int result = super.cancelDialog();
		try
		{
			validate();
		}
		catch(MXException mxex)
		{
			mboSetRemote.deleteAndRemove(getMbo());
		}
		return result;
	}

}
