/*
 * Imports map drawings from KML and KMZ files through the import dialog of the map tab, then
 * checks what is stored in the session or reported. importFile plays the three steps the dialog
 * needs, in order: the event opens it, upload attaches the file, and dialogok processes it. kmz
 * zips the same KML under an entry name the test chooses, so a test can use the expected entry
 * name or another one.
 */
package psdi.pluss.webclient.beans.interoper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.json.java.JSONObject;

import console.Script;
import psdi.pluss.common.command.UICommand;
import psdi.pluss.gis.util.GISSessionController;

public class UploaderBeanTest
{
	/**
	 * One point, one line and one polygon. The polygon's coordinates carry no height, while the
	 * other two carry a zero height.
	 */
	private static final String KML = "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
			+ "<Placemark><Point><coordinates>-45.5,-23.25,0</coordinates></Point></Placemark>"
			+ "<Placemark><LineString><coordinates>-45.1,-23.1,0 -45.2,-23.2,0</coordinates></LineString></Placemark>"
			+ "<Placemark><Polygon><outerBoundaryIs><LinearRing><coordinates>1,2 3,4 5,6 1,2</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>"
			+ "</Document></kml>";

	/**
	 * TemporaryFolder removes the files it made after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Script script = new Script();

	@Before
	public void openLocation()
	{
		// Every test starts on the location app with L1 current, which the event in importFile
		// relies on.
		script.run("sql insert into LOCATIONS (LOCATIONSID, LOCATION, SITEID) values (1, 'L1', 'SITE1')", "open location",
				"row results_showlist 0");
	}

	private String importFile(File file)
	{
		// Returns the transcript of all three commands as one string.
		return script.run("event location importmapfile componentId=map gisMode=maptab", "upload " + file, "event importmapfile dialogok");
	}

	private File kmz(String entry) throws Exception
	{
		File file = folder.newFile(entry + ".kmz");
		// try-with-resources closes the zip, which writes its central directory before the file is
		// uploaded.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file)))
		{
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(KML.getBytes("UTF-8"));
		}
		return file;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void importsKmlAndKmzAsDrawingCommands() throws Exception
	{
		File kml = folder.newFile("drawing.kml");
		Files.write(kml.toPath(), KML.getBytes("UTF-8"));
		assertTrue(importFile(kml).contains("dialog closed importmapfile"));
		assertTrue(importFile(kmz("doc.kml")).contains("dialog closed importmapfile"));
		// Each of the two imports leaves one command in the session; the second one, from the KMZ,
		// is compared whole.
		List<UICommand> stored = (List<UICommand>) GISSessionController.getAttribute(script.getSession().getHttpSession(),
				GISSessionController.SessionKeys.STORED_COMMANDS);
		assertEquals(2, stored.size());
		// Lines become polyline and rings become polygon, each wrapped in one more array level,
		// and the zero heights are dropped so only x and y remain.
		assertEquals(JSONObject.parse("{\"operation\":\"drawJSMDCommand\",\"params\":{\"jsmd\":{\"geometries\":["
				+ "{\"geometry\":{\"coords\":[-45.5,-23.25],\"type\":\"point\"}},"
				+ "{\"geometry\":{\"coords\":[[[-45.1,-23.1],[-45.2,-23.2]]],\"type\":\"polyline\"}},"
				+ "{\"geometry\":{\"coords\":[[[1,2],[3,4],[5,6],[1,2]]],\"type\":\"polygon\"}}]}}}"), stored.get(1).toJson());
	}

	@Test
	public void importsFromTheAssetMapTab() throws Exception
	{
		script.run("sql insert into ASSET (ASSETID, ASSETNUM, SITEID) values (1, 'A1', 'SITE1')", "open asset", "row results_showlist 0");
		String out = script.run("event map_asset importmapfile componentId=map gisMode=maptab", "upload " + kmz("doc.kml"), "event importmapfile dialogok");
		assertTrue(out, out.contains("drawJSMDCommand") && out.contains("dialog closed importmapfile"));
	}

	@Test
	public void refusesOtherFilesAndKmzWithoutDocKml() throws Exception
	{
		// A .txt file is refused for its kind, a KMZ whose entry is not doc.kml cannot be
		// processed, and unclosed KML fails while importing.
		assertTrue(importFile(folder.newFile("drawing.txt")).contains("message plussgis#not_supported_importfile"));
		assertTrue(importFile(kmz("other.kml")).contains("message plussgis#failed_to_process_kmz"));
		File broken = folder.newFile("broken.kml");
		Files.write(broken.toPath(), "<kml><Document>".getBytes("UTF-8"));
		assertTrue(importFile(broken).contains("message plussgis#failed_importing_map_file"));
	}
}
