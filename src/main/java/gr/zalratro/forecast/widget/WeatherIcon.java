/*
 * Paints weather symbols with Canvas calls in a 100-unit box that draw() translates and scales to
 * any size. The static draw() is the one painter: onDraw centres a square in the view, picture()
 * records it at 128 units, and HourlyRibbon calls it with its own canvas. Layers are stacked in
 * order (sun or moon, cloud, drops or flakes, bolt, fog lines), each chosen by flags from
 * weatherCode, so one code can combine several. save and restore leave the caller's canvas
 * transform as it was.
 */
package gr.zalratro.forecast.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.view.View;

import org.json.JSONObject;

/** Weather symbol drawn from an entry's weatherCode (WMO) and isDay, in a 100-unit square. */
final class WeatherIcon extends View {
    final JSONObject entry;

    WeatherIcon(Context context, JSONObject entry) {
        super(context);
        this.entry = entry;
        // A null entry leaves no description.
        setContentDescription(entry == null ? null : WeatherStore.condition(entry.optInt("weatherCode", -1)));
    }

    @Override protected void onDraw(Canvas canvas) {
        // Largest centred square: a 200×120 view draws at x 40, y 0, size 120.
        int size = Math.min(getWidth(), getHeight());
        draw(getContext(), canvas, entry, (getWidth() - size) / 2f, (getHeight() - size) / 2f, size, 0f);
    }

    /** A 128×128 recording for notifications and image views; null without an entry. */
    static Picture picture(Context c, JSONObject entry) {
        if (entry == null) return null;
        Picture picture = new Picture();
        draw(c, picture.beginRecording(128, 128), entry, 0, 0, 128, 0f);
        picture.endRecording();
        return picture;
    }

    /** phase (0..1) moves the falling drops and flakes down their lane. */
    static void draw(Context c, Canvas k, JSONObject entry, float x, float y, float size, float phase) {
        if (entry == null) return;
        int code = entry.optInt("weatherCode", -1);
        // A missing isDay counts as day.
        boolean day = entry.optInt("isDay", 1) != 0;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        k.save();
        k.translate(x, y);
        k.scale(size / 100f, size / 100f);
        // Groups: 0 and 1 clear, 2 partly, 45 and 48 fog, 51–67 and 80–82 rain, 71–77, 85 and 86
        // snow, 95 up storm. Any other code from 0 up, such as 3, gets only a cloud.
        boolean clear = code == 0 || code == 1, partly = code == 2, storm = code >= 95,
                snow = code >= 71 && code <= 77 || code == 85 || code == 86,
                rain = code >= 51 && code <= 67 || code >= 80 && code <= 82, fog = code == 45 || code == 48;
        if (clear || partly) {
            // When partly cloudy a smaller sun moves to the upper left, so the later cloud covers
            // part of it.
            float cx = clear ? 50 : 36, cy = clear ? 50 : 36, r = clear ? 22 : 17;
            if (day) {
                p.setColor(0xffffc845); p.setStrokeWidth(5); p.setStrokeCap(Paint.Cap.ROUND);
                // Eight rays 45° apart, running from 7 to 14 units outside the disc.
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4;
                    k.drawLine(cx + (float) Math.cos(a) * (r + 7), cy + (float) Math.sin(a) * (r + 7), cx + (float) Math.cos(a) * (r + 14), cy + (float) Math.sin(a) * (r + 14), p);
                }
                k.drawCircle(cx, cy, r, p);
            } else {
                Path moon = new Path();
                moon.addCircle(cx, cy, r + 4, Path.Direction.CW);
                Path bite = new Path();
                bite.addCircle(cx + r * .7f, cy - r * .5f, r + 2, Path.Direction.CW);
                // The moon is a crescent: the offset circle is cut out of the larger one.
                moon.op(bite, Path.Op.DIFFERENCE);
                p.setColor(0xffe9eefc);
                k.drawPath(moon, p);
            }
        }
        // Every code from 0 up except clear gets a cloud; for partly it sits lower, at top 42,
        // over the sun. A missing code (-1) matches no group and draws nothing.
        if (!clear && code >= 0) {
            float top = partly ? 42 : fog ? 22 : 30;
            p.setColor(storm ? 0xff8391a6 : rain || snow ? 0xffbcc9d8 : 0xffeef4fa);
            k.drawCircle(40, top + 20, 17, p);
            k.drawCircle(60, top + 16, 21, p);
            k.drawRoundRect(20, top + 18, 84, top + 38, 10, 10, p);
        }
        if (rain || snow) {
            p.setColor(snow ? 0xffffffff : 0xff7cc7ff); p.setStrokeWidth(4.5f); p.setStrokeCap(Paint.Cap.ROUND);
            for (int i = 0; i < 3; i++) {
                // Three lanes 16 units apart, each a third of a cycle out of step: at phase 0.5
                // lane 0 sits at 80, lane 1 near 82.6 and lane 2 near 77.3.
                float dx = 34 + i * 16, dy = 76 + ((phase + i * .33f) % 1f) * 8;
                if (snow) k.drawCircle(dx, dy + 3, 4.5f, p); else k.drawLine(dx + 3, dy - 4, dx - 2, dy + 7, p);
            }
        }
        if (storm) {
            Path bolt = new Path();
            // The bolt starts at y 66, under the cloud, and ends near the box's bottom edge.
            bolt.moveTo(54, 66); bolt.lineTo(40, 84); bolt.lineTo(50, 84); bolt.lineTo(44, 98); bolt.lineTo(62, 78); bolt.lineTo(52, 78); bolt.lineTo(58, 66); bolt.close();
            p.setColor(0xffffd54a);
            k.drawPath(bolt, p);
        }
        if (fog) {
            p.setColor(0xffd9e2ea); p.setStrokeWidth(5); p.setStrokeCap(Paint.Cap.ROUND);
            for (int i = 0; i < 3; i++) k.drawLine(18 + i * 6, 70 + i * 10, 82 - i * 4, 70 + i * 10, p);
        }
        // Undoes the translate and scale.
        k.restore();
    }
}
