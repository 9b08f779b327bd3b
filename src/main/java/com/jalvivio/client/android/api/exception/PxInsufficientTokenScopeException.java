/*
 * Same shape as PxException but a separate checked type, so a scope refusal can be caught apart
 * from other failures.
 */
package com.jalvivio.client.android.api.exception;

/**
 * Checked exception for a request refused because the token's scope does not cover it; it keeps
 * the response text.
 */
public class PxInsufficientTokenScopeException extends Exception {
  private static final long serialVersionUID = 1L;

  private String response;

  public PxInsufficientTokenScopeException(String message, String response) {
    super(message);
    this.response = response;
  }

  public String getResponse() {
    return response;
  }
}
