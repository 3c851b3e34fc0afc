/*
 * Builds a "queryRegion" message from input layer URLs, a field-to-value query-by-example map and
 * final layer URLs. Unlike most commands, its keys sit at the top level with no "params" wrapper.
 * Because getParamMethods is empty, getParams returns an empty array.
 */
package psdi.pluss.common.command;

import com.ibm.json.java.JSONObject;

import java.util.List;
import java.util.Map;

import psdi.pluss.webclient.beans.common.JSUtil;

public class QueryRegionCommand extends UICommand {
	
	protected List<String> inputLayerUrls;
	protected Map<String, String> inputQbe;
	protected List<String> finalLayerUrls;
	
	public final List<String> getInputLayerUrls() {
		return inputLayerUrls;
	}

	public final void setInputLayerUrl(List<String> inputLayerUrls) {
		this.inputLayerUrls = inputLayerUrls;
	}

	public final Map<String, String> getInputQbe() {
		return inputQbe;
	}

	public final void setInputQbe(Map<String, String> inputQbe) {
		this.inputQbe = inputQbe;
	}

	public final List<String> getFinalLayerUrls() {
		return finalLayerUrls;
	}

	public final void setFinalLayerUrls(List<String> finalLayerUrls) {
		this.finalLayerUrls = finalLayerUrls;
	}

	@Override
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		result.put("inputLayerUrls", JSUtil.toJSONArray(this.getInputLayerUrls()));
		result.put("finalLayerUrls", JSUtil.toJSONArray(this.getFinalLayerUrls()));
		JSONObject qbe = new JSONObject();
		// The map entries are copied into a new JSONObject, so later changes to inputQbe do not
		// alter the built message. inputQbe must be set before toJson is called.
		qbe.putAll(this.getInputQbe());
		result.put("inputQbe", qbe);
		result.put("operation", "queryRegion");
		return result;
	}
	
	@Override
	public String[] getParamMethods() {
		return new String[]{};
	}
}
