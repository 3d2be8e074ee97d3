/*
 * Shows pictures as a horizontal strip of full-width slots, four per page, using three recycled
 * child views for the previous, current and next slot. A slot's global index is (page-1)*4+posi,
 * and onLayout places each child at that index times the view width, so moving between pictures is
 * only a change of scroll offset. Touches go through a GestureDetector: drags scroll directly,
 * while flings and releases animate through the Scroller, and computeScroll applies each animation
 * step. After a move, the child that fell out of range is re-tagged for the new neighbour and the
 * listener is told the direction. addChild must run before jumpToScreen or any move, since those
 * index children 0 to 2.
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

public class SinglePictureView extends ViewGroup implements
		GestureDetector.OnGestureListener {
	private Context context;
	private Scroller scroller;
	/**
	 * Together with position (slot 0 to 3 within the page) this names the centred slot; pages are
	 * 1-based.
	 */
	private int currPage;
	private int pageCount;
	private int position;
	/**
	 * Slots used on the last page; onFling refuses to go forward from slot lastPageSize-1 of page
	 * pageCount.
	 */
	private int lastPageSize = 1;
	private GestureDetector gestureDetector;
	/**
	 * Set by onFling so the ACTION_UP ending the same gesture does not also snap to the nearest
	 * slot.
	 */
	private boolean fling;
	private OnScreenChangeListener screenChangeListener;
	private int dh;


	public SinglePictureView(Context context) {

		super(context);
		this.initView(context);
	}

	public SinglePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initView(context);
	}

	public SinglePictureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initView(context);
	}

	public void setScreenChangeListener(
			OnScreenChangeListener screenChangeListener) {
		this.screenChangeListener = screenChangeListener;
	}

	private void initView(Context context) {
		this.context = context;
		this.scroller = new Scroller(context);
		this.gestureDetector = new GestureDetector(context, this);
	}
	
	/**
	 * True when page is more than one page from currPage, e.g. page 5 while currPage is 3; only
	 * pages are compared.
	 */
	public boolean isOutWillLoadPageRange(int page,int posi){
		return Math.abs(page - currPage)>1;
	}
	
	public boolean isOutPageRange(int page){
		return page<=0 || page>pageCount;
	}
	
	public boolean isCurrPage(int page){
		return page == currPage;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// each child is tagged "page_position" and placed at its screen slot (4 per page)
		for(int i = 0;i<getChildCount();i++){
			View child = getChildAt(i);
			// Child tags have the form "page_posi", as set by setImageTag.
			String[] tags = ((String)child.getTag()).split("_");
			int page = Integer.parseInt(tags[0]);
			int posi = Integer.parseInt(tags[1]);
			child.setVisibility(View.VISIBLE);
			child.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
			// Example: page 2, posi 1 on a 480-pixel-wide view gives index 5, so the child spans x
			// 2400 to 2880.
			int l1 = ((page-1)*4+posi)*getWidth();
			int r1 = ((page-1)*4+posi+1)*getWidth();
			child.layout(l1, 0, r1, getHeight());
		}
	}
	

	/**
	 * Adds children in the order previous, target, next, so index 1 is the target; for page 1 slot
	 * 0 the previous neighbour is page 0 slot 3.
	 */
	public void addChild(int page,int posi) {
		addViewToViewGroup(prevPage(page,posi), prevPosi(posi));
		addViewToViewGroup(page,posi);
		addViewToViewGroup(nextPage(page,posi), nextPosi(posi));
	}

	private void addViewToViewGroup(int page,int position) {
		View view = null;
		// dh at or below 480 selects the images_1_320_480 layout, any other value images_1.
		if(dh <= 480){
			view = View.inflate(this.context, R.layout.images_1_320_480, null);
		}else{
			view = View.inflate(this.context, R.layout.images_1, null);
		}
		setImageTag(view, page, position);
		this.addView(view);
	}

	/**
	 * Looks for the image and bar still tagged "_off" for this slot; if no child holds the slot or
	 * its image is already shown, the call does nothing.
	 */
	public void onShowImage(int page,int position,boolean discolor, Bitmap bitmap) {
		ImageView imageview = (ImageView) this.findViewWithTag(page + "_"
				+ position + "_off");
		ProgressBar pbview = (ProgressBar) findViewWithTag("pb_" + page + "_"
				+ position + "_off");
		if (imageview == null || pbview ==null) {
			return;
		}
		if (bitmap != null) {
			pbview.setVisibility(View.GONE);
			imageview.setImageBitmap(bitmap);
			// Retagging to "_on" keeps a later call for the same slot from finding and replacing
			// this image.
			imageview.setTag(page + "_" + position + "_on");
			// Child 1 is the centred slot, so onPictureShow fires only for the picture on screen.
			String[] tags = ((String)getChildAt(1).getTag()).split("_");
			int centerPage = Integer.parseInt(tags[0]);
			int centerPosition = Integer.parseInt(tags[1]);
			if(centerPage == page && centerPosition == position){
				screenChangeListener.onPictureShow(page, position);
			}
		} else {
			imageview.setImageBitmap(null);
		}
	}

	/**
	 * Resets a recycled child for a new slot: clears the old bitmap, shows the progress bar, and
	 * tags both "_off" so onShowImage can find them.
	 */
	public void setImageTag(View view,int page,int position) {
		view.setTag(page + "_" + position);
		ImageView image0 = (ImageView) view.findViewById(R.id.img0);
		image0.setBackgroundResource(R.drawable.imageback);
		image0.setImageBitmap(null);
		image0.setTag(page + "_" + position + "_off");
		ProgressBar pb0 = (ProgressBar) view.findViewById(R.id.process0);
		pb0.setTag("pb_" + page + "_" + position + "_off");
		pb0.setVisibility(View.VISIBLE);
	}

	@Override
	public void computeScroll() {
		if (this.scroller.computeScrollOffset()) {
			this.scrollTo(this.scroller.getCurrX(), 0);
			this.postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs first so onFling can set fling before the ACTION_UP check reads it.
		this.gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP:
			if (!this.fling)
				this.snapToDestination();
			this.fling = false;
			break;
		default:
			break;
		}
		return true;
	}

	public void jumpToScreen(int page,int posi) {
		if (this.getFocusedChild() != null && page != currPage && posi !=position) {
			this.getFocusedChild().clearFocus();
		}
		// Uses the screen's width per slot, as the first jump comes from onCreate, before layout
		// gives this view its width.
		int dx = (((page-1)*4+posi)*getResources().getDisplayMetrics().widthPixels) - this.getScrollX();
		// Fixed 500 ms animation whatever the distance.
		this.scroller.startScroll(this.getScrollX(), 0, dx, 0, 500);
		this.invalidate();
		if(screenChangeListener!=null){
			// All three recycled children are re-tagged around the target slot.
			setImageTag(getChildAt(1), page, posi);
			setImageTag(getChildAt(2), nextPage(page,posi), nextPosi(posi));
			setImageTag(getChildAt(0), prevPage(page,posi), prevPosi(posi));
			screenChangeListener.quickScreen(page, posi);
		}
		// Stored only after the focus check above, which compares against the previous slot.
		this.currPage = page;
		this.position = posi;
	}

	private void scrollToScreen(int page,int posi) {
		if (this.getFocusedChild() != null && page != currPage) {
			this.getFocusedChild().clearFocus();
		}
		// Uses the view's own width, and two milliseconds of animation per pixel, e.g. 480 pixels
		// takes 960 ms.
		int dx = (((page-1)*4+posi)* this.getWidth()) - this.getScrollX();
		this.scroller.startScroll(this.getScrollX(), 0, dx, 0,
				Math.abs(dx) * 2);
		this.invalidate();
		// When the target equals the current slot, as when a snap returns to the same picture, no
		// child is recycled.
		if (currPage != page || posi != position) {
			if (screenChangeListener != null) {
				if (page == currPage) {
					if (posi>position) {
						scrollToNext(page,posi);
					} else {
						scrollToPrev(page,posi);
					}
				} else if (page>currPage) {
					scrollToNext(page,posi);
				} else {
					scrollToPrev(page,posi);
				}
			}
			this.currPage = page;
			this.position = posi;
		}
	}
	
	/**
	 * Forward move: child 0 becomes the slot after the target and moves to the end, restoring the
	 * order previous, target, next.
	 */
	void scrollToNext(int page,int position){
		View view = this.getChildAt(0);
		setImageTag(view, nextPage(page,position), nextPosi(position));
		this.removeViewAt(0);
		this.addView(view, 2);
		screenChangeListener.scrollToNext(page,position);
	}
	
	/**
	 * Backward move: child 2 becomes the slot before the target and moves to the front.
	 */
	void scrollToPrev(int page,int position){
		View view = this.getChildAt(2);
		setImageTag(view, prevPage(page,position), prevPosi(position));
		this.removeViewAt(2);
		this.addView(view, 0);
		screenChangeListener.scrollToPrev(page,position);
	}
	
	private void snapToDestination() {
		// Adding half a width rounds to the nearest slot; e.g. scrollX 2500 on a 480-pixel view
		// gives 2740/480 = 5, which is page 2, slot 1.
		int whichScreen = (this.getScrollX() + (this.getWidth() / 2))
				/ this.getWidth();
		int page = (whichScreen/4)+1;
		int position = whichScreen % 4;
		this.scrollToScreen(page,position);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (this.screenChangeListener != null) {
			this.screenChangeListener.onSingleTapUp(e, currPage);
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Positive distanceX advances the content; backward drags stop at scrollX 0.
		if ((distanceX > 0 && this.currPage < pageCount)
				|| (distanceX < 0 && this.getScrollX() > 0 && this.currPage > 0 && this.position >=0)) {
			this.scrollBy((int) distanceX, 0);
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Slower flings leave fling false, so the release snaps instead.
		if (Math.abs(velocityX) > 150) {
			AWLog.i("currPage:"+currPage+"position:"+position);
			// A rightward swipe goes back one slot; slot 0 wraps to slot 3 of the previous page,
			// and page 1 slot 0 only shows the first-page message.
			if (velocityX > 0 && this.currPage > 0 && this.position >= 0) {
				if(position == 0 && currPage==1){
					DalvonixUtils.tolMessage(context, R.string.firstpage);
				}else{
					AWLog.i(">>>>fling to left");
					this.fling = true;
					this.scrollToScreen(this.position==0?this.currPage-1:this.currPage, this.position==0?3:this.position-1);
				}
			} else if (velocityX < 0 && (this.currPage <= this.pageCount)) {
				if (this.currPage == pageCount && position == this.lastPageSize-1) {
					DalvonixUtils.tolMessage(context, R.string.lastpage);
				}else{
					AWLog.i(">>>>fling to right");
					this.fling = true;
					this.scrollToScreen(this.position==3?this.currPage+1:this.currPage, this.position==3?0:this.position+1);
				}
			}
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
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

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
	
	
	public int getLastPageSize() {
		return lastPageSize;
	}

	public void setLastPageSize(int lastPageSize) {
		AWLog.i("lastPageSize:"+lastPageSize);
		this.lastPageSize = lastPageSize;
	}

	/**
	 * These four helpers step one slot across the four-per-page grid, wrapping posi 3 to 0 of the
	 * next page and posi 0 to 3 of the previous page.
	 */
	private int nextPage(int page,int posi){
		return posi==3?page+1:page;
	}
	
	private int nextPosi(int posi){
		return posi==3?0:posi+1;
	}
	
	private int prevPage(int page,int posi){
		return posi==0?page-1:page;
	}
	
	private int prevPosi(int posi){
		return posi==0?3:posi-1;
	}
	
	public int getDh() {
		return dh;
	}

	public void setDh(int dh) {
		this.dh = dh;
	}

}
