package com.jalvafen.rpc.model;

import org.json.JSONObject;

/**
 * A message that was pushed: its id, its text, its data and, from the message details, its
 * extended data. Unset values are null, and the id is 0.
 */
public class LPMessage {

	private int messageId;
	private String content;
	private JSONObject data;
	private JSONObject extendedData;

	// constructors
	
	public LPMessage() {
	}
	
	/**
	 * The parameter named message is stored as the content; extendedData stays null.
	 */
	public LPMessage(int messageId, String message, JSONObject data) {
		
		this.messageId = messageId;
		this.content = message;
		this.data = data;
		
	}
	
	/**
	 * The only constructor that sets extendedData, which may still be null.
	 */
	public LPMessage(int id, String content, JSONObject data, JSONObject extendedData) {
		
		this(id, content, data);
		this.extendedData = extendedData;
		
	}

	// getters
	
	public int getMessageId() {
		return messageId;
	}

	public String getContent() {
		return content;
	}

	public JSONObject getData() {
		return data;
	}

	public JSONObject getExtendedData() {
		return extendedData;
	}
	
}
