package com.dalvonix.hzwallpaperboxhd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.hzwallpaperboxhd.data.DataCenter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UploadTest extends HostTestBase {

    /** Presses a dialog button; its handler runs on the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Without this idle the button's handler has not yet run when press returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    UploadActivity openFromMain() throws Exception {
        // Four categories in two sections, one picture each; openFromMain waits for these four
        // tags.
        serve(0, "A/One/a.png", "A/Two/b.png", "B/Three/c.png", "B/Four/d.png");
        WallpapersBoxActivity main = launch();
        main.findViewById(R.id.btn_upload).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.upload_licensed), shadowOf(prompt).getMessage().toString());
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        idleUntil("the tags and covers", () -> upload.tags.size() == 4 && upload.tags.get(3).getBitmap() != null);
        return upload;
    }

    /** Answers the gallery request that the screen has open with a picture of that size. */
    Intent pick(UploadActivity upload, int width, int height) throws Exception {
        // This takes the pending request off the queue, so each pick needs a new gallery request.
        ShadowActivity.IntentForResult request = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        File file = tmp.newFile();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        Intent data = new Intent().setData(Uri.fromFile(file));
        shadowOf(upload).receiveResult(request.intent, Activity.RESULT_OK, data);
        return request.intent;
    }

    @Test
    public void aPickedPictureGoesToTheChosenCategories() throws Exception {
        UploadActivity upload = openFromMain();
        pick(upload, 1024, 768);
        assertNotNull(((ImageView) upload.findViewById(R.id.img1)).getDrawable());

        upload.findViewById(R.id.upload_tags).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Tags come in the service's order One, Two, Four, Three; the fourth tick is refused, and
        // ticking One again unticks it, leaving Two and Four.
        for (int i = 0; i < 4; i++) {
            shadowOf(chooser).clickOnItem(i);
        }
        assertEquals(app().getString(R.string.tags_choose_more), ShadowToast.getTextOfLatestToast());
        shadowOf(chooser).clickOnItem(0);
        press(chooser, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Two,Four,", ((TextView) upload.findViewById(R.id.upload_tags)).getText().toString());

        ((AutoCompleteTextView) upload.findViewById(R.id.email)).setText("me@example.org");
        upload.findViewById(R.id.upload_pic).performClick();
        idleUntil("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != chooser
                && ShadowAlertDialog.getLatestAlertDialog() != upload.uploadDialog);
        String answer = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(answer, answer.contains("Two, Four"));
        // LATEST puts the newest file first, so the upload heads both chosen categories.
        assertTrue(DataCenter.GetImageList("http://wallpapers.example/B/Four_LATEST/page_1").get(0).fullpic.contains("upload_"));
        assertTrue(DataCenter.GetImageList("http://wallpapers.example/A/Two_LATEST/page_1").get(0).fullpic.contains("upload_"));
        assertEquals("me@example.org", DalvonixApp.upload_users[0]);
        UploadActivity next = Robolectric.buildActivity(UploadActivity.class).setup().get();
        assertEquals("me@example.org", ((AutoCompleteTextView) next.findViewById(R.id.email)).getAdapter().getItem(0));
    }

    @Test
    public void uploadStopsAtTheFirstMissingPart() throws Exception {
        UploadActivity upload = openFromMain();
        // Drops the gallery request opened on start, so the one checked last comes from the upload
        // button.
        shadowOf(upload).getNextStartedActivityForResult();
        upload.findViewById(R.id.upload_pic).performClick();
        // The checks run in this order: an empty address, then the tags, then the address format.
        assertEquals(app().getString(R.string.email_error), ShadowToast.getTextOfLatestToast());
        ((AutoCompleteTextView) upload.findViewById(R.id.email)).setText("not-an-address");
        upload.findViewById(R.id.upload_pic).performClick();
        assertEquals(app().getString(R.string.tags_error), ShadowToast.getTextOfLatestToast());
        upload.tag_text = "A/One;";
        upload.findViewById(R.id.upload_pic).performClick();
        assertEquals(app().getString(R.string.email_error), ShadowToast.getTextOfLatestToast());
        ((AutoCompleteTextView) upload.findViewById(R.id.email)).setText("me@example.org");
        // With everything but a picture, the button asks for one and starts no upload.
        upload.findViewById(R.id.upload_pic).performClick();
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(upload).getNextStartedActivityForResult().intent.getAction());
        assertNull(upload.uploadDialog);
    }

    @Test
    public void picturesTooSmallOrOfAnotherRatioAreRefused() throws Exception {
        UploadActivity upload = openFromMain();
        // 1024x768 passes and 320x240, of the same 4:3 ratio, is refused, so size alone refuses
        // it; 1000x480 is refused for its ratio.
        pick(upload, 320, 240);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.pic_size_error), shadowOf(refused).getMessage().toString());
        press(refused, DialogInterface.BUTTON_NEGATIVE);
        // The same refusal dialog is shown again, so the earlier reference stays valid.
        pick(upload, 1000, 480);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(upload.bm);
        press(refused, DialogInterface.BUTTON_NEGATIVE);
        pick(upload, 480, 720);
        assertNotNull(upload.bm);
        upload.findViewById(R.id.dirctory).performClick();
        Intent request = shadowOf(upload).getNextStartedActivityForResult().intent;
        // An empty file is no picture and brings back the refusal; its positive button closes the
        // screen.
        shadowOf(upload).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(tmp.newFile())));
        assertTrue(refused.isShowing());
        press(refused, DialogInterface.BUTTON_POSITIVE);
        assertTrue(upload.isFinishing());
    }

    @Test
    public void theTagListChangesOnlyOnTheMainThread() throws Exception {
        serve(0, "A/One/a.png", "A/Two/b.png");
        UploadActivity upload;
        // handle is synchronized on the server, so holding its lock holds back every answer.
        synchronized (server) { // the service answers once the screen is up
            upload = Robolectric.buildActivity(UploadActivity.class).setup().get();
        }
        // Real time, not looper time, up to 20 seconds, until both cate_ files are written.
        long end = System.currentTimeMillis() + 20_000;
        while (Arrays.stream(app().fileList()).filter(name -> name.startsWith("cate_")).count() < 2
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The list is still empty because the main looper has not run since.
        assertTrue(upload.tags.isEmpty());
        idleUntil("the tags", () -> upload.tags.size() == 2);
    }

    @Test
    public void rememberedAddressesKeepTheirOrder() {
        DalvonixApp app = app();
        app.loadUser();
        // Most recent first, duplicates moved: a gives [a], b [b, a], a again [a, b]; c then gives
        // [c, a, b], and removing index 1 leaves [c, b].
        app.updateUser("a@example.org");
        app.updateUser("b@example.org");
        app.updateUser("a@example.org");
        app.loadUser();
        assertArrayEquals(new String[] {"a@example.org", "b@example.org"}, DalvonixApp.upload_users);
        app.updateUser("c@example.org");
        app.removeUser(1);
        app.loadUser();
        assertArrayEquals(new String[] {"c@example.org", "b@example.org"}, DalvonixApp.upload_users);
    }
}
