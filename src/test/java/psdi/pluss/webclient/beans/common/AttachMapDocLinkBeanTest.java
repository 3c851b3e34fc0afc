/*
 * Attaches a snapshot of a map to a location or asset record through the attachmap dialog of a
 * console script session. The file is then found through the DOCLINKS row the save wrote. The
 * descriptor asks for a 200 by 100 image over the extent 0 to 100 by 0 to 50. It holds one
 * half-opaque map layer and three drawn geometries, and each test fills in the export type. PNG
 * output is checked pixel by pixel, and PDF output by its header.
 */
package psdi.pluss.webclient.beans.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

import console.Script;

public class AttachMapDocLinkBeanTest
{
	private static final String DESCRIPTOR = "{'width':200,'height':100,'referenceURL':'http://mapserver/webclient/','exportType':'%s',"
			+ "'extent':{'xmin':0.0,'ymin':0.0,'xmax':100.0,'ymax':50.0},"
			+ "'layers':[{'url':'http://mapserver/arcgis/rest/services/Electric/MapServer','layers':'show:0','format':'png','opacity':0.5}],"
			+ "'geometries':[{'geometry':{'type':'point','coords':[50,25]},'symbol':{'style':'circle','color':{'r':255,'g':0,'b':0},'size':10}},"
			+ "{'geometry':{'type':'point','coords':[20,25]},'symbol':{'style':'square','color':{'r':0,'g':0,'b':255},'size':10}},"
			+ "{'geometry':{'type':'polygon','coords':[[[60,5],[90,5],[90,45],[60,45],[60,5]],[[70,15],[80,15],[80,35],[70,35],[70,15]]]},"
			+ "'symbol':{'style':'solid','color':{'r':0,'g':255,'b':0}}}]}";

	private final Script script = new Script();

	@Before
	public void openLocation()
	{
		script.run("sql insert into LOCATIONS (LOCATIONSID, LOCATION, SITEID) values (1, 'L1', 'SITE1')",
				"sql insert into DOCTYPES (DOCTYPESID, DOCTYPE, DESCRIPTION) values (2, 'Attachments', null)", "open location", "row results_showlist 0");
	}

	private String attach(String document, String exportType)
	{
		return attach("location", document, exportType);
	}

	private String attach(String app, String document, String exportType)
	{
		// Opens the dialog with the descriptor, names the document and confirms it, then returns
		// the transcript of all three steps.
		return script.run("event " + app + " attachmap " + String.format(DESCRIPTOR, exportType).replace("'", "&quot;"),
				"set attachmap DOCUMENT " + document, "event attachmap dialogok");
	}

	/** The file of the attached document, read from the row the save wrote; removed once read. */
	private File attachedFile(String document, String extension) throws Exception
	{
		return attachedFile(document, extension, "LOCATIONS");
	}

	private File attachedFile(String document, String extension, String owner) throws Exception
	{
		String rows = script.run("query select URLNAME, DOCTYPE, URLTYPE, OWNERTABLE, OWNERID from DOCLINKS where DOCUMENT = '" + document + "'");
		// The file must lie under /tmp/doclinks/Attachments and be named after the document,
		// possibly followed by digits, with the requested extension. The row must be an
		// Attachments FILE link to owner record 1.
		Matcher m = Pattern.compile("URLNAME=(/tmp/doclinks/Attachments/" + document + "\\d*\\." + extension + ") DOCTYPE=Attachments URLTYPE=FILE OWNERTABLE=" + owner + " OWNERID=1").matcher(rows);
		assertTrue(rows, m.find());
		File file = new File(m.group(1));
		file.deleteOnExit();
		return file;
	}

	@Test
	public void attachesTheMapAsPngOrPdf() throws Exception
	{
		assertTrue(attach("mapsnap", "png").contains("dialog closed attachmap"));
		BufferedImage image = ImageIO.read(attachedFile("mapsnap", "png"));
		assertEquals(200, image.getWidth());
		// One map unit is 2 pixels and y runs downwards. So the red point at (50,25) lands on
		// pixel (100,50) and is coloured, while the corner (0,0) stays white.
		assertTrue(image.getRGB(100, 50) != 0xFFFFFFFF && image.getRGB(0, 0) == 0xFFFFFFFF);
		// The blue square at (20,25) lands on pixel (40,50), which reads as a pale blue rather
		// than pure blue.
		assertEquals(0xFFB2B2FF, image.getRGB(40, 50));
		// a polygon with a hole: the hole is left white, and no edge joins the outer ring to the hole
		assertEquals(0xFFFFFFFF, image.getRGB(150, 50));
		// Pixel (130,80) is map point (65,10), which is inside the outer ring but outside the
		// hole.
		assertEquals(0xFFB2FFB2, image.getRGB(130, 80));
		attach("mappdf", "pdf");
		assertTrue(new String(Files.readAllBytes(attachedFile("mappdf", "pdf").toPath()), "ISO-8859-1").startsWith("%PDF"));
	}

	@Test
	public void attachesTheMapOfAnAsset() throws Exception
	{
		script.run("sql insert into ASSET (ASSETID, ASSETNUM, SITEID) values (1, 'A1', 'SITE1')", "open asset", "row results_showlist 0");
		attach("asset", "assetsnap", "png");
		// The same dialog works from the asset application, with ASSET as the owner table.
		assertEquals(200, ImageIO.read(attachedFile("assetsnap", "png", "ASSET")).getWidth());
	}

	@Test
	public void refusesADocumentNameOutsideTheFolderAndCancelDropsAnUnnamedDocument()
	{
		// A name that climbs out of the attachments folder is refused with an error, and the
		// dialog is still open for cancel to close.
		assertTrue(attach("../../x", "png").contains("message plussgis#unknown_error"));
		assertTrue(script.run("event attachmap dialogcancel").contains("dialog closed attachmap"));
		// An empty descriptor that is opened and cancelled must leave no DOCLINKS row without a
		// document name after SAVE.
		script.run("event location attachmap {}", "event attachmap dialogcancel", "event location SAVE");
		assertTrue(script.run("query select count(*) n from DOCLINKS where DOCUMENT is null").contains("row N=0"));
	}
}
