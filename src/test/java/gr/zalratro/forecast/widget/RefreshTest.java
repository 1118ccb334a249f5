/*
 * Robolectric tests of when MainActivity fetches and what the status line says. The fetch time of
 * Λάρισα's forecast, stored under AT, is the probe: it only changes when a fetch really happened.
 * drag() feeds synthetic touch events straight into the scroll view, to check which drags pull to
 * refresh and which swipe to another page.
 */
package gr.zalratro.forecast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
    /**
     * Preference key holding when Λάρισα's forecast was last fetched.
     */
    static final String AT = "at60:39.639:22.4191";

    @Test public void refreshKeepsFreshDataFetchesWhenForcedAndServesStoredDataOffline() throws Exception {
        MainActivity activity = Host.open("Λάρισα", 39.639, 22.4191);
        SharedPreferences prefs = WeatherStore.prefs(activity);
        long fetched = prefs.getLong(AT, 0);
        assertTrue(fetched > 0);
        // The pause ensures a new fetch would write a different millisecond than fetched.
        Thread.sleep(5);
        // refresh(false) keeps fresh data, so the fetch time stays, while performRefresh() forces
        // a fetch.
        activity.refresh(false); Host.settle();
        assertEquals(fetched, prefs.getLong(AT, 0));
        activity.performRefresh(); Host.settle();
        assertNotEquals(fetched, prefs.getLong(AT, 0));
        assertEquals(WeatherStore.time(activity.data.optJSONObject("current")), activity.status.getText().toString());
        // Opened offline over a forecast fetched 50 minutes ago: the stored dashboard, marked as such.
        prefs.edit().putLong(AT, System.currentTimeMillis() - 50 * 60_000L).apply();
        Host.offline();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get(); Host.settle();
        // Offline, the status is prefixed with Αποθηκευμένα and the sections, such as trend, are
        // still built.
        assertEquals("Αποθηκευμένα · " + WeatherStore.time(activity.data.optJSONObject("current")), activity.status.getText().toString());
        assertTrue(activity.sections.containsKey("trend"));
        // A forced refresh offline replaces the status with the stored-data hint instead of an
        // error.
        activity.performRefresh(); Host.settle();
        assertEquals("Αποθηκευμένα δεδομένα · σύρε κάτω για ενημέρωση", activity.status.getText().toString());
        // Host.server() brings the server back, and tapping the status line fetches again.
        Host.server();
        activity.status.performClick(); Host.settle();
        assertTrue(System.currentTimeMillis() - prefs.getLong(AT, 0) < 60_000);
        assertEquals(WeatherStore.time(activity.data.optJSONObject("current")), activity.status.getText().toString());
    }

    @Test public void dragsOfSmallMovesPullFromACardOrAGapAndSwipeFromAGap() throws Exception {
        MainActivity activity = Host.open("Λάρισα", 39.639, 22.4191);
        WeatherStore.addFavorite(activity, LocationPages.current(activity));
        WeatherStore.addFavorite(activity, new JSONObject().put("city", "Βόλος").put("lat", 39.3621).put("lon", 22.9425));
        SharedPreferences prefs = WeatherStore.prefs(activity);
        View hero = activity.sections.get("current"), hourly = activity.sections.get("hourly");
        // x is mid-width, onHero is 20 dp inside the current card, and inGap is one pixel above
        // the hourly card, between the cards.
        float x = activity.root.getWidth() / 2f, onHero = hero.getTop() + activity.dp(20), inGap = hourly.getTop() - 1;
        for (float y : new float[]{onHero, inGap}) {
            // The fetch time is reset to 0, so a later non-zero value can only come from the drag.
            prefs.edit().putLong(AT, 0).apply();
            // Ten 1 dp downward steps: a 10 dp pull must refresh from a card as well as from a
            // gap.
            drag(activity, x, y, 0, activity.dp(10));
            assertTrue(y + "", prefs.getLong(AT, 0) > 0);
        }
        // A 10 dp leftward drag from the gap moves to the next page; after a second of idle the
        // city is Βόλος.
        drag(activity, x, inGap, -activity.dp(10), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Βόλος", WeatherStore.city(activity));
    }

    /** Ten moves of (stepX, stepY) from (x, y) in the page, as a finger gives them to the scroll view. */
    static void drag(MainActivity activity, float x, float y, float stepX, float stepY) throws Exception {
        // Page y becomes scroll-view y by adding the root's top and subtracting the current
        // scroll.
        float top = activity.root.getTop() - activity.scroll.getScrollY();
        activity.scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, top + y, 0));
        // Events are 16 ms apart, so the tenth move lands at 160 ms and the UP at 176 ms, at the
        // last position.
        for (int i = 1; i <= 10; i++) activity.scroll.dispatchTouchEvent(MotionEvent.obtain(0, i * 16, MotionEvent.ACTION_MOVE, x + stepX * i, top + y + stepY * i, 0));
        activity.scroll.dispatchTouchEvent(MotionEvent.obtain(0, 176, MotionEvent.ACTION_UP, x + stepX * 10, top + y + stepY * 10, 0));
        Host.settle();
    }
}
