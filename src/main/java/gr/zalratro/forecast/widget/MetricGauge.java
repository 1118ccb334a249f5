/*
 * Draws small weather indicators as custom Views, scaling each canvas by display density so that
 * all geometry is in dp. MetricGauge reads one field from a JSON weather object. For "windSpeed"
 * it draws a ring with an arrow rotated by "windDirection"; for any other field it maps the value
 * onto a per-field range and draws a track with a filled bar. SunArc places a sun dot on a dashed
 * half-ellipse according to where the current time falls between sunrise and sunset.
 */
package gr.zalratro.forecast.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import org.json.JSONObject;

/** Linear gauge for a weather field; wind speed is drawn as a compass ring instead. */
final class MetricGauge extends View {
    /**
     * The paint is reused on every draw, so each branch sets its own style and colour, and the
     * shader is cleared after use so a later track is not painted with the gradient.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final JSONObject current;
    final String field;

    MetricGauge(Context context, JSONObject current, String field) {
        super(context);
        this.current = current;
        this.field = field;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        canvas.save();
        // After this scale, w and h are divided back into dp. For example, 300 px at density 3
        // gives w = 100.
        canvas.scale(density, density);
        float w = getWidth() / density;
        float h = getHeight() / density;
        // Thin stroke for the compass ring, thick rounded stroke for the bar.
        paint.setStrokeWidth(field.equals("windSpeed") ? 3.5f : 12f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (field.equals("windSpeed")) {
            // Compass ring with an arrow rotated to the wind direction.
            float cx = w / 2f, cy = h / 2f, r = 19f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0x559bd1ed);
            canvas.drawCircle(cx, cy, r, paint);
            paint.setStyle(Paint.Style.FILL);
            if (WeatherStore.has(current, "windDirection")) {
                canvas.save();
                // At 0 degrees the arrow tip points up; the rotation is clockwise about the ring
                // centre, so 90 points right.
                canvas.rotate((float) current.optDouble("windDirection"), cx, cy);
                Path chevron = new Path();
                chevron.moveTo(cx, cy - 14f);
                chevron.lineTo(cx - 5f, cy + 7f);
                chevron.lineTo(cx, cy + 4f);
                chevron.lineTo(cx + 5f, cy + 7f);
                chevron.close();
                paint.setColor(0xffe4f7ff);
                canvas.drawPath(chevron, paint);
                canvas.restore();
            }
        } else {
            double value;
            double scale;
            // Each branch shifts the value to start at zero and divides it by the span. Pressure
            // 970 to 1040 hPa gives 1005 → 35/70 = 0.5. Dew point covers -25 to 30, so 0 → 25/55 ≈
            // 0.45.
            if (field.equals("uv")) {
                value = current.optDouble(field, 0);
                scale = 11;
            } else if (field.equals("pressure")) {
                value = current.optDouble(field, 1010) - 970;
                scale = 70;
            } else if (field.equals("dewPoint")) {
                value = current.optDouble(field, 0) + 25;
                scale = 55;
            } else if (field.equals("dust")) {
                value = current.optDouble(field, 0);
                scale = 200;
            } else {
                value = current.optDouble(field, 0);
                scale = 100;
            }
            double progress = value / scale;
            // A missing field draws nothing, except dew point, which still draws at its default of
            // 0.
            if (!WeatherStore.has(current, field) && !field.equals("dewPoint")) {
                // Restoring here keeps the save from the top of onDraw balanced.
                canvas.restore();
                return;
            }
            paint.setColor(0x407db9d8);
            canvas.drawLine(3, h / 2f, w - 3, h / 2f, paint);
            paint.setShader(new LinearGradient(0, 0, w, 0,
                    field.equals("uv") ? new int[]{0xffa1dcb9, 0xfff0de77, 0xfff3a37e, 0xffdb77bf}
                            : new int[]{0xffa5d6f4, 0xffd5f1ff},
                    null, Shader.TileMode.CLAMP));
            // The bar end is clamped to the track, so a progress below 0 or above 1 gives a dot or
            // a full bar. With w = 100 and progress 0.5, the bar ends at 50.
            canvas.drawLine(3, h / 2f, Math.max(3f, Math.min(w - 3f, (float) (w * progress))), h / 2f, paint);
            paint.setShader(null);
        }
        canvas.restore();
    }

    /** Faint sun arc + floor line + accent sun at current progress. */
    static final class SunArc extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Astro.Times times;
        SunArc(Context context, Astro.Times times) {
            super(context);
            this.times = times;
            // The spoken description gives the computed rise and set times.
            setContentDescription("Υπολογισμένη ανατολή " + times.rise + " και δύση " + times.set);
        }
        @Override
        protected void onDraw(Canvas canvas) {
            float density = getResources().getDisplayMetrics().density;
            canvas.save();
            canvas.scale(density, density);
            float w = getWidth() / density, h = getHeight() / density;
            float left = 15, right = w - 15, base = h - 7, top = 18;
            paint.setColor(0x55d2e9f7);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            canvas.drawLine(left, base, right, base, paint);
            // The oval is mirrored about base, so its upper half, from 180 through 360 degrees,
            // arcs from left up to top and back down to right.
            RectF oval = new RectF(left, top, right, base * 2f - top);
            paint.setPathEffect(new DashPathEffect(new float[]{3f, 4f}, 0f));
            canvas.drawArc(oval, 180f, 180f, false, paint);
            paint.setPathEffect(null);
            // Clamping pins the dot to the left end before sunrise and to the right end after
            // sunset.
            double progress = Math.max(0, Math.min(1, (double) (times.now - times.riseAt) / (times.setAt - times.riseAt)));
            // Progress 0 gives an angle of π, so the dot sits at left on the base line. Progress
            // 0.5 gives π/2, the top centre of the arc.
            float angle = (float) ((1 - progress) * Math.PI);
            float cx = (left + right) / 2f + ((right - left) / 2f) * (float) Math.cos(angle);
            float cy = base - (base - top) * (float) Math.sin(angle);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffffdb88);
            canvas.drawCircle(cx, cy, 7, paint);
            canvas.restore();
        }
    }
}
