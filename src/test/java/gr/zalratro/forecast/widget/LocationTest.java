/*
 * Robolectric tests of choosing a place: a fix geocoded through a fixed shadow Geocoder, a timeout
 * that falls back to the picker, picker search, preview and map taps. They also cover the drawer's
 * held-row buttons for deleting, favouriting and muting, and the dock dots that follow the page
 * list. Permission results and location fixes are fed in by hand, and Host.settle lets the worker
 * and main looper finish.
 */
package gr.zalratro.forecast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /** Reverse geocoding that answers with the address the test gives. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        /**
         * Static, so each test sets it before the fix arrives; the coordinates passed in are
         * ignored.
         */
        static Address address;
        @Implementation protected List<Address> getFromLocation(double latitude, double longitude, int max) { return Collections.singletonList(address); }
    }

    /**
     * Both location permissions are granted and reported together.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    @Test @Config(shadows = FixedGeocoder.class)
    public void myLocationSelectsTheGeocodedPlaceAndSavesTheLivePage() throws Exception {
        MainActivity activity = Host.launch();
        shadowOf(Host.app()).grantPermissions(LOCATION);
        FixedGeocoder.address = new Address(Locale.forLanguageTag("el-GR"));
        FixedGeocoder.address.setLocality("Βόλος"); FixedGeocoder.address.setAdminArea("Θεσσαλία"); FixedGeocoder.address.setCountryCode("GR");
        // Request code 61 with both results 0, PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(61, LOCATION, new int[]{0, 0});
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Current wall-clock and elapsed times make the simulated fix a recent one.
        fix.setLatitude(39.3621); fix.setLongitude(22.9425); fix.setTime(System.currentTimeMillis()); fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        Host.settle();
        assertEquals("Βόλος", WeatherStore.city(activity));
        assertEquals("Θεσσαλία", WeatherStore.region(activity));
        // The live page keeps the fix's coordinates and stays selected at index 0.
        assertEquals(39.3621, LocationPages.gps(activity).optDouble("lat"), 0);
        assertEquals(0, LocationPages.selected(activity, LocationPages.all(activity)));
        assertNotNull(Host.text(Host.screen(activity), "⌖  Βόλος"));
        // Once the place is set, the next permission asked for is notifications.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test @Config(shadows = FixedGeocoder.class)
    public void aFixThatLandsDuringARefreshShowsTheNewPlaceAndLeavesRefreshFree() throws Exception {
        MainActivity activity = Host.open("Πάτρα", 38.2466, 21.7346);
        shadowOf(Host.app()).grantPermissions(LOCATION);
        FixedGeocoder.address = new Address(Locale.forLanguageTag("el-GR"));
        FixedGeocoder.address.setLocality("Βόλος"); FixedGeocoder.address.setCountryCode("GR");
        activity.onRequestPermissionsResult(61, LOCATION, new int[]{0, 0});
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.3621); fix.setLongitude(22.9425); fix.setTime(System.currentTimeMillis()); fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Only the main looper is idled, not the worker, so geocoding of the fix may still be
        // pending when refresh starts.
        shadowOf(Looper.getMainLooper()).idle();
        // The foreground tick starts a refresh of Πάτρα while the fix is still being geocoded.
        activity.refresh(false);
        Host.settle();
        assertNotNull(Host.text(Host.screen(activity), "⌖  Βόλος"));
        // The refresh of the old place must neither replace the new one nor leave loading stuck.
        assertFalse(activity.loading);
    }

    @Test public void withoutAFixInTwentySecondsThePickerOpens() throws Exception {
        MainActivity activity = Host.launch();
        shadowOf(Host.app()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(61, LOCATION, new int[]{0, 0});
        // Twenty-one seconds without a fix passes the twenty-second limit, so the status changes
        // and the picker opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals("Δεν βρέθηκε τοποθεσία. Επίλεξε πόλη.", activity.status.getText().toString());
        assertNotNull(Host.text(Host.sheet(), "Προτεινόμενες τοποθεσίες"));
    }

    @Test public void pickerSearchesPreviewsAndAddsAFavouriteOnce() throws Exception {
        MainActivity activity = Host.open("Αθήνα", 37.9838, 23.7275);
        LocationPicker picker = new LocationPicker(activity);
        picker.show();
        // A single letter is rejected before any request.
        picker.query.setText("Θ"); picker.search();
        assertEquals("Συμπλήρωσε τουλάχιστον 2 γράμματα", picker.message.getText().toString());
        picker.query.setText("Ξξξ"); picker.search(); Host.settle();
        assertEquals("Δεν βρέθηκε περιοχή", picker.message.getText().toString());
        assertEquals(0, picker.results.getChildCount());
        // Lower-case text without accents must still find the city.
        picker.query.setText("θεσσαλονικη"); picker.search(); Host.settle();
        assertEquals("Αποτελέσματα", picker.message.getText().toString());
        picker.results.getChildAt(0).performClick(); Host.settle();
        // The preview's third text must be a whole-number temperature, two spaces, a dot, two
        // spaces and a condition.
        assertTrue(Host.text(picker.preview, "Θεσσαλονίκη") != null && Host.views(picker.preview, android.widget.TextView.class).get(2).getText().toString().matches("-?\\d+°  ·  \\S.*"));
        Host.click(picker.preview, "Προσθήκη");
        // Adding also selects the place, so city and lat read back the chosen values.
        assertEquals("Θεσσαλονίκη", WeatherStore.city(activity));
        assertEquals(40.6401, WeatherStore.lat(activity), 0);
        LocationPicker again = new LocationPicker(activity);
        again.show();
        again.results.getChildAt(1).performClick(); Host.settle();
        Host.click(again.preview, "Προσθήκη");
        // After the second add through the picker, exactly one favourite is stored.
        assertEquals(1, WeatherStore.favorites(activity).length());
        // A tap on the map names the point by its coordinates when the geocoder knows nothing.
        LocationPicker map = new LocationPicker(activity);
        map.show();
        Host.click(Host.sheet(), "+");
        // One "+" tap is expected to raise the map to level 6.
        assertEquals(6, map.map.level);
        map.chooseMap(38.5, 22.1); Host.settle();
        // This test has no geocoder shadow, so the point is named by its coordinates with three
        // decimals.
        assertNotNull(Host.text(map.preview, "38.500, 22.100"));
    }

    @Test public void drawerListsPagesAndItsHeldRowsDeleteAndMute() throws Exception {
        JSONObject patra = new JSONObject().put("city", "Πάτρα").put("lat", 38.2466).put("lon", 21.7346).put("region", "Δυτική Ελλάδα").put("country", "GR");
        JSONObject larisa = new JSONObject().put("city", "Λάρισα").put("lat", 39.639).put("lon", 22.4191).put("region", "Θεσσαλία").put("country", "GR");
        JSONObject volos = new JSONObject().put("city", "Βόλος").put("lat", 39.3621).put("lon", 22.9425).put("region", "Θεσσαλία").put("country", "GR");
        WeatherStore.prefs(Host.app()).edit().putString("favorites", new JSONArray().put(patra).put(larisa).put(volos).toString()).apply();
        MainActivity activity = Host.open("Πάτρα", 38.2466, 21.7346);
        // Caching Λάρισα's forecast lets its drawer row show a temperature.
        WeatherStore.preview(activity, larisa);
        activity.menu();
        View drawer = activity.drawerOverlay;
        assertNotNull(Host.text(drawer, "⌖  Η τοποθεσία μου"));
        // The name sits in a LinearLayout row, which is what hold presses.
        assertTrue(Host.text(drawer, "Λάρισα").getParent() instanceof LinearLayout);
        assertTrue(Host.views((View) Host.text(drawer, "Λάρισα").getParent(), android.widget.TextView.class).get(2).getText().toString().matches("-?\\d+°  ·  .+"));
        // Button 0 deletes Πάτρα.
        hold((View) Host.text(drawer, "Πάτρα").getParent()).get(0).performClick();
        Host.settle();
        // Πάτρα held the notifications and was shown: both move to the next favourite.
        assertEquals("Λάρισα", NotificationPlace.get(activity).optString("city"));
        assertEquals("Λάρισα", WeatherStore.city(activity));
        assertEquals(2, WeatherStore.favorites(activity).length());
        activity.menu();
        // Button 1 makes Βόλος the notification place and turns notifications on; button 2 then
        // turns them off.
        hold((View) Host.text(activity.drawerOverlay, "Βόλος").getParent()).get(1).performClick();
        assertEquals("Βόλος", NotificationPlace.get(activity).optString("city"));
        assertTrue(NotificationPlace.enabled(activity));
        activity.menu();
        hold((View) Host.text(activity.drawerOverlay, "Βόλος").getParent()).get(2).performClick();
        assertFalse(NotificationPlace.enabled(activity));
        activity.closeMenu(null);
        Host.settle();
        // The dock's dots: the live page, Λάρισα (shown), Βόλος.
        Host.click(Host.screen(activity), "●");
        assertEquals("Λάρισα", WeatherStore.city(activity));
        // The exact-text filter takes the second dot, expected to open Βόλος.
        Host.views(Host.screen(activity), android.widget.TextView.class).stream().filter(t -> t.getText().toString().equals("●")).skip(1).findFirst().get().performClick();
        Host.settle();
        assertEquals("Βόλος", WeatherStore.city(activity));
        // Three favourites, the first shown, the second deleted: the dots follow the pages.
        WeatherStore.addFavorite(activity, patra);
        activity.openLocationPage(1); Host.settle();
        activity.menu();
        hold((View) Host.text(activity.drawerOverlay, "Βόλος").getParent()).get(0).performClick();
        Host.settle();
        List<android.widget.TextView> dots = Host.views(Host.screen(activity), android.widget.TextView.class).stream().filter(t -> t.getText().toString().equals("●")).collect(java.util.stream.Collectors.toList());
        // After Βόλος is deleted two dots remain, and the second opens Πάτρα.
        assertEquals(2, dots.size());
        dots.get(1).performClick(); Host.settle();
        assertEquals("Πάτρα", WeatherStore.city(activity));
        // Page 0 is expected to open the picker here.
        activity.openLocationPage(0);
        assertNotNull(Host.text(Host.sheet(), "Προτεινόμενες τοποθεσίες"));
    }

    /** Holds a drawer row for three seconds and returns its delete, heart and bell buttons. */
    static List<ImageButton> hold(View row) {
        // Only ACTION_DOWN is sent, so with no ACTION_UP the row stays pressed while three seconds
        // pass the long-press delay.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The buttons come back in layout order, which callers index as delete, heart and bell.
        return Host.views(row, ImageButton.class);
    }
}
