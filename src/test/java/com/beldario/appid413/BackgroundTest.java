/*
 * Robolectric tests for the app's background work: the daily alarm the splash sets and
 * AlarmReceiver renews, the update check in NewMapOrDbService that posts a notification, the
 * downloads of ConfigService, BinderService and DownloadPicsService, and a broadcast that clears
 * the tracker preference. A MockWebServer on loopback port 80 stands in for the backend. Its
 * dispatcher answers the menu request with the `menu` field and echoes every other path as the
 * body, so a test can read the URL a download used from the file it wrote. IntentServices are
 * driven on the test thread through `run`. Time zone and locale changed by a test are put back in
 * `restore`.
 */
package com.beldario.appid413;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.beldario.appid413.activities.SplashActivity;
import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.notifications.AlarmHelper;
import com.beldario.appid413.notifications.AlarmReceiver;
import com.beldario.appid413.notifications.NewMapOrDbService;
import com.beldario.appid413.preferences.SettingsActivity;
import com.beldario.appid413.services.BinderService;
import com.beldario.appid413.services.ConfigService;
import com.beldario.appid413.services.DownloadPicsService;
import com.beldario.appid413.start.AssetJsonLoader;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The daily alarm, the update notice, the background downloads and the tracker stop receiver. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private final Application app = (Application) TestData.app();
    private final MyPreferencesManager prefs = new MyPreferencesManager(app);
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Captured when the test instance is built, before any test body runs, so restore can undo
     * what today() and Locale.setDefault change.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();
    /**
     * Stays null in tests that need no backend; restore shuts it down only when one was started.
     */
    private MockWebServer server;
    /** The main-menu JSON the backend answers. */
    private String menu = "{}";

    @Before
    public void device() {
        TestData.grantAndMakeRoom();
    }

    @After
    public void restore() throws Exception {
        // The default time zone and locale are JVM-wide static state, so leaving them changed
        // would shift the dates and language seen by later tests in the same JVM.
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
        // Shutting down frees port 80, which the next test's server binds again.
        if (server != null) server.shutdown();
    }

    /** The backend: the menu JSON, any other URL answers its own path. */
    private void startBackend() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // The dispatcher reads `menu` on each request, so a test may change it before or
                // after startBackend. Echoing the path makes a downloaded file hold its own URL,
                // e.g. "/api/GetDetailsJ?appId=413&v=2" for the config file.
                return new MockResponse().setBody(path.startsWith("/api.php?action=getMainMenuV2") ? menu : path);
            }
        });
        // A fixed port, so only one server can be up at a time.
        server.start(InetAddress.getLoopbackAddress(), 80);
    }

    /** Runs an IntentService for one start as the system would, on this thread. */
    static void run(Class<? extends IntentService> type, Intent intent) throws Exception {
        // create() runs only onCreate. The intent is then handled directly instead of on the
        // service's worker thread.
        IntentService service = Robolectric.buildService(type, intent).create().get();
        // onHandleIntent is protected, so it is looked up on IntentService and called by
        // reflection. The call dispatches to the subclass's override. An exception from the
        // service arrives wrapped in InvocationTargetException and fails the test.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
    }

    /**
     * Polls up to 100 times at 50 ms (about five seconds) until every file has a nonzero length;
     * length() is 0 for a missing file. Returns false on timeout so the caller's assertTrue fails.
     * With no files, allMatch is true at once.
     */
    private static boolean waitFor(File... files) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (Arrays.stream(files).allMatch(f -> f.length() > 0)) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Moves this device's clock zone so that today is the given weekday. */
    private static void today(int weekday) {
        // Days to move ahead, in 0..6; the +7 keeps the left operand non-negative, since Java's %
        // keeps the sign. Example: UTC is Friday (6) and Monday (2) is wanted: (2 - 6 + 7) % 7 =
        // 3.
        int days = (weekday - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_WEEK) + 7) % 7;
        // The raw offset is in milliseconds; six days, the largest case, is 518400000 and still
        // fits in an int. Only code that reads the default zone after this call sees the new day.
        TimeZone.setDefault(new SimpleTimeZone(days * 24 * 3600 * 1000, "day" + weekday));
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Each getNextStartedService call removes one intent, so the list holds services in start
        // order, and a later call sees only services started since.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) names.add(i.getComponent().getClassName());
        return names;
    }

    /** The state a first run leaves: the map, and the asset JSON's values (map name, dates). */
    private void firstRunDone() throws Exception {
        TestData.installMap();
        AssetJsonLoader loader = new AssetJsonLoader(app, prefs, "413");
        // loadFromAssets returns Object, hence the cast. The saved values are what the update
        // check compares the backend's dates against in the tests below.
        loader.saveJsonObject((JSONObject) loader.loadFromAssets());
    }

    @Test
    public void firstLaunchSetsTheDailyAlarm() throws Exception {
        // Taken before the splash starts, so the trigger time must fall after it.
        long now = System.currentTimeMillis();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Idles the main looper and sleeps between checks until an alarm appears, for up to about
        // five seconds.
        for (int i = 0; i < 100 && shadowOf(alarms).peekNextScheduledAlarm() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Removes the alarm from the shadow's list as it is read.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // The window runs from now to now plus 48 hours. The L suffix makes the sum a long, since
        // `now` is near the top of the long range.
        assertTrue("tomorrow", alarm.triggerAtTime > now && alarm.triggerAtTime < now + 2 * 24 * 3600 * 1000L);
        // The hour is read in the default zone, between 14 and 17 inclusive.
        assertTrue("in the afternoon", at.get(Calendar.HOUR_OF_DAY) >= 14 && at.get(Calendar.HOUR_OF_DAY) <= 17);
        Intent fires = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmHelper.alarmAction, fires.getAction());
        assertEquals(AlarmReceiver.class.getName(), fires.getComponent().getClassName());
        // The same launch also starts ConfigService.
        assertTrue(startedServices().contains(ConfigService.class.getName()));
    }

    @Test
    public void alarmReschedulesAndStartsUpdateServicesOnTheLanguagesDay() throws Exception {
        // Under the test's default locale, Monday is the day the comment below gives for English.
        today(Calendar.MONDAY);
        new AlarmHelper(app).scheduleNextDayTask();
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly these two, in this order. The assertion on the next line shows the receiver
        // leaves exactly one alarm pending after firing.
        assertEquals(Arrays.asList(NewMapOrDbService.class.getName(), ConfigService.class.getName()), startedServices());
        assertEquals("rescheduled", 1, shadowOf(alarms).getScheduledAlarms().size());

        // English starts them on Mondays only; Russian on Tuesdays
        Locale.setDefault(new Locale("ru"));
        // A boot broadcast to the receiver, on a Monday under Russian, must start nothing but
        // still leave one alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, startedServices().size());
        assertEquals("rescheduled after boot", 1, shadowOf(alarms).getScheduledAlarms().size());
        today(Calendar.TUESDAY);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // Under Russian on a Tuesday, firing the alarm starts the two services again.
        assertEquals(2, startedServices().size());
    }

    @Test
    public void newerMapPostsNoticeThatOpensSettings() throws Exception {
        firstRunDone();
        // A map build date larger than the one firstRunDone saved.
        menu = "{\"map_build_date\":1800000000}";
        startBackend();
        run(NewMapOrDbService.class, new Intent(app, NewMapOrDbService.class));
        // The update notice is posted under id 1.
        Notification notice = shadowOf(notices).getNotification(1);
        assertEquals(app.getString(R.string.new_offline_map_is_available), notice.extras.getString(Notification.EXTRA_TITLE));
        Intent opens = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(SettingsActivity.class.getName(), opens.getComponent().getClassName());
        // Settings is told it was opened from the service.
        assertTrue(opens.getBooleanExtra("is_from_service", false));
    }

    @Test
    public void updateNoticeOnlyForNewerMapOrDatabase() throws Exception {
        firstRunDone();
        startBackend();
        // The same dates as the asset JSON saved by firstRunDone, so there is nothing to announce.
        menu = "{\"map_build_date\":1704067200,\"db_build_date\":1704067200}";
        run(NewMapOrDbService.class, new Intent(app, NewMapOrDbService.class));
        assertNull("same dates", shadowOf(notices).getNotification(1));

        menu = "{\"db_build_date\":1710000000}";
        // The extra set to false suppresses the notice even though the database date is newer;
        // without the extra, the next run posts it.
        run(NewMapOrDbService.class, new Intent(app, NewMapOrDbService.class).putExtra("show_notifications", false));
        assertNull("the splash's silent check", shadowOf(notices).getNotification(1));
        run(NewMapOrDbService.class, new Intent(app, NewMapOrDbService.class));
        assertEquals(app.getString(R.string.new_version_db_is_available),
                shadowOf(notices).getNotification(1).extras.getString(Notification.EXTRA_TITLE));

        // Clears the earlier notice, so a null afterwards means no new one was posted.
        notices.cancelAll();
        int served = server.getRequestCount();
        // With no active network, the request count must not change, which proves the service
        // returns before fetching.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        run(NewMapOrDbService.class, new Intent(app, NewMapOrDbService.class));
        assertEquals("offline, nothing is fetched", served, server.getRequestCount());
        assertNull("offline, no notice", shadowOf(notices).getNotification(1));
    }

    @Test
    public void backgroundDownloadsLandWhereTheAppReadsThem() throws Exception {
        startBackend();
        run(ConfigService.class, new Intent(app, ConfigService.class));
        File config = new File(app.getFilesDir(), "config2_413.json");
        assertTrue(waitFor(config));
        assertEquals("/api/GetDetailsJ?appId=413&v=2", FileUtils.readFileToString(config, "UTF-8"));
        // Deleted so that the wait below proves BinderService writes the config file again too.
        config.delete();

        run(BinderService.class, new Intent(app, BinderService.class));
        File relations = new File(app.getFilesDir(), "relations.json");
        File relations2 = new File(app.getFilesDir(), "relations2.json");
        assertTrue(waitFor(relations, relations2, config));
        assertEquals("/appsRelations/api/getList/module/35561/v/1/?lang=en", FileUtils.readFileToString(relations, "UTF-8"));
        assertEquals("/api.php?action=getRelation&relationVersion=3&lang=en", FileUtils.readFileToString(relations2, "UTF-8"));

        run(DownloadPicsService.class, new Intent(app, DownloadPicsService.class)
                .putStringArrayListExtra("server_ids", new ArrayList<>(Arrays.asList("101", "102"))));
        File pics = new File(TestData.mobotexFolder(), "pics/413");
        assertEquals("/files/jsonsGuidePreview/413/pics/101/204x204.jpg", FileUtils.readFileToString(new File(pics, "101.jpg"), "UTF-8"));
        assertTrue(new File(pics, "102.jpg").exists());
        // A .nomedia marker is also written into the pictures folder.
        assertTrue(new File(pics, ".nomedia").exists());
    }

    @Test
    public void backgroundDownloadFailuresLeaveNoPartFileAndSaySo() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // A 100000-character body, since new char[] is filled with '\0' and each one is
                // replaced by 'x'. The connection is cut partway through the body, so the picture
                // download fails.
                return new MockResponse().setBody(new String(new char[100000]).replace('\0', 'x'))
                        .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 80);
        run(DownloadPicsService.class, new Intent(app, DownloadPicsService.class)
                .putStringArrayListExtra("server_ids", new ArrayList<>(Arrays.asList("101"))));
        assertFalse(new File(TestData.mobotexFolder(), "pics/413/101.jpg").exists());

        // Swapped while the server runs; every later request gets "{}".
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{}");
            }
        });
        // A directory at the file's path makes writing relations.json fail, which BinderService
        // reports with a toast.
        new File(app.getFilesDir(), "relations.json").mkdirs();
        run(BinderService.class, new Intent(app, BinderService.class));
        // Sleeps, then idles the main looper each round until a toast appears, for up to about
        // five seconds.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Can't write to files directory", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backgroundDownloadsWithoutBackendWriteNothing() throws Exception {
        // No server is started here, so nothing listens on port 80 and every request fails.
        run(ConfigService.class, new Intent(app, ConfigService.class));
        run(BinderService.class, new Intent(app, BinderService.class));
        run(DownloadPicsService.class, new Intent(app, DownloadPicsService.class)
                .putStringArrayListExtra("server_ids", new ArrayList<>(Arrays.asList("101"))));
        // Checking that a file is absent can't be polled, so a fixed second is given for any late
        // write.
        Thread.sleep(1000);
        assertFalse(new File(app.getFilesDir(), "config2_413.json").exists());
        assertFalse(new File(app.getFilesDir(), "relations.json").exists());
        assertFalse(new File(TestData.mobotexFolder(), "pics/413/101.jpg").exists());
    }

    @Test
    public void trackerStopTurnsTheTrackerOff() {
        // Written through MyPreferencesManager but read below from the default SharedPreferences.
        // The assertions hold only if both are one store.
        prefs.saveBooleanPreferences("tracker_enabled", true);
        app.sendBroadcast(new Intent("other"));
        shadowOf(Looper.getMainLooper()).idle();
        // The default is the opposite of the expected value, so only a stored value passes: an
        // unrelated action leaves true in place.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("tracker_enabled", false));
        app.sendBroadcast(new Intent("stop"));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the "stop" action stores false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("tracker_enabled", true));
    }
}
