/*
 * Robolectric tests of the notice system. Each test opens MainActivity on a place through Host,
 * then drives NativeNotifications, the settings sheet, the boot receiver, the job or the alarm. It
 * then checks the notification manager, the alarm and job shadows, the stub server or the stored
 * history. Notices are recorded under ids built from a kind, the place key and sometimes a date,
 * and ids() flattens that history so order and de-duplication can be checked by position. All
 * state lives in WeatherStore's preferences, so tests rewrite keys there to move times back or
 * change a stored condition before calling check.
 */
package gr.zalratro.forecast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.ImageView;


import gr.zalratro.forecast.stub.StubServer;

import java.time.Instant;
import java.time.ZonedDateTime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
    /**
     * Rhodes as lat:lon, the form the place takes inside notice ids such as periodic63:… and
     * daily:…; alert ids instead carry coordinates rounded to two decimals.
     */
    static final String RHODES = "36.4349:28.2176";

    /**
     * Shadow of the app's AlarmManager, through which tests read, cancel and fire the daily alarm.
     */
    static ShadowAlarmManager alarms() { return shadowOf(Host.app().getSystemService(AlarmManager.class)); }

    /**
     * Joins every history entry's id with a trailing newline, newest first as stored, so indexOf
     * can compare positions and a search ending in \n matches a whole id rather than a prefix of a
     * longer one.
     */
    static String ids(JSONArray history) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < history.length(); i++) out.append(history.optJSONObject(i).optString("id")).append('\n');
        return out.toString();
    }

    @Test public void settingsSwitchNoticesAndShowTheWidgets() throws Exception {
        MainActivity activity = Host.open("Λάρισα", 39.639, 22.4191);
        activity.settings();
        for (String label : new String[]{"Άδεια ειδοποιήσεων", "Περιοδική ενημέρωση", "Μεταβολή καιρού", "Έκτακτες προειδοποιήσεις", "Live καιρός στην πάνω μπάρα", "Άδεια ώρας 21:00", "Κοινοποίηση"})
            assertNotNull(label, Host.text(Host.sheet(), label));
        // Opening the app alone schedules an alarm, and clicking the daily 21:00 row then leaves
        // none, so that row switches the alarm off.
        assertNotNull(alarms().peekNextScheduledAlarm());
        Host.click(Host.sheet(), "Αύριο · καθημερινά 21:00");
        assertNull(alarms().peekNextScheduledAlarm());
        Host.click(Host.sheet(), "Κάθε 6 ώρες");
        // Choosing 6 hours and then 30 minutes must end with 30 stored and the row relabelled to
        // match.
        Host.click(Host.sheet(), "30 λεπτά");
        assertEquals(30, WeatherStore.prefs(activity).getInt("notify_minutes63", 0));
        assertNotNull(Host.text(Host.sheet(), "Κάθε 30 λεπτά"));
        Host.click(Host.sheet(), "Widgets");
        int previews = 0;
        // Rendered widget previews are the image views holding a bitmap; the Widgets page is
        // expected to show eleven.
        for (ImageView view : Host.views(Host.sheet(), ImageView.class)) if (view.getDrawable() instanceof BitmapDrawable) previews++;
        assertEquals(11, previews);
        // The shadow is told pinning is supported, so the Προσθήκη click can end with exactly one
        // WeatherWidget id bound.
        shadowOf(activity.getSystemService(AppWidgetManager.class)).setRequestPinAppWidgetSupported(true);
        Host.click(Host.sheet(), "Προσθήκη");
        assertEquals(1, activity.getSystemService(AppWidgetManager.class).getAppWidgetIds(new android.content.ComponentName(activity, WeatherWidget.class)).length);
    }

    @Test public void checkPostsEachNoticeOnceAndItsTapOpensTheSection() throws Exception {
        // Permission is granted before opening; with it, opening already posts notification 9000,
        // the one the live switch later rewrites.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Context c = Host.open("Ρόδος", 36.4349, 28.2176);
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(manager).getNotification(9000));
        NativeNotifications.check(c, true);
        JSONArray history = NativeNotifications.history(c);
        // The daily notice id carries tomorrow's date in the notification zone, not the device
        // zone, so the expected id is built the same way.
        String tomorrow = ZonedDateTime.now(NativeNotifications.zone(c)).toLocalDate().plusDays(1).toString();
        String sent = ids(history);
        // Newest first: the alert was sent after tomorrow's notice, which came after the periodic one.
        assertTrue(sent, sent.indexOf("alert:wind:36.43:28.22:") >= 0 && sent.indexOf("alert:wind:") < sent.indexOf("daily:" + RHODES + ":" + tomorrow + "\n"));
        assertTrue(sent, sent.indexOf("daily:") < sent.indexOf("periodic63:" + RHODES + ":"));
        // The newest history entry and notification 9001 share a title, so history records what
        // was shown.
        assertEquals(history.getJSONObject(0).getString("title"), shadowOf(manager).getNotification(9001).extras.getString("android.title"));
        NativeNotifications.check(c, true);
        // A second forced check adds nothing, since every id already in the history is skipped.
        assertEquals(history.length(), NativeNotifications.history(c).length());
        // Storing a different condition for the place makes the next check see a weather change
        // and put that notice at the head of the history.
        WeatherStore.prefs(c).edit().putString("condition:" + RHODES, "Χιόνι").apply();
        NativeNotifications.check(c, false);
        assertTrue(NativeNotifications.history(c).getJSONObject(0).getString("title").startsWith("Μεταβολή καιρού · Ρόδος"));
        // The change notice, posted as 9002, opens the current section when tapped.
        Intent open = shadowOf(shadowOf(manager).getNotification(9002).contentIntent).getSavedIntent();
        assertEquals("current", open.getStringExtra("section"));
        // Ρόδος shown, the heart on Καλαμάτα: the live switch posts Καλαμάτα's stored weather.
        JSONObject kalamata = new JSONObject().put("city", "Καλαμάτα").put("lat", 37.0389).put("lon", 22.1142);
        // Kalamata's stored current weather is read first, to build the exact title and text
        // expected in the status notification.
        JSONObject stored = WeatherStore.preview(c, kalamata).getJSONObject("current");
        NotificationPlace.set(c, kalamata);
        ((MainActivity) c).settings();
        // Two clicks leave the Live switch as it was but repost 9000 for the notification place,
        // Καλαμάτα, not for the Rhodes page on screen.
        Host.click(Host.sheet(), "Live καιρός"); Host.click(Host.sheet(), "Live καιρός");
        Notification status = shadowOf(manager).getNotification(9000);
        // Title is city, a middle dot and the temperature to one decimal with a degree sign, e.g.
        // "Καλαμάτα · 18,4°".
        assertEquals("Καλαμάτα · " + WeatherStore.number(stored, "temperature", 1) + "°", status.extras.getString("android.title"));
        assertTrue(status.extras.getString("android.text").startsWith(WeatherStore.condition(stored.optInt("weatherCode", -1)) + " · "));
        WeatherStore.prefs(c).edit().putBoolean("weatherStatus", false).apply();
        NativeNotifications.weatherStatus(c, WeatherStore.read(c));
        // With weatherStatus false in the prefs, weatherStatus() removes 9000 rather than updating
        // it.
        assertNull(shadowOf(manager).getNotification(9000));
    }

    @Test public void frequencyIsClampedOldNoticeIdsExpireAndOldDataSendsNothing() throws Exception {
        Context c = Host.open("Λάρισα", 39.639, 22.4191);
        SharedPreferences prefs = WeatherStore.prefs(c);
        long now = System.currentTimeMillis();
        // A 5-minute frequency with the last periodic notice 20 minutes ago sends nothing, so 5 is
        // raised to some minimum above 20.
        prefs.edit().putInt("notify_minutes63", 5).putLong("periodic63:39.639:22.4191", now - 20 * 60_000L).apply();
        NativeNotifications.check(c, false);
        assertFalse(ids(NativeNotifications.history(c)).contains("periodic63"));
        // 500 minutes with the last notice 400 minutes ago does send, so 500 is lowered to some
        // maximum of at most 400.
        prefs.edit().putInt("notify_minutes63", 500).putLong("periodic63:39.639:22.4191", now - 400 * 60_000L).apply();
        NativeNotifications.check(c, false);
        assertTrue(ids(NativeNotifications.history(c)).contains("periodic63"));
        // One key 31 days old and one 29 days old: after send, only the older is gone, so expiry
        // falls between those ages.
        prefs.edit().putLong("notice:old", now - 31L * 24 * 3_600_000L).putLong("notice:recent", now - 29L * 24 * 3_600_000L).apply();
        NativeNotifications.send(c, "test", "Τίτλος", "Κείμενο", "current", 0);
        assertFalse(prefs.contains("notice:old"));
        assertTrue(prefs.contains("notice:recent"));
        int count = NativeNotifications.history(c).length();
        // Sending the same id "test" again leaves the history length unchanged.
        NativeNotifications.send(c, "test", "Τίτλος", "Κείμενο", "current", 0);
        assertEquals(count, NativeNotifications.history(c).length());
        // Offline over a forecast fetched 50 minutes ago: no notice comes from the old data.
        prefs.edit().putLong("at60:39.639:22.4191", now - 50 * 60_000L).putString("condition:39.639:22.4191", "Χιόνι").apply();
        Host.offline();
        NativeNotifications.check(c, false);
        assertEquals(count, NativeNotifications.history(c).length());
    }

    @Test public void theAlarmIsSetForTheNextNinePm() throws Exception {
        Context c = Host.open("Λάρισα", 39.639, 22.4191);
        long at = alarms().peekNextScheduledAlarm().getTriggerAtMs();
        ZonedDateTime local = Instant.ofEpochMilli(at).atZone(NativeNotifications.zone(c));
        assertEquals(21, local.getHour());
        assertEquals(0, local.getMinute());
        // 21:00 local, strictly in the future and at most a day away: opened at 21:30, the alarm
        // is the next day's 21:00.
        assertTrue(at > System.currentTimeMillis() && at <= System.currentTimeMillis() + 24 * 3_600_000L);
    }

    @Test public void bootJobAndAlarmRunTheBackgroundWork() throws Exception {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Context c = Host.open("Λάρισα", 39.639, 22.4191);
        JobScheduler jobs = c.getSystemService(JobScheduler.class);
        jobs.cancelAll();
        // Job and alarm are cancelled first, so whatever exists afterwards was set by the boot
        // broadcast.
        c.getSystemService(AlarmManager.class).cancel(alarms().peekNextScheduledAlarm().operation);
        new NotificationReceiver().onReceive(c, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Boot reschedules the periodic job with a 30-minute interval.
        assertEquals(30 * 60_000L, jobs.getPendingJob(NativeNotifications.JOB).getIntervalMillis());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNotNull(alarm);
        WeatherJob job = Robolectric.buildService(WeatherJob.class).create().get();
        // Parameters carry only the job id; every other argument is empty.
        job.onStartJob(new JobParameters(null, null, NativeNotifications.JOB, new PersistableBundle(), null, null, 0, false, false, false, null, null, null));
        Host.settle();
        // After the background work settles, the job must have reported itself finished and posted
        // the periodic notice.
        assertTrue(shadowOf(job).getIsJobFinished());
        assertTrue(ids(NativeNotifications.history(c)).contains("periodic63:39.639:22.4191"));
        // Firing the boot alarm posts the daily notice and leaves a new alarm scheduled for the
        // next run.
        alarms().fireAlarm(alarm);
        Host.settle();
        assertTrue(ids(NativeNotifications.history(c)).contains("daily:39.639:22.4191"));
        assertNotNull(alarms().peekNextScheduledAlarm());
    }

    @Test public void pushRegistrationReachesTheServerOnceADay() throws Exception {
        StubServer server = Host.server();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        int before = server.pushRequests;
        Context c = Host.open("Λάρισα", 39.639, 22.4191);
        SharedPreferences prefs = WeatherStore.prefs(c);
        JSONObject registration = server.registrations.get(prefs.getString("install_id", ""));
        // Opening the app sends exactly one push request, stored under this install's id with its
        // token, city and active flag.
        assertEquals(before + 1, server.pushRequests);
        assertEquals(prefs.getString("fcm_token", null), registration.getString("token"));
        assertEquals("Λάρισα", registration.getString("city"));
        assertTrue(registration.getBoolean("active"));
        // A second register() the same day sends nothing more.
        NativeNotifications.register(c); Host.settle();
        assertEquals(before + 1, server.pushRequests);
        // Changing the notification place registers again at once, now with Βόλος.
        NotificationPlace.set(c, new JSONObject().put("city", "Βόλος").put("lat", 39.3621).put("lon", 22.9425)); Host.settle();
        assertEquals(before + 2, server.pushRequests);
        assertEquals("Βόλος", server.registrations.get(prefs.getString("install_id", "")).getString("city"));
    }
}
