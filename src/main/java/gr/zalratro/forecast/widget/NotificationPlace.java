/*
 * Stores the single place used for local notifications as a JSON object in preferences and decides
 * whether it is enabled: it must have coordinates, match the stored place and not be muted. set
 * and toggle change that state and then call NativeNotifications.schedule and register, so alarms
 * and push registration follow the new place. remove also chooses a replacement place when the
 * removed favorite was the notification place.
 */
package gr.zalratro.forecast.widget;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** The one place for local notifications and its per-place mute switch. */
final class NotificationPlace {
    static JSONObject get(Context c) {
        // A missing or corrupt value yields an empty object, which enabled treats as disabled
        // because it has no "lat".
        try { return new JSONObject(WeatherStore.prefs(c).getString("notification_place64", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    static void initialize(Context c) {
        // When a location has been chosen but no place with coordinates is stored, the current
        // page becomes the notification place.
        if (!get(c).has("lat") && WeatherStore.prefs(c).getBoolean("locationSelected61", false))
            set(c, LocationPages.current(c));
    }

    static void set(Context c, JSONObject page) {
        // Stored before schedule and register run, because both read the place back from
        // preferences.
        WeatherStore.prefs(c).edit().putString("notification_place64", page.toString()).apply();
        NativeNotifications.schedule(c);
        NativeNotifications.register(c);
    }

    static String key(JSONObject page) {
        // Places are identified by their coordinates; a page without them gives "NaN:NaN".
        return page.optDouble("lat") + ":" + page.optDouble("lon");
    }

    static boolean enabled(Context c) { return enabled(c, get(c)); }

    static boolean enabled(Context c, JSONObject page) {
        return page.has("lat") && favorite(c, page)
                && !WeatherStore.prefs(c).getBoolean("muted64:" + key(page), false);
    }

    static boolean favorite(Context c, JSONObject page) {
        return LocationPages.same(get(c), page);
    }

    static void toggle(Context c, JSONObject page) {
        if (!favorite(c, page)) {
            Toast.makeText(c, "Επίλεξε πρώτα την καρδιά για ειδοποιήσεις αυτής της περιοχής.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The new muted value is the current enabled state, so this flips it: an enabled place
        // becomes muted and a muted one becomes enabled again.
        WeatherStore.prefs(c).edit().putBoolean("muted64:" + key(page), enabled(c, page)).apply();
        NativeNotifications.register(c);
        NativeNotifications.schedule(c);
    }

    /** Removes a favorite; if it was the notification place, notifications move to another place. */
    static void remove(Context c, JSONObject page) {
        JSONArray old = WeatherStore.favorites(c), next = new JSONArray();
        for (int i = 0; i < old.length(); i++)
            if (!LocationPages.same(page, old.optJSONObject(i))) next.put(old.optJSONObject(i));
        WeatherStore.prefs(c).edit().putString("favorites", next.toString()).apply();
        // Fallback order: the first remaining favorite, then the GPS page if it has coordinates,
        // then the current page unless it is the removed one. With none of these, an empty place
        // is stored, which turns notifications off.
        if (favorite(c, page)) {
            JSONObject fallback = next.optJSONObject(0);
            if (fallback == null && LocationPages.gps(c).has("lat")) fallback = LocationPages.gps(c);
            if (fallback == null && !LocationPages.same(page, LocationPages.current(c)))
                fallback = LocationPages.current(c);
            set(c, fallback == null ? new JSONObject() : fallback);
        }
    }
}
