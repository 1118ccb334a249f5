package gr.zalratro.forecast.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import org.json.JSONObject;

/** The sky behind the page: a gradient by day or night and weather, with stars on clear nights. */
final class SkyBackdrop extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final boolean day;
    final int code;

    SkyBackdrop(Context context, JSONObject current) {
        super(context);
        day = current == null || current.optInt("isDay", 1) != 0;
        code = current == null ? 0 : current.optInt("weatherCode", 0);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /** Top and bottom colours; storms darkest, then rain or snow, then cloud, then clear. */
    int[] colors() {
        if (!day) return code >= 3 ? new int[]{0xff141f2e, 0xff2a3a4f} : new int[]{0xff0b1a33, 0xff24406a};
        if (code >= 95) return new int[]{0xff2b3442, 0xff4d5a6d};
        if (code >= 51) return new int[]{0xff3d5670, 0xff6f879e};
        if (code >= 3) return new int[]{0xff4f6f8f, 0xff8ea8bf};
        return new int[]{0xff2f7fc1, 0xff8cc8ef};
    }

    @Override protected void onDraw(Canvas canvas) {
        paint.setShader(new LinearGradient(0, 0, 0, getHeight(), colors(), null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setShader(null);
        if (!day && code < 3) {
            paint.setColor(0xaaffffff);
            // Fixed pseudo-random spots, so the stars stay put between frames.
            for (int i = 0; i < 40; i++) canvas.drawCircle((i * 97 % 101) / 101f * getWidth(), (i * 61 % 53) / 53f * getHeight() * .45f, 1.2f + i % 3 * .6f, paint);
        }
    }
}
