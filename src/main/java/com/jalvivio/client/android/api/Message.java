/*
 * Holds one message as a serializable bean: a numeric code, the message text and type, its source
 * type, the sender's name and avatar code, a context made of type, code, label, description, image
 * code, link and link label, and a date. Each setter stores its argument unchanged and each getter
 * returns it, except that getCode unboxes the stored Long.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.sql.Date;

/**
 * Information of a message
 * 
 *
 */
public class Message implements Serializable{

	private static final long serialVersionUID = -9042019385331761781L;

	private Long code;
	private String message;
	private String messageType;
	private String sourceType;
	private String senderName;
	private String senderAvatarCode;
	private String contextType;
	private String contextCode;
	private String contextLabel;
	private String contextDescription;
	private String contextImageCode;
	private String contextLink;
	private String contextLinkLabel;
	/**
	 * The field is named Date, the same as its type; inside this class that name refers to the
	 * field in expressions and to the type in declarations.
	 */
	private Date Date;
	
	public void setCode(Long code) {
		this.code = code;
	}
	public void setContextLinkLabel(String contextLinkLabel) {
		this.contextLinkLabel = contextLinkLabel;
	}
	public String getContextLinkLabel() {
		return contextLinkLabel;
	}
	
	public void setContextCode(String contextCode) {
		this.contextCode = contextCode;
	}
	public String getContextCode() {
		return contextCode;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}
	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}
	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}
	public void setSenderAvatarCode(String senderAvatarCode) {
		this.senderAvatarCode = senderAvatarCode;
	}
	public void setContextType(String contextType) {
		this.contextType = contextType;
	}
	public void setContextLabel(String contextLabel) {
		this.contextLabel = contextLabel;
	}
	public void setContextDescription(String contextDescription) {
		this.contextDescription = contextDescription;
	}
	public void setContextImageCode(String contextImageCode) {
		this.contextImageCode = contextImageCode;
	}
	public void setContextLink(String contextLink) {
		this.contextLink = contextLink;
	}
	public void setDate(Date date) {
		this.Date = date;
	}
	
	/**
	 * Returns a primitive long by unboxing code, so calling it before setCode, or after
	 * setCode(null), throws NullPointerException.
	 */
	public long getCode() {
		return code;
	}
	public String getMessage() {
		return message;
	}
	public String getMessageType() {
		return messageType;
	}
	public String getSourceType() {
		return sourceType;
	}
	public String getSenderName() {
		return senderName;
	}
	public String getSenderAvatarCode() {
		return senderAvatarCode;
	}
	public String getContextType() {
		return contextType;
	}
	public String getContextLabel() {
		return contextLabel;
	}
	public String getContextDescription() {
		return contextDescription;
	}
	public String getContextImageCode() {
		return contextImageCode;
	}
	public String getContextLink() {
		return contextLink;
	}
	public Date getDate() {
		return Date;
	}
	

	
}
