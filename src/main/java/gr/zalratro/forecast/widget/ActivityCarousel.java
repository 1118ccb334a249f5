package gr.zalratro.forecast.widget;

import org.json.JSONObject;

/** One page per activity with its score for now; a tap opens the activities sheet. */
final class ActivityCarousel extends InsightCarousel {
    ActivityCarousel(MainActivity activity, JSONObject data) {
        super(activity);
        int[] scores = ActivityScores.calculate(data.optJSONObject("current"));
        for (int i = 0; i < scores.length; i++)
            page(ActivityScores.NAMES[i], scores[i] < 0 ? "—" : scores[i] + " / 100 · " + (scores[i] >= 70 ? "Ιδανικές συνθήκες" : scores[i] >= 40 ? "Μέτριες συνθήκες" : "Δύσκολες συνθήκες"), activity::activities);
    }
}
