/*
 * Checks the settings screen's clearing actions, the tips dialog, the feedback page, the options
 * menu and the confirm-on-leave dialog, each after launching the main screen on serveNine's
 * library. press clicks a dialog button and then runs the main looper, so the handler's toasts,
 * database changes and follow-up dialogs exist before the next assertion; title reads a dialog's
 * title.
 */
package com.dalvonix.hzwallpaperboxhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;

import com.dalvonix.lib.DalvonixBaseApplication;
import com.dalvonix.lib.FeedBack;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsMenuTest extends HostTestBase {

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void settingsClearTheCacheButCategoryCoversAndClearListsAfterAsking() throws Exception {
        serveNine();
        WallpapersBoxActivity main = launch();
        // lets every thumbnail of pages 1 and 2 reach the cache first
        for (String slot : new String[] {"1_1", "1_2", "1_3", "2_0", "2_1", "2_2", "2_3"}) {
            idleUntil("thumbnail " + slot, () -> main.viewGroup.findViewWithTag(slot + "_on") != null);
        }
        // Menu id 4 opens the settings activity, which is started here from the intent it
        // produced.
        shadowOf(main).clickMenuItem(4);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // Three private files, of which only cate_c is expected to outlast the cache clear.
        for (String name : new String[] {"a", "b", "cate_c"}) {
            app().openFileOutput(name, 0).close();
        }
        // Clearing runs asynchronously, and its end is the deletefilesucc toast.
        settings.findViewById(R.id.clearimagecache).performClick();
        idleUntil("the cache cleared", () -> ShadowToast.showedToast(app().getString(R.string.deletefilesucc)));
        assertTrue(Arrays.asList(app().fileList()).contains("cate_c"));
        // Everything else in the files directory is removed, leaving cate_c alone.
        assertEquals(Arrays.toString(app().fileList()), 1, app().fileList().length);

        // One history entry (type 4) and one favourite (type 3), so each clear can be seen to
        // touch only its own type.
        app().getDb().savePhoto("h", 4);
        app().getDb().savePhoto("f", 3);
        settings.findViewById(R.id.clearhistoryrecords).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.deletehistorytitle), title(ask));
        // The negative button cancels and keeps the history entry.
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, app().getDb().showPhoto(4, null).size());
        settings.findViewById(R.id.clearhistoryrecords).performClick();
        // The second click is expected to show the same dialog object again, so ask is pressed
        // once more.
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.deletehistorysucc), ShadowToast.getTextOfLatestToast());
        assertTrue(app().getDb().showPhoto(4, null).isEmpty());
        // Clearing history leaves the favourite in place.
        assertEquals(1, app().getDb().showPhoto(3, null).size());

        settings.findViewById(R.id.clearfavoriterecords).performClick();
        // Clearing favourites is confirmed the same way, with the positive button doing the
        // clearing.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.deletefavoritesucc), ShadowToast.getTextOfLatestToast());
        assertTrue(app().getDb().showPhoto(3, null).isEmpty());
    }

    @Test
    public void tipsMoveAlongTheListAndStopAtItsEnds() throws Exception {
        serveNine();
        WallpapersBoxActivity main = launch();
        main.findViewById(R.id.btn_tip).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // The list holds twelve tips, items 0 to 11.
        assertEquals(12, list.getListView().getAdapter().getCount());
        shadowOf(list).clickOnItem(0);
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.tip_category_title), title(tip));
        // Positive moves back one tip; on the first tip it does nothing and the same dialog stays
        // latest.
        press(tip, DialogInterface.BUTTON_POSITIVE);
        assertSame(tip, ShadowAlertDialog.getLatestAlertDialog());
        // Negative moves forward, from the category tip to the search tip.
        press(tip, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app().getString(R.string.tip_search_title), title(ShadowAlertDialog.getLatestAlertDialog()));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.tip_category_title), title(ShadowAlertDialog.getLatestAlertDialog()));

        main.findViewById(R.id.btn_tip).performClick();
        // Item 11 is the last tip, so there negative moves nowhere.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(11);
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.tip_clear_history_records_title), title(last));
        press(last, DialogInterface.BUTTON_NEGATIVE);
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void feedbackAsksItsPageWithTheAppDetails() throws Exception {
        serveNine();
        WallpapersBoxActivity main = launch();
        main.findViewById(R.id.info).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        FeedBack feedback = Robolectric.buildActivity(FeedBack.class, intent).setup().get();
        String url = shadowOf((WebView) feedback.findViewById(R.id.feedbackview)).getLastLoadedUrl();
        // The feedback page is fetched with DalvonixBaseApplication.WE_NEED as its whole query
        // string.
        assertEquals("http://feedback.example/feedback.php?" + DalvonixBaseApplication.WE_NEED, url);
    }

    @Test
    public void menuItemsShareScoreAndUpload() throws Exception {
        serveNine();
        WallpapersBoxActivity main = launch();
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // The created menu has five items, info first and setting last; clickMenuItem below goes
        // by item id.
        assertEquals(5, menu.size());
        assertEquals(app().getString(R.string.info), menu.getItem(0).getTitle().toString());
        assertEquals(R.drawable.google_android_market, shadowOf(menu.getItem(1).getIcon()).getCreatedFromResId());
        assertEquals(app().getString(R.string.setting), menu.getItem(4).getTitle().toString());

        // Sharing needs the texts from setting.json, so the test waits until they are loaded.
        idleUntil("the settings", () -> app().getProp() != null);
        // Id 6 shares the app as plain text with the English share_app texts.
        shadowOf(main).clickMenuItem(6);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Share title", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Share text", share.getStringExtra(Intent.EXTRA_TEXT));

        // Id 7 is expected to report that the offer wall is not available.
        shadowOf(main).clickMenuItem(7);
        assertEquals("Offer wall not available", ShadowToast.getTextOfLatestToast());

        // Id 5 opens the upload dialog.
        shadowOf(main).clickMenuItem(5);
        assertEquals(app().getString(R.string.upload_title), title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        serveNine();
        WallpapersBoxActivity main = launch();
        // Back ends in finish(); Robolectric's activity manager does not call it back from onBackPressed.
        main.finish();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // finish first asks for confirmation with the flinishapp message.
        assertEquals(app().getString(R.string.flinishapp), shadowOf(ask).getMessage().toString());
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        // Negative keeps the activity running.
        assertFalse(main.isFinishing());
        main.finish();
        // The same dialog is pressed again after the second finish, and positive lets the activity
        // finish.
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }
}
