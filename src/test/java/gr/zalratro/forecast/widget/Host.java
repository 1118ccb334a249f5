/*
 * Test helper shared by the test classes. It starts one stub server, points WeatherStore.url at it
 * through the forecast.server property, and launches MainActivity. It then waits until the single
 * worker and the main looper have both run dry. Views are found by walking the hierarchy and
 * matching the start of their text.
 */
package gr.zalratro.forecast.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gr.zalratro.forecast.stub.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Plays the host for the tests: the stub server, the worker and main looper brought to rest, views found by their text. */
final class Host {
    /**
     * Started once and kept for the whole run, across test classes.
     */
    static StubServer server;

    static StubServer server() throws Exception {
        if (server == null) server = StubServer.start();
        // Set on every call, which undoes offline() for the next launch.
        System.setProperty("forecast.server", server.address());
        return server;
    }

    /** Points the app at a port where nothing answers. */
    static void offline() throws Exception {
        // Starting and then stopping a server leaves an address whose port no longer answers, so
        // every request fails to connect.
        StubServer dead = StubServer.start();
        dead.stop();
        System.setProperty("forecast.server", dead.address());
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static void settle() throws Exception {
        // An empty task on the single-thread EXEC finishes only after every task queued before it,
        // and idling the main looper then runs what those tasks posted. Eight rounds let posted
        // callbacks queue more work and drain it too; each wait gives up after 30 seconds.
        for (int i = 0; i < 8; i++) { WeatherStore.EXEC.submit(() -> {}).get(30, TimeUnit.SECONDS); shadowOf(Looper.getMainLooper()).idle(); }
    }

    static MainActivity launch() throws Exception {
        server();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** A user who has chosen this place opens the app. */
    static MainActivity open(String city, double lat, double lon) throws Exception {
        server();
        // With onboarded61 set and a place selected before launch, the app opens straight on that
        // place.
        WeatherStore.prefs(app()).edit().putBoolean("onboarded61", true).apply();
        WeatherStore.select(app(), city, lat, lon, "", "GR");
        return launch();
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        // Depth-first with the root first, so matches come back in layout order.
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    static TextView text(View root, String start) {
        // First prefix match, or null when none.
        for (TextView view : views(root, TextView.class)) if (view.getText().toString().startsWith(start)) return view;
        return null;
    }

    /**
     * Throws when no text matches, then settles so the click's background work finishes.
     */
    static void click(View root, String start) throws Exception { text(root, start).performClick(); settle(); }

    /** Scrolls a section into view; the host tells scroll listeners when it draws the frame. */
    static void scrollTo(MainActivity activity, String section) throws Exception {
        activity.scroll.scrollTo(0, activity.sections.get(section).getTop());
        // No frame is drawn here, so the dispatch is triggered by hand.
        ReflectionHelpers.callInstanceMethod(activity.scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        settle();
    }

    static View screen(MainActivity activity) { return activity.getWindow().getDecorView(); }

    /**
     * null when no dialog has been shown yet.
     */
    static View sheet() { Dialog dialog = ShadowDialog.getLatestDialog(); return dialog == null ? null : dialog.getWindow().getDecorView(); }
}
