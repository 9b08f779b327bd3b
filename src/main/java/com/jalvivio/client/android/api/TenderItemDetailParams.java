/*
 * Serializable holder of a transaction id, a type string and a masked card text, used for both the
 * gift and the loyalty slots of TenderItemDetail.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * Fields shared by the tender details.
 */
public class TenderItemDetailParams implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed Long, null until set.
	 */
	private Long pxTransactionId;
	private String type;
	private String masked;

	public Long getPxTransactionId() {
		return pxTransactionId;
	}
	public void setPxTransactionId(Long pxTransactionId) {
		this.pxTransactionId = pxTransactionId;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getMasked() {
		return masked;
	}
	public void setMasked(String masked) {
		this.masked = masked;
	}
}
