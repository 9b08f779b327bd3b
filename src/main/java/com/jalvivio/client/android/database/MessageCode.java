/*
 * Serializable pair of a message code string and an int read state, set through constructors
 * taking either, both or neither, plus setters and getters.
 */
package com.jalvivio.client.android.database;

import java.io.Serializable;

public class MessageCode implements Serializable {

	private static final long serialVersionUID = 3966672130403007778L;
	public String messageCode;
	public int readState;

	public MessageCode(String messageCode, int state) {
		this.messageCode = messageCode;
		this.readState = state;
	}

	/**
	 * The one-argument constructors leave the other field at its default, null code or state 0.
	 */
	public MessageCode(int state) {
		this.readState = state;
	}

	public MessageCode(String messageCode) {
		this.messageCode = messageCode;
	}

	public MessageCode() {

	}

	public void setMessageCode(String messageCode) {
		this.messageCode = messageCode;
	}

	public void setState(int state) {
		this.readState = state;
	}

	public String getMessageCode() {
		return messageCode;
	}

	public int getReadState() {
		return readState;
	}
}
