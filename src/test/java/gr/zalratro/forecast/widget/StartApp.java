package gr.zalratro.forecast.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command (mvn -B test -Dtest=StartApp): plays the host. It starts the stub server, points
 * forecast.server at it, launches MainActivity as a fresh install, lets the screen settle and
 * writes the window to target/screen.png. With -Dplace=NAME it first picks that place from the
 * picker's search, as a user would, and also writes the whole dashboard to target/dashboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {
    @Test public void start() throws Exception {
        MainActivity activity = Host.launch();
        String place = System.getProperty("place");
        if (place != null) {
            LocationPicker picker = new LocationPicker(activity);
            picker.show(); picker.query.setText(place); picker.search(); Host.settle();
            picker.results.getChildAt(0).performClick(); Host.settle();
            Host.click(picker.preview, "Λεπτομέρειες");
            Host.scrollTo(activity, "maps");
            activity.scroll.scrollTo(0, 0); Host.settle();
            write(activity.root, "target/dashboard.png");
        }
        write(Host.screen(activity), "target/screen.png");
    }

    static void write(View view, String file) throws Exception {
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(0xff204b72);
        view.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(file)) { screen.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
