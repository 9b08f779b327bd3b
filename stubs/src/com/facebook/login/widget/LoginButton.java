/*
 * Stand-in for the Facebook SDK's LoginButton: a click runs the app's own click listener, then
 * the log-in. No Facebook app or page is reached: the log-in succeeds only with an access token
 * already set (AccessToken.setCurrentAccessToken, from a test); otherwise it is cancelled.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;
    private List<String> readPermissions;

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReadPermissions(List<String> permissions) {
        // Never read here.
        readPermissions = permissions;
    }

    /**
     * The CallbackManager is ignored, and performClick calls the callback during the click; the
     * SDK waits for the result of the log-in activity.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (callback != null) {
            AccessToken token = AccessToken.getCurrentAccessToken();
            if (token != null) {
                callback.onSuccess(new LoginResult(token));
            } else {
                callback.onCancel();
            }
        }
        return handled;
    }
}
