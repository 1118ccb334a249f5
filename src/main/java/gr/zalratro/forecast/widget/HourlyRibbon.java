/*
 * Draws up to 24 hourly entries as fixed 60dp columns and maps a tap back to a column. onDraw
 * first scans the shown hours for their temperature range. It then draws each column's label,
 * icon, temperature point and rain rows, building one polyline through the points that is stroked
 * last. onTouchEvent uses the same 60dp width to pick an hour and open the hourly sheet for its
 * date. Drawing works in dp because the canvas is scaled by density.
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
 * The next 24 hours in 60dp columns: time, symbol, temperature on a line, rain. A tap opens the
 * hourly sheet at that hour's date.
 */
final class HourlyRibbon extends View {
    final MainActivity activity;
    /**
     * Never null: a missing array becomes empty, so count() and every loop see zero hours.
     */
    final JSONArray hourly;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    HourlyRibbon(MainActivity activity, JSONArray hourly) {
        super(activity);
        this.activity = activity;
        this.hourly = hourly == null ? new JSONArray() : hourly;
        setContentDescription("Ωριαία πρόγνωση");
        // A horizontal scroller measures its child without a width limit, so the width is asked for here.
        setMinimumWidth(activity.dp(60 * Math.max(1, count())));
    }

    /**
     * Both drawing and touch use this cap, so hours after the 24th are never drawn or tapped.
     */
    int count() { return Math.min(24, hourly.length()); }

    @Override protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        canvas.save();
        canvas.scale(density, density);
        // These stay infinite when no hour has a temperature, but then no point is drawn and they
        // are never read.
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < count(); i++) {
            JSONObject hour = hourly.optJSONObject(i);
            if (WeatherStore.has(hour, "temperature")) { min = Math.min(min, hour.optDouble("temperature")); max = Math.max(max, hour.optDouble("temperature")); }
        }
        Path line = new Path();
        paint.setTypeface(activity.body);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < count(); i++) {
            JSONObject hour = hourly.optJSONObject(i);
            // Column centre in dp: hour 0 at 30, hour 3 at 210.
            float x = i * 60 + 30;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(activity.muted); paint.setTextSize(13);
            canvas.drawText(i == 0 ? "Τώρα" : WeatherStore.time(hour), x, 20, paint);
            WeatherIcon.draw(activity, canvas, hour, x - 20, 30, 40, 0f);
            // With min 12 and max 20, 16° lands at y 125 and 20° at 100. A flat range divides by 1
            // and puts every point at 150.
            if (WeatherStore.has(hour, "temperature")) {
                // Warmer hours sit higher, within a 50dp band.
                float y = 150 - (float) ((hour.optDouble("temperature") - min) / Math.max(1, max - min)) * 50;
                if (line.isEmpty()) line.moveTo(x, y); else line.lineTo(x, y);
                // The dot keeps the muted colour set for the time label; ink is set only for the
                // temperature text after it.
                canvas.drawCircle(x, y, 3, paint);
                paint.setColor(activity.ink); paint.setTextSize(17);
                canvas.drawText(WeatherStore.number(hour, "temperature", 0) + "°", x, y - 10, paint);
            }
            paint.setColor(0xff9fd8ff); paint.setTextSize(12);
            // An hour without probability draws an empty string, so the rain row below keeps its
            // place.
            canvas.drawText(WeatherStore.has(hour, "probability") ? WeatherStore.number(hour, "probability", 0) + "%" : "", x, 182, paint);
            canvas.drawText(WeatherStore.number(hour, "precipitation", 1) + " mm", x, 202, paint);
        }
        // Stroked once after the loop, so the line lies over the dots and labels.
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); paint.setColor(0x88cceaff);
        canvas.drawPath(line, paint);
        canvas.restore();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Touch x is in pixels, so the 60dp column is converted with density: at density 2, x
            // 250 gives column 2.
            int index = (int) (event.getX() / (60 * getResources().getDisplayMetrics().density));
            // Clamped to the last drawn hour. With no hours the index is -1, optJSONObject gives
            // null and nothing opens.
            JSONObject hour = hourly.optJSONObject(Math.min(index, count() - 1));
            if (hour != null && hour.optString("time").length() >= 10) activity.hourly(hour.optString("time").substring(0, 10));
            performClick();
        }
        // Every action is claimed so the view keeps receiving the gesture up to ACTION_UP.
        return true;
    }

    /**
     * Lets onTouchEvent report the tap as a click and always counts it as handled.
     */
    @Override public boolean performClick() { super.performClick(); return true; }
}
