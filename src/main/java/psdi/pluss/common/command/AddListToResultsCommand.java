/*
 * Collects show-current-record commands and sends them as one message. The message's "operation"
 * is the class's simple name, "AddListToResultsCommand", and its params.features array holds the
 * JSON of each non-null feature.
 */
package psdi.pluss.common.command;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AddListToResultsCommand extends UICommand {

	private List<ShowCurRecCommand> features = new ArrayList<ShowCurRecCommand>();
	
	@Override
	public String[] getParamMethods() {
		return new String[] {};
	}
	
	public void addFeature(ShowCurRecCommand feature){
		features.add(feature);
	}
	
	public List<ShowCurRecCommand> getFeatures(){
		return features;
	}

	@Override
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		result.put("operation", this.getClass().getSimpleName());
		JSONArray json = new JSONArray(features.size());
		for (ShowCurRecCommand cur : features){
			// Null entries added through addFeature are skipped here, so the array can be shorter
			// than features.size().
			if (cur != null)
				json.add(cur.toJson());
		}
		JSONObject params = new JSONObject();
		params.put("features", json);
		result.put("params", params);
		return result;
	}

}
