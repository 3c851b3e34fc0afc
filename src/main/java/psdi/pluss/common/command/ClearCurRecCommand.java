/*
 * Sends a fixed "clearCurrentlyShown" message with an empty params array; it overrides the
 * reflection-based serializer and carries no data.
 */
package psdi.pluss.common.command;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class ClearCurRecCommand extends UICommand {

    @Override
    public String[] getParamMethods() {
        return new String[]{};
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        result.put("operation", "clearCurrentlyShown");
        result.put("params", new JSONArray(0));
        return result;
    }
}
