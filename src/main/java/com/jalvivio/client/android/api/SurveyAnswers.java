/*
 * Serializable holder for one question's answer, keyed by the question code: free text, a list of
 * chosen SelectedItem values, or a not-applicable mark.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.List;

/**
 * The answer to one survey question.
 */
public class SurveyAnswers implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer questionCode;
	private String text;
	/**
	 * The setter stores the given list itself rather than a copy, so later changes to that list
	 * show here; it is null until set.
	 */
	private List<SelectedItem> selectedItems;
	/**
	 * Primitive boolean, so it defaults to false rather than null.
	 */
	private boolean notApplicable;

	public Integer getQuestionCode() {
		return questionCode;
	}
	public void setQuestionCode(Integer questionCode) {
		this.questionCode = questionCode;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public List<SelectedItem> getSelectedItems() {
		return selectedItems;
	}
	public void setSelectedItems(List<SelectedItem> selectedItems) {
		this.selectedItems = selectedItems;
	}
	public boolean isNotApplicable() {
		return notApplicable;
	}
	public void setNotApplicable(boolean notApplicable) {
		this.notApplicable = notApplicable;
	}
}
