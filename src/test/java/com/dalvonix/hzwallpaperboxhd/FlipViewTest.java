/*
 * Drives FlipView with synthetic drags under Robolectric and checks that its index and middle
 * child follow each swipe. The test gives it four pages, three TextView children and a listener
 * that relabels whatever view it is handed with that page's number. It then swipes forward to page
 * 3 and back to page 0.
 */
package com.dalvonix.hzwallpaperboxhd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalvonix.lib.ui.FlipListener;
import com.dalvonix.lib.ui.FlipView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FlipViewTest extends HostTestBase {

    /** Drags a finger across the view from x0 to x1 in ten steps of 20 ms. */
    static void swipe(View view, float x0, float x1) {
        // Every event shares this down time so that together they form one gesture; moves come 20
        // ms apart, so the drag lasts 200 ms.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, 100, 0));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * step / 10, 100, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x1, 100, 0));
        // Two seconds of looper clock let the flip settle before the caller reads index.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void swipingToTheLastPageAndBackRefillsEachPageItComesTo() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FlipView flip = new FlipView(activity);
        flip.size = 4;
        // One child per slot -1, 0 and 1; the assertions treat child 1 as the current page.
        for (int page = -1; page <= 1; page++) {
            TextView child = new TextView(activity);
            child.setText("Page " + page);
            flip.addView(child);
        }
        flip.setScreenChangeListener(new FlipListener() {
            public void scrollToNext(View convertView, int position) {
                ((TextView) convertView).setText("Page " + position);
            }

            public void scrollToPrev(View convertView, int position) {
                ((TextView) convertView).setText("Page " + position);
            }

            public void updateFlipIndex(int index) {
            }

            public void quickScreen(int index) {
            }

            public void onSingleTapUp(MotionEvent e, int index) {
            }
        });
        activity.setContentView(flip);
        shadowOf(Looper.getMainLooper()).idle();
        int[] pages = {1, 2, 3, 2, 1, 0};
        for (int page : pages) {
            // A right-to-left drag is expected to advance one page, and a left-to-right drag to go
            // back one.
            if (page > flip.index) {
                swipe(flip, 300, 20);
            } else {
                swipe(flip, 20, 300);
            }
            assertEquals(page, flip.index);
            assertEquals("Page " + page, ((TextView) flip.getChildAt(1)).getText());
        }
    }
}
