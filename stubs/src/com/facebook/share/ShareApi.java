/*
 * Stand-in for the Facebook SDK's ShareApi (nothing is posted to Facebook): sharing always fails
 * with an error.
 */
package com.facebook.share;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareLinkContent;

public final class ShareApi {
    public static void share(ShareLinkContent content, FacebookCallback<Sharer.Result> callback) {
        callback.onError(new FacebookException("Sharing to Facebook is not available"));
    }
}
