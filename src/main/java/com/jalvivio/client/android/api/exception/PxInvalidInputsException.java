/*
 * Maps each field name to its error messages; the map is stored as given, without copying.
 */
package com.jalvivio.client.android.api.exception;

import java.util.List;
import java.util.Map;

/**
 * Checked exception carrying the server's error messages for each rejected input field.
 */
public class PxInvalidInputsException extends Exception {
  private static final long serialVersionUID = 1L;

  private Map<String, List<String>> errorsByField;

  public PxInvalidInputsException(Map<String, List<String>> errorsByField) {
    // The message embeds the map's toString: for example, a map of email to [bad] reads "Invalid
    // inputs: {email=[bad]}", and a null map gives "Invalid inputs: null".
    super("Invalid inputs: " + errorsByField);
    this.errorsByField = errorsByField;
  }

  public Map<String, List<String>> getErrorsByField() {
    return errorsByField;
  }
}
