package psdi.pluss.common.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;

import org.junit.Test;

import console.Script;
import psdi.pluss.common.MxIdHolder;
import psdi.pluss.gis.util.GISSessionController;
import psdi.pluss.webclient.beans.common.JSUtil;

public class MapCommandsTest
{
	private static void assertJson(String expected, JSONObject actual) throws Exception
	{
		assertEquals(JSONObject.parse(expected.replace('\'', '"')), actual);
	}

	@Test
	public void commandsGiveTheJsonTheMapRuns() throws Exception
	{
		AddResultsCommand results = new AddResultsCommand("Related");
		AddResultsCommand.Query query = results.createQuery();
		query.setLayerUrl("http://mapserver/arcgis/rest/services/Electric/MapServer/0");
		query.setGisAttrs(new String[] { "ID", "CODE" });
		query.setOutputFields(new String[] { "ID" });
		query.addValue(new String[] { "1", "A" });
		query.addValue(new String[] { "2", "B" });
		assertEquals("addResults", results.toJson().get("operation"));
		JSONObject json = (JSONObject) ((JSONArray) ((JSONObject) results.toJson().get("params")).get("queries")).get(0);
		assertEquals("(ID = '1' AND CODE = 'A') OR (ID = '2' AND CODE = 'B')", json.remove("query"));
		assertJson("{'layerUrl':'http://mapserver/arcgis/rest/services/Electric/MapServer/0','serviceId':null,'layerId':null,'outputFields':['ID']}", json);
		assertJson("{'operation':'showCurrentXY','params':{'layers':[],'matchAttributes':{},'isAutolocate':false,'x':'1234567.5','y':'0.123456789',"
				+ "'isCoordinatesLatLong':true}}", new ShowCurRecXYCommand(1234567.5, 0.123456789012, true).toJson());
		DisplayMessageCommand message = new DisplayMessageCommand();
		message.setMessageGroup("plussmap");
		message.setMessageKey("no_results_found");
		message.setMessageParams(new String[] { "x" });
		json = message.toJson();
		assertEquals(Arrays.asList("x"), json.get("MessageParams"));
		assertEquals("MAXMSG", ((JSONObject) json.get("params")).get("MsgType"));
		MxIdHolder ids = new MxIdHolder();
		ids.add(7);
		ids.add(9);
		HighlightFeaturesCmd highlight = new HighlightFeaturesCmd();
		highlight.setIdHolder(ids);
		assertJson("{'operation':'HighlightFeaturesCmd','params':{'IdHolder':'7,9'}}", highlight.toJson());
		QueryRegionCommand region = new QueryRegionCommand();
		region.setInputLayerUrl(Arrays.asList("a"));
		region.setFinalLayerUrls(Collections.<String> emptyList());
		region.setInputQbe(Collections.singletonMap("ASSETNUM", "=1001"));
		assertJson("{'operation':'queryRegion','inputLayerUrls':['a'],'finalLayerUrls':[],'inputQbe':{'ASSETNUM':'=1001'}}", region.toJson());
	}

	@Test
	public void sessionStoreAndJsonHelpers() throws Exception
	{
		javax.servlet.http.HttpSession session = new Script().getSession().getHttpSession();
		LinkedList<UICommand> commands = new LinkedList<UICommand>();
		GISSessionController.setAttribute(session, GISSessionController.SessionKeys.STORED_COMMANDS, commands);
		assertEquals(commands, GISSessionController.getAttribute(session, "STORED_COMMANDS"));
		assertEquals(commands, GISSessionController.retrieveAttribute(session, GISSessionController.SessionKeys.STORED_COMMANDS));
		assertNull(GISSessionController.getAttribute(session, GISSessionController.SessionKeys.STORED_COMMANDS));
		assertEquals("{\"a\":\"it's (1)\"}", JSUtil.htmlEntityDecodeForJSON("{&quot;a&quot;:&quot;it&#039;s &#040;1&#041;&quot;}"));
		JSONArray array = JSUtil.toJSONArray(new Object[] { "a", "b" });
		assertEquals("[\"a\",\"b\"]", array.toString());
		assertArrayEquals(new String[] { "a", "b" }, JSUtil.fromJSONArray(array));
	}
}
