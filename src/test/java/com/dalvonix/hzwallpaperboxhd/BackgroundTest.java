/*
 * Robolectric tests of the app's work outside its browsing screens: the recommendation
 * notification and alert screen, the settings file, batched posting of operation logs, cache
 * cleanup and the sync service. Each test sets up served data or files and drives a receiver,
 * timer or service by hand. It then checks notifications, started intents, toasts, files or the
 * database. Locale changes are undone in a finally block so later checks read the English
 * settings.
 */
package com.dalvonix.hzwallpaperboxhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.dalvonix.hzwallpaperboxhd.receiver.AlertReceiver;
import com.dalvonix.hzwallpaperboxhd.service.AutoSynService;
import com.dalvonix.lib.DalvonixProp;
import com.dalvonix.lib.DalvonixUtils;
import com.dalvonix.lib.task.RecommendTask;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class BackgroundTest extends HostTestBase {

    /**
     * The app's notification service, whose shadow finds notifications by the id they were posted
     * with.
     */
    NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void recommendationNotifiesAfterItsTimeWithTheStoreLink() throws Exception {
        serve(1, "Nature/Sea/lagoon.png", "City/Night/neon.png");
        launch();
        // The notification is looked up by the layout id it is posted under and appears only some
        // time after launch, so the test polls until it exists.
        idleUntil("the notification", () -> shadowOf(notifications()).getNotification(R.layout.lib_notification) != null);
        assertEquals("Clock", app().getProp().getRecommend_app_title());
        Notification notification = shadowOf(notifications()).getNotification(R.layout.lib_notification);
        assertEquals(R.layout.lib_notification, notification.contentView.getLayoutId());
        Intent store = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The referrer values are URL-encoded inside the store link, so the expected data string
        // includes the escaped separators.
        assertEquals("http://market.android.com/details?id=com.example.clock&referrer=utm_source%3DWallpapersBox"
                + "%26utm_medium%3Dalertview%26utm_campaign%3Drecommendapp", store.getDataString());
    }

    @Test
    public void noNotificationWhenInstalledOrWithoutSettings() throws Exception {
        serve(1, "Nature/Sea/lagoon.png");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.clock";
        // With the recommended package installed, the app logs that fact under the dalvonix tag
        // and posts no notification.
        shadowOf(app().getPackageManager()).installPackage(installed);
        launch();
        idleUntil("the installed check", () -> ShadowLog.getLogsForTag("dalvonix").stream()
                .anyMatch(log -> log.msg.equals("i:Alert already install")));
        assertNull(shadowOf(notifications()).getNotification(R.layout.lib_notification));

        // Without the settings file, loadAppProp has nothing to read and gives null.
        new File(library, "setting.json").delete();
        assertNull(new RecommendTask(app()).loadAppProp());
    }

    @Test
    public void settingsPickTheirLanguageAndRefuseAPartialFile() throws Exception {
        serve(0, "Nature/Sea/lagoon.png");
        // The default locale picks which language's texts loadAppProp returns. It is reset in
        // finally so that a failure here cannot leave later checks reading Chinese.
        Locale.setDefault(Locale.CHINA);
        try {
            assertEquals("时钟", new RecommendTask(app()).loadAppProp().getRecommend_app_title());
        } finally {
            Locale.setDefault(Locale.US);
        }
        DalvonixProp english = new RecommendTask(app()).loadAppProp();
        assertEquals("Picture title", english.getShare_picture_title());
        assertEquals(0, english.getRecoment_alert_time());
        File setting = new File(library, "setting.json");
        // Removing one key from the stored settings makes the whole file rejected rather than read
        // in part.
        Files.write(setting.toPath(), new String(Files.readAllBytes(setting.toPath()), "UTF-8")
                .replace("\"share_app\":\"app\",", "").getBytes("UTF-8"));
        assertNull(new RecommendTask(app()).loadAppProp());
    }

    @Test
    public void alertScreenOpensFromTheBroadcastAndLeadsToTheStore() throws Exception {
        serve(0, "Nature/Sea/lagoon.png");
        String icon = "http://img.ggpht.example/Nature/Sea/s48-c/lagoon.png";
        // The icon is put in the category cache before the broadcast that names it.
        assertNotNull(DalvonixUtils.cacheCategoryImage(app(), icon));
        Intent broadcast = new Intent().putExtra("app", "com.example.clock").putExtra("app_version", "2")
                .putExtra("app_icon", icon).putExtra("title", "Clock").putExtra("description", "A clock");
        new AlertReceiver().onReceive(app(), broadcast);
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), open.getComponent().getClassName());
        AlertActivity alert = Robolectric.buildActivity(AlertActivity.class, open).setup().get();
        assertEquals("Clock", ((TextView) alert.findViewById(R.id.title)).getText().toString());
        assertEquals("A clock", ((TextView) alert.findViewById(R.id.message)).getText().toString());
        // OK opens the store link for the package and closes the alert; cancel on a second
        // instance closes it without starting anything.
        alert.findViewById(R.id.btn_ok).performClick();
        assertTrue(shadowOf(alert).getNextStartedActivity().getDataString()
                .startsWith("http://market.android.com/details?id=com.example.clock&referrer="));
        assertTrue(alert.isFinishing());

        AlertActivity other = Robolectric.buildActivity(AlertActivity.class, open).setup().get();
        other.findViewById(R.id.btn_cancel).performClick();
        assertTrue(other.isFinishing());
        assertNull(shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void logsGoOutInBatchesOfThirtyAndStayWhenThePostFails() throws Exception {
        serveNine();
        WallpapersBoxActivity main = launch();
        // 29 logs stay below the batch of 30, so the timer posts nothing and no log file appears.
        for (int i = 0; i < 29; i++) {
            app().getDb().saveOperationLog(DalvonixApp.VIEW_PICTURE, "http://img.ggpht.example/p" + i);
        }
        main.new SendOperateLogTimer().run();
        File log = new File(library, "operation.log");
        assertTrue(!log.exists());
        // Two more make 31. One batch of 30 goes out oldest first, the ViewPicture lines and then
        // the ViewCategory one, and only the favorite log stays stored.
        app().getDb().saveOperationLog(DalvonixApp.VIEW_CATEGORY, "http://wallpapers.example/City/Night");
        app().getDb().saveOperationLog(DalvonixApp.FAV_PICTURE, "http://img.ggpht.example/last");
        main.new SendOperateLogTimer().run();
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(30, lines.size());
        assertTrue(lines.get(0).startsWith("ViewPicture\t"));
        assertTrue(lines.get(29).startsWith("ViewCategory\t"));
        assertEquals(1, app().getDb().showOperateLog().size());
        assertEquals("2", DalvonixUtils.httpGetString("http://stats.example/status.php"));

        // The 1 kept log plus 29 new ones makes 30 again, but with the server stopped the post
        // fails and all 30 stay in the database.
        for (int i = 0; i < 29; i++) {
            app().getDb().saveOperationLog(DalvonixApp.SET_PICTURE, "http://img.ggpht.example/q" + i);
        }
        server.stop();
        main.new SendOperateLogTimer().run();
        assertEquals(30, app().getDb().showOperateLog().size());
    }

    @Test
    public void cacheCleanupKeepsTenPicturesAndAlwaysTheCategoryCovers() throws Exception {
        // offline, so that no picture arrives in the cache meanwhile
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WallpapersBoxActivity main = Robolectric.buildActivity(WallpapersBoxActivity.class).setup().get();
        // One cover file under the cate_ prefix and ten pictures make 11 files, which the cleanup
        // leaves alone.
        app().openFileOutput("cate_cover", 0).close();
        for (int i = 0; i < 10; i++) {
            app().openFileOutput("picture" + i, 0).close();
        }
        main.new CacheFileMonitorTimer().run();
        assertEquals(11, app().fileList().length);
        app().openFileOutput("picture10", 0).close();
        // An eleventh picture goes past the limit of ten; then every picture is removed while the
        // cate_ cover stays.
        main.new CacheFileMonitorTimer().run();
        assertEquals("cate_cover", String.join(",", app().fileList()));
    }

    @Test
    public void syncServiceRunsAsCodedThroughItsLife() {
        ServiceController<AutoSynService> controller = Robolectric.buildService(AutoSynService.class).create();
        // Each step of the service's life shows its own toast, and these texts are checked exactly
        // as the service writes them.
        assertEquals("onCreate", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(app()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size());
        assertNotNull(controller.get().onBind(new Intent()));
        assertEquals("obBind", ShadowToast.getTextOfLatestToast());
        // On the connectivity broadcast the service's receiver unregisters itself, so the list of
        // receivers for that action ends up empty.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil("the receiver gone", () -> shadowOf(app())
                .getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
        controller.destroy();
        assertEquals("onDestroy", ShadowToast.getTextOfLatestToast());
    }
}
