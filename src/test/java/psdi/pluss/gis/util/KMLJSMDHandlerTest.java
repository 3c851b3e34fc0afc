/*
 * Converts graphics descriptions to KML with KMLJSMDHandler. Each description is JSON holding a
 * spatial reference and a list of geometry and symbol pairs. A geometry service is served by a
 * MapServer started once for the class. The tests check that coordinates are projected through
 * that service, that symbols become KML styles with colours in alpha-blue-green-red order, and
 * that text symbols become names. They also check that a projection the service refuses raises
 * ProjectOperationException.
 */
package psdi.pluss.gis.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.json.java.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

import mapserver.MapServer;
import psdi.pluss.app.plussgis.exception.ProjectOperationException;

public class KMLJSMDHandlerTest
{
	private static final String GEOMETRY_SERVICE = "http://mapserver/arcgis/rest/services/Utilities/Geometry/GeometryServer";

	/**
	 * Template whose %d sets the spatial reference. It holds a point, a line and a polygon, with
	 * hex and RGBA colours.
	 */
	private static final String GRAPHICS = "{\"spatialReference\":%d,\"geometries\":["
			+ "{\"geometry\":{\"type\":\"point\",\"coords\":[111319.49079327357,0]},\"symbol\":{\"type\":\"simplemarkersymbol\",\"color\":\"#ff8000\",\"size\":20}},"
			+ "{\"geometry\":{\"type\":\"polyline\",\"coords\":[[[0,0],[222638.98158654714,0]]]},"
			+ "\"symbol\":{\"type\":\"simplelinesymbol\",\"color\":{\"r\":255,\"g\":128,\"b\":0,\"a\":0.5},\"width\":2}},"
			+ "{\"geometry\":{\"type\":\"polygon\",\"coords\":[[[0,0],[222638.98158654714,0],[0,0]]]},\"symbol\":{\"type\":\"simplefillsymbol\","
			+ "\"color\":{\"r\":0,\"g\":0,\"b\":255,\"a\":1},\"outline\":{\"color\":{\"r\":255,\"g\":0,\"b\":0,\"a\":1},\"width\":1}}}]}";

	@BeforeClass
	public static void startMapServer()
	{
		MapServer.start();
	}

	@Test
	public void exportsGraphicsAsKmlProjectedToWgs84() throws Exception
	{
		KMLJSMDHandler handler = new KMLJSMDHandler();
		// With reference 3857 the coordinates go through the service, and the assertions expect
		// 1,0 and 0,0 2,0 back. The point's size of 20 appears as scale 2.0.
		String kml = handler.convertDocumentToString(handler.convertJSMD2KML(JSONObject.parse(String.format(GRAPHICS, 3857)), GEOMETRY_SERVICE, null));
		assertTrue(kml, kml.contains("<Point>") && kml.contains("<coordinates>1,0</coordinates>"));
		assertTrue(kml, kml.contains("<LineString>") && kml.contains("<coordinates>0,0 2,0</coordinates>"));
		assertTrue(kml, kml.contains("<color>ff0000ff</color>") && !kml.contains("xmlns=\"\""));
		// KML colours are written aabbggrr, so #ff8000 becomes ff0080ff. Alpha 0.5 becomes 7f,
		// which gives 7f0080ff.
		assertTrue(kml, kml.contains("<scale>2.0</scale>") && kml.contains("<color>ff0080ff</color>") && kml.contains("<color>7f0080ff</color>"));
	}

	@Test
	public void exportsTextLabelsAndTransparentColours() throws Exception
	{
		KMLJSMDHandler handler = new KMLJSMDHandler();
		String kml = handler.convertDocumentToString(handler.convertJSMD2KML(JSONObject.parse("{\"spatialReference\":4326,\"geometries\":["
				+ "{\"geometry\":{\"type\":\"point\",\"coords\":[1,2]},\"symbol\":{\"type\":\"textsymbol\",\"text\":\"Pole &#65;1 to &#66;2 m\","
				+ "\"color\":\"#000000\",\"font\":{\"size\":12,\"weight\":\"bold\"},\"align\":\"start\",\"angle\":0,\"rotated\":false,\"xoffset\":0,\"yoffset\":0}},"
				+ "{\"geometry\":{\"type\":\"polygon\",\"coords\":[[[0,0],[2,0],[0,0]]]},\"symbol\":{\"type\":\"simplefillsymbol\","
				+ "\"color\":{\"r\":0,\"g\":0,\"b\":255,\"a\":0},\"outline\":{\"color\":{\"r\":255,\"g\":0,\"b\":0,\"a\":0.02},\"width\":1}}}]}"),
				GEOMETRY_SERVICE, null));
		assertTrue(kml, kml.contains("<name>Pole A1 to B2 m</name>"));
		// Alpha 0 gives 00 before the blue fill's ff0000. For the red outline, 0.02 times 255 is
		// 5.1, which is kept as 05 before 0000ff. The character references in the text are
		// resolved in the name.
		assertTrue(kml, kml.contains("<color>00ff0000</color>") && kml.contains("<color>050000ff</color>"));
	}

	@Test
	public void reportsAProjectionTheServiceRefuses() throws Exception
	{
		try
		{
			new KMLJSMDHandler().convertJSMD2KML(JSONObject.parse(String.format(GRAPHICS, 2000)), GEOMETRY_SERVICE, null);
			fail();
		}
		catch (ProjectOperationException e)
		{
			// The exception carries the source reference and the target 4326 as its parameters.
			assertArrayEquals(new Object[] { "2000", "4326" }, e.getErrorParams());
		}
	}
}
