/*
 * Serializable holder of a survey's code, title and description, three date/time strings and its
 * list of Questions. Nothing is parsed here, so callers convert the date text themselves and
 * handle any malformed value.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.List;

/**
 * A survey and its questions. The date/times stay text ("yyyy-MM-dd HH:mm:ss Z").
 */
public class SurveyDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;
	private String title;
	private String description;
	/**
	 * Start, expiration and opt-in times are plain Strings; comparing them as dates requires
	 * parsing them first.
	 */
	private String startDateTime;
	private String expirationDateTime;
	private String optedInDateTime;
	/**
	 * The setter stores the caller's list by reference, so edits made to that list later also show
	 * through getQuestions.
	 */
	private List<Questions> questions;

	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getStartDateTime() {
		return startDateTime;
	}
	public void setStartDateTime(String startDateTime) {
		this.startDateTime = startDateTime;
	}
	public String getExpirationDateTime() {
		return expirationDateTime;
	}
	public void setExpirationDateTime(String expirationDateTime) {
		this.expirationDateTime = expirationDateTime;
	}
	public String getOptedInDateTime() {
		return optedInDateTime;
	}
	public void setOptedInDateTime(String optedInDateTime) {
		this.optedInDateTime = optedInDateTime;
	}
	public List<Questions> getQuestions() {
		return questions;
	}
	public void setQuestions(List<Questions> questions) {
		this.questions = questions;
	}
}
