/*
 * The activity forwards each touch event to onTouchEvent, where a GestureDetector built with this
 * filter as its listener calls back onFling, onDoubleTap and onDown. Those callbacks turn the
 * events into calls on the SimpleGestureListener given at construction.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the touch events an activity passes in into swipe and double-tap callbacks. A swipe must
 * travel at least SWIPE_MIN_DISTANCE pixels at SWIPE_MIN_VELOCITY pixels per second or more; the
 * longer axis decides its direction.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

	public static final int SWIPE_UP = 1;
	public static final int SWIPE_DOWN = 2;
	public static final int SWIPE_LEFT = 3;
	public static final int SWIPE_RIGHT = 4;

	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_MIN_VELOCITY = 100;

	private final GestureDetector detector;
	private final SimpleGestureListener listener;

	public SimpleGestureFilter(Activity context, SimpleGestureListener listener) {
		this.detector = new GestureDetector(context, this);
		this.listener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Returns the detector's verdict; for a down event that is the listener's onDown result.
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The detector can deliver a fling without its starting event, and then there is no
		// distance to measure.
		if (e1 == null) {
			return false;
		}
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		// A tie between the axes counts as vertical. Example: dx 150, dy -40 and velocityX 300
		// call onSwipe(SWIPE_RIGHT), while dx -80 is too short and nothing is reported.
		if (Math.abs(dx) > Math.abs(dy)) {
			if (Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(velocityX) < SWIPE_MIN_VELOCITY) {
				return false;
			}
			listener.onSwipe(dx > 0 ? SWIPE_RIGHT : SWIPE_LEFT);
		} else {
			if (Math.abs(dy) < SWIPE_MIN_DISTANCE || Math.abs(velocityY) < SWIPE_MIN_VELOCITY) {
				return false;
			}
			listener.onSwipe(dy > 0 ? SWIPE_DOWN : SWIPE_UP);
		}
		// True marks the fling as consumed; rejected flings return false above.
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		listener.onDoubleTap();
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return listener.onDown(e);
	}

	public interface SimpleGestureListener {
		void onSwipe(int direction);

		void onDoubleTap();

		boolean onDown(MotionEvent e);
	}
}
