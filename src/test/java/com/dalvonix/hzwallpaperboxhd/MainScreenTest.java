/*
 * Checks how the main screen starts: with nine served pictures it shows three pages, newest first,
 * and with no active network it shows net_err and finishes once that dialog's positive button is
 * pressed.
 */
package com.dalvonix.hzwallpaperboxhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class MainScreenTest extends HostTestBase {

    @Test
    public void startShowsTheFirstPageNewestFirst() throws Exception {
        serveNine();
        WallpapersBoxActivity activity = launch();
        // Nine pictures at four per page round up to three pages.
        assertEquals("1/3", ((Button) activity.findViewById(R.id.btn_page)).getText().toString());
        for (int slot = 0; slot < 4; slot++) {
            // serveNine makes picture 8 the newest, so slot s expects COLORS[8 - s]: slot 0 gets
            // picture 8 and slot 3 gets picture 5.
            idleUntilShown(activity.viewGroup, "1_" + slot + "_on", COLORS[8 - slot]);
        }
        assertEquals(R.drawable.imageback,
                shadowOf(((View) activity.viewGroup.findViewWithTag("1_0_on")).getBackground()).getCreatedFromResId());
    }

    @Test
    public void withoutNetworkTheStartSaysSoAndQuits() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app is made to see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        WallpapersBoxActivity activity = Robolectric.buildActivity(WallpapersBoxActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.net_err), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted before isFinishing is read.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
