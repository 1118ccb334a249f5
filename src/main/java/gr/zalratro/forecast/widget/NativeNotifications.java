/*
 * Sets up and sends the app's local weather notifications and keeps the push registration in step
 * with the chosen notification place. setup creates the two channels and calls schedule, which
 * keeps a 30-minute WeatherJob and a daily 21:00 alarm. Each background run is expected to call
 * check, which refreshes the ongoing status notification (id 9000) and passes periodic, next-day,
 * condition-change and alert notices to send. send deduplicates by key through "notice:"
 * preferences, keeps a history list of up to 50 entries, and posts to id 9001 or 9002. register
 * and syncToken get the messaging token and post it with the place to a remote endpoint on
 * WeatherStore.EXEC.
 */
package gr.zalratro.forecast.widget;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native Android weather notifications. */
public final class NativeNotifications {
    static final String CHANNEL = "zalratro_weather_sound_v60";
    static final String STATUS = "zalratro_live_weather_v60";
    static final String DAILY = "gr.zalratro.forecast.DAILY21";
    static final int JOB = 2860;

    static void setup(Context c) {
        NotificationPlace.initialize(c);
        NotificationManager m = c.getSystemService(NotificationManager.class);
        NotificationChannel ch = new NotificationChannel(CHANNEL,
                "Καιρός και προειδοποιήσεις", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Ενημερώσεις Zalratro με τον ήχο μας");
        ch.enableVibration(true);
        ch.setSound(Uri.parse("android.resource://" + c.getPackageName() + "/raw/weather_notification"),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        m.createNotificationChannel(ch);
        m.createNotificationChannel(new NotificationChannel(STATUS, "Καιρός στην πάνω μπάρα",
                NotificationManager.IMPORTANCE_LOW));
        // One-time migration: clears every active notification except the ongoing status one
        // (9000) and resets the periodic interval to 360 minutes, then sets the flag so later
        // setups skip it.
        if (!WeatherStore.prefs(c).getBoolean("notice_migrated65", false)) {
            for (StatusBarNotification n : m.getActiveNotifications()) {
                if (n.getId() != 9000) m.cancel(n.getId());
            }
            WeatherStore.prefs(c).edit().putBoolean("notice_migrated65", true)
                    .putInt("notify_minutes63", 360).apply();
        }
        schedule(c);
        // Push registration needs a chosen location, because syncToken sends the place's
        // coordinates.
        if (WeatherStore.prefs(c).getBoolean("locationSelected61", false)) register(c);
    }

    static boolean permitted(Context c) {
        // Below API 33 notifications need no runtime permission, so the check is true there.
        return Build.VERSION.SDK_INT < 33
                || c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    static void requestPermission(Activity a) {
        if (Build.VERSION.SDK_INT >= 33 && !permitted(a)) {
            // Request code 60; the Activity handles the result, so register is not called on this
            // path.
            a.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 60);
        } else {
            register(a);
            Toast.makeText(a, "Ειδοποιήσεις ενεργές", Toast.LENGTH_SHORT).show();
        }
    }

    static boolean pushConfigured(Context c) { return !FirebaseApp.getApps(c).isEmpty(); }

    static ZoneId zone(Context c) {
        try {
            // Timezone lookup order: the notification place's stored weather, then the main stored
            // weather, then Europe/Athens, which is also used if any lookup or ZoneId parse
            // throws.
            JSONObject place = WeatherStore.readAt(c, NotificationPlace.get(c));
            return ZoneId.of(place.optString("timezone",
                    WeatherStore.read(c).optString("timezone", "Europe/Athens")));
        } catch (Exception e) { return ZoneId.of("Europe/Athens"); }
    }

    static void schedule(Context c) {
        if (!WeatherStore.prefs(c).getBoolean("locationSelected61", false)) return;
        JobScheduler js = c.getSystemService(JobScheduler.class);
        JobInfo existing = js.getPendingJob(JOB);
        // The job is replaced only when it is missing or its interval is not 30 minutes, so
        // repeated calls do not restart the periodic timer. The 5-minute flex lets the system run
        // it late in each window.
        if (existing == null || existing.getIntervalMillis() != 30 * 60_000L) {
            js.schedule(new JobInfo.Builder(JOB, new ComponentName(c, WeatherJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(30 * 60_000L, 5 * 60_000L).setPersisted(true).build());
        }
        schedule21(c);
    }

    static void schedule21(Context c) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        // Request code 21 and the DAILY action must stay the same, so this PendingIntent matches
        // the alarm set on earlier calls and cancel removes it.
        PendingIntent pi = PendingIntent.getBroadcast(c, 21,
                new Intent(c, NotificationReceiver.class).setAction(DAILY),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Cancelling first means that turning off notify21, or a disabled place, leaves no pending
        // alarm behind.
        am.cancel(pi);
        if (!WeatherStore.prefs(c).getBoolean("notify21", true) || !NotificationPlace.enabled(c)) return;
        ZonedDateTime now = ZonedDateTime.now(zone(c));
        ZonedDateTime run = now.withHour(21).withMinute(0).withSecond(0).withNano(0);
        // At 21:30 the run time 21:00 today is not after now, so it moves to 21:00 tomorrow. At
        // exactly 21:00:00 it also moves to tomorrow, because isAfter is strict.
        if (!run.isAfter(now)) run = run.plusDays(1);
        long ms = run.toInstant().toEpochMilli();
        try {
            // Without the exact-alarm permission on API 31 and up, an inexact alarm is used, and
            // the same fallback covers a SecurityException thrown by the exact call.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ms, pi);
            } else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ms, pi);
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ms, pi);
        }
    }

    static void exactPermission(Activity a) {
        // Opens the system page for this package's exact-alarm permission. If no activity can
        // handle it, a toast points the user to the settings instead.
        if (Build.VERSION.SDK_INT >= 31 && !a.getSystemService(AlarmManager.class).canScheduleExactAlarms()) {
            try {
                a.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + a.getPackageName())));
            } catch (Exception e) {
                Toast.makeText(a, "Άνοιξε τις ρυθμίσεις Android για ξυπνητήρια και υπενθυμίσεις.", Toast.LENGTH_LONG).show();
            }
        } else Toast.makeText(a, "Η ακριβής ώρα είναι διαθέσιμη.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Synchronized with send, so reading and rewriting the history list are not interleaved. A
     * corrupt stored value yields an empty list.
     */
    static synchronized JSONArray history(Context c) {
        try { return new JSONArray(WeatherStore.prefs(c).getString("notice_history", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    static void send(Context c, String key, String title, String text,
                     String section, int code) { send(c, key, title, text, section, code, null); }
    static void send(Context c, String key, String title, String text,
                     String section, int code, String symbol) {
        send(c, key, title, text, section, code, symbol, "yellow");
    }

    /**
     * Synchronized so that two callers with the same key cannot both pass the dedupe check before
     * either writes its "notice:" marker.
     */
    static synchronized void send(Context c, String key, String title, String text,
                     String section, int code, String symbol, String level) {
        String id = "notice:" + key;
        // Any key seen before is dropped completely, so callers build keys with a time bucket, a
        // date or an id to let a notice repeat.
        if (WeatherStore.prefs(c).contains(id)) return;
        long now = System.currentTimeMillis();
        JSONArray old = history(c), next = new JSONArray();
        try {
            // The new entry goes first and the timestamp is formatted in the notification place's
            // zone. If building it throws, the history is only trimmed.
            next.put(new JSONObject().put("id", key).put("title", title).put("body", text)
                    .put("section", section)
                    .put("icon", symbol).put("level", level)
                    .put("time", ZonedDateTime.now(zone(c))
                            .format(DateTimeFormatter.ofPattern("dd/MM HH:mm"))));
        } catch (Exception ignored) { }
        // At most 49 older entries are copied after the new one, so the list never exceeds 50
        // items and the oldest fall off.
        for (int i = 0; i < Math.min(49, old.length()); i++) next.put(old.optJSONObject(i));

        SharedPreferences.Editor e = WeatherStore.prefs(c).edit().putLong(id, now)
                .putString("notice_history", next.toString());

        // Forget notice ids older than 30 days.
        for (String k : WeatherStore.prefs(c).getAll().keySet()) {
            // A marker with no long value falls back to now and is therefore kept. Removals go
            // into the same editor, so one apply writes the new marker, the history and the
            // pruning together.
            if (k.startsWith("notice:") && now - WeatherStore.prefs(c).getLong(k, now) > 30L * 24 * 60 * 60_000L)
                e.remove(k);
        }
        e.apply();
        // The marker and history are saved even without permission, so a notice blocked now is not
        // shown later.
        if (!permitted(c)) return;

        Intent open = new Intent(c, MainActivity.class).putExtra("section", section)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification.Builder b = new Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_zalratro).setContentTitle(title).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text)).setAutoCancel(true)
                .setCategory("event")
                .setContentIntent(PendingIntent.getActivity(c, key.hashCode(), open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Without an alert symbol, the large icon is the daytime weather icon for code, drawn as a
        // 128x128 bitmap. Drawing failures leave the notification without a large icon.
        if (symbol == null) try {
            JSONObject item = new JSONObject().put("weatherCode", code).put("isDay", 1);
            Picture pic = WeatherIcon.picture(c, item);
            if (pic != null) {
                Bitmap bmp = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
                new Canvas(bmp).drawPicture(pic);
                b.setLargeIcon(bmp);
            }
        } catch (Exception ignored) { }
        int resource = 0;
        try { if (symbol != null) resource = WeatherStore.alertIcon(c, new JSONObject().put("icon", symbol)); } catch (Exception ignored) { }
        if (resource != 0) {
            Bitmap source = BitmapFactory.decodeResource(c.getResources(), resource);
            if (source != null) {
                if (symbol != null) {
                    // Default tint, used when alertColor throws for this level.
                    int tint = 0xffffdf79;
                    try { tint = WeatherStore.alertColor(new JSONObject().put("level", level)); }
                    catch (Exception ignored) { }
                    Bitmap colored = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                    // SRC_IN keeps the icon's alpha shape and fills it with the tint, so the alert
                    // glyph takes the level's color; the same color is set as the accent.
                    paint.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
                    new Canvas(colored).drawBitmap(source, 0, 0, paint);
                    b.setColor(tint).setLargeIcon(colored);
                    source.recycle();
                } else {
                    b.setLargeIcon(source);
                }
            }
        }
        // Alerts share id 9001 and every other notice shares 9002, so a new notice of either kind
        // replaces the one shown before it.
        c.getSystemService(NotificationManager.class).notify(
                section.equals("alerts") ? 9001 : 9002, b.build());
    }

    /** Ongoing status notification with the current weather. */
    static void weatherStatus(Context c, JSONObject weather) {
        // The title uses the notification place's city, falling back to WeatherStore.city.
        weatherStatus(c, weather, NotificationPlace.get(c).optString("city", WeatherStore.city(c)));
    }

    static void weatherStatus(Context c, JSONObject weather, String city) {
        NotificationManager m = c.getSystemService(NotificationManager.class);
        if (!permitted(c) || !WeatherStore.prefs(c).getBoolean("weatherStatus", true)
                || !NotificationPlace.enabled(c)) {
            // Without permission, with the status setting off, or with the place disabled, the
            // ongoing notification is removed rather than left stale.
            m.cancel(9000);
            return;
        }
        JSONObject current = weather.optJSONObject("current");
        // Weather without a current block leaves any existing status notification unchanged.
        if (current == null) return;
        Intent open = new Intent(c, MainActivity.class);
        Notification.Builder b = new Notification.Builder(c, STATUS)
                .setSmallIcon(R.drawable.ic_stat_zalratro)
                .setContentTitle(city + " · "
                        + WeatherStore.number(current, "temperature", 1) + "°")
                .setContentText(WeatherStore.condition(current.optInt("weatherCode", -1))
                        + " · " + WeatherStore.wind(current) + " · Υγρασία "
                        + WeatherStore.number(current, "humidity", 0) + "%"
                        + (WeatherStore.age(c) > 45L * 60_000L ? " · Παλαιότερη πρόγνωση" : ""))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_STATUS)
                .setOngoing(true).setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(c, 9000, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        try {
            Picture pic = WeatherIcon.picture(c, current);
            if (pic != null) {
                Bitmap bmp = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
                new Canvas(bmp).drawPicture(pic);
                b.setLargeIcon(bmp);
            }
        } catch (Exception ignored) { }
        m.notify(9000, b.build());
    }

    static void check(Context c, boolean scheduled) throws Exception {
        NotificationPlace.initialize(c);
        JSONObject place = NotificationPlace.get(c);
        if (!NotificationPlace.enabled(c)) {
            c.getSystemService(NotificationManager.class).cancel(9000);
            return;
        }
        // When the notification place is the page on screen, the shared stored weather is loaded;
        // otherwise a separate preview is fetched for the place.
        JSONObject weather = LocationPages.same(place, LocationPages.current(c))
                ? WeatherStore.load(c, false) : WeatherStore.preview(c, place);
        WeatherWidget.paintAll(c);
        String locationName = place.optString("city"), placeKey = NotificationPlace.key(place);
        weatherStatus(c, weather, locationName);
        // If this place's last fetch time is more than 45 minutes old, only the status is
        // refreshed and no notices are sent from the old data.
        if (System.currentTimeMillis() - WeatherStore.prefs(c).getLong("at60:" + placeKey, 0L)
                > 45L * 60_000L) return;
        JSONObject cur = weather.optJSONObject("current");
        if (cur == null) return;
        long now = System.currentTimeMillis();
        SharedPreferences prefs = WeatherStore.prefs(c);
        ZoneId tz;
        try { tz = ZoneId.of(weather.optString("timezone", "Europe/Athens")); }
        catch (Exception e) { tz = ZoneId.of("Europe/Athens"); }
        ZonedDateTime zdt = ZonedDateTime.now(tz);
        // The setting is clamped to 30–360 minutes: 15 becomes 30 and 500 becomes 360. The default
        // last-sent time of now minus interval makes the first check send.
        long interval = Math.max(30, Math.min(360, prefs.getInt("notify_minutes63", 360))) * 60_000L;
        if (prefs.getBoolean("notifyPeriodic63", true)
                && now - prefs.getLong("periodic63:" + placeKey, now - interval) >= interval) {
            // now / interval buckets time: with 360 minutes (21,600,000 ms) the key changes every
            // six hours, so send's dedupe allows one periodic notice per bucket.
            send(c, "periodic63:" + placeKey + ":" + (now / interval),
                    "Καιρός · " + locationName, WeatherStore.number(cur, "temperature", 1)
                            + "° · " + WeatherStore.condition(cur.optInt("weatherCode", -1))
                            + " · " + WeatherStore.wind(cur), "current",
                    cur.optInt("weatherCode", -1));
            prefs.edit().putLong("periodic63:" + placeKey, now).apply();
        }
        // The next-day forecast goes out once per local date, on the alarm run or on any check
        // from 21:00. The date is recorded only when tomorrow appears in "days", so a miss is
        // retried on a later check.
        if (prefs.getBoolean("notify21", true)
                && (scheduled || zdt.getHour() >= 21)
                && !zdt.toLocalDate().toString().equals(prefs.getString("daily:" + placeKey, ""))) {
            String tomorrow = zdt.toLocalDate().plusDays(1).toString();
            JSONArray days = weather.optJSONArray("days");
            for (int i = 0; days != null && i < days.length(); i++) {
                JSONObject day = days.optJSONObject(i);
                if (tomorrow.equals(day.optString("date"))) {
                    send(c, "daily:" + placeKey + ":" + tomorrow,
                            "Αύριο · " + locationName,
                            WeatherStore.condition(day.optInt("weatherCode", -1)) + " · "
                                    + WeatherStore.number(day, "min", 0) + "°–"
                                    + WeatherStore.number(day, "max", 0) + "° · "
                                    + WeatherStore.number(day, "rain", 1) + " mm · "
                                    + WeatherStore.wind(day),
                            "daily", day.optInt("weatherCode", -1));
                    prefs.edit().putString("daily:" + placeKey, zdt.toLocalDate().toString()).apply();
                    break;
                }
            }
        }
        String code = WeatherStore.condition(cur.optInt("weatherCode", -1));
        String old = prefs.getString("condition:" + placeKey, "");
        // The first check for a place has no stored condition, so it records one without
        // notifying. The key includes the reading's epoch and the new condition, so a change is
        // announced once per reading.
        if (prefs.getBoolean("notifyChange", true) && !old.isEmpty() && !old.equals(code))
            send(c, "change:" + placeKey + ":" + cur.optLong("epoch") + ":" + code,
                    "Μεταβολή καιρού · " + locationName,
                    code + " · " + WeatherStore.number(cur, "temperature", 1)
                            + "° · " + WeatherStore.wind(cur), "current",
                    cur.optInt("weatherCode", -1));
        prefs.edit().putString("condition:" + placeKey, code).apply();
        if (prefs.getBoolean("notifyAlerts", true)) {
            JSONArray alerts = weather.optJSONArray("alerts");
            // Only the first five alerts are considered. Each is keyed by its id, so an alert
            // still present on later checks is not sent again.
            for (int i = 0; alerts != null && i < Math.min(5, alerts.length()); i++) {
                JSONObject alert = alerts.optJSONObject(i);
                send(c, "alert:" + alert.optString("id"),
                        "Προειδοποίηση · " + alert.optString("title"),
                        WeatherStore.summary(alert), "alerts", -1,
                        alert.optString("icon", "triangle-alert"),
                        alert.optString("level", alert.optString("severity", "yellow")));
            }
        }
    }

    static void register(Context c) {
        Context app = c.getApplicationContext();
        // Skipped when no Firebase app is configured or notifications are not permitted.
        // Exceptions from the messaging library are swallowed.
        if (!pushConfigured(app) || !permitted(app)) return;
        try {
            FirebaseMessaging fm = FirebaseMessaging.getInstance();
            fm.setAutoInitEnabled(true);
            // The token is stored before syncing.
            fm.getToken().addOnSuccessListener(token -> {
                WeatherStore.prefs(app).edit().putString("fcm_token", token).apply();
                syncToken(app, token);
            });
        } catch (Exception ignored) { }
    }

    static void syncToken(Context c, String token) {
        WeatherStore.EXEC.execute(() -> {
            try {
                SharedPreferences prefs = WeatherStore.prefs(c);
                String id = prefs.getString("install_id", ""), secret = prefs.getString("install_secret", "");
                // On first use an installation id and a secret are generated from random UUIDs and
                // stored together, and both are reused on later calls.
                if (id.isEmpty()) {
                    id = UUID.randomUUID().toString();
                    secret = UUID.randomUUID() + UUID.randomUUID().toString();
                    prefs.edit().putString("install_id", id).putString("install_secret", secret).apply();
                }
                JSONObject place = NotificationPlace.get(c);
                // The server is told the place is active only when the place is enabled and alert
                // notifications are on.
                boolean active = NotificationPlace.enabled(c) && prefs.getBoolean("notifyAlerts", true);
                // Skip re-registering unchanged data for a day.
                String fingerprint = token + ":" + NotificationPlace.key(place) + ":" + active;
                // Reaching this line means the same token, place and active flag were either sent
                // more than a day ago or never sent.
                if (fingerprint.equals(prefs.getString("registered_fingerprint", ""))
                        && System.currentTimeMillis() - prefs.getLong("registered_at", 0) < 24L * 60 * 60_000L)
                    return;
                JSONObject body = new JSONObject()
                        .put("action", "register").put("installationId", id).put("secret", secret)
                        .put("token", token).put("city", place.optString("city"))
                        .put("region", place.optString("region"))
                        .put("country", place.optString("country", "GR"))
                        .put("lat", place.optDouble("lat", WeatherStore.lat(c)))
                        .put("lon", place.optDouble("lon", WeatherStore.lon(c))).put("active", active);
                WeatherStore.request("https://push-api.example/functions/v1/native-push", true, body);
                // The fingerprint and time are saved only after the request call returns, so if it
                // throws, the next call sends again.
                prefs.edit().putString("registered_fingerprint", fingerprint)
                        .putLong("registered_at", System.currentTimeMillis()).apply();
            } catch (Exception ignored) { }
        });
    }
}
