package com.dalvonix.hzwallpaperboxhd;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.WallpaperServer;

/**
 * Starts the stand-in service on a picture library the test makes, points the proxy at it, and
 * idles the main looper while the app's background work runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class HostTestBase {
    /** Picture i of a library is filled with COLORS[i]. */
    static final int[] COLORS = {0xFFE53935, 0xFF43A047, 0xFF1E88E5, 0xFFFDD835, 0xFF8E24AA, 0xFF00ACC1,
            0xFFFF7043, 0xFF6D4C41, 0xFF546E7A, 0xFFC0CA33};

    /**
     * Everything written to this folder, library included, is removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Stays null in tests that never call serve; stopService relies on that.
     */
    WallpaperServer server;
    File library;

    /**
     * Robolectric's native graphics set themselves up lazily on first use; first used from the
     * app's ten loader threads at once, that set-up can deadlock the JVM. A device has them ready
     * before the app starts, so they are readied here on the main thread.
     */
    @Before
    public void readyNativeGraphics() throws Exception {
        File png = tmp.newFile("ready.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Reading a pixel makes the decode go all the way through native code before any loader
        // thread does.
        BitmapFactory.decodeFile(png.getAbsolutePath()).getPixel(0, 0);
    }

    DalvonixApp app() {
        return (DalvonixApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Makes a library of "Section/Category/name.png" pictures, each newer than the one before, with
     * the given recommendation alert time, and serves it.
     */
    void serve(int alertTime, String... pictures) throws Exception {
        library = tmp.newFolder("library");
        for (int i = 0; i < pictures.length; i++) {
            File file = new File(library, pictures[i]);
            file.getParentFile().mkdirs();
            // 640 by 480 is the full size; PhotoTest reads the width 640 back from the set
            // wallpaper.
            BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            // Every entry in COLORS is opaque, so the pixel read back from the app matches
            // COLORS[i] exactly.
            g.setColor(new Color(COLORS[i], true));
            g.fillRect(0, 0, 640, 480);
            g.dispose();
            ImageIO.write(image, "png", file);
            // Picture i gets the time 1_600_000_000_000 + i * 1000. Picture 8 is therefore the
            // newest, and "newest first" order depends on these steps.
            file.setLastModified(1_600_000_000_000L + i * 1000L);
        }
        // The icon path puts "/s48-c/" before the first picture's file name, so
        // "Nature/Flowers/rose.png" becomes "Nature/Flowers/s48-c/rose.png". The tests compare the
        // share texts "Share title" and "Share text".
        Files.write(new File(library, "setting.json").toPath(), ("{\"recommend_app\":\"com.example.clock\","
                + "\"recommend_app_version\":\"1.0\",\"recommend_app_icon\":\"http://img.ggpht.example/"
                + pictures[0].replace("/" + new File(pictures[0]).getName(), "/s48-c/" + new File(pictures[0]).getName())
                + "\",\"recommend_app_title\":{\"en\":\"Clock\",\"cn\":\"时钟\"},"
                + "\"recommend_app_description\":{\"en\":\"A clock\",\"cn\":\"一个时钟\"},\"share_app\":\"app\","
                + "\"share_app_title\":{\"en\":\"Share title\",\"cn\":\"分享\"},"
                + "\"share_app_description\":{\"en\":\"Share text\",\"cn\":\"分享文字\"},"
                + "\"share_picture_title\":{\"en\":\"Picture title\",\"cn\":\"图片\"},"
                + "\"share_picture_description\":{\"en\":\"Picture text\",\"cn\":\"图片文字\"},"
                + "\"recomment_alert_time\":" + alertTime + "}").getBytes(StandardCharsets.UTF_8));
        server = new WallpaperServer(library);
        // The JDK's HTTP connections go through this proxy, so every http host the app asks for
        // reaches the local server. start() returns the port it listens on.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.start()));
    }

    /** Idles the main looper, its clock moving on, until the condition holds; fails after 20 s. */
    static void idleUntil(String what, BooleanSupplier condition) {
        // Wall-clock limit, separate from the looper clock, which idleFor moves on much faster.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Moving the looper clock on by 100 ms runs delayed posts. The short real sleep gives
            // background threads time to finish network and decode work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs what the finished work posted, so the views are up to date when the caller checks
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Nine pictures in three categories; picture i has COLORS[i], and the last is the newest. */
    void serveNine() throws Exception {
        serve(0, "Nature/Flowers/rose.png", "Nature/Flowers/tulip.png", "Nature/Sea/lagoon.png",
                "Nature/Sea/reef.png", "City/Night/neon.png", "City/Night/lamps.png", "Nature/Flowers/lily.png",
                "Nature/Sea/foam.png", "City/Night/dark.png");
    }

    /** Launches the main screen and idles until page 1 shows its first thumbnail. */
    WallpapersBoxActivity launch() {
        WallpapersBoxActivity activity = Robolectric.buildActivity(WallpapersBoxActivity.class).setup().get();
        // Tags read "<page>_<slot>_on"; "1_0_on" is the first slot of page 1 once its picture is
        // in place.
        idleUntil("page 1", () -> activity.viewGroup.findViewWithTag("1_0_on") != null);
        return activity;
    }

    /** Idles until the view tagged tag shows a picture of the given colour. */
    static void idleUntilShown(View root, String tag, int color) {
        idleUntil(tag + " in its colour", () -> root.findViewWithTag(tag) != null && colorOf(root, tag) == color);
    }

    /** The colour in the middle of the picture that the view tagged tag shows. */
    static int colorOf(View root, String tag) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) root.findViewWithTag(tag)).getDrawable()).getBitmap();
        // The centre pixel is read so a frame or background at the edges cannot change the result.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @After
    public void stopService() {
        if (server != null) {
            server.stop();
        }
        // Cleared even when no server ran, so a later test never aims at a port that has closed.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Closed here because the next test starts a new application with a new database.
        app().getDb().dbHelper.close();
        // Statics live as long as the process; each test starts a new application.
        DalvonixApp.CATEGORY_TAG.clear();
        DalvonixApp.CATEGORY_CHILD.clear();
        DalvonixApp.cache.clear();
        DalvonixApp.pageCache.clear();
        DalvonixApp.runUrls.clear();
    }
}
