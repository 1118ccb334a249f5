/*
 * Shows a pannable, zoomable Web Mercator map of OpenStreetMap raster tiles and reports a tapped
 * point through Choice. cx and cy hold the view centre in world pixels at the current level, and
 * x, y, latitude and longitude convert between pixels and degrees. onDraw draws cached tiles and
 * calls load for missing ones, which fetch on two threads, cache to disk and post back to the UI
 * thread. close must be called when the view is discarded.
 */
package gr.zalratro.forecast.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Lightweight map picker: raster OSM tiles, pinch/drag navigation, tap to choose. */
final class PlaceMap extends View {
  /**
   * Receives the tapped point in degrees, with longitude wrapped into -180 to 180.
   */
  interface Choice { void picked(double latitude, double longitude); }

  final Choice choice;
  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  final ScaleGestureDetector pinch;
  final float tileSize;
  final File folder;
  /**
   * Access-ordered, so iteration starts at the least recently drawn tile; load evicts from there
   * once over 40 bitmaps are held.
   */
  final LinkedHashMap<String, Bitmap> memory = new LinkedHashMap<>(48, .75f, true);
  /**
   * Touched only on the UI thread, from onDraw and the posted load callback. A failed key is never
   * retried while this view lives.
   */
  final Set<String> pending = new HashSet<>(), failed = new HashSet<>();
  final ExecutorService downloads = Executors.newFixedThreadPool(2);
  int level = 5;
  double cx, cy, selectedLat, selectedLon;
  /**
   * scaleProgress multiplies pinch factors until a threshold triggers a whole-level zoom.
   */
  float lastX, lastY, startX, startY, scaleProgress = 1;
  boolean moved, closed;

  PlaceMap(Context context, double latitude, double longitude, Choice picked) {
    super(context);
    choice = picked;
    tileSize = 256f * getResources().getDisplayMetrics().density;
    folder = new File(context.getCacheDir(), "location-map62");
    //noinspection ResultOfMethodCallIgnored
    folder.mkdirs();
    center(latitude, longitude, 5);
    pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override public boolean onScale(ScaleGestureDetector detector) {
        moved = true;
        scaleProgress *= detector.getScaleFactor();
        // Zoom moves in whole levels only. For example, factors 1.2 then 1.2 give 1.44, which is
        // over 1.4, so the map zooms one level in and the accumulator resets.
        if (scaleProgress > 1.4f) { zoomAt(1, detector.getFocusX(), detector.getFocusY()); }
        else if (scaleProgress < .72f) { zoomAt(-1, detector.getFocusX(), detector.getFocusY()); }
        else return true;
        scaleProgress = 1;
        return true;
      }
    });
    setContentDescription("Χάρτης επιλογής τοποθεσίας. Σύρε για μετακίνηση και πάτησε για επιλογή σημείου.");
    paint.setFilterBitmap(true);
  }

  double x(double longitude) { return (longitude + 180) / 360 * world(); }
  double latitude(double y) { return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world())))); }
  double longitude(double x) { return x / world() * 360 - 180; }
  double world() { return tileSize * Math.pow(2, level); }
  /**
   * Latitude is clamped so poles stay finite. Latitude 0 gives world()/2, because log(tan 0 +
   * 1/cos 0) is 0.
   */
  double y(double latitude) {
    double value = Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude)));
    return world() * (1 - Math.log(Math.tan(value) + 1 / Math.cos(value)) / Math.PI) / 2;
  }

  void center(double latitude, double longitude, int zoom) {
    level = zoom; cx = x(longitude); cy = y(latitude);
    selectedLat = latitude; selectedLon = longitude; invalidate();
  }

  /**
   * Every world coordinate scales by 2 to the level difference. Adding and removing the focus
   * offset keeps the point under the fingers fixed: one level in with dx 100 makes cx (cx + 100) *
   * 2 - 100. Levels stay within 2 to 15.
   */
  void zoomAt(int changeBy, float focusX, float focusY) {
    int next = Math.max(2, Math.min(15, level + changeBy));
    double multiplier = Math.pow(2, next - level);
    double dx = focusX - getWidth() / 2.0, dy = focusY - getHeight() / 2.0;
    cx = (cx + dx) * multiplier - dx; cy = (cy + dy) * multiplier - dy;
    level = next; invalidate();
  }

  void zoom(int changeBy) {
    int next = Math.max(2, Math.min(15, level + changeBy));
    double multiplier = Math.pow(2, next - level);
    cx *= multiplier; cy *= multiplier; level = next; invalidate();
  }

  @Override protected void onDraw(Canvas canvas) {
    canvas.drawColor(0xffdce9e7);
    int left = (int) Math.floor((cx - getWidth() / 2.0) / tileSize);
    int top = (int) Math.floor((cy - getHeight() / 2.0) / tileSize);
    int count = 1 << level;
    for (int tileX = left; tileX <= Math.floor((cx + getWidth() / 2.0) / tileSize); tileX++) {
      for (int tileY = top; tileY <= Math.floor((cy + getHeight() / 2.0) / tileSize); tileY++) {
        // Rows outside the world are skipped, but columns wrap. With 32 columns, tileX -1 becomes
        // 31, so horizontal panning repeats the world.
        if (tileY < 0 || tileY >= count) continue;
        int wrappedX = ((tileX % count) + count) % count;
        String key = level + "-" + wrappedX + "-" + tileY;
        float drawX = (float) (tileX * tileSize - cx + getWidth() / 2.0);
        float drawY = (float) (tileY * tileSize - cy + getHeight() / 2.0);
        Bitmap tile = memory.get(key);
        if (tile != null) canvas.drawBitmap(tile, null, new RectF(drawX, drawY, drawX + tileSize, drawY + tileSize), paint);
        else {
          paint.setColor(0xffccd9db); paint.setStrokeWidth(1);
          canvas.drawLine(drawX, drawY, drawX + tileSize, drawY, paint);
          load(key, level, wrappedX, tileY);
        }
      }
    }
    float markerX = (float) (x(selectedLon) - cx + getWidth() / 2.0);
    float markerY = (float) (y(selectedLat) - cy + getHeight() / 2.0);
    paint.setColor(0xff0d6086); canvas.drawCircle(markerX, markerY, 12, paint);
    paint.setColor(0xffffffff); canvas.drawCircle(markerX, markerY, 5, paint);
    // Shown only when some tile failed and nothing at all is cached.
    if (!failed.isEmpty() && memory.isEmpty()) {
      paint.setColor(0xff284d61); paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
      canvas.drawText("Χάρτης προσωρινά μη διαθέσιμος", 12, getHeight() / 2f, paint);
    }
  }

  void load(String key, int level, int x, int y) {
    // At most 12 loads are in flight; skipped keys are requested again on a later draw.
    if (closed || pending.size() >= 12 || pending.contains(key) || failed.contains(key)) return;
    pending.add(key);
    downloads.execute(() -> {
      Bitmap loaded = null;
      try {
        File file = new File(folder, key + ".png");
        // A cached file is reused until it is 604,800,000 ms (seven days) old.
        if (!file.exists() || System.currentTimeMillis() - file.lastModified() >= 604_800_000L) {
          HttpURLConnection connection = (HttpURLConnection) new URL(WeatherStore.url("https://tile.openstreetmap.org/" + level + "/" + x + "/" + y + ".png")).openConnection();
          connection.setRequestProperty("User-Agent", "ExampleForecast/28.64 (Android; https://forecast.example/)");
          connection.setConnectTimeout(8_000); connection.setReadTimeout(10_000);
          // A non-200 response, a body over 1.5 MB or undecodable bytes all throw, so nothing
          // reaches disk and the key goes to failed.
          try (InputStream stream = connection.getResponseCode() == 200 ? connection.getInputStream() : null; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            if (stream == null) throw new IOException();
            byte[] data = new byte[8192]; int count;
            while ((count = stream.read(data)) != -1) { buffer.write(data, 0, count); if (buffer.size() > 1_500_000) throw new IOException(); }
            byte[] bytes = buffer.toByteArray();
            loaded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (loaded == null) throw new IOException();
            try (FileOutputStream output = new FileOutputStream(file)) { output.write(bytes); }
          } finally { connection.disconnect(); }
        } else loaded = BitmapFactory.decodeFile(file.getPath());
      } catch (Exception ignored) {}
      Bitmap result = loaded;
      post(() -> {
        pending.remove(key);
        // If the view closed during the download, the new bitmap is recycled instead of cached.
        if (closed) { if (result != null) result.recycle(); return; }
        if (result != null) {
          if (memory.size() > 40) { Iterator<Bitmap> values = memory.values().iterator(); Bitmap old = values.next(); values.remove(); old.recycle(); }
          memory.put(key, result);
        } else failed.add(key);
        invalidate();
      });
    });
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    pinch.onTouchEvent(event);
    // Multi-touch or an active pinch marks the gesture as moved, so it can never end as a
    // selection.
    if (event.getPointerCount() > 1 || pinch.isInProgress()) { moved = true; return true; }
    switch (event.getActionMasked()) {
      // Stops a scrolling parent from stealing drags.
      case MotionEvent.ACTION_DOWN: lastX = startX = event.getX(); lastY = startY = event.getY(); moved = false; getParent().requestDisallowInterceptTouchEvent(true); return true;
      case MotionEvent.ACTION_MOVE:
        // Movement over 12 pixels from the down point makes this a drag, not a tap.
        if (Math.hypot(event.getX() - startX, event.getY() - startY) > 12) moved = true;
        // Horizontal panning is unbounded because tiles wrap; the vertical centre is clamped to
        // the world height.
        cx -= event.getX() - lastX; cy = Math.max(0, Math.min(world(), cy - event.getY() + lastY));
        lastX = event.getX(); lastY = event.getY(); postInvalidateOnAnimation(); return true;
      case MotionEvent.ACTION_UP:
        if (!moved) {
          selectedLat = latitude(cy + event.getY() - getHeight() / 2.0);
          selectedLon = longitude(cx + event.getX() - getWidth() / 2.0);
          // Wraps longitude after panning past the world edge: 190 becomes ((730 % 360) + 360) %
          // 360 - 180 = -170.
          selectedLon = ((selectedLon + 540) % 360 + 360) % 360 - 180;
          choice.picked(selectedLat, selectedLon); performClick();
        }
        getParent().requestDisallowInterceptTouchEvent(false); postInvalidateOnAnimation(); return true;
      case MotionEvent.ACTION_CANCEL: getParent().requestDisallowInterceptTouchEvent(false); return true;
      default: return true;
    }
  }

  @Override public boolean performClick() { super.performClick(); return true; }

  void close() {
    // Later load callbacks see closed and recycle their own results.
    closed = true; downloads.shutdownNow();
    for (Bitmap bitmap : memory.values()) bitmap.recycle(); memory.clear();
    // Deletes disk-cache files older than seven days in the background.
    WeatherStore.EXEC.execute(() -> {
      File[] files = folder.listFiles();
      if (files != null) for (File file : files) if (System.currentTimeMillis() - file.lastModified() > 604_800_000L) file.delete();
    });
  }
}
