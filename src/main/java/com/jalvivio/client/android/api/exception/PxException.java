/*
 * Checked exception, so every method that throws it must declare it and callers must catch it. The
 * message goes to Exception and the response text is kept in its own field.
 */
package com.jalvivio.client.android.api.exception;

/**
 * Checked exception for a failed API call; it keeps the server's response text, when there was
 * one, next to the message.
 */
public class PxException extends Exception {
  private static final long serialVersionUID = 1L;

  private String response;

  public PxException(String message, String response) {
    super(message);
    this.response = response;
  }

  public String getResponse() {
    return response;
  }
}
