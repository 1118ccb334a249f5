package gr.zalratro.forecast.widget;

import org.json.JSONObject;

/** Suitability 0–100 of six outdoor activities for one forecast entry. */
final class ActivityScores {
    static final String[] NAMES = {"Τρέξιμο", "Ποδήλατο", "Παραλία", "Πεζοπορία", "Ψάρεμα", "Κηπουρική"};
    /**
     * Per activity: comfortable low and high °C, wind limit km/h, points lost per mm of rain, and
     * whether UV (beach) or humidity (running, hiking) is needed.
     */
    static final double[][] RULES = {{8, 20, 25, 25}, {12, 26, 20, 30}, {26, 34, 25, 40}, {10, 24, 30, 20}, {12, 28, 15, 15}, {12, 26, 30, 20}};
    static final boolean[] UV = {false, false, true, false, false, false}, HUMID = {true, false, false, true, false, false};

    /** -1 where the entry lacks temperature, wind, rain, or the UV or humidity that score needs. */
    static int[] calculate(JSONObject entry) {
        int[] scores = new int[NAMES.length];
        for (int i = 0; i < scores.length; i++) {
            if (!WeatherStore.has(entry, "temperature") || !WeatherStore.has(entry, "windSpeed") || !WeatherStore.has(entry, "precipitation")
                    || UV[i] && !WeatherStore.has(entry, "uv") || HUMID[i] && !WeatherStore.has(entry, "humidity")) { scores[i] = -1; continue; }
            double t = entry.optDouble("temperature"), wind = entry.optDouble("windSpeed"), rain = entry.optDouble("precipitation"), score = 100;
            score -= 4 * Math.max(0, Math.max(RULES[i][0] - t, t - RULES[i][1]));
            score -= 2 * Math.max(0, wind - RULES[i][2]);
            score -= RULES[i][3] * rain;
            // The beach wants sun but not burning sun; running and hiking suffer in humid heat.
            if (UV[i]) score -= entry.optDouble("uv") < 3 ? 30 : 5 * Math.max(0, entry.optDouble("uv") - 8);
            if (HUMID[i]) score -= Math.max(0, entry.optDouble("humidity") - 70) * (t > 20 ? 1.5 : .5);
            scores[i] = (int) Math.round(Math.max(0, Math.min(100, score)));
        }
        return scores;
    }
}
