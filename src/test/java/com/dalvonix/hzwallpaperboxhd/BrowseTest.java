/*
 * Robolectric tests of browsing pictures on the main screen: sort buttons, paging by fling and
 * picker, search, choosing a category, favorites and history, opening a picture, and parsing of
 * picture and category lists. The screen tests run against served data and read the page label on
 * btn_page and the colored thumbnails tagged page_index_on. The parsing tests start their own
 * local server through answer. Pages hold four pictures, as the local paging checks at the end
 * show.
 */
package com.dalvonix.hzwallpaperboxhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.dalvonix.hzwallpaperboxhd.data.DalvonixCategory;
import com.dalvonix.hzwallpaperboxhd.data.DalvonixWallpaper;
import com.dalvonix.hzwallpaperboxhd.data.DataCenter;
import com.dalvonix.hzwallpaperboxhd.task.LoadCategorysTask;
import com.dalvonix.lib.DalvonixUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BrowseTest extends HostTestBase {

    /**
     * Text of the page button, shown as current/total, such as 2/3.
     */
    static String label(Activity activity) {
        return ((Button) activity.findViewById(R.id.btn_page)).getText().toString();
    }

    @Test
    public void sortButtonsReloadInTheirOrderAndShowWhichIsPressed() throws Exception {
        serveNine();
        // Each fetch of the same picture must return a body; a null here fails the test before the
        // screen starts.
        for (int i = 0; i < 3; i++) {
            assertTrue(DalvonixUtils.httpGetString("http://img.ggpht.example/Nature/Sea/s0/lagoon.png") != null);
        }
        WallpapersBoxActivity activity = launch();
        activity.findViewById(R.id.btn_popular).performClick();
        idleUntilShown(activity.viewGroup, "1_0_on", COLORS[2]);
        // After the click, the pressed sort button and the other one show different backgrounds,
        // read back from the drawable resource each was made from.
        assertEquals(R.drawable.btn_center_nor,
                shadowOf(activity.findViewById(R.id.btn_popular).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.btn_left,
                shadowOf(activity.findViewById(R.id.btn_latest).getBackground()).getCreatedFromResId());
    }

    @Test
    public void flingAndPagePickerMovePagesWithinBounds() throws Exception {
        serveNine();
        WallpapersBoxActivity activity = launch();
        // A positive horizontal speed asks for the previous page, so on page 1 only a toast
        // appears; a negative speed moves forward.
        activity.viewGroup.onFling(null, null, 1000, 0);
        assertEquals(app().getString(R.string.firstpage), ShadowToast.getTextOfLatestToast());
        activity.viewGroup.onFling(null, null, -1000, 0);
        idleUntil("page 2", () -> activity.viewGroup.findViewWithTag("2_0_on") != null);
        assertEquals("2/3", label(activity));
        assertEquals(COLORS[4], colorOf(activity.viewGroup, "2_0_on"));

        activity.findViewById(R.id.btn_page).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Picker entries start at index 0, so item 2 is Page 3.
        assertEquals("Page 3", picker.getListView().getAdapter().getItem(2));
        shadowOf(picker).clickOnItem(2);
        idleUntil("page 3", () -> activity.viewGroup.findViewWithTag("3_0_on") != null);
        assertEquals("3/3", label(activity));
        assertEquals(COLORS[0], colorOf(activity.viewGroup, "3_0_on"));
        // From the last of three pages, a further forward fling only shows the lastpage toast.
        activity.viewGroup.onFling(null, null, -1000, 0);
        assertEquals(app().getString(R.string.lastpage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchShowsMatchesAndTellsOfEmptyOrUnmatchedKeywords() throws Exception {
        serveNine();
        WallpapersBoxActivity activity = launch();
        View searchBar = activity.findViewById(R.id.view_search);
        assertEquals(View.GONE, searchBar.getVisibility());
        activity.findViewById(R.id.btn_toggle_search).performClick();
        assertEquals(View.VISIBLE, searchBar.getVisibility());

        // An empty keyword gives the input_not_null toast and leaves the list as it was, so
        // tapping a thumbnail still opens a picture.
        activity.findViewById(R.id.btn_search).performClick();
        assertEquals(app().getString(R.string.input_not_null), ShadowToast.getTextOfLatestToast());
        activity.viewGroup.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 250, 0));
        assertEquals(PhotoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ((EditText) activity.findViewById(R.id.searchtext)).setText("SEA");
        // Upper-case SEA still finds the sea pictures, so matching does not depend on case, and
        // the results fit on one page.
        activity.findViewById(R.id.btn_search).performClick();
        idleUntilShown(activity.viewGroup, "1_0_on", COLORS[7]);
        assertEquals("1/1", label(activity));

        ((EditText) activity.findViewById(R.id.searchtext)).setText("sea reef");
        activity.findViewById(R.id.btn_search).performClick();
        // The two-word keyword finds nothing, and the no-match dialog shows instead of a new list.
        idleUntil("no match dialog", () -> activity.dialog_no_search_data != null && activity.dialog_no_search_data.isShowing());

        activity.findViewById(R.id.btn_toggle_search).performClick();
        assertEquals(View.GONE, searchBar.getVisibility());
        // Hiding the search bar brings back the full three-page list.
        idleUntil("the list again", () -> "1/3".equals(label(activity)));
    }

    @Test
    public void pickingACategoryShowsItsPicturesAndHomeChangesNothing() throws Exception {
        serveNine();
        WallpapersBoxActivity main = launch();
        main.findViewById(R.id.btn_tags).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        TagsActivity tags = Robolectric.buildActivity(TagsActivity.class, request.intent).setup().get();
        // Waits until all three groups exist and a cover in the last group is decoded, so that the
        // gallery and the list are complete.
        idleUntil("categories and covers", () -> DalvonixApp.CATEGORY_CHILD.size() == 3
                && DalvonixApp.CATEGORY_CHILD.get(2).get(1).getBitmap() != null);
        // Sections after the fixed my group come in the order the served list first names them.
        assertEquals(Arrays.asList(app().getString(R.string.my), "City", "Nature"), DalvonixApp.CATEGORY_TAG);
        assertEquals(View.VISIBLE, tags.findViewById(R.id.categallery).getVisibility());
        assertEquals(3, ((android.widget.Gallery) tags.findViewById(R.id.categallery)).getAdapter().getCount());

        ExpandableListView list = (ExpandableListView) tags.findViewById(R.id.catelist);
        // rows: My, Favorites, History, City, Night, Nature, Flowers, Sea
        list.performItemClick(null, 7, 0);
        // Choosing Sea ends the screen with RESULT_OK and sets the app's current address to that
        // category's list.
        assertEquals(Activity.RESULT_OK, shadowOf(tags).getResultCode());
        assertEquals("http://wallpapers.example/Nature/Sea", app().getCurrUrl());
        // The result is handed back to the main screen by hand, and the main screen then shows the
        // category's single page.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(tags).getResultIntent());
        idleUntil("the category", () -> "1/1".equals(label(main)));
        idleUntilShown(main.viewGroup, "1_0_on", COLORS[7]);
        idleUntilShown(main.viewGroup, "1_2_on", COLORS[2]);

        // Home on a fresh category screen finishes it with RESULT_CANCELED, so the main screen
        // keeps its list.
        TagsActivity again = Robolectric.buildActivity(TagsActivity.class).setup().get();
        again.findViewById(R.id.btn_home).performClick();
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    @Test
    public void favoritesShowNewestFirstAndEmptyHistorySaysSo() throws Exception {
        serveNine();
        WallpapersBoxActivity main = launch();
        // lets the latest list's delayed loads of page 2 finish first
        idleUntil("page 2 loaded", () -> main.viewGroup.findViewWithTag("2_3_on") != null);
        String[] names = {"Nature/Flowers/s0/rose.png", "Nature/Flowers/s0/tulip.png", "Nature/Sea/s0/lagoon.png",
                "Nature/Sea/s0/reef.png", "City/Night/s0/neon.png"};
        for (String name : names) {
            // Saved with 3, the same value that the favorites choice below sends as status.
            app().getDb().savePhoto("http://img.ggpht.example/" + name, 3);
        }
        main.findViewById(R.id.btn_tags).performClick();
        Intent tags = shadowOf(main).getNextStartedActivityForResult().intent;
        // Status 3 lists the five favorites over two pages of four, newest first, so the last one
        // saved sits at index 0 of page 1.
        shadowOf(main).receiveResult(tags, Activity.RESULT_OK, new Intent().putExtra("status", 3));
        idleUntil("favorites", () -> "1/2".equals(label(main)));
        idleUntilShown(main.viewGroup, "1_0_on", COLORS[4]);
        idleUntilShown(main.viewGroup, "1_3_on", COLORS[1]);

        main.findViewById(R.id.btn_tags).performClick();
        tags = shadowOf(main).getNextStartedActivityForResult().intent;
        // Status 4 with no history saved shows the no-history dialog, which closes by itself and
        // opens the category screen again.
        shadowOf(main).receiveResult(tags, Activity.RESULT_OK, new Intent().putExtra("status", 4));
        idleUntil("no history dialog", () -> main.dialog_no_history_data != null && main.dialog_no_history_data.isShowing());
        idleUntil("back to the categories", () -> !main.dialog_no_history_data.isShowing());
        assertEquals(TagsActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void tappingAThumbnailOpensThatPicture() throws Exception {
        serveNine();
        WallpapersBoxActivity main = launch();
        // The tap at x 200, y 250 falls on the fourth thumbnail of page 1, so the picture screen
        // gets position 3 along with the page and the page count.
        main.viewGroup.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 250, 0));
        Intent photo = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(3, photo.getIntExtra("position", -1));
        assertEquals(1, photo.getIntExtra("currPage", -1));
        assertEquals(3, photo.getIntExtra("pageCount", -1));
    }

    /** Serves one fixed answer on every URL. */
    static HttpServer answer(String body) throws Exception {
        // Port 0 lets the system pick a free port; every path answers 200 with the body's exact
        // byte length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // These properties route every plain HTTP connection through this server as its proxy, so
        // any host name in a request reaches it without being resolved.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    @Test
    public void pictureListParsingKeepsOnlyPicturesAndRefusesBadReplies() throws Exception {
        // Only a thumbnail inside a picture element counts; the stray one at list level is
        // dropped.
        HttpServer server = answer("<list><thumbnail>http://x.ggpht.example/a/s0/stray.png</thumbnail>"
                + "<picture><thumbnail>http://x.ggpht.example/a/s0/t.png</thumbnail>"
                + "<fullpic>http://x.ggpht.example/a/s0/f.png</fullpic></picture></list>");
        ArrayList<DalvonixWallpaper> list = DataCenter.GetImageList("http://wallpapers.example/all_LATEST/page_1");
        server.stop(0);
        assertEquals(1, list.size());
        // The s0 size segment is rewritten: to s160-c for the thumbnail and to s plus IMAGE_WIDTH
        // for the full picture.
        assertEquals("http://x.ggpht.example/a/s160-c/t.png", list.get(0).thumbnail);
        assertEquals("http://x.ggpht.example/a/s" + DalvonixApp.IMAGE_WIDTH + "/f.png", list.get(0).fullpic);

        // Unterminated XML makes GetImageList return null rather than a partial list.
        server = answer("<picture><thumbnail>broken");
        assertNull(DataCenter.GetImageList("http://wallpapers.example/all_LATEST/page_1"));
        server.stop(0);
    }

    @Test
    public void categoriesGroupBySectionInFirstSeenOrder() throws Exception {
        HttpServer server = answer("<picturesources>"
                + "<picturesource section=\"A\"><title>a0</title></picturesource>"
                + "<picturesource section=\"B\"><title>b1</title></picturesource>"
                + "<picturesource section=\"A\"><title>a2</title></picturesource></picturesources>");
        List<Object> seen = new ArrayList<Object>();
        // The task's callbacks are overridden to record, in order, the section names from its
        // progress update and then the grouped result.
        new LoadCategorysTask(app()) {
            @Override
            protected void onProgressUpdate(ArrayList<String>... values) {
                seen.add(values[0]);
            }

            @Override
            protected void onPostExecute(ArrayList<ArrayList<DalvonixCategory>> result) {
                seen.add(result);
            }
        }.execute("http://wallpapers.example/categories.xml");
        // Both callbacks have run once seen holds two entries.
        idleUntil("the grouping", () -> seen.size() == 2);
        server.stop(0);
        assertEquals(Arrays.asList("A", "B"), seen.get(0));
        @SuppressWarnings("unchecked")
        ArrayList<ArrayList<DalvonixCategory>> groups = (ArrayList<ArrayList<DalvonixCategory>>) seen.get(1);
        // Sections A, B, A give the groups [a0, a2] and [b1]: the second A entry joins the first
        // group, and the groups follow first-seen order.
        assertEquals("a0", groups.get(0).get(0).getTitle());
        assertEquals("a2", groups.get(0).get(1).getTitle());
        assertEquals("b1", groups.get(1).get(0).getTitle());
    }

    @Test
    public void localPagesStopAtTheirBounds() {
        DalvonixApp app = app();
        app.setLocalPhotos(new ArrayList<String>(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8")));
        // Eight photos at four per page: page 2 holds items 5 to 8.
        assertEquals(Arrays.asList("5", "6", "7", "8"), app.createCurrPageData(2));
        // Page 3 of eight items starts exactly at the end and is empty, while page 0 is null.
        assertTrue(app.createCurrPageData(3).isEmpty());
        assertNull(app.createCurrPageData(0));
        app.setLocalPhotos(new ArrayList<String>(Arrays.asList("1", "2", "3", "4", "5", "6")));
        assertEquals(Arrays.asList("5", "6"), app.createCurrPageData(2));
        // With six items, page 2 holds the last two, and page 3 starts past the end, which gives
        // null rather than an empty list.
        assertNull(app.createCurrPageData(3));
    }
}
