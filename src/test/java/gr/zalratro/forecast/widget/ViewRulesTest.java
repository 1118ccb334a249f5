/*
 * Robolectric tests of display rules: ActivityScores' range and missing-input handling, Astro's
 * sunrise and sunset against almanac times, WeatherMap's loading and failure hints, and
 * WeatherChart's mapping from tap x to day column.
 */
package gr.zalratro.forecast.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {
    @Test public void activityScoresStayWithinLimitsAndNeedTheirInputs() throws Exception {
        JSONObject mild = new JSONObject().put("temperature", 15).put("windSpeed", 5).put("precipitation", 0).put("humidity", 50).put("uv", 5);
        // Mild conditions score 100 in the first slot, and no slot leaves the range 0 to 100.
        assertEquals(100, ActivityScores.calculate(mild)[0]);
        for (int score : ActivityScores.calculate(mild)) assertTrue(score >= 0 && score <= 100);
        JSONObject storm = new JSONObject().put("temperature", 44).put("windSpeed", 95).put("precipitation", 30).put("humidity", 100).put("uv", 11);
        // Extreme conditions give six zeros, so calculate() returns six scores.
        assertArrayEquals(new int[6], ActivityScores.calculate(storm));
        mild.remove("uv");
        int[] withoutUv = ActivityScores.calculate(mild);
        // Without uv, slot 2 is -1 while slot 0 still scores, so -1 marks a score that lacks its
        // inputs.
        assertEquals(-1, withoutUv[2]);
        assertEquals(100, withoutUv[0]);
        // Wind alone, or no object at all, gives -1 in every slot.
        assertArrayEquals(new int[]{-1, -1, -1, -1, -1, -1}, ActivityScores.calculate(new JSONObject().put("windSpeed", 5)));
        assertArrayEquals(new int[]{-1, -1, -1, -1, -1, -1}, ActivityScores.calculate(null));
    }

    /** Almanac times for Athens: 21 June 2026 06:02 / 20:51, 21 December 2026 07:38 / 17:09. */
    @Test public void sunriseAndSunsetMatchTheAlmanac() {
        ZoneId athens = ZoneId.of("Europe/Athens");
        Astro.Times summer = Astro.times(37.9838, 23.7275, LocalDate.of(2026, 6, 21), athens, 0);
        Astro.Times winter = Astro.times(37.9838, 23.7275, LocalDate.of(2026, 12, 21), athens, 0);
        assertNear("06:02", summer.rise); assertNear("20:51", summer.set);
        assertNear("07:38", winter.rise); assertNear("17:09", winter.set);
        // A midsummer day in Athens must run longer than 14 hours between rise and set.
        assertTrue(summer.riseAt < summer.setAt && summer.setAt - summer.riseAt > 14 * 3_600_000L);
    }

    static void assertNear(String expected, String actual) {
        // Both HH:mm strings become minutes of the day and are subtracted: 06:02 against 06:04
        // gives 2, within the 3-minute tolerance.
        int minutes = Integer.parseInt(actual.substring(0, 2)) * 60 + Integer.parseInt(actual.substring(3)) - Integer.parseInt(expected.substring(0, 2)) * 60 - Integer.parseInt(expected.substring(3));
        assertTrue(expected + " vs " + actual, Math.abs(minutes) <= 3);
    }

    @Test public void weatherMapPaintsALayerAndReportsFailure() throws Exception {
        MainActivity activity = Host.open("Λάρισα", 39.639, 22.4191);
        WeatherMap map = new WeatherMap(activity);
        TextView hint = new TextView(activity);
        // The hint shows the loading text at once and the layer label, here wind at +6h, once work
        // settles.
        map.load("wind", 6, hint);
        assertEquals("Φόρτωση χάρτη…", hint.getText().toString());
        Host.settle();
        assertEquals("Άνεμος · +6h · Nimbus Model", hint.getText().toString());
        // The loaded layer holds 49 values.
        assertEquals(49, map.values.length);
        Host.offline();
        // Offline, loading another layer replaces the label with the tap-to-retry failure text.
        map.load("humidity", 0, hint); Host.settle();
        assertEquals("Ο χάρτης δεν φορτώθηκε. Πάτησε για νέα προσπάθεια.", hint.getText().toString());
        // Restores the server for later tests.
        Host.server();
    }

    @Test public void chartColumnsMapTapsToDays() throws Exception {
        JSONArray days = new JSONArray();
        for (int i = 0; i < 15; i++) days.put(new JSONObject().put("date", "2026-12-" + (10 + i)).put("max", 10 + i).put("min", i));
        WeatherChart chart = new WeatherChart(Host.launch(), days, false);
        // 15 days laid out over 1500 px give 100 px columns: x 0 is day 0, 100 is day 1, 799 is
        // day 7, and 1499 or anything beyond is day 14.
        chart.layout(0, 0, 1500, 300);
        assertEquals(0, chart.index(0));
        assertEquals(1, chart.index(100));
        assertEquals(7, chart.index(799));
        assertEquals(14, chart.index(1499));
        assertEquals(14, chart.index(2000));
    }
}
