package com.torvatra.push.ups;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns horizontal flings into swipe events: LEFT when the finger moves to the left, RIGHT when
 * it moves to the right.
 */
public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
	
	private GestureDetector gestureDetector;
	private OnSwipeEvent onSwipeEvent;
	
	public SwipeGestureListener(Context context, OnSwipeEvent onSwipeEvent) {
		this.onSwipeEvent = onSwipeEvent;
		// The detector reports back to this listener, so onDown and onFling run only for events
		// passed to getGestureDetector().onTouchEvent.
		gestureDetector = new GestureDetector(context, this);
	}
	
	public GestureDetector getGestureDetector() {
		return gestureDetector;
	}
	
	/**
	 * Returning false here would make the detector drop the rest of the gesture, and no fling
	 * would follow.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		// A fling is only reported for a gesture whose down event was taken.
		return true;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Mostly vertical flings are not swipes; a fling whose down event was lost has no start.
		if (e1 == null || Math.abs(e2.getX() - e1.getX()) <= Math.abs(e2.getY() - e1.getY()))
			return false;
		// Never zero here, since the check above needs |dx| > |dy| >= 0. A swipe from x 300 to 50
		// gives -250, which is LEFT.
		float dx = e2.getX() - e1.getX();
		onSwipeEvent.onSwipe(new GestureInfo(dx < 0 ? GestureInfo.Type.LEFT : GestureInfo.Type.RIGHT));
		return true;
	}
	
	public static class GestureInfo {
		
		public enum Type { LEFT, RIGHT }
		
		private Type type;
		
		public GestureInfo(Type type) {
			this.type = type;
		}
		
		public Type getType() {
			return type;
		}
	}
	
	public interface OnSwipeEvent {
		void onSwipe(GestureInfo info);
	}
}
