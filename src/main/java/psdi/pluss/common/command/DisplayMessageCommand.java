/*
 * Carries a message key, group, type and parameter list, and builds its JSON mostly through the
 * inherited reflection-based toJson. The getters named in getParamMethods supply the keys of the
 * params object.
 */
package psdi.pluss.common.command;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class DisplayMessageCommand extends UICommand {

	public enum MessageType {
		MAXMSG,
		GISMSG;
	}
	
	
	private String messageKey;
	private String messageGroup;
	private String[] messageParams = {};
	/**
	 * Defaults to MAXMSG; the inherited serializer writes it as the name of the enum constant.
	 */
	private MessageType msgType = MessageType.MAXMSG;

	public DisplayMessageCommand() {
	}

	public String getMessageGroup() {
		return messageGroup;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public String[] getMessageParams() {
		return messageParams;
	}

	public MessageType getMsgType() {
		return msgType;
	}

	@Override
	public String[] getParamMethods() {
		return new String[] { "getMessageParams", "getMessageKey", "getMsgType", "getMessageGroup" };
	}

	public void setMessageGroup(String messageGroup) {
		this.messageGroup = messageGroup;
	}

	public void setMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}

	public void setMessageParams(String[] messageParams) {
		this.messageParams = messageParams;
	}

	public void setMsgType(MessageType msgType) {
		this.msgType = msgType;
	}

	@Override
	public JSONObject toJson() {
		JSONArray params = new JSONArray(messageParams.length);
		for (int i = 0; i < messageParams.length; i++){
			params.add(messageParams[i]);
		}
		
		// The inherited result has operation "DisplayMessageCommand" and a params object whose
		// keys are MessageParams, MessageKey, MsgType and MessageGroup, each holding a string. The
		// JSON array is then added at the top level under "MessageParams", next to params.
		JSONObject json = super.toJson();
		json.put("MessageParams", params);
				
		return json;
	}

}
