/*
 * A horizontal pager that lays out its children as consecutive pages around index and scrolls them
 * by drag, fling, snap or jump. A Scroller animates the motion, and computeScroll drives it frame
 * by frame. When the page changes by snapping, the child that leaves one edge is moved to the
 * other edge and passed to the FlipListener to be refilled. The rotation addresses children 0 and
 * 2, which makes a window of three pages. The caller must set size, which bounds index.
 */
package com.dalvonix.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvonix.lib.AWLog;

public class FlipView extends ViewGroup implements GestureDetector.OnGestureListener {

	private FlipListener screenChangeListener;

	public int index;

	public int size;

	public void setScreenChangeListener(FlipListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

	public FlipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public FlipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public FlipView(Context context) {
		super(context);
		initView(context);
	}

	private Scroller scroller;

	private GestureDetector gestureDetector;

	private void initView(Context context) {
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}

	/**
	 * Set by onFling so that the following ACTION_UP does not snap a second time; it is cleared on
	 * every ACTION_UP.
	 */
	private boolean fling;

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int i;
		View view;
		for (i = 0; i < getChildCount(); i++) {
			view = getChildAt(i);
			view.measure(r - l, b - t);
			// Child i occupies page index + i - 1. For example, with index 3 and width 480, child
			// 0 spans 960–1440 and child 1 spans 1440–1920, which is the page shown at scrollX
			// 1440.
			view.layout((index + i - 1) * getWidth(), 0, (index + i)
					* getWidth(), getHeight());
		}
	}

	public void computeScroll() {
		// The call stays true while the animation runs, and postInvalidate causes computeScroll to
		// run again on the next frame.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}

	}

	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs first so that onFling can set fling before the ACTION_UP check.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (fling == false) {
				snapToDestination();
			}
			fling = false;
			break;
		}
		return true;

	}

	/**
	 * Animates for a fixed 500 ms using the width passed by the caller. It does not rotate the
	 * children and reports the jump through quickScreen instead.
	 */
	public void jumpToScreen(int index, int width) {

		if (getFocusedChild() != null && index != this.index) {
			getFocusedChild().clearFocus();
		}

		// 直接跳转到图片
		int dx = index * width - getScrollX();
		scroller.startScroll(getScrollX(), 0, dx, 0, 500);
		invalidate();
		if (screenChangeListener != null) {
			screenChangeListener.quickScreen(index);
		}
		this.index = index;

	}

	private void scrollToScreen(int index) {

		if (getFocusedChild() != null && index != this.index) {
			getFocusedChild().clearFocus();
		}

		AWLog.i("Width:" + getWidth());
		int dx = getWidth() * index - getScrollX();
		// The duration is 2 ms per pixel, so a 240 px move takes 480 ms.
		scroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx) * 2);
		invalidate();

		// When the page is unchanged the view only snaps back, with no rotation.
		if (index > this.index) {
			scrollToNext(index);
			this.index = index;
		} else if (index < this.index) {
			scrollToPrev(index);
			this.index = index;
		}
	}

	/**
	 * Moves the leftmost child to the end and asks the listener to fill it with the page after the
	 * new index, but only while that page is below size.
	 */
	private void scrollToNext(int index) {

		View view = getChildAt(0);
		view.setBackgroundDrawable(null);
		removeViewAt(0);
		addView(view, 2);

		if (screenChangeListener != null && index + 1 < size) {
			screenChangeListener.updateFlipIndex(index);
			screenChangeListener.scrollToNext(view, index + 1);
		}

	}

	/**
	 * Mirrors scrollToNext: the rightmost child moves to the front and is refilled with the page
	 * before the new index.
	 */
	private void scrollToPrev(int index) {
		View view = getChildAt(2);
		view.setBackgroundDrawable(null);
		removeViewAt(2);
		addView(view, 0);

		// Reuses the page only while a page exists before the new index.
		if (screenChangeListener != null && index - 1 >= 0) {
			screenChangeListener.updateFlipIndex(index);
			screenChangeListener.scrollToPrev(view, index - 1);
		}
	}

	private void snapToDestination() {

		// Rounds to the nearest page. For example, scrollX 700 with width 480 gives (700 + 240) /
		// 480 = 1.
		int whichScreen = (getScrollX() + (getWidth() / 2)) / getWidth();
		scrollToScreen(whichScreen);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Flings slower than 150 px/s fall through to the snap on release. A positive velocity
		// means the finger moved right, so the view goes to the previous page.
		if (Math.abs(velocityX) > 150) {
			if (velocityX > 0 && index > 0) {
				AWLog.i(">>>>fling to left");
				fling = true;
				scrollToScreen(index - 1);
			} else if (velocityX < 0 && index < size - 1) {
				AWLog.i(">>>>fling to right" + index + ">>>>>>>>>>>size:"
						+ size);
				fling = true;
				scrollToScreen(index + 1);
			}
		}

		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		// A positive distanceX means the finger moved left. Dragging is blocked past the last page
		// and past the left edge.
		if ((distanceX > 0 && index < size - 1)
				|| (distanceX < 0 && getScrollX() > 0 && index > 0)) {
			scrollBy((int) distanceX, 0);
		}

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Forwards the tap with the current page index.
		if (screenChangeListener != null) {
			screenChangeListener.onSingleTapUp(e, this.index);
		}

		return false;
	}
}
