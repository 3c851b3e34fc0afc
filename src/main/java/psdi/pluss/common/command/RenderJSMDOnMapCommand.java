/*
 * Wraps a JSON object supplied by the caller as params.jsmd in a "drawJSMDCommand" message. The
 * object is stored by reference, not copied.
 */
package psdi.pluss.common.command;

import com.ibm.json.java.JSONObject;

public class RenderJSMDOnMapCommand extends UICommand{
	
	/**
	 * The initial empty object is replaced by the argument of the only constructor.
	 */
	private JSONObject jsmd = new JSONObject();
	
	public RenderJSMDOnMapCommand(JSONObject jsmd) {
		super();
		this.jsmd = jsmd;
	}

	/**
	 * @return the jsmd
	 */
	public JSONObject getJsmd() {
		return jsmd;
	}

	/**
	 * @param jsmd the jsmd to set
	 */
	public void setJsmd(JSONObject jsmd) {
		this.jsmd = jsmd;
	}

	@Override
	public String[] getParamMethods() {
		return null;
	}

	@Override
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		result.put("operation", "drawJSMDCommand");
		JSONObject params = new JSONObject();
		params.put("jsmd", jsmd);
		result.put("params", params);
		return result;
	}
	
	
}
