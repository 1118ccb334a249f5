/*
 * Builds the list of location pages as JSONObjects and finds which one is the stored place.
 * current() snapshots the stored place, saveGps() keeps that snapshot as the live-location entry,
 * and all() puts the entry first, then the favourites. selected() and same() compare places by
 * NotificationPlace.key.
 */
package gr.zalratro.forecast.widget;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/** The swipeable pages: the live location first, then the favourites. */
final class LocationPages {
    static JSONObject current(Context c) {
        // Any failure gives an empty object, which same() never matches because it lacks lat.
        try { return new JSONObject().put("city", WeatherStore.city(c)).put("lat", WeatherStore.lat(c)).put("lon", WeatherStore.lon(c)).put("region", WeatherStore.region(c)).put("country", WeatherStore.country(c)); }
        catch (Exception e) { return new JSONObject(); }
    }

    static JSONObject gps(Context c) {
        // Missing or unreadable stored JSON yields an empty object, which all() treats as no fix.
        try { return new JSONObject(WeatherStore.prefs(c).getString("gps62", "{}")); } catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Stores whatever place is current at call time as the live-location entry.
     */
    static void saveGps(Context c) { WeatherStore.prefs(c).edit().putString("gps62", current(c).toString()).apply(); }

    /** Before any fix page 0 is a bare "Η τοποθεσία μου" without coordinates. */
    static JSONArray all(Context c) {
        JSONArray pages = new JSONArray(), favorites = WeatherStore.favorites(c);
        JSONObject live = gps(c);
        try { pages.put(live.has("lat") ? live : new JSONObject().put("city", "Η τοποθεσία μου")); } catch (Exception ignored) {}
        for (int i = 0; i < favorites.length(); i++) pages.put(favorites.optJSONObject(i));
        return pages;
    }

    static int selected(Context c, JSONArray pages) {
        JSONObject current = current(c);
        for (int i = 0; i < pages.length(); i++) if (same(pages.optJSONObject(i), current)) return i;
        // -1 when no page matches, including when only the bare first page without coordinates
        // exists.
        return -1;
    }

    static boolean same(JSONObject a, JSONObject b) {
        return a != null && b != null && a.has("lat") && a.has("lon") && b.has("lat") && b.has("lon")
                && NotificationPlace.key(a).equals(NotificationPlace.key(b));
    }
}
