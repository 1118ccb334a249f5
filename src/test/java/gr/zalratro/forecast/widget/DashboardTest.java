/*
 * Robolectric tests that open the app at a chosen place against the stub server and check the
 * dashboard. They cover that every section and custom view appears, that the maps section loads
 * data only once scrolled to, and that rebuilding keeps the window's scroll listeners balanced.
 * They also check that each card opens its sheet and that links and the share text carry the
 * place. Each test begins with Host.open, so the forecast is loaded and both worker and main
 * looper are idle.
 */
package gr.zalratro.forecast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    @Test public void dashboardRendersEverySectionFromTheForecast() throws Exception {
        MainActivity activity = Host.open("Θεσσαλονίκη", 40.6401, 22.9444);
        View screen = Host.screen(activity);
        JSONObject current = activity.data.getJSONObject("current");
        assertTrue(activity.sections.keySet().containsAll(Arrays.asList("current", "hourly", "daily", "activities", "stats", "astro", "maps", "trend")));
        // Expected texts are built with WeatherStore's own formatters, so the checks follow
        // whatever forecast the stub returns.
        assertNotNull(Host.text(screen, WeatherStore.number(current, "temperature", 0) + "°"));
        assertNotNull(Host.text(screen, WeatherStore.condition(current.getInt("weatherCode"))));
        assertNotNull(Host.text(screen, "Ανατολή "));
        assertNotNull(Host.text(screen, "NimbusApp  ·  Nimbus Model"));
        for (Class<? extends View> type : Arrays.asList(SkyBackdrop.class, WeatherIcon.class, HourlyRibbon.class, InsightCarousel.class, ActivityCarousel.class, MetricGauge.class, WeatherChart.class, WeatherMap.class))
            assertTrue(type.getSimpleName(), Host.views(screen, type).size() > 0);
        assertNull("a calm mainland day has no alert card", Host.text(screen, "Θυελλώδεις άνεμοι"));
        WeatherMap map = Host.views(screen, WeatherMap.class).get(0);
        // The map holds no values until its section has been scrolled to; afterwards the test
        // expects a grid of 49.
        assertNull(map.values);
        Host.scrollTo(activity, "maps");
        assertEquals(49, map.values.length);
        Host.click(activity.sections.get("maps"), "Υγρασία");
        SeekBar slider = Host.views(screen, SeekBar.class).get(0);
        slider.setProgress(4);
        // setProgress does not call onStopTrackingTouch, so the test calls it by hand; step 4 on
        // the humidity layer is expected to read "+12h".
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        Host.settle();
        assertNotNull(Host.text(screen, "Υγρασία · +12h"));
        // A rebuild takes the old map's scroll listener off the window as it adds the new one.
        Object listeners = ReflectionHelpers.getField(activity.scroll.getViewTreeObserver(), "mOnScrollChangedListeners");
        int count = ReflectionHelpers.callInstanceMethod(listeners, "size");
        activity.render();
        assertEquals(count, (int) ReflectionHelpers.callInstanceMethod(listeners, "size"));
        // An empty forecast must still render, showing the placeholder title.
        activity.data = new JSONObject();
        activity.render();
        assertNotNull(Host.text(screen, "Ο καιρός της τοποθεσίας σου"));
    }

    @Test public void anIslandShowsItsWindWarning() throws Exception {
        MainActivity activity = Host.open("Ρόδος", 36.4349, 28.2176);
        // The trend card's chart draws the wettest day's rain bar under the temperature lines.
        WeatherChart chart = Host.views(activity.sections.get("trend"), WeatherChart.class).get(0);
        int wettest = 0;
        // Finds the day with the most rain, which must exceed 1 so its bar is tall enough to find.
        for (int i = 0; i < chart.count(); i++) if (chart.days.getJSONObject(i).getDouble("rain") > chart.days.getJSONObject(wettest).getDouble("rain")) wettest = i;
        assertTrue(chart.days.getJSONObject(wettest).getDouble("rain") > 1);
        Bitmap drawn = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(drawn));
        // The centre of that day's slot: on a 600-pixel chart with 15 days, day 3 gives (3 + 0.5)
        // × 40 = 140.
        int column = (int) ((wettest + .5f) * chart.getWidth() / chart.count()), rainPixels = 0;
        // Only exact matches to the rain colour count; more than 5 means a bar, not a stray pixel.
        for (int y = 0; y < drawn.getHeight(); y++) if (drawn.getPixel(column, y) == 0xff7cc7ff) rainPixels++;
        assertTrue(rainPixels > 5);
        ((View) Host.text(Host.screen(activity), "Θυελλώδεις άνεμοι").getParent().getParent()).performClick();
        assertNotNull(Host.text(Host.sheet(), "Ριπές ανέμου έως"));
        Host.click(Host.sheet(), "Ιστορικό ειδοποιήσεων");
        assertNotNull(Host.text(Host.sheet(), "Ειδοποιήσεις"));
    }

    @Test public void eachSheetOpensFromItsView() throws Exception {
        MainActivity activity = Host.open("Πάτρα", 38.2466, 21.7346);
        View screen = Host.screen(activity);
        HourlyRibbon ribbon = Host.views(screen, HourlyRibbon.class).get(0);
        // A tap-up at 1.5 × 60 dp lands mid second hour cell, so the sheet title uses the date of
        // hourly row 1.
        ribbon.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, activity.dp(60) * 1.5f, 20, 0));
        String hour = activity.data.getJSONArray("hourly").getJSONObject(1).getString("time");
        assertNotNull(Host.text(Host.sheet(), "Ωριαία · " + WeatherStore.date(hour.substring(0, 10), true)));
        WeatherChart chart = Host.views(screen, WeatherChart.class).get(0);
        // The chart's last pixel column falls in the last slot, day 14 of 15.
        chart.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, chart.getWidth() - 1, 20, 0));
        assertNotNull(Host.text(Host.sheet(), WeatherStore.date(activity.data.getJSONArray("days").getJSONObject(14).getString("date"), true)));
        InsightCarousel insights = Host.views(screen, InsightCarousel.class).get(0);
        String[] titles = {"Τώρα · Πάτρα", "Στατιστικά πρόγνωσης", "Τάση 15 ημερών", "Ημερήσια · 15 ημέρες"};
        // Pages are tapped in order and each sheet title checked; the last sheet, the daily list,
        // must also contain "Σήμερα".
        for (int i = 0; i < titles.length; i++) {
            insights.pages.getChildAt(i).performClick();
            assertNotNull(titles[i], Host.text(Host.sheet(), titles[i]));
        }
        assertNotNull(Host.text(Host.sheet(), "Σήμερα"));
        // The third activity page is expected to open the sheet for ActivityScores.NAMES[5].
        Host.views(screen, ActivityCarousel.class).get(0).pages.getChildAt(2).performClick();
        assertNotNull(Host.text(Host.sheet(), ActivityScores.NAMES[5]));
        activity.day(activity.data.getJSONArray("days").getJSONObject(1));
        assertNotNull(Host.text(Host.sheet(), "ΒΡΑΔΥ"));
    }

    @Test public void websiteLinksAndShareCarryThePlace() throws Exception {
        MainActivity activity = Host.open("Πάτρα", 38.2466, 21.7346);
        ((View) activity.sections.get("current")).performClick();
        Uri link = shadowOf(activity).getNextStartedActivity().getData();
        // The path carries six-decimal coordinates while the lat query keeps the shorter text, so
        // both forms are checked.
        assertEquals("/forecast/38.246600-21.734600/now/", link.getPath());
        assertEquals("38.2466", link.getQueryParameter("lat"));
        assertEquals("Πάτρα", link.getQueryParameter("city"));
        Host.click(activity.sections.get("daily"), "Πρόγνωση 15 ημερών");
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().getPath().endsWith("/daily/"));
        activity.shareForecast();
        // Sharing goes through a chooser, so the real intent is read from EXTRA_INTENT; its text
        // holds the city, the app name and the "now" link with the city percent-encoded.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Πάτρα · NimbusApp\nhttps://forecast.example/forecast/38.246600-21.734600/now/?city=%CE%A0%CE%AC%CF%84%CF%81%CE%B1", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
