/*
 * Checks the welcome card on a fresh launch: its first button asks for coarse location and its
 * second opens the picker with suggested places.
 */
package gr.zalratro.forecast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {
    @Test public void welcomeCardAsksForLocationOrOpensThePicker() throws Exception {
        MainActivity activity = Host.launch();
        assertNotNull(Host.text(Host.screen(activity), "Καλώς ήρθες"));
        Host.click(Host.screen(activity), "Συνέχεια · Άδεια τοποθεσίας");
        // The first entry of the latest permission request must be coarse location.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Host.click(Host.screen(activity), "Επιλογή πόλης χειροκίνητα");
        assertNotNull(Host.text(Host.sheet(), "Προτεινόμενες τοποθεσίες"));
    }
}
