/*
 * Checked exception; the message is made by appending the field name, so a null field reads "Value
 * already in use: null".
 */
package com.jalvivio.client.android.api.exception;

/**
 * Checked exception naming the field whose value is already taken by another account.
 */
public class PxUniquenessException extends Exception {
  private static final long serialVersionUID = 1L;

  private String field;

  public PxUniquenessException(String field) {
    super("Value already in use: " + field);
    this.field = field;
  }

  public String getField() {
    return field;
  }
}
