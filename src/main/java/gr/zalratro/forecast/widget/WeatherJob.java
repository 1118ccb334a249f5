package gr.zalratro.forecast.widget;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * The periodic job (2860) and the widgets' refresh (2862): fetch, notify, repaint. The job is
 * finished in every case so the scheduler is never left waiting.
 */
public final class WeatherJob extends JobService {
    @Override public boolean onStartJob(JobParameters params) {
        WeatherStore.EXEC.execute(() -> {
            try {
                if (WeatherStore.prefs(this).getBoolean("locationSelected61", false)) WeatherStore.load(this, params.getExtras().getBoolean("force"));
                NativeNotifications.check(this, false);
            } catch (Exception ignored) {
            } finally {
                WeatherWidget.paintAll(this);
                jobFinished(params, false);
            }
        });
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) { return true; }
}
