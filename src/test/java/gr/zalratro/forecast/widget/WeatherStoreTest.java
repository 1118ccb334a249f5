/*
 * Robolectric tests of WeatherStore's Greek formatting and alert readers, of how LocationPages
 * orders and matches places, and of load() fetching from the stub server, storing the forecast and
 * serving it again while fresh. The tests share WeatherStore's preferences and the selected place,
 * so calls run in order: select, then load or read.
 */
package gr.zalratro.forecast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherStoreTest {
    @Test public void formatsNumbersDatesWindAndConditionsInGreek() throws Exception {
        JSONObject o = new JSONObject().put("t", 12.45).put("gone", JSONObject.NULL);
        // 12.45 to one decimal gives "12,5" with a decimal comma; JSON null and a null object both
        // give the dash.
        assertEquals("12,5", WeatherStore.number(o, "t", 1));
        assertEquals("—", WeatherStore.number(o, "gone", 0));
        assertEquals("—", WeatherStore.number(null, "t", 0));
        assertEquals("Πέμπτη 17 Δεκεμβρίου", WeatherStore.date("2026-12-17", true));
        assertEquals("Πέμ 17/12", WeatherStore.date("2026-12-17", false));
        assertEquals("14:00", WeatherStore.time(new JSONObject().put("time", "2026-12-17T14:00")));
        // 117.9 is still 11 and 118 is 12, so 118 is the lower edge of Beaufort 12.
        assertEquals(0, WeatherStore.bft(0.9));
        assertEquals(11, WeatherStore.bft(117.9));
        assertEquals(12, WeatherStore.bft(118));
        // 30 from 315° is "5 Bft ΒΔ"; 350° falls in the north sector; without a direction only the
        // force is shown.
        assertEquals("5 Bft ΒΔ", WeatherStore.wind(new JSONObject().put("windSpeed", 30).put("windDirection", 315)));
        assertEquals("2 Bft Β", WeatherStore.wind(new JSONObject().put("windSpeed", 8).put("windDirection", 350)));
        assertEquals("4 Bft", WeatherStore.wind(new JSONObject().put("windSpeed", 25)));
        assertEquals("Καταιγίδα", WeatherStore.condition(95));
        assertEquals("Ομίχλη", WeatherStore.condition(48));
        assertEquals("—", WeatherStore.condition(-1));
        // 20° at 50% humidity gives a 9° dew point; without humidity it is the dash.
        assertEquals("9°", WeatherStore.dewPoint(new JSONObject().put("temperature", 20).put("humidity", 50)));
        assertEquals("—", WeatherStore.dewPoint(new JSONObject().put("temperature", 20)));
    }

    @Test public void alertsReadLevelSeverityAndIcon() throws Exception {
        Context c = Host.app();
        // level wins over severity, and severity alone sets the colour when level is missing.
        assertEquals(0xffff6b6b, WeatherStore.alertColor(new JSONObject().put("level", "red").put("severity", "yellow")));
        assertEquals(0xffffa94d, WeatherStore.alertColor(new JSONObject().put("severity", "orange")));
        assertEquals(R.drawable.alert_cloud_lightning, WeatherStore.alertIcon(c, new JSONObject().put("icon", "cloud-lightning")));
        // An icon name with no matching drawable falls back to the triangle alert icon.
        assertEquals(R.drawable.alert_triangle_alert, WeatherStore.alertIcon(c, new JSONObject().put("icon", "volcano")));
        // summary() strips the HTML tags and keeps the text.
        assertEquals("Έως 9 mm.", WeatherStore.summary(new JSONObject().put("description", "<p>Έως <b>9</b> mm.</p>")));
        // An empty alerts list gives the dash, while alertsAvailable with no list gives "0".
        assertEquals("—", WeatherStore.alertLabel(new JSONObject().put("alerts", new JSONArray())));
        assertEquals("0", WeatherStore.alertLabel(new JSONObject().put("alertsAvailable", true)));
    }

    @Test public void pagesPutTheLivePlaceFirstAndMatchByCoordinates() throws Exception {
        Context c = Host.app();
        JSONArray pages = LocationPages.all(c);
        // On a fresh app the first page is the live-location page and no page is selected yet.
        assertEquals("Η τοποθεσία μου", pages.getJSONObject(0).getString("city"));
        assertEquals(-1, LocationPages.selected(c, pages));
        // Places match by coordinates, so two entries with only the same city name are not the
        // same.
        assertFalse(LocationPages.same(new JSONObject().put("city", "Αθήνα"), new JSONObject().put("city", "Αθήνα")));
        WeatherStore.select(c, "Βόλος", 39.3621, 22.9425, "Θεσσαλία", "GR");
        // saveGps() makes the selected Βόλος the live place, which stays first.
        LocationPages.saveGps(c);
        JSONObject patra = new JSONObject().put("city", "Πάτρα").put("lat", 38.2466).put("lon", 21.7346);
        WeatherStore.addFavorite(c, patra);
        // A second favourite with Πάτρα's coordinates under another name is not added, leaving two
        // pages.
        WeatherStore.addFavorite(c, new JSONObject(patra.toString()).put("city", "Patras"));
        WeatherStore.select(c, "Πάτρα", 38.2466, 21.7346, "", "GR");
        pages = LocationPages.all(c);
        assertEquals(2, pages.length());
        assertEquals("Βόλος", pages.getJSONObject(0).getString("city"));
        assertEquals(1, LocationPages.selected(c, pages));
        // The notification place follows the first page, Βόλος, not the selected Πάτρα.
        assertEquals("Βόλος", NotificationPlace.get(c).getString("city"));
    }

    @Test public void loadStoresThePlacesForecastAndServesItWhileFresh() throws Exception {
        Context c = Host.app();
        Host.server();
        WeatherStore.select(c, "Κέρκυρα", 39.6243, 19.9217, "Ιόνια Νησιά", "GR");
        // load(false) fetches from the stub and stores the fetch time under at60: plus the place's
        // lat:lon key, written with full precision.
        JSONObject data = WeatherStore.load(c, false);
        long at = WeatherStore.prefs(c).getLong("at60:" + NotificationPlace.key(LocationPages.current(c)), 0);
        assertTrue(at > 0 && WeatherStore.age(c) < 60_000);
        assertEquals("at60:39.6243:19.9217", "at60:" + WeatherStore.key(c));
        Thread.sleep(5);
        // A second load while fresh returns the same data and leaves the stored time unchanged.
        assertEquals(data.toString(), WeatherStore.load(c, false).toString());
        assertEquals(at, WeatherStore.prefs(c).getLong("at60:" + WeatherStore.key(c), 0));
        JSONObject current = data.getJSONObject("current");
        String hour = current.getString("time").substring(0, 13);
        // Hourly data starts at the current hour and covers at least 48 hours.
        assertTrue(data.getJSONArray("hourly").getJSONObject(0).getString("time").startsWith(hour));
        assertTrue(data.getJSONArray("hourly").length() >= 48);
        assertEquals(15, data.getJSONArray("days").length());
        // The 15 days start at today's date in the place's own timezone.
        assertEquals(LocalDate.now(ZoneId.of(data.getString("timezone"))).toString(), data.getJSONArray("days").getJSONObject(0).getString("date"));
        assertTrue(data.getBoolean("alertsAvailable") && current.has("dust") && current.has("epoch") && current.has("feelsLike"));
        assertEquals(data.toString(), WeatherStore.read(c).toString());
        JSONObject day = new JSONObject().put("date", "2099-01-01").put("weatherCode", 61);
        // For a date outside the forecast, dayPart() keeps the day's weatherCode, and false yields
        // isDay 0.
        assertEquals(61, WeatherStore.dayPart(data, day, false).getInt("weatherCode"));
        assertEquals(0, WeatherStore.dayPart(data, day, false).getInt("isDay"));
    }
}
