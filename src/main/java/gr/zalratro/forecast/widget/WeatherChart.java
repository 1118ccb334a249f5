/*
 * Draws a chart of daily entries in dp space and maps taps back to days. onDraw makes one pass for
 * the temperature range and the largest rain, then draws date labels and rain bars per column.
 * Unless in precipitation mode, it then draws one polyline each for max and min, with dots and
 * labels. index() and onDraw split the width into the same count() equal columns, so a tap lands
 * on the day drawn there.
 */
package gr.zalratro.forecast.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Up to 15 days as max/min lines over low rain bars, or as rain bars alone; a tap on a day opens
 * that day's sheet.
 */
final class WeatherChart extends View {
    final MainActivity activity;
    final JSONArray days;
    /**
     * True draws rain bars at full height with amounts and no temperature lines.
     */
    final boolean precipitation;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    WeatherChart(MainActivity activity, JSONArray days, boolean precipitation) {
        super(activity);
        this.activity = activity;
        this.days = days == null ? new JSONArray() : days;
        this.precipitation = precipitation;
        setContentDescription(precipitation ? "Υετός ανά ημέρα" : "Μέγιστη και ελάχιστη θερμοκρασία και υετός ανά ημέρα");
    }

    int count() { return Math.min(15, days.length()); }

    /** The day under x: the width is split into count() equal columns. */
    int index(float x) { return Math.max(0, Math.min(count() - 1, (int) (x / Math.max(1, getWidth()) * count()))); }

    @Override protected void onDraw(Canvas canvas) {
        // w and h are in dp because the canvas is scaled by density; step is one day's column, and
        // max(1, count()) avoids dividing by zero with no days.
        float density = getResources().getDisplayMetrics().density, w = getWidth() / density, h = getHeight() / density, step = w / Math.max(1, count());
        canvas.save();
        canvas.scale(density, density);
        // Plot band: 22dp kept at the top for labels, 40dp at the bottom for dates.
        float top = 22, bottom = h - 40;
        // wet starts at 5, so light rain stays low: if the wettest day has 2 mm, its bar fills 40%
        // of the band. Only days above 5 mm rescale.
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY, wet = 5;
        for (int i = 0; i < count(); i++) {
            JSONObject day = days.optJSONObject(i);
            for (String key : new String[]{"max", "min"})
                if (WeatherStore.has(day, key)) { min = Math.min(min, day.optDouble(key)); max = Math.max(max, day.optDouble(key)); }
            if (WeatherStore.has(day, "rain")) wet = Math.max(wet, day.optDouble("rain"));
        }
        paint.setTypeface(activity.body); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(11);
        for (int i = 0; i < count(); i++) {
            JSONObject day = days.optJSONObject(i);
            float x = step * i + step / 2;
            paint.setStyle(Paint.Style.FILL); paint.setColor(activity.muted);
            // Day of month from characters 8–9 of the ISO date; shorter dates leave the label
            // empty.
            canvas.drawText(day.optString("date").length() >= 10 ? day.optString("date").substring(8, 10) : "", x, h - 6, paint);
            if (WeatherStore.has(day, "rain")) {
                // In the combined view bars reach at most 35% of the band, so the lines stay
                // readable: a 100dp band gives the wettest day a 35dp bar.
                float y = (float) (bottom - day.optDouble("rain") / wet * (bottom - top) * (precipitation ? 1 : .35f));
                paint.setColor(0xff7cc7ff);
                canvas.drawRoundRect(x - step * .3f, y, x + step * .3f, bottom, 3, 3, paint);
                // Amounts under 0.1 mm get no label.
                if (precipitation && day.optDouble("rain") >= .1) { paint.setColor(activity.ink); canvas.drawText(WeatherStore.number(day, "rain", 0), x, y - 4, paint); }
            }
        }
        // In precipitation mode the empty array skips the lines entirely.
        for (String key : precipitation ? new String[0] : new String[]{"max", "min"}) {
            Path path = new Path();
            paint.setColor(key.equals("max") ? 0xffffbd6e : 0xff8cc9ff);
            for (int i = 0; i < count(); i++) {
                JSONObject day = days.optJSONObject(i);
                if (!WeatherStore.has(day, key)) continue;
                // min 10, max 25, top 22, bottom 160: 25 lands at 22 and 10 at 160. max(1, …)
                // keeps a flat range from dividing by zero.
                float x = step * i + step / 2, y = (float) (bottom - (day.optDouble(key) - min) / Math.max(1, max - min) * (bottom - top));
                if (path.isEmpty()) path.moveTo(x, y); else path.lineTo(x, y);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(x, y, 2.5f, paint);
                // Max labels sit above their point and min labels below, so the two rows don't
                // overlap.
                canvas.drawText(WeatherStore.number(day, key, 0) + "°", x, key.equals("max") ? y - 6 : y + 14, paint);
            }
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2);
            canvas.drawPath(path, paint);
        }
        canvas.restore();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Only a release with at least one day opens a sheet; every event is still claimed so
        // ACTION_UP arrives.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && count() > 0) { activity.day(days.optJSONObject(index(event.getX()))); performClick(); }
        return true;
    }

    @Override public boolean performClick() { super.performClick(); return true; }
}
