/*
 * Callbacks FlipView uses to have recycled pages refilled and to report index changes, quick jumps
 * and taps.
 */
package com.dalvonix.lib.ui;

import android.view.MotionEvent;
import android.view.View;

public interface FlipListener {

	void scrollToPrev(View convertView, int position);

	void scrollToNext(View convertView, int position);

	void updateFlipIndex(int index);

	void quickScreen(int index);

	void onSingleTapUp(MotionEvent e, int index);
}
