package gr.zalratro.forecast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
    @Test public void refreshKeepsFreshDataFetchesWhenForcedAndReportsFailure() throws Exception {
        MainActivity activity = Host.open("Λάρισα", 39.639, 22.4191);
        SharedPreferences prefs = WeatherStore.prefs(activity);
        String at = "at60:39.639:22.4191";
        long fetched = prefs.getLong(at, 0);
        assertTrue(fetched > 0);
        Thread.sleep(5);
        activity.refresh(false); Host.settle();
        assertEquals(fetched, prefs.getLong(at, 0));
        activity.performRefresh65(); Host.settle();
        assertNotEquals(fetched, prefs.getLong(at, 0));
        assertEquals(WeatherStore.time(activity.data.optJSONObject("current")), activity.status.getText().toString());
        prefs.edit().putLong(at, System.currentTimeMillis() - 50 * 60_000L).apply();
        activity.render();
        assertTrue(activity.status.getText().toString().startsWith("Αποθηκευμένα · "));
        Host.offline();
        activity.performRefresh65(); Host.settle();
        assertEquals("Αποθηκευμένα δεδομένα · σύρε κάτω για ενημέρωση", activity.status.getText().toString());
        Host.server();
        activity.status.performClick(); Host.settle();
        assertTrue(System.currentTimeMillis() - prefs.getLong(at, 0) < 60_000);
    }
}
