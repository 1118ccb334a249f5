/*
 * Keeps the chosen place and the favourites in one private preferences file, fetches forecasts
 * over HTTP, reshapes them into what the screens read, and formats values as Greek text. fetch is
 * the centre of it. It serves a per-place cached forecast while that is fresh. Otherwise it builds
 * one Open-Meteo query from the CURRENT, HOURLY and DAILY name pairs, reshapes the reply through
 * convert and copy, adds the optional dust and alerts, and stores the result with its fetch time.
 * Network calls block and are meant to run on EXEC. The formatting helpers return "—" for missing
 * values.
 */
package gr.zalratro.forecast.widget;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** The chosen place, favourites, the forecast services and the formatting every screen shares. */
final class WeatherStore {
    /** One worker for network and disk work, so requests run in the order they were asked. */
    static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /**
     * Used for number and date formatting; with this locale the decimal separator is a comma, so
     * 12.34 with one decimal prints as "12,3".
     */
    static final Locale GREEK = Locale.forLanguageTag("el-GR");
    /** App field, Open-Meteo field; the same names serve current, hourly and daily values. */
    static final String[][] CURRENT = {{"temperature", "temperature_2m"}, {"feelsLike", "apparent_temperature"}, {"humidity", "relative_humidity_2m"}, {"dewPoint", "dew_point_2m"}, {"pressure", "pressure_msl"}, {"windSpeed", "wind_speed_10m"}, {"windDirection", "wind_direction_10m"}, {"windGust", "wind_gusts_10m"}, {"precipitation", "precipitation"}, {"snowfall", "snowfall"}, {"cloud", "cloud_cover"}, {"uv", "uv_index"}, {"isDay", "is_day"}, {"weatherCode", "weather_code"}},
            HOURLY = {{"temperature", "temperature_2m"}, {"humidity", "relative_humidity_2m"}, {"precipitation", "precipitation"}, {"probability", "precipitation_probability"}, {"windSpeed", "wind_speed_10m"}, {"windDirection", "wind_direction_10m"}, {"weatherCode", "weather_code"}, {"isDay", "is_day"}},
            DAILY = {{"max", "temperature_2m_max"}, {"min", "temperature_2m_min"}, {"rain", "precipitation_sum"}, {"probability", "precipitation_probability_max"}, {"windSpeed", "wind_speed_10m_max"}, {"humidity", "relative_humidity_2m_mean"}, {"weatherCode", "weather_code"}};

    /**
     * Every key here, such as city, favorites, data60: and at60:, lives in this one file.
     */
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("zalratro_weather", Context.MODE_PRIVATE); }

    /** With the system property forecast.server set, https://HOST/PATH goes to that server as /HOST/PATH. */
    static String url(String address) {
        String server = System.getProperty("forecast.server");
        return server == null || !address.startsWith("https://") ? address : server + "/" + address.substring(8);
    }

    static String enc(String s) {
        // Form-style query encoding, so a space becomes "+" and Greek letters become
        // percent-escaped UTF-8 bytes; if encoding throws, the text comes back unencoded.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    static JSONObject request(String address, boolean post) throws Exception { return request(address, post, null); }

    /**
     * The whole body must be one JSON object; an array or non-JSON reply throws to the caller.
     */
    static JSONObject request(String address, boolean post, JSONObject body) throws Exception { return new JSONObject(text(address, post, body)); }

    /** The response body; a failed connection or a status outside 2xx throws. */
    static String text(String address, boolean post, JSONObject body) throws IOException {
        // Going through url first lets tests send every service to one local server.
        HttpURLConnection connection = (HttpURLConnection) new URL(url(address)).openConnection();
        // Connecting may take up to 8 seconds and each read up to 15, so a stalled server ends as
        // an IOException rather than a hung worker.
        connection.setConnectTimeout(8_000); connection.setReadTimeout(15_000);
        try {
            if (post) {
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // A POST always carries a body: the given JSON, or "{}" when none is passed.
                try (OutputStream out = connection.getOutputStream()) { out.write((body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8)); }
            }
            int code = connection.getResponseCode();
            // Outside 200–299 the body is never read, and the message names the code and the
            // unrewritten address.
            if (code < 200 || code > 299) throw new IOException("HTTP " + code + " " + address);
            try (InputStream in = connection.getInputStream(); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] data = new byte[8192]; int count;
                while ((count = in.read(data)) != -1) buffer.write(data, 0, count);
                // Chunks are collected first and decoded as UTF-8 once at the end, so a multi-byte
                // character split across two reads stays whole.
                return buffer.toString("UTF-8");
            }
        } finally { connection.disconnect(); }
    }

    /* The chosen place. Coordinates are kept as text so they come back exactly as given. */

    static void select(Context c, String city, double lat, double lon, String region, String country) {
        // locationSelected61 records that a place has been picked at least once.
        prefs(c).edit().putString("city", city).putString("lat", String.valueOf(lat)).putString("lon", String.valueOf(lon))
                .putString("region", region).putString("country", country).putBoolean("locationSelected61", true).apply();
        // Runs after apply, whose in-memory update is already visible, so it reads the new place
        // through prefs.
        NotificationPlace.initialize(c);
    }

    /**
     * Until select has run, this and the next four getters return their defaults; a stored value
     * that is not a number makes parseDouble throw.
     */
    static double lat(Context c) { return Double.parseDouble(prefs(c).getString("lat", "37.9838")); }
    static double lon(Context c) { return Double.parseDouble(prefs(c).getString("lon", "23.7275")); }
    static String city(Context c) { return prefs(c).getString("city", "Αθήνα"); }
    static String region(Context c) { return prefs(c).getString("region", "Αττική"); }
    static String country(Context c) { return prefs(c).getString("country", "GR"); }
    static String key(Context c) { return NotificationPlace.key(LocationPages.current(c)); }

    static JSONArray favorites(Context c) {
        // A missing entry reads as "[]", and unreadable stored text gives an empty array instead
        // of an exception.
        try { return new JSONArray(prefs(c).getString("favorites", "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    static void addFavorite(Context c, JSONObject place) {
        JSONArray values = favorites(c);
        // A place already present by LocationPages.same ends the call with nothing written.
        for (int i = 0; i < values.length(); i++) if (LocationPages.same(values.optJSONObject(i), place)) return;
        // put appends to the array just read and returns it, so the full list is written back.
        prefs(c).edit().putString("favorites", values.put(place).toString()).apply();
    }

    /* The forecast, stored per place under data60:KEY with its fetch time under at60:KEY. */

    static JSONObject load(Context c, boolean force) throws Exception { return fetch(c, LocationPages.current(c), force); }

    /**
     * Never forced, so a fresh cached forecast is returned without a request, and a failed request
     * falls back to any stored one.
     */
    static JSONObject preview(Context c, JSONObject place) throws Exception { return fetch(c, place, false); }

    static JSONObject read(Context c) { return readAt(c, LocationPages.current(c)); }

    static JSONObject readAt(Context c, JSONObject place) {
        // A place never fetched gives an empty object; callers tell it apart by the missing
        // "current" entry.
        try { return new JSONObject(prefs(c).getString("data60:" + NotificationPlace.key(place), "{}")); } catch (Exception e) { return new JSONObject(); }
    }

    /**
     * With no stored time the default 0 makes the age the whole clock value, so a never-fetched
     * place always looks stale.
     */
    static long age(Context c) { return System.currentTimeMillis() - prefs(c).getLong("at60:" + key(c), 0L); }

    /**
     * Serves the stored forecast while it is under 15 minutes old, unless forced. When the forecast
     * request fails, an unforced call serves the stored forecast of any age; a forced call, or one
     * with nothing stored, throws. Dust and alerts are optional: a failure there leaves dust out or
     * marks alerts as unavailable.
     */
    static JSONObject fetch(Context c, JSONObject place, boolean force) throws Exception {
        String key = NotificationPlace.key(place);
        // 15 × 60,000 is 900,000 ms. A forecast fetched 14 minutes ago is returned, and one
        // fetched 16 minutes ago is fetched again.
        if (!force && System.currentTimeMillis() - prefs(c).getLong("at60:" + key, 0L) < 15 * 60_000L) {
            JSONObject stored = readAt(c, place);
            // A fresh time with nothing usable stored falls through to the network.
            if (stored.has("current")) return stored;
        }
        // Coordinates come from the given place, not from the selected one, so preview can fetch
        // places that are not shown.
        String at = "latitude=" + place.optDouble("lat") + "&longitude=" + place.optDouble("lon");
        JSONObject result;
        try { result = convert(request("https://api.open-meteo.com/v1/forecast?" + at + "&current=" + fields(CURRENT) + "&hourly=" + fields(HOURLY) + "&daily=" + fields(DAILY) + "&timezone=auto&forecast_days=16", false)); }
        catch (Exception e) { JSONObject stored = readAt(c, place); if (force || !stored.has("current")) throw e; return stored; }
        // Dust lands in the current block only when the whole chain succeeds; any failure leaves
        // the key out.
        try { result.getJSONObject("current").put("dust", request("https://air-quality-api.open-meteo.com/v1/air-quality?" + at + "&current=dust", false).getJSONObject("current").getDouble("dust")); }
        catch (Exception ignored) {}
        // The second put runs only after the list was read, so alertsAvailable turns true only
        // together with real alerts; otherwise the false and empty list from convert stay.
        try { result.put("alerts", request("https://push-api.example/functions/v1/alerts?lat=" + place.optDouble("lat") + "&lon=" + place.optDouble("lon"), false).getJSONArray("alerts")).put("alertsAvailable", true); }
        catch (Exception ignored) {}
        // Written only after a successful main request; this time is what the 15-minute check
        // reads.
        prefs(c).edit().putString("data60:" + key, result.toString()).putLong("at60:" + key, System.currentTimeMillis()).apply();
        return result;
    }

    static String fields(String[][] names) {
        StringBuilder out = new StringBuilder();
        // Joins the API names with commas and no trailing separator, e.g. the first two DAILY
        // pairs give "temperature_2m_max,temperature_2m_min".
        for (String[] name : names) out.append(out.length() == 0 ? "" : ",").append(name[1]);
        return out.toString();
    }

    /** Open-Meteo's column layout to the app's shape: hourly from the current hour on, 15 days from today. */
    static JSONObject convert(JSONObject api) throws Exception {
        JSONObject current = api.getJSONObject("current"), now = copy(current, CURRENT, -1);
        String time = current.getString("time");
        // The local time has no zone, so utc_offset_seconds supplies it. For example, a local
        // 12:00 with offset 10800 gives the epoch of 09:00 UTC, times 1000 for milliseconds. A
        // missing offset counts as 0.
        now.put("time", time).put("epoch", LocalDateTime.parse(time).toEpochSecond(ZoneOffset.ofTotalSeconds(api.optInt("utc_offset_seconds"))) * 1000);
        JSONArray hourly = new JSONArray(), days = new JSONArray();
        JSONObject hours = api.getJSONObject("hourly"), daily = api.getJSONObject("daily");
        JSONArray hourTimes = hours.getJSONArray("time"), dates = daily.getJSONArray("time");
        // Fixed-width ISO text sorts by time. Against a prefix like "YYYY-MM-DDT14", the T14:00
        // row compares greater and is kept, and T13:00 is dropped.
        for (int i = 0; i < hourTimes.length(); i++)
            if (hourTimes.getString(i).compareTo(time.substring(0, 13)) >= 0) hourly.put(copy(hours, HOURLY, i).put("time", hourTimes.getString(i)));
        // Past dates are skipped and at most 15 of the 16 requested days are kept.
        for (int i = 0; i < dates.length() && days.length() < 15; i++)
            if (dates.getString(i).compareTo(time.substring(0, 10)) >= 0) days.put(copy(daily, DAILY, i).put("date", dates.getString(i)));
        return new JSONObject().put("timezone", api.optString("timezone", "Europe/Athens")).put("alertsAvailable", false).put("alerts", new JSONArray())
                .put("current", now).put("hourly", hourly).put("days", days);
    }

    /** Copies each present, non-null value; index -1 reads single values, otherwise that row of each column. */
    static JSONObject copy(JSONObject source, String[][] names, int index) throws Exception {
        JSONObject out = new JSONObject();
        for (String[] name : names) {
            // A missing column, a row past a column's end, or a JSON null all leave the field out,
            // so has() sees it as absent.
            Object value = index < 0 ? source.opt(name[1]) : source.optJSONArray(name[1]) == null ? null : source.getJSONArray(name[1]).opt(index);
            if (value != null && value != JSONObject.NULL) out.put(name[0], value);
        }
        return out;
    }

    /* Formatting. */

    static boolean has(JSONObject o, String key) { return o != null && o.has(key) && !o.isNull(key); }

    static String number(JSONObject o, String key, int decimals) {
        // The pattern is built from decimals, e.g. 2 gives "%.2f" and 21.456 prints as "21,46";
        // absent or null values give "—".
        return has(o, key) ? String.format(GREEK, "%." + decimals + "f", o.optDouble(key)) : "—";
    }

    static String time(JSONObject o) {
        String time = o == null ? "" : o.optString("time");
        // Characters 11 to 16 of "YYYY-MM-DDTHH:MM" are the hour and minute; anything shorter, or
        // a null object, gives "—".
        return time.length() >= 16 ? time.substring(11, 16) : "—";
    }

    static String date(String iso, boolean full) {
        // The full form spells out the weekday and month, while the short one abbreviates the
        // weekday and uses day/month numbers; unparsable text is returned as given.
        try { return LocalDate.parse(iso).format(DateTimeFormatter.ofPattern(full ? "EEEE d MMMM" : "EEE d/M", GREEK)); }
        catch (Exception e) { return iso; }
    }

    /** Greek text for each WMO weather-code group. */
    static String condition(int code) {
        if (code == 0) return "Αίθριος";
        if (code == 1) return "Κυρίως αίθριος";
        if (code == 2) return "Λίγα σύννεφα";
        if (code == 3) return "Συννεφιά";
        if (code == 45 || code == 48) return "Ομίχλη";
        if (code >= 51 && code <= 57) return "Ψιχάλα";
        if (code >= 61 && code <= 67) return "Βροχή";
        if (code >= 71 && code <= 77) return "Χιόνι";
        if (code >= 80 && code <= 82) return "Μπόρες";
        if (code == 85 || code == 86) return "Χιονόπτωση";
        if (code >= 95 && code <= 99) return "Καταιγίδα";
        // Codes outside these groups, such as 4 or dayPart's fallback -1, map to "—".
        return "—";
    }

    /** Beaufort force from km/h: the number of scale limits the speed has reached. */
    static int bft(double kmh) {
        int[] limits = {1, 6, 12, 20, 29, 39, 50, 62, 75, 89, 103, 118};
        int force = 0;
        while (force < limits.length && kmh >= limits[force]) force++;
        return force;
    }

    static String wind(JSONObject o) {
        if (!has(o, "windSpeed")) return "—";
        String[] points = {"Β", "ΒΑ", "Α", "ΝΑ", "Ν", "ΝΔ", "Δ", "ΒΔ"};
        // The direction is first brought into 0–359 and then rounded to the nearest 45° point. For
        // example, -10° becomes 350°, 350/45 ≈ 7.78 rounds to 8, and % 8 wraps it to 0, "Β".
        return bft(o.optDouble("windSpeed")) + " Bft" + (has(o, "windDirection") ? " " + points[(int) Math.round(((o.optDouble("windDirection") % 360 + 360) % 360) / 45) % 8] : "");
    }

    /** The given dew point, else the Magnus formula from temperature and humidity. */
    static String dewPoint(JSONObject o) {
        if (has(o, "dewPoint")) return number(o, "dewPoint", 0) + "°";
        // Humidity of 0 or less is excluded because its logarithm is not finite.
        if (!has(o, "temperature") || !has(o, "humidity") || o.optDouble("humidity") <= 0) return "—";
        double t = o.optDouble("temperature"), gamma = Math.log(o.optDouble("humidity") / 100) + 17.62 * t / (243.12 + t);
        // At 20° and 50%, gamma = ln 0.5 + 17.62·20/263.12 ≈ 0.646, and 243.12·0.646/(17.62−0.646)
        // ≈ 9.3, shown as "9°".
        return String.format(GREEK, "%.0f°", 243.12 * gamma / (17.62 - gamma));
    }

    /** That date's 12:00 (day) or 21:00 (night) hour, else the day's own code. */
    static JSONObject dayPart(JSONObject data, JSONObject day, boolean daytime) {
        String time = day.optString("date") + (daytime ? "T12:00" : "T21:00");
        JSONArray hourly = data.optJSONArray("hourly");
        // Hourly rows start at the current hour, so today's 12:00 may already be gone and the loop
        // ends without a match.
        for (int i = 0; hourly != null && i < hourly.length(); i++)
            if (time.equals(hourly.optJSONObject(i).optString("time"))) return hourly.optJSONObject(i);
        // The fallback holds only the day's code, or -1 when absent, plus an isDay flag for the
        // requested part.
        try { return new JSONObject().put("weatherCode", day.optInt("weatherCode", -1)).put("isDay", daytime ? 1 : 0); }
        catch (Exception e) { return null; }
    }

    static int alertCount(JSONObject data) { JSONArray alerts = data.optJSONArray("alerts"); return alerts == null ? 0 : alerts.length(); }

    /**
     * "—" when the alerts call did not succeed, so an unavailable service never reads as zero
     * alerts.
     */
    static String alertLabel(JSONObject data) { return data.optBoolean("alertsAvailable") ? String.valueOf(alertCount(data)) : "—"; }

    /**
     * Strips anything shaped like a tag; a lone "<" with no closing ">" stays.
     */
    static String summary(JSONObject alert) { return alert.optString("summary", alert.optString("description")).replaceAll("<[^>]+>", ""); }

    static int alertColor(JSONObject alert) {
        // level wins over severity, and with neither the alert counts as yellow. Only "red" and
        // "orange" get their own colour; every other value gets the third.
        String level = alert.optString("level", alert.optString("severity", "yellow"));
        return level.equals("red") ? 0xffff6b6b : level.equals("orange") ? 0xffffa94d : 0xffffdf79;
    }

    static int alertIcon(Context c, JSONObject alert) {
        // "triangle-alert" becomes alert_triangle_alert; getIdentifier returns 0 when no such
        // drawable exists, which selects the fallback.
        int id = c.getResources().getIdentifier("alert_" + alert.optString("icon", "triangle-alert").replace('-', '_'), "drawable", c.getPackageName());
        return id == 0 ? R.drawable.alert_triangle_alert : id;
    }
}
