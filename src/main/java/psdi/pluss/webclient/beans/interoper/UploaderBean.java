/*
 * Reads an uploaded KML or KMZ file, turns it into JSMD JSON and queues a map render command for
 * it. setupBean must run first because it captures componentId and gisMode from the request, and
 * execute uses both values.
 */
package psdi.pluss.webclient.beans.interoper;

import com.ibm.json.java.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import psdi.pluss.common.command.RenderJSMDOnMapCommand;
import psdi.pluss.gis.util.GISSessionController;
import psdi.pluss.gis.util.KMLJSMDHandler;
import psdi.pluss.gis.util.OpenMapContext;
import psdi.pluss.gis.util.ZipHelper;
import psdi.pluss.util.SpatialLogger;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.UploadFile;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.session.WebClientSession;

/**
 * 
 * Converts the uploaded KML/KMZ file to JSMD and sends it to be rendered on the map.
 *
 */
public class UploaderBean extends DataBean {

	/**
	 * Used to address the queued event to the component "<componentId>_dialog".
	 */
	private String componentId = null;
	/**
	 * Compared with OpenMapContext.MAP_TAB to choose where the render command goes.
	 */
	private String gisMode = null;


	@SuppressWarnings("unchecked")
	@Override
	public void setupBean(WebClientSession theapp) {
		super.setupBean(theapp);
        componentId =  theapp.getRequest().getParameter("componentId");
        gisMode = theapp.getRequest().getParameter("gisMode");

	}

	@Override
	public synchronized int execute() throws MXException, RemoteException {

		JSONObject kmlJson = null;
		// Is null when no file was uploaded, which leads to the IOException path below.
		UploadFile file = (UploadFile) app.getWebClientSession().getCurrentApp().getCurrentPage().get("uploadedfile");
		
		String kmlCleanStr = null;
		
		
		MXLogger logger = SpatialLogger.getLogger();
		boolean debugOn = logger.isDebugEnabled();
		try {
			
			if(file == null)  {
				SpatialLogger.getLogger().error("Uploaded file is null.");
				throw new IOException("Uploaded file is null");
			}
			
			if(debugOn)
				logger.debug("Uploaded file name is " + file.getFileName());
			
			// Lowercasing the name lets uppercase extensions such as .KMZ match.
			String filename = file.getFileName().toLowerCase();
			
			if(filename.endsWith("kml") || filename.endsWith("kmz")) {
				if(filename.endsWith("kmz")) {

					if(debugOn)
						logger.debug("It is a KMZ file.");

					kmlCleanStr = getCompressedKmlFileContent(file);
				} else {
					// The bytes are decoded as UTF-8 whatever encoding the XML declares; an
					// unsupported charset name would raise UnsupportedEncodingException.
					kmlCleanStr = file.getFileOutputStream().toString("UTF-8");
				}
				
				if(debugOn) {
					logger.debug("File content:");
					logger.debug(kmlCleanStr);
				}
				
				KMLJSMDHandler handler = new KMLJSMDHandler();
				kmlJson = handler.convertKML2JSMD(handler.convertStringToDocument(kmlCleanStr));

				// The stored list can already hold earlier commands, and the new command is
				// appended at its end.
				@SuppressWarnings("unchecked")
				LinkedList<Object> storedCmds = (LinkedList<Object>) GISSessionController.retrieveAttribute(clientSession.getHttpSession(), GISSessionController.SessionKeys.STORED_COMMANDS);
				if (storedCmds == null) {
					storedCmds = new LinkedList<Object>();
				}

				storedCmds.add(new RenderJSMDOnMapCommand(kmlJson));
				
				// Outside the map tab, the list is sent right away in an executeJSs event. Only
				// the map tab branch writes the list back to the session and then reloads the
				// parent table.
				if (!(OpenMapContext.MAP_TAB.toString().equals(gisMode))) {
					clientSession.queueEvent(new WebClientEvent("executeJSs", componentId + "_dialog", storedCmds, clientSession));
				} else {
					GISSessionController.setAttribute(clientSession.getHttpSession(), GISSessionController.SessionKeys.STORED_COMMANDS, storedCmds);
					parent.reloadTable();
				}	
			} else {
				throw new MXApplicationException("plussgis", "not_supported_importfile");
			}
		} catch (FileNotFoundException e) {
			logger.error("Cannot find doc.kml in KMZ file.", e);
			throw new MXApplicationException("plussgis", "failed_to_process_kmz");
			
		} catch (UnsupportedEncodingException e)  {
			logger.error("KML file uploaded uses a not supported encoding.", e);
			throw new MXApplicationException("plussgis", "failed_importing_map_file");

		} catch (SAXException e) {
			logger.error("KML file uploaded does not seems to be a correct valid XML.", e);
			throw new MXApplicationException("plussgis", "failed_importing_map_file");
			
		} catch (IOException e) {
			logger.error("Could not process uploaded file.", e);
			throw new MXApplicationException("plussgis", "failed_importing_map_file");
			
		} catch (ParserConfigurationException e) {
			logger.error("Could not parse the uploaded KML file.", e);
			throw new MXApplicationException("plussgis", "failed_importing_map_file");
		}

	    return 1;
	}

	/**
	 * Only the entry named doc.kml is read from the archive.
	 */
	private String getCompressedKmlFileContent(final UploadFile file) throws IOException, FileNotFoundException {
		
		ByteArrayOutputStream outFromUploader = file.getFileOutputStream();
		
		ZipHelper zipHelper = new ZipHelper();
		return zipHelper.retrieveStringContentFromZip(outFromUploader, "doc.kml");
	}
}
