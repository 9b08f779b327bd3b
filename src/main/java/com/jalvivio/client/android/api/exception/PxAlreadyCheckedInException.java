/*
 * Signals a check-in refused because one already exists, and carries the card's short number and
 * expiration date alongside the message so the catcher can show them.
 */
package com.jalvivio.client.android.api.exception;

import java.util.Date;

public class PxAlreadyCheckedInException extends Exception {
  private static final long serialVersionUID = -1104093444426340593L;

  private String shortCardNumber;
  private Date expiration;

  public PxAlreadyCheckedInException(String message, String shortCardNumber, Date expiration) {
    super(message);
    this.shortCardNumber = shortCardNumber;
    this.expiration = expiration;
  }

  public String getShortCardNumber() {
    return shortCardNumber;
  }

  public Date getExpiration() {
    return expiration;
  }
}
