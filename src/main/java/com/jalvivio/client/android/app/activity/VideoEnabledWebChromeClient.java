/*
 * Shows HTML5 video full screen inside an activity that supplies two views: one for its normal
 * content and one container for the video. When the WebView asks to show its custom view, that
 * view is added to the container and the normal content is hidden; hiding reverses both steps. The
 * video view and the WebView's callback are kept between the two calls. An optional listener hears
 * of each switch, after the views have changed.
 */
package com.jalvivio.client.android.app.activity;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebChromeClient that plays HTML5 video full screen: the page's own layout is hidden, the video
 * view is shown in the video layout, and the callback is told of each switch.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

	/**
	 * Set through setOnToggledFullscreen; it gets true after the video is shown and false after it
	 * is removed.
	 */
	public interface ToggledFullscreenCallback {
		void toggledFullscreen(boolean fullscreen);
	}

	/**
	 * Hidden while a video plays, and shown again when it ends.
	 */
	private View activityNonVideoView;
	/**
	 * Holds the video view while it plays; it is visible only during playback.
	 */
	private ViewGroup activityVideoView;
	private View loadingView;

	/**
	 * Non-null only between a show and the matching hide; onHideCustomView relies on this to do
	 * nothing when no video is showing.
	 */
	private View videoView;
	/**
	 * Kept so the WebView can be told when the video view has been taken down.
	 */
	private CustomViewCallback videoViewCallback;
	private ToggledFullscreenCallback toggledFullscreenCallback;

	public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView,
			WebView webView) {
		this.activityNonVideoView = activityNonVideoView;
		this.activityVideoView = activityVideoView;
		this.loadingView = loadingView;
	}

	public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
		this.toggledFullscreenCallback = callback;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		videoView = view;
		videoViewCallback = callback;
		// INVISIBLE rather than GONE keeps the page's layout in place behind the video.
		activityNonVideoView.setVisibility(View.INVISIBLE);
		// MATCH_PARENT in both directions makes the video fill the whole container.
		activityVideoView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		activityVideoView.setVisibility(View.VISIBLE);
		if (toggledFullscreenCallback != null) {
			toggledFullscreenCallback.toggledFullscreen(true);
		}
	}

	@Override
	public void onHideCustomView() {
		// A second hide, or a hide with no show before it, returns here and does not call the
		// listener again.
		if (videoView == null) {
			return;
		}
		activityVideoView.setVisibility(View.INVISIBLE);
		activityVideoView.removeView(videoView);
		activityNonVideoView.setVisibility(View.VISIBLE);
		if (videoViewCallback != null) {
			// Lets the WebView know its custom view is gone, so it can return to normal playback.
			videoViewCallback.onCustomViewHidden();
		}
		// Clearing both fields means the next hide returns early until another video is shown.
		videoView = null;
		videoViewCallback = null;
		if (toggledFullscreenCallback != null) {
			toggledFullscreenCallback.toggledFullscreen(false);
		}
	}

	@Override
	public View getVideoLoadingProgressView() {
		return loadingView;
	}
}
