/*
 * Shows one weather layer as a 7×7 coloured grid around a movable centre and marks the chosen
 * place on it. load() builds the 49 coordinate pairs row by row from the north and fetches them in
 * one background request. It hands the values to the UI thread only if no newer load has started.
 * onDraw paints cells and labels from those values with the layer index that came with them.
 * Dragging shifts the drawing; on release the centre moves by the dragged cells and load() runs
 * again, but only once a hint view has been passed in.
 */
package gr.zalratro.forecast.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;

/**
 * A layer of the forecast model on a 7×7 grid around the map centre, 0.4° apart, fetched for all
 * points in one request. Dragging pans the grid and loads it again for the new centre.
 */
final class WeatherMap extends View {
    static final int SIZE = 7;
    static final double SPACING = .4;
    /**
     * Per layer: its name, the hourly variable requested, and the label shown in the hint.
     */
    static final String[][] LAYERS = {{"temperature", "temperature_2m", "Θερμοκρασία"}, {"precipitation", "precipitation", "Υετός"}, {"humidity", "relative_humidity_2m", "Υγρασία"}, {"wind", "wind_speed_10m", "Άνεμος"}};
    /** Per layer: the values at the two ends of its colour scale, and the hues there. */
    static final double[][] RANGES = {{-5, 40}, {0, 5}, {20, 100}, {0, 60}};
    /**
     * Start and end hue per layer, matching RANGES by index.
     */
    static final float[][] HUES = {{240, 0}, {190, 250}, {40, 180}, {150, 290}};
    final MainActivity activity;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The chosen place, fixed for this map's life: a new place rebuilds the dashboard. */
    final double placeLat, placeLon;
    /**
     * Moves with panning, while the place fields stay put.
     */
    double centerLat, centerLon;
    /**
     * Null until the first load lands; row by row, northmost row first, each row west to east.
     */
    double[] values;
    String layer = "temperature";
    /**
     * hour is the forecast offset in hours; version counts loads; shown is the layer index of the
     * values on screen, which lags behind layer while a load runs.
     */
    int hour, version, shown;
    TextView hint;
    /**
     * down is where the finger landed; shift is the current drag offset in pixels applied to the
     * drawing.
     */
    float downX, downY, shiftX, shiftY;

    WeatherMap(MainActivity activity) {
        super(activity);
        this.activity = activity;
        centerLat = placeLat = WeatherStore.lat(activity);
        centerLon = placeLon = WeatherStore.lon(activity);
        setContentDescription("Χάρτης πρόγνωσης. Σύρε για μετακίνηση.");
    }

    /**
     * An unknown name falls back to index 0, temperature.
     */
    static int layer(String name) {
        for (int i = 0; i < LAYERS.length; i++) if (LAYERS[i][0].equals(name)) return i;
        return 0;
    }

    /** Only the latest load may paint; an older answer is dropped by its version. */
    void load(String layer, int hour, TextView hint) {
        this.layer = layer; this.hour = hour; this.hint = hint;
        // Each call bumps version, so an answer whose captured request no longer matches is
        // ignored, both on success and on error.
        final int request = ++version;
        final int index = layer(layer);
        String[] spec = LAYERS[index];
        StringBuilder lats = new StringBuilder(), lons = new StringBuilder();
        for (int row = 0; row < SIZE; row++) for (int column = 0; column < SIZE; column++) {
            // SIZE / 2 is 3, so row 0 is 1.2° north of the centre and row 6 1.2° south; columns
            // run west to east the same way. Locale.ROOT keeps a dot as the decimal separator in
            // the URL.
            lats.append(lats.length() == 0 ? "" : ",").append(String.format(Locale.ROOT, "%.4f", centerLat + (SIZE / 2 - row) * SPACING));
            lons.append(lons.length() == 0 ? "" : ",").append(String.format(Locale.ROOT, "%.4f", centerLon + (column - SIZE / 2) * SPACING));
        }
        hint.setText("Φόρτωση χάρτη…");
        WeatherStore.EXEC.execute(() -> {
            try {
                // forecast_hours of hour + 1 asks for hours 0 to hour, so the wanted value is the
                // entry at index hour. The answer is read as an array with one object per
                // coordinate pair, in request order.
                JSONArray points = new JSONArray(WeatherStore.text("https://api.open-meteo.com/v1/forecast?latitude=" + lats + "&longitude=" + lons + "&hourly=" + spec[1] + "&forecast_hours=" + (hour + 1) + "&timezone=auto", false, null));
                double[] found = new double[SIZE * SIZE];
                // optDouble gives NaN for a missing value, and onDraw leaves that cell unpainted;
                // a missing point object throws and reaches the error branch.
                for (int i = 0; i < found.length; i++) found[i] = points.getJSONObject(i).getJSONObject("hourly").getJSONArray(spec[1]).optDouble(hour);
                // values and shown change together so colour and label use the matching layer; the
                // drag shift resets, so the new grid appears centred.
                activity.runOnUiThread(() -> { if (request != version) return; values = found; shown = index; shiftX = shiftY = 0; hint.setText(spec[2] + " · +" + hour + "h · Nimbus Model"); invalidate(); });
            } catch (Exception e) {
                activity.runOnUiThread(() -> { if (request == version) hint.setText("Ο χάρτης δεν φορτώθηκε. Πάτησε για νέα προσπάθεια."); });
            }
        });
    }

    /** Cell colour along the layer's scale, from its low to its high hue. */
    int color(double value) {
        // Clamped to 0..1: temperature 17.5 gives (17.5 + 5) / 45 = 0.5, a hue of 120.
        float fraction = (float) Math.max(0, Math.min(1, (value - RANGES[shown][0]) / (RANGES[shown][1] - RANGES[shown][0])));
        return Color.HSVToColor(new float[]{HUES[shown][0] + (HUES[shown][1] - HUES[shown][0]) * fraction, .55f, .8f});
    }

    String label(double value) {
        // Wind cells show the Beaufort number from WeatherStore.bft instead of the raw speed.
        if (shown == 3) return WeatherStore.bft(value) + "";
        // Rain gets one decimal, the others whole numbers; only temperature gets the degree sign.
        return String.format(WeatherStore.GREEK, shown == 1 ? "%.1f" : "%.0f", value) + (shown == 0 ? "°" : "");
    }

    @Override protected void onDraw(Canvas canvas) {
        float cellW = getWidth() / (float) SIZE, cellH = getHeight() / (float) SIZE;
        canvas.drawColor(0xff2a4660);
        canvas.save();
        // During a drag the grid and the marker follow the finger until the next load resets the
        // shift.
        canvas.translate(shiftX, shiftY);
        paint.setTypeface(activity.body); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(cellH * .3f);
        for (int i = 0; values != null && i < values.length; i++) {
            // i % SIZE is the column and i / SIZE the row, the same order load() used.
            float left = i % SIZE * cellW, top = i / SIZE * cellH;
            if (Double.isNaN(values[i])) continue;
            // The alpha is capped at 0xd0, so the background shows faintly through each cell.
            paint.setColor(color(values[i]) & 0xd0ffffff);
            canvas.drawRect(left, top, left + cellW, top + cellH, paint);
            paint.setColor(0xffffffff);
            canvas.drawText(label(values[i]), left + cellW / 2, top + cellH * .6f, paint);
        }
        // The chosen place, where it falls on the grid.
        float x = (float) (getWidth() / 2f + (placeLon - centerLon) / SPACING * cellW), y = (float) (getHeight() / 2f - (placeLat - centerLat) / SPACING * cellH);
        // A place 0.2° east of the centre sits half a cell right of the middle.
        paint.setColor(0xff0d3550); canvas.drawCircle(x, y, 11, paint);
        paint.setColor(0xffffffff); canvas.drawCircle(x, y, 5, paint);
        canvas.restore();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // Stops the parent from taking the gesture, so the drag pans the map instead of
            // scrolling the page.
            case MotionEvent.ACTION_DOWN: downX = event.getX(); downY = event.getY(); getParent().requestDisallowInterceptTouchEvent(true); return true;
            // The offset is measured from the down point, not from the last move.
            case MotionEvent.ACTION_MOVE: shiftX = event.getX() - downX; shiftY = event.getY() - downY; invalidate(); return true;
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                // A drag past 12 px moves the centre against it, by the cells it covered.
                if (Math.hypot(shiftX, shiftY) > 12 && hint != null) {
                    // 700 px across gives 100 px cells: a 150 px drag right moves the centre 0.6°
                    // west, and 100 px down moves it 0.4° north. The shift stays until the new
                    // values land.
                    centerLon -= shiftX / (getWidth() / (float) SIZE) * SPACING;
                    centerLat += shiftY / (getHeight() / (float) SIZE) * SPACING;
                    load(layer, hour, hint);
                }
                return true;
            // A cancelled drag snaps back without reloading.
            case MotionEvent.ACTION_CANCEL: getParent().requestDisallowInterceptTouchEvent(false); shiftX = shiftY = 0; invalidate(); return true;
            default: return true;
        }
    }
}
