/*
 * Runs NativeNotifications.setup for every broadcast. For the daily action it holds the broadcast
 * open and runs the check on a background executor.
 */
package gr.zalratro.forecast.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class NotificationReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    NativeNotifications.setup(context);
    if (NativeNotifications.DAILY.equals(intent.getAction())) {
      final PendingResult result = goAsync();
      WeatherStore.EXEC.execute(() -> {
        try { NativeNotifications.check(context, true); }
        catch (Exception ignored) {}
        finally {
          // Runs in finally, so a failed check still schedules the next run and releases the
          // broadcast.
          NativeNotifications.schedule21(context);
          result.finish();
        }
      });
    }
  }
}
