/*
 * Builds the sun card from the forecast's current entry. It picks a zone, an instant and a local
 * date, asks Astro for rise and set at the stored place, and stacks a heading, both times, the day
 * length and a SunArc drawn from the same Times.
 */
package gr.zalratro.forecast.widget;

import android.widget.LinearLayout;

import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONObject;

/** Sunrise, sunset and day length for the chosen place, over the sun's arc. */
final class AstroCard extends LinearLayout {
    AstroCard(MainActivity activity, JSONObject data) {
        super(activity);
        setOrientation(VERTICAL);
        JSONObject current = data.optJSONObject("current");
        ZoneId zone;
        // An absent or unknown timezone id falls back to the same default zone instead of failing
        // the card.
        try { zone = ZoneId.of(data.optString("timezone", "Europe/Athens")); } catch (Exception e) { zone = ZoneId.of("Europe/Athens"); }
        long now = current != null && current.has("epoch") ? current.optLong("epoch") : System.currentTimeMillis();
        String time = current == null ? "" : current.optString("time");
        // The first ten characters of the entry's time are read as an ISO date; a shorter or empty
        // time uses today in the zone.
        LocalDate date = time.length() >= 10 ? LocalDate.parse(time.substring(0, 10)) : LocalDate.now(zone);
        Astro.Times times = Astro.times(WeatherStore.lat(activity), WeatherStore.lon(activity), date, zone, now);
        // Whole minutes, truncated: rise 06:10 and set 20:35 give 865, shown as 14 ώ 25 λ.
        long minutes = (times.setAt - times.riseAt) / 60_000;
        addView(activity.text("Ήλιος", 21, true));
        addView(activity.text("Ανατολή " + times.rise + "  ·  Δύση " + times.set, 17, false));
        addView(activity.text("Διάρκεια ημέρας " + minutes / 60 + " ώ " + minutes % 60 + " λ", 13, false));
        addView(new MetricGauge.SunArc(activity, times), new LayoutParams(-1, activity.dp(110)));
    }
}
