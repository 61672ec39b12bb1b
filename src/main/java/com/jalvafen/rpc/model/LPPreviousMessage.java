/*
 * Holds one inbox entry: the message id, its text and its time. All three are set once in the
 * constructor and only read back through the getters.
 */
package com.jalvafen.rpc.model;

import java.util.Date;

/**
 * One entry of a device's message inbox.
 */
public class LPPreviousMessage {

	private int messageId;
	private String content;
	private Date timestamp;

	// constructor
	
	public LPPreviousMessage(int messageId, String content, Date timestamp) {
		
		this.messageId = messageId;
		this.content = content;
		this.timestamp = timestamp;
		
	}

	// getters
	
	public int getMessageId() {
		return messageId;
	}

	public String getContent() {
		return content;
	}

	public Date getTimestamp() {
		return timestamp;
	}
	
}
