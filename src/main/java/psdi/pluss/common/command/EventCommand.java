package psdi.pluss.common.command;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class EventCommand extends UICommand{
	
	private String eventName;
	private String targetlist;
	private String argument;
	
	
	/**
	 * Empty because toJson is overridden and builds its own params, so getParams returns nothing.
	 */
	@Override
	public String[] getParamMethods() {
		return new String[] {};
	}

	public EventCommand(String eventName, String targetlist, String argument) {
		super();
		this.argument = argument;
		this.eventName = eventName;
		this.targetlist = targetlist;
	}

	/**
	 * @return the eventName
	 */
	public String getEventName() {
		return eventName;
	}

	/**
	 * @param eventName the eventName to set
	 */
	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	/**
	 * @return the targetlist
	 */
	public String getTargetlist() {
		return targetlist;
	}

	/**
	 * @param targetlist the targetlist to set
	 */
	public void setTargetlist(String targetlist) {
		this.targetlist = targetlist;
	}

	/**
	 * @return the argument
	 */
	public String getArgument() {
		return argument;
	}

	/**
	 * @param argument the argument to set
	 */
	public void setArgument(String argument) {
		this.argument = argument;
	}

	@Override
	public JSONObject toJson() {
		
		JSONObject result = new JSONObject();
		result.put("operation", this.getClass().getSimpleName());
		// The params are positional: eventName, targetlist, then argument. Position is the only
		// thing identifying each value, so reordering changes its meaning. Null values stay as
		// null entries.
		JSONArray params = new JSONArray(3);
		params.add(eventName);
		params.add(targetlist);
		params.add(argument);
		result.put("params", params);
		
		return result;
	}
	
	
}
