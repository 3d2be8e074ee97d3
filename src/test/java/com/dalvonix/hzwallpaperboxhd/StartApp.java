/*
 * Copies the sample picture library into target/wallpapers, serves it with WallpaperServer set as
 * the HTTP proxy, then builds WallpapersBoxActivity through Robolectric's full lifecycle. The test
 * waits until the four views tagged "1_0_on" to "1_3_on" exist, prints the page button label and
 * each slot's state, and saves a PNG of the whole window to target/start.png.
 */
package com.dalvonix.hzwallpaperboxhd;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.WallpaperServer;

/**
 * Starts the app as a user would: the stand-in service on the sample library, then the launcher
 * screen until its first page of thumbnails shows. Run with: mvn -B test -Dtest=StartApp
 */
public class StartApp extends HostTestBase {

    @Test
    public void start() throws Exception {
        Path library = new File("target/wallpapers").toPath();
        // Files.walk lists a directory before anything inside it, so createDirectories always runs
        // before a file is copied there. REPLACE_EXISTING lets a rerun overwrite copies left by an
        // earlier run.
        try (Stream<Path> files = Files.walk(new File("stubs/wallpapers").toPath())) {
            for (Path source : (Iterable<Path>) files::iterator) {
                Path target = library.resolve(new File("stubs/wallpapers").toPath().relativize(source));
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        server = new WallpaperServer(library.toFile());
        System.setProperty("http.proxyHost", "127.0.0.1");
        // server.start() binds a free loopback port and returns it. Setting it as the proxy sends
        // the app's plain-HTTP requests that honour these properties to the server, whatever host
        // their URLs name.
        System.setProperty("http.proxyPort", String.valueOf(server.start()));
        WallpapersBoxActivity activity = Robolectric.buildActivity(WallpapersBoxActivity.class).setup().get();
        for (int slot = 0; slot < 4; slot++) {
            String tag = "1_" + slot + "_on";
            idleUntil("thumbnail " + slot, () -> activity.viewGroup.findViewWithTag(tag) != null);
        }
        // Runs queued main-looper work for one more simulated second, so the output below reflects
        // settled views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("Page: " + ((Button) activity.findViewById(R.id.btn_page)).getText());
        for (int slot = 0; slot < 4; slot++) {
            System.out.println("Slot " + slot + ": " + (activity.viewGroup.findViewWithTag("1_" + slot + "_on") != null
                    ? "thumbnail shown" : "loading"));
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap is sized from the decor view's laid-out size, and draw paints the whole
        // window into it.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
