package gr.zalratro.forecast.widget;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/** Sunrise and sunset by the sunrise equation (NOAA's simplified form, ±1 minute). */
final class Astro {
    static final class Times {
        final String rise, set;
        final long riseAt, setAt, now;
        Times(String rise, String set, long riseAt, long setAt, long now) { this.rise = rise; this.set = set; this.riseAt = riseAt; this.setAt = setAt; this.now = now; }
    }

    /**
     * For that local date at that place; shown in the forecast's time zone. Where the sun never
     * sets or rises the hour angle is held at 180° or 0°.
     */
    static Times times(double lat, double lon, LocalDate date, ZoneId zone, long now) {
        // Mean solar noon in days since 2000-01-01 12:00 UTC (10957 days after 1970-01-01).
        double noon = date.toEpochDay() - 10957 + .0009 - lon / 360, meanAnomaly = (357.5291 + .98560028 * noon) % 360, m = Math.toRadians(meanAnomaly);
        double center = 1.9148 * Math.sin(m) + .02 * Math.sin(2 * m) + .0003 * Math.sin(3 * m);
        double lambda = Math.toRadians((meanAnomaly + center + 180 + 102.9372) % 360);
        double transit = 2451545.0 + noon + .0053 * Math.sin(m) - .0069 * Math.sin(2 * lambda);
        double declination = Math.asin(Math.sin(lambda) * Math.sin(Math.toRadians(23.4397))), phi = Math.toRadians(lat);
        double cosHour = (Math.sin(Math.toRadians(-.833)) - Math.sin(phi) * Math.sin(declination)) / (Math.cos(phi) * Math.cos(declination));
        double hour = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosHour))));
        long rise = (long) ((transit - hour / 360 - 2440587.5) * 86_400_000L), set = (long) ((transit + hour / 360 - 2440587.5) * 86_400_000L);
        DateTimeFormatter format = DateTimeFormatter.ofPattern("HH:mm").withZone(zone);
        return new Times(format.format(Instant.ofEpochMilli(rise)), format.format(Instant.ofEpochMilli(set)), rise, set, now);
    }
}
