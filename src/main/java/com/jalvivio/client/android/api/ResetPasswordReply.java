/*
 * Carries a password reset result as strings plus a list of field names. Nothing here reads result
 * to decide which other fields are filled, so any combination may be set or null.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of a password reset request.
 */
public class ResetPasswordReply implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The result is plain text, not an enum, so any check compares exact strings.
	 */
	private String result;
	private String email;
	private String errorCode;
	private String errorMessage;
	/**
	 * The list is stored by reference, so a caller that changes the returned list changes this
	 * reply.
	 */
	private List<String> fields;
	private String passwordHintQuestion;

	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public List<String> getFields() {
		return fields;
	}
	public void setFields(List<String> fields) {
		this.fields = fields;
	}
	public String getPasswordHintQuestion() {
		return passwordHintQuestion;
	}
	public void setPasswordHintQuestion(String passwordHintQuestion) {
		this.passwordHintQuestion = passwordHintQuestion;
	}
}
