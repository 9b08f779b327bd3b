/*
 * Serializable holder of a style's code, label and description and two image URLs, all plain
 * strings that stay null until set.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * A style in which a reward item is offered.
 */
public class Style implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	/**
	 * The full image URL is kept here and a thumbnail URL below; this class neither fetches nor
	 * checks either one.
	 */
	private String imageUrl;
	private String label;
	private String thumbnailImageUrl;

	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getThumbnailImageUrl() {
		return thumbnailImageUrl;
	}
	public void setThumbnailImageUrl(String thumbnailImageUrl) {
		this.thumbnailImageUrl = thumbnailImageUrl;
	}
}
