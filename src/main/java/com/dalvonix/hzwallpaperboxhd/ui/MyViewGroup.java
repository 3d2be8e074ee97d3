/*
 * Horizontal pager over 1-based pages that keeps exactly three recycled child views, for the
 * previous, current and next page. Each child is inflated from images_4 with four image slots and
 * four progress bars. setImageTag gives each slot a string tag encoding its page and slot, and
 * onShowImage and onHideImage use those tags to find it. A GestureDetector drives dragging and
 * flinging, and a Scroller animates to page offsets of page times width. When the page changes,
 * the children are retagged or rotated, and OnScreenChangeListener is told the new page.
 */
package com.dalvonix.hzwallpaperboxhd.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Scroller;

import com.dalvonix.hzwallpaperboxhd.R;
import com.dalvonix.lib.AWLog;
import com.dalvonix.lib.DalvonixUtils;

public class MyViewGroup extends ViewGroup implements GestureDetector.OnGestureListener {

	/**
	 * pageCount is the last valid page; currPage is the 1-based page shown now.
	 */
	private int pageCount = 0;
	private int currPage;
	private OnScreenChangeListener screenChangeListener;
	private Scroller scroller;
	private GestureDetector gestureDetector;

	/**
	 * Set by onFling during an up event, so onTouchEvent knows not to snap a second time.
	 */
	private boolean fling;
	private Context context;

	/**
	 * Parallel to progressBarIds: index j is the slot number written into both tag formats.
	 */
	static final int[] imageViewIds = { R.id.img0, R.id.img1, R.id.img2,
			R.id.img3 };
	static final int[] progressBarIds = { R.id.process0, R.id.process1,
			R.id.process2, R.id.process3 };

	public MyViewGroup(Context context) {
		super(context);
		initView(context);
	}

	public MyViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public MyViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public void setScreenChangeListener(
			OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

	/**
	 * Only stores the values; children are positioned by the next layout pass.
	 */
	public void initPage(int currPage, int pageCount) {
		this.currPage = currPage;
		this.pageCount = pageCount;
	}

	private void initView(Context context) {
		this.context = context;
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, this);
	}

	/**
	 * 是否超出需要进行数据展示的页码范围
	 */
	public boolean isOutWillLoadPageRange(int page) {
		// Example: with currPage 5, pages 3 to 7 are inside the range and pages 2 and 8 are
		// outside.
		return (Math.abs(page - currPage) > 2);
	}

	/**
	 * 是否超出范围了
	 */
	public boolean isOutPageRange(int page) {
		// Valid pages run from 1 to pageCount inclusive; 0 and negative pages count as outside.
		if (page <= 0 || page > pageCount) {
			return true;
		}
		return false;
	}

	public boolean isCurrPage(int page) {
		return page == currPage;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setVisibility(VISIBLE);
			// Each child is measured to exactly the group's own size, so one page fills the
			// viewport.
			child.measure(MeasureSpec.makeMeasureSpec(right-left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(bottom -top, MeasureSpec.EXACTLY));
			// Child i covers page currPage - 1 + i, and page p starts at p times width. Example:
			// with width 480 and currPage 5, the children span 1920 to 2400, 2400 to 2880 and 2880
			// to 3360, and scrollX 2400 shows child 1.
			int start = (currPage - 1 + i) * getWidth();
			int end = (currPage + i) * getWidth();
			child.layout(start, 0, end, getHeight());
			
		}

	}

	/**
	 * Tags the new children as pages page, page+1 and page+2. These match onLayout's positions
	 * when page equals currPage - 1.
	 */
	public void addChild(int page) {

		for (int i = page; i < page + 3; i++) {
			
			View view = View.inflate(context, R.layout.images_4, null);
			setImageTag(view, i);
			 addView(view);
			
		}
	}

	/**
	 * A reused view is reset here: the placeholder background comes back, the old bitmap is
	 * cleared, and the progress bar is shown again.
	 */
	private void setImageTag(View view, int page) {
		if(view == null) {
			return;
		}
		view.setTag("view" + page);
		ImageView img;

		for (int j = 0; j < imageViewIds.length; j++) {
			img = (ImageView) view.findViewById(imageViewIds[j]);
			img.setBackgroundResource(R.drawable.imageback);
			img.setImageBitmap(null);
			// Example: page 4, slot 2 gives the tags 4_2_off and pb_4_2_off. The off suffix is
			// what onShowImage and onHideImage look up.
			img.setTag(page + "_" + j + "_" + "off");
			
			ProgressBar pb = (ProgressBar)view.findViewById(progressBarIds[j]);
			pb.setTag("pb" + "_" + page + "_" + j + "_" + "off");
			pb.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void computeScroll() {
		// computeScrollOffset returns false once the animation ends, which stops the
		// postInvalidate redraw loop.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The detector runs first, so onFling can set fling during ACTION_UP before the switch
		// below reads it. The detector's return value is ignored, and returning true consumes
		// every event.
		gestureDetector.onTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP:
			// An up event without a fling settles on the nearest page; the flag is then reset for
			// the next gesture.
			if (!fling)
				snapToDestination();
			fling = false;
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * 跳转到指定的屏幕
	 * 
	 * @param whichScreen
	 */
	public void jumpToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}

		// The animation runs from the current scrollX to whichScreen times width over 500 ms.
		int delta = whichScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 500);
		invalidate();

		// All three children are retagged in place, with no reordering, for the pages around the
		// target. This happens only when a listener is set; currPage is updated either way.
		if (currPage != whichScreen) {
			if (screenChangeListener != null) {
				
					View view = this.getChildAt(0);
					setImageTag(view,whichScreen-1);
					
					view = this.getChildAt(1);
					setImageTag(view,whichScreen);
					
					view = this.getChildAt(2);
					setImageTag(view,whichScreen+1);
				
				screenChangeListener.quickScreen(whichScreen, 0);
			}
			currPage = whichScreen;
		}
	}

	/**
	 * Looks up only off tags. A slot whose image is already shown is tagged on and is skipped.
	 * Otherwise the placeholder background is removed and the progress bar hidden.
	 */
	public void onHideImage(int page, int position) {
		ImageView imageview = (ImageView) this.findViewWithTag(page + "_"
				+ position + "_" + "off");
		ProgressBar pbview = (ProgressBar)this.findViewWithTag( "pb" + "_" + page + "_"
				+ position + "_" + "off");
		if (imageview != null && pbview != null) {
			imageview.setBackgroundDrawable(null);
			pbview.setVisibility(View.GONE);
		}

	}

	public void onShowImage(int page, int position, boolean discolor, Bitmap bitmap) {
		ImageView imageview = (ImageView) this.findViewWithTag(page + "_"
				+ position + "_" + "off");
		ProgressBar pbview = (ProgressBar)this.findViewWithTag("pb" + "_" + page + "_"
				+ position + "_" + "off");
		// The discolor argument is not read.
		if (imageview != null && pbview != null) {
				// A non-null bitmap switches the image tag to on, so later off lookups, including
				// onHideImage, no longer find this slot. The progress bar keeps its off tag.
				if(bitmap != null) {
					pbview.setVisibility(View.GONE);
					imageview.setImageBitmap(bitmap);
					imageview.setTag(page + "_"
							+ position + "_" + "on");
				}else {
					// A null bitmap clears the image but leaves the progress bar visible and the
					// tag off, so the slot can still be filled later.
					imageview.setImageBitmap(null);
				}
		}

	}

	private void scrollToScreen(int whichScreen) {
		if (getFocusedChild() != null && whichScreen != currPage) {
			getFocusedChild().clearFocus();
		}

		// Same offset rule as jumpToScreen, but over 400 ms.
		int delta = whichScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, 400);
		invalidate();

		if (currPage != whichScreen) {
			if (screenChangeListener != null) {
				
				// Moving forward recycles child 0, the old previous page, as the new next page.
				// Example: going from 5 to 6, children tagged 4, 5, 6 become 5, 6, 7. This assumes
				// exactly three children and a one-page step.
				if(whichScreen > currPage) {
					//下一页
					View view = this.getChildAt(0);
					setImageTag(view,whichScreen+1);
					removeViewAt(0);
					addView(view,2);
					screenChangeListener.scrollToNext(whichScreen, 0);
				}else {
					//上一页
					View view = this.getChildAt(2);
					setImageTag(view,whichScreen-1);
					removeViewAt(2);
					addView(view,0);
					screenChangeListener.scrollToPrev(whichScreen, 0);
				}
				

				
			}

			currPage = whichScreen;

		}
	}

	private void snapToDestination() {
		// Rounds scrollX to the nearest page. Example: width 480 and scrollX 2650 give (2650 +
		// 240) / 480 = 6. A result of 0 is raised to page 1.
		int whichScreen = (getScrollX() + (getWidth())
				/ 2) / getWidth();
		if (whichScreen == 0) {
			whichScreen = 1;
		}
		scrollToScreen(whichScreen );

	}

	@Override
	public boolean onDown(MotionEvent e) {
		// The detector's result is ignored by onTouchEvent, so returning false here does not stop
		// later callbacks.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// 滑动速度小于一定值不移动
		if (Math.abs(velocityX) > 150) {
			// Only speeds above 150 pixels per second in either direction change page. A positive
			// velocity means the finger moved right, so the view goes to the previous page. At
			// page 1, or at pageCount going forward, DalvonixUtils.tolMessage gets the firstpage
			// or lastpage string instead.
			if (velocityX > 0) {
				// 上一页
				if (currPage == 1) {
					DalvonixUtils.tolMessage(context, R.string.firstpage);
				} else {
					AWLog.i(">>>>fling to left");
					// Set before scrolling so the ACTION_UP branch in onTouchEvent does not also
					// call snapToDestination.
					fling = true;
					scrollToScreen(currPage - 1);
				}
			} else if (velocityX < 0) {
				// 下一页
				if (currPage == pageCount) {
					DalvonixUtils.tolMessage(context, R.string.lastpage);
					
				} else {
					AWLog.i(">>>>fling to right");
					fling = true;
					scrollToScreen(currPage  + 1);
				}
				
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
		// Positive distanceX drags toward the next page, allowed only below pageCount. Negative
		// distanceX drags back, allowed only when scrollX is above 0 and currPage is above 1.
		if ((distanceX > 0
				&& currPage < pageCount
				 || (distanceX < 0
						&& this.getScrollX() > 0 && currPage > 1))) {
			scrollBy((int) distanceX, 0);
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// The tap is passed on together with the current page number.
		if (screenChangeListener != null) {
			screenChangeListener.onSingleTapUp(e, currPage);
		}
		return false;
	}

	public int getCurrPage() {
		return currPage;
	}

	public void setCurrPage(int currPage) {
		this.currPage = currPage;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

}
