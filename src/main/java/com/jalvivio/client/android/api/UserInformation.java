/*
 * Serializable pair of a user's UserFields profile and the CardInformation of the primary card;
 * both references stay null until set and are stored without copying.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * The user fields of a registered user and the primary card.
 */
public class UserInformation implements Serializable {

	private static final long serialVersionUID = 1L;

	private UserFields fields;
	private CardInformation primaryCard;

	public UserFields getFields() {
		return fields;
	}
	public void setFields(UserFields fields) {
		this.fields = fields;
	}
	public CardInformation getPrimaryCard() {
		return primaryCard;
	}
	public void setPrimaryCard(CardInformation primaryCard) {
		this.primaryCard = primaryCard;
	}
}
