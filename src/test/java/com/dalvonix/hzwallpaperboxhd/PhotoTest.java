/*
 * Checks the full-screen picture activity. open serves serveNine's library, launches the main
 * screen, calls its tap handler at (x, y) and builds PhotoActivity from the intent the tap
 * started; at (200, 250) each test lands on slot 3 of page 1, which is lamps.png in COLORS[5]. In
 * the database calls, type 4 holds history and type 3 holds favourites, which is how the settings'
 * clear actions treat them.
 */
package com.dalvonix.hzwallpaperboxhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PhotoTest extends HostTestBase {
    /**
     * The URL that lamps.png is expected to be recorded under, with an s320 size segment before
     * the file name.
     */
    static final String LAMPS = "http://img.ggpht.example/City/Night/s320/lamps.png";

    /** Opens the main screen, then the picture tapped at (x, y) on page 1. */
    PhotoActivity open(float x, float y) throws Exception {
        serveNine();
        WallpapersBoxActivity main = launch();
        main.viewGroup.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
    }

    /**
     * The resource the favourite button's drawable came from: star_on when the shown picture is a
     * favourite, star_off when it is not.
     */
    static int star(Activity photo) {
        return shadowOf(((ImageButton) photo.findViewById(R.id.favorite)).getDrawable()).getCreatedFromResId();
    }

    @Test
    @Config(qualifiers = "w320dp-h533dp-hdpi")
    public void theTappedPictureShowsAndGoesIntoHistory() throws Exception {
        PhotoActivity photo = open(200, 250);
        idleUntilShown(photo.viewGroup, "1_3_on", COLORS[5]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = photo.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // Under the 320x533 dp screen qualifier, the picture is expected to cover the window's
        // centre.
        assertEquals(COLORS[5], screen.getPixel(root.getWidth() / 2, root.getHeight() / 2));
        // Opening a picture records its URL in history and writes exactly one operation-log entry.
        assertTrue(app().getDb().showPhoto(4, null).contains(LAMPS));
        assertEquals(1, app().getDb().showOperateLog().size());
        assertEquals(R.drawable.star_off, star(photo));
    }

    @Test
    public void swipesWrapAcrossPageEndsAndStopAtTheFirst() throws Exception {
        PhotoActivity photo = open(200, 250);
        idleUntilShown(photo.viewGroup, "1_3_on", COLORS[5]);
        // A negative x velocity moves forward: from slot 3, the last slot of page 1, it wraps to
        // slot 0 of page 2, which is picture 4.
        photo.viewGroup.onFling(null, null, -1000, 0);
        idleUntilShown(photo.viewGroup, "2_0_on", COLORS[4]);
        assertEquals(2, photo.viewGroup.getCurrPage());
        assertEquals(0, photo.viewGroup.getPosition());
        // A positive velocity goes back across the same page end to page 1, slot 3.
        photo.viewGroup.onFling(null, null, 1000, 0);
        assertEquals(1, photo.viewGroup.getCurrPage());
        assertEquals(3, photo.viewGroup.getPosition());

        // From the very first picture, a backward fling is refused with the firstpage toast.
        photo.jumpToPage(1, 0);
        photo.viewGroup.onFling(null, null, 1000, 0);
        assertEquals(app().getString(R.string.firstpage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theStarTogglesTheFavorite() throws Exception {
        PhotoActivity photo = open(200, 250);
        idleUntilShown(photo.viewGroup, "1_3_on", COLORS[5]);
        photo.findViewById(R.id.favorite).performClick();
        assertEquals(app().getString(R.string.favorite_succ), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.star_on, star(photo));
        assertTrue(app().getDb().showPhoto(3, null).contains(LAMPS));
        photo.findViewById(R.id.favorite).performClick();
        assertEquals(R.drawable.star_off, star(photo));
        assertTrue(app().getDb().showPhoto(3, null).isEmpty());
        // With the static cache emptied, a click is expected to answer change_one rather than
        // toggle the favourite.
        DalvonixApp.cache.clear();
        photo.findViewById(R.id.favorite).performClick();
        assertEquals(app().getString(R.string.change_one), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsWallpaperSetsItAndMakesItAFavorite() throws Exception {
        PhotoActivity photo = open(200, 250);
        idleUntilShown(photo.viewGroup, "1_3_on", COLORS[5]);
        photo.findViewById(R.id.wallpaper).performClick();
        // The result arrives asynchronously, so the test idles until the success toast.
        idleUntil("the wallpaper", () -> ShadowToast.showedToast(app().getString(R.string.setwallsucc)));
        WallpaperManager wallpapers = WallpaperManager.getInstance(app());
        // 640 is the width serve gives every picture.
        assertEquals(640, shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
        assertEquals(R.drawable.star_on, star(photo));
        // Setting a wallpaper also adds exactly one favourite, which the star then removes.
        assertEquals(1, app().getDb().showPhoto(3, null).size());
        photo.findViewById(R.id.favorite).performClick();
        assertTrue(app().getDb().showPhoto(3, null).isEmpty());
    }

    @Test
    public void saveNeedsTheSdCardThenWritesAndEntersThePicture() throws Exception {
        PhotoActivity photo = open(200, 250);
        idleUntilShown(photo.viewGroup, "1_3_on", COLORS[5]);
        photo.findViewById(R.id.save).performClick();
        // With external storage not mounted, saving is expected to stop at the check_sdcard dialog
        // and add no favourite.
        idleUntil("the SD card dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app().getString(R.string.check_sdcard).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertTrue(app().getDb().showPhoto(3, null).isEmpty());

        // Once storage is mounted the same click saves, and the star turning on marks the end of
        // the save.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        photo.findViewById(R.id.save).performClick();
        idleUntil("saved", () -> R.drawable.star_on == star(photo));
        assertEquals(app().getString(R.string.save_success) + " WallpapersBox", ShadowToast.getTextOfLatestToast());
        ShadowContentResolver resolver = shadowOf(app().getContentResolver());
        // The saved file is entered into the media store as a JPEG whose _data path points at a
        // non-empty file.
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("image/jpeg", insert.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertTrue(new File(insert.getContentValues().getAsString("_data")).length() > 0);
        photo.findViewById(R.id.favorite).performClick();
        assertTrue(app().getDb().showPhoto(3, null).isEmpty());
    }

    @Test
    public void shareSendsThePictureWithTheLoadedShareTexts() throws Exception {
        PhotoActivity photo = open(200, 250);
        idleUntilShown(photo.viewGroup, "1_3_on", COLORS[5]);
        // The share texts come from setting.json, which loads asynchronously; getProp stays null
        // until then.
        idleUntil("the settings", () -> app().getProp() != null);
        photo.findViewById(R.id.share).performClick();
        Intent send = shadowOf(photo).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The subject and text are the English share_app_title and share_app_description of
        // setting.json, not the share_picture ones.
        assertEquals("Share title", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Share text", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(stream.getPath()).length() > 0);
    }

    @Test
    public void favoritesOpenAtTheirLastShortPageWhichEndsTheSwipes() throws Exception {
        serveNine();
        // Five favourite URLs with an s0 size segment, made from pictures 0 to 4 of serveNine.
        String[] names = {"Nature/Flowers/s0/rose.png", "Nature/Flowers/s0/tulip.png", "Nature/Sea/s0/lagoon.png",
                "Nature/Sea/s0/reef.png", "City/Night/s0/neon.png"};
        for (String name : names) {
            app().getDb().savePhoto("http://img.ggpht.example/" + name, 3);
        }
        app().setStatus(DalvonixApp.APP_STATUS_FAVORITE);
        // The activity pages through this list while the status is favourite.
        app().setLocalPhotos(app().getDb().showPhoto(3, null));
        Intent intent = new Intent(app(), PhotoActivity.class).putExtra("position", 0).putExtra("pageCount", 2)
                .putExtra("currPage", 2);
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        idleUntilShown(photo.viewGroup, "2_0_on", COLORS[0]);
        // Five favourites at four per page leave one on page 2, and it is rose, the first one
        // saved, so the list is expected newest first.
        assertEquals(1, photo.viewGroup.getLastPageSize());
        assertEquals(R.drawable.star_on, star(photo));
        // A forward fling from the only picture on the last page is refused with the lastpage
        // toast.
        photo.viewGroup.onFling(null, null, -1000, 0);
        assertEquals(app().getString(R.string.lastpage), ShadowToast.getTextOfLatestToast());
        // Viewing from the favourites list adds nothing to history.
        assertTrue(app().getDb().showPhoto(4, null).isEmpty());
    }
}
