/*
 * Checked exception with a fixed message. The list of alternative methods is stored as given, so
 * the catching code reads the same list instance that was passed in.
 */
package com.jalvivio.client.android.api.exception;

import com.jalvivio.client.android.api.AuthenticationMethod;

import java.util.List;

/**
 * Checked exception for a sign-in that lacked fields; it carries the authentication methods the
 * server says can be tried instead.
 */
public class PxInsufficientAuthInfoException extends Exception {
  private static final long serialVersionUID = 1L;

  private List<AuthenticationMethod> authenticationMethods;

  public PxInsufficientAuthInfoException(List<AuthenticationMethod> authenticationMethods) {
    // The message never varies, so callers tell one case from another by the list, not by the
    // text.
    super("Insufficient information to authenticate");
    this.authenticationMethods = authenticationMethods;
  }

  public List<AuthenticationMethod> getAuthenticationMethods() {
    return authenticationMethods;
  }
}
