/*
 * Robolectric tests for the home-screen weather widgets, drawn with native graphics as
 * package-info sets. The first test places one widget of every class in WeatherWidget.PROVIDERS
 * and checks each painted bitmap and its content description. It then follows a tap into the app,
 * a resize, and a refresh tap through the scheduled WeatherJob to a newer stored fetch time. The
 * other two tests call WeatherWidget.view and WeatherWidget.draw directly with hand-made JSON and
 * compare bitmaps, using changed() to find where two drawings differ.
 */
package gr.zalratro.forecast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    @SuppressWarnings("unchecked")
    @Test public void placedWidgetsPaintRefreshThroughTheJobAndOpenTheirSection() throws Exception {
        Context c = Host.open("Θεσσαλονίκη", 40.6401, 22.9444);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(c));
        int[] ids = new int[WeatherWidget.PROVIDERS.length];
        // ids[t] belongs to PROVIDERS[t], so index t also picks LABELS[t] below; the cast to a
        // provider class is unchecked, hence the annotation on the method.
        for (int t = 0; t < ids.length; t++) ids[t] = widgets.createWidget((Class<? extends AppWidgetProvider>) WeatherWidget.PROVIDERS[t], R.layout.weather_widget);
        // The expected reading comes from the same WeatherStore.number call on the stored current
        // data, so the check does not depend on how that call rounds.
        String temperature = WeatherStore.number(WeatherStore.read(c).getJSONObject("current"), "temperature", 1);
        for (int t = 0; t < ids.length; t++) {
            ImageView canvas = widgets.getViewFor(ids[t]).findViewById(R.id.widget_canvas);
            assertNotNull(((BitmapDrawable) canvas.getDrawable()).getBitmap());
            // The description doubles as the failure message, and only its start is fixed, so text
            // after the temperature may change freely.
            assertTrue(canvas.getContentDescription().toString(), canvas.getContentDescription().toString().startsWith(WeatherWidget.LABELS[t] + " · Θεσσαλονίκη · " + temperature + " βαθμοί"));
        }
        // Tapping the canvas of the widget at index 1 must start an activity whose section extra
        // is daily.
        widgets.getViewFor(ids[1]).findViewById(R.id.widget_canvas).performClick();
        assertEquals("daily", shadowOf(Host.app()).getNextStartedActivity().getStringExtra("section"));
        Bundle tall = new Bundle();
        // The new minimum size is 180×200; the redrawn bitmap must follow it at twice those
        // numbers, 360×400.
        tall.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180); tall.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 200);
        AppWidgetManager.getInstance(c).updateAppWidgetOptions(ids[5], tall);
        Bitmap resized = ((BitmapDrawable) ((ImageView) widgets.getViewFor(ids[5]).findViewById(R.id.widget_canvas)).getDrawable()).getBitmap();
        assertEquals(360, resized.getWidth());
        assertEquals(400, resized.getHeight());
        // The stored time under this key is read before the refresh so that the last assertion can
        // see it grow; a missing entry counts as 0.
        String key = "at60:" + WeatherStore.key(c);
        long fetched = WeatherStore.prefs(c).getLong(key, 0);
        widgets.getViewFor(ids[3]).findViewById(R.id.widget_refresh).performClick();
        Host.settle();
        // The refresh tap must leave a pending job under this id whose extras ask for a forced
        // fetch.
        JobInfo refresh = c.getSystemService(JobScheduler.class).getPendingJob(2862);
        assertTrue(refresh.getExtras().getBoolean("force"));
        WeatherJob job = Robolectric.buildService(WeatherJob.class).create().get();
        // The test runs the job itself and hands it the pending job's own extras, so the job sees
        // force set.
        job.onStartJob(new JobParameters(null, null, 2862, refresh.getExtras(), null, null, 0, false, false, false, null, null, null));
        Host.settle();
        assertTrue(shadowOf(job).getIsJobFinished());
        assertTrue(WeatherStore.prefs(c).getLong(key, 0) > fetched);
    }

    @Test public void typesFoldOntoFourPaintersAndClocksPickTheirLayoutBySize() throws Exception {
        Context c = Host.app();
        // Layout follows type and size: type 5 at 340×170 is wide, 8 at 229×170 is tall, and 9 at
        // 340×124 is a pill. Type 5 shrunk to 20×20 is also a pill, and type 7 at 340×85 keeps the
        // plain layout.
        assertEquals(R.layout.weather_widget_clock_wide, WeatherWidget.view(c, 1, 5, 340, 170).getLayoutId());
        assertEquals(R.layout.weather_widget_clock_tall, WeatherWidget.view(c, 1, 8, 229, 170).getLayoutId());
        assertEquals(R.layout.weather_widget_clock_pill, WeatherWidget.view(c, 1, 9, 340, 124).getLayoutId());
        assertEquals(R.layout.weather_widget_clock_pill, WeatherWidget.view(c, 1, 5, 20, 20).getLayoutId());
        assertEquals(R.layout.weather_widget, WeatherWidget.view(c, 1, 7, 340, 85).getLayoutId());
        JSONObject data = new JSONObject().put("current", new JSONObject().put("temperature", 21).put("weatherCode", 2).put("isDay", 1).put("humidity", 40));
        // Bitmaps are compared with sameAs, so types 7 and 0 must paint identically, as must 9 and
        // 5, while the clock and live drawings must differ.
        Bitmap live = WeatherWidget.draw(c, data, 0, 340, 170), clock = WeatherWidget.draw(c, data, 5, 340, 170);
        assertTrue(WeatherWidget.draw(c, data, 7, 340, 170).sameAs(live));
        assertTrue(WeatherWidget.draw(c, data, 9, 340, 170).sameAs(clock));
        assertFalse(clock.sameAs(live));
    }

    @Test public void oneCellHighDailyAndHourlyWidgetsKeepTemperatureAndCityApartAndInside() throws Exception {
        Context c = Host.app();
        JSONObject warm = new JSONObject().put("current", new JSONObject().put("temperature", 21).put("weatherCode", 2).put("isDay", 1)), cold = new JSONObject(warm.toString());
        cold.getJSONObject("current").put("temperature", -38);
        // Types 1 and 2 are each drawn 340 wide at heights 55, 80 and 111, into a bitmap of twice
        // those sizes, 680 by 2×height.
        for (int type = 1; type <= 2; type++) for (int height : new int[]{55, 80, 111}) {
            // Athens is selected again on each pass because the previous pass ended on Heraklion.
            WeatherStore.select(c, "Αθήνα", 37.9838, 23.7275, "", "GR");
            Bitmap athens = WeatherWidget.draw(c, warm, type, 680, height * 2, 340, height);
            // Only the temperature changes, from 21 to -38, so this box marks where the
            // temperature is painted.
            Rect temperature = changed(athens, WeatherWidget.draw(c, cold, type, 680, height * 2, 340, height));
            WeatherStore.select(c, "Ηράκλειο", 35.3387, 25.1442, "", "GR");
            // The data stay the same under another selected city, so this box marks where the city
            // name is painted.
            Rect city = changed(athens, WeatherWidget.draw(c, warm, type, 680, height * 2, 340, height));
            // In each of the six type and height cases, the temperature must end above the
            // bitmap's last row and must not overlap the city.
            assertTrue(type + "×" + height + " " + temperature + " " + city, temperature.bottom < height * 2 - 1 && !Rect.intersects(temperature, city));
        }
    }

    /** The box of the pixels that differ between two drawings. */
    static Rect changed(Bitmap a, Bitmap b) {
        // The box starts inverted, left at the width and right at 0, so differing pixels pull its
        // edges in; if nothing differs it stays (width, height, 0, 0).
        Rect box = new Rect(a.getWidth(), a.getHeight(), 0, 0);
        // Every pixel of a is read at the same point in b, so b must be at least as large as a.
        for (int y = 0; y < a.getHeight(); y++) for (int x = 0; x < a.getWidth(); x++) if (a.getPixel(x, y) != b.getPixel(x, y)) box.union(x, y);
        return box;
    }
}
