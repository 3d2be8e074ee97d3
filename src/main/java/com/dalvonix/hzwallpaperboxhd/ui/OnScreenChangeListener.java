/*
 * Callbacks through which MyViewGroup reports page changes and taps. Pages are 1-based, and
 * MyViewGroup passes 0 as position in each scrollToNext, scrollToPrev and quickScreen call.
 */
package com.dalvonix.hzwallpaperboxhd.ui;

import android.view.MotionEvent;

/**
 * MyViewGroup的翻页回调接口
 *
 */
public interface OnScreenChangeListener {
    /**
     * 屏幕切换回调方法
     */
    void onScreenChange(int screen, boolean isNext);

    /**
     * 滑动到下一页时回调，screen为新的当前页码
     */
    void scrollToNext(int screen, int position);
    
    /**
     * 滑动到上一页时回调，screen为新的当前页码
     */
    void scrollToPrev(int screen, int position);
    
    /**
     * 跳转到指定页时回调，screen为新的当前页码
     */
    void quickScreen(int screen, int position);
    
    
    /**
     * 单击时回调，返回当前页码
     */
    public void onSingleTapUp(MotionEvent ev, int currPage);
    
    public void onPictureShow(int screen, int idx);
}
