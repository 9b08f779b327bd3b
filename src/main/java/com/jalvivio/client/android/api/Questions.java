/*
 * Holds a survey question as boxed values and a list of ChoiceItems. Each field is stored and
 * returned unchanged, and nothing ties questionType to whether items or maxResponseLength apply.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.List;

/**
 * A survey question and its choices.
 */
public class Questions implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer code;
	private String title;
	private String description;
	/**
	 * These are boxed Booleans, so each may be null as well as true or false. Testing a null value
	 * in an if statement throws NullPointerException on unboxing.
	 */
	private Boolean required;
	private String questionType;
	private Boolean notApplicableAllowed;
	/**
	 * This is a boxed Integer with no range check, so a null or negative value is stored as given.
	 */
	private Integer maxResponseLength;
	private List<ChoiceItems> items;

	public Integer getCode() {
		return code;
	}
	public void setCode(Integer code) {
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
	public Boolean getRequired() {
		return required;
	}
	public void setRequired(Boolean required) {
		this.required = required;
	}
	public String getQuestionType() {
		return questionType;
	}
	public void setQuestionType(String questionType) {
		this.questionType = questionType;
	}
	public Boolean getNotApplicableAllowed() {
		return notApplicableAllowed;
	}
	public void setNotApplicableAllowed(Boolean notApplicableAllowed) {
		this.notApplicableAllowed = notApplicableAllowed;
	}
	public Integer getMaxResponseLength() {
		return maxResponseLength;
	}
	public void setMaxResponseLength(Integer maxResponseLength) {
		this.maxResponseLength = maxResponseLength;
	}
	public List<ChoiceItems> getItems() {
		return items;
	}
	public void setItems(List<ChoiceItems> items) {
		this.items = items;
	}
}
