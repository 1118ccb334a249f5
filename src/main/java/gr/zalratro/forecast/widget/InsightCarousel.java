/*
 * Horizontal pager of text cards. The one-argument constructor sets up an empty row; the data
 * constructor fills four pages from current, today and tomorrow, and ActivityCarousel fills its
 * own through the same page(). Each page() call appends a card whose click runs the given action.
 * onMeasure stretches every page to the scroller's width and onTouchEvent snaps to the nearest
 * page after a swipe.
 */
package gr.zalratro.forecast.widget;

import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/** Full-width cards swiped sideways, each opening its sheet on tap: now, statistics, trend, tomorrow. */
class InsightCarousel extends HorizontalScrollView {
    final MainActivity activity;
    final LinearLayout pages;

    InsightCarousel(MainActivity activity) {
        super(activity);
        this.activity = activity;
        pages = new LinearLayout(activity);
        setHorizontalScrollBarEnabled(false);
        addView(pages);
    }

    InsightCarousel(MainActivity activity, JSONObject data) {
        this(activity);
        JSONObject current = data.optJSONObject("current");
        JSONArray days = data.optJSONArray("days");
        // With fewer days optJSONObject gives null, which sends the trend and tomorrow pages to
        // their dash.
        JSONObject today = days == null ? null : days.optJSONObject(0), tomorrow = days == null ? null : days.optJSONObject(1);
        page("Τώρα", WeatherStore.condition(current == null ? -1 : current.optInt("weatherCode", -1)) + " · Αίσθηση " + WeatherStore.number(current, "feelsLike", 0) + "° · Άνεμος " + WeatherStore.wind(current), activity::current);
        page("Στατιστικά", activity.statistics(7), activity::stats);
        String trend = "—";
        // The trend needs both maxima; otherwise it stays a dash.
        if (WeatherStore.has(today, "max") && WeatherStore.has(tomorrow, "max")) {
            double change = tomorrow.optDouble("max") - today.optDouble("max");
            // Today's max 24 and tomorrow's 26.6 give 2.6, shown as rising by 3°; a change under
            // 1° either way counts as steady.
            trend = Math.abs(change) < 1 ? "Σταθερή θερμοκρασία αύριο" : (change > 0 ? "Ανεβαίνει" : "Πέφτει") + " κατά " + Math.round(Math.abs(change)) + "° αύριο";
        }
        page("Τάση", trend, activity::trend);
        page("Αύριο", tomorrow == null ? "—" : WeatherStore.condition(tomorrow.optInt("weatherCode", -1)) + " · " + WeatherStore.number(tomorrow, "min", 0) + "°–" + WeatherStore.number(tomorrow, "max", 0) + "° · " + WeatherStore.number(tomorrow, "rain", 1) + " mm", activity::daily);
    }

    void page(String heading, String body, Runnable open) {
        LinearLayout page = activity.column();
        // The 12dp right padding keeps text off the next page, since each page later spans the
        // full width.
        page.setPadding(0, activity.dp(4), activity.dp(12), activity.dp(4));
        page.addView(activity.text(heading + "  ›", 19, true));
        page.addView(activity.text(body, 14, false));
        page.setOnClickListener(ignored -> open.run());
        // The 300dp width is only a start; onMeasure overwrites it before layout.
        pages.addView(page, new LinearLayout.LayoutParams(activity.dp(300), -2));
    }

    /** Each page takes the carousel's full width. */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        for (int i = 0; i < pages.getChildCount(); i++) pages.getChildAt(i).getLayoutParams().width = MeasureSpec.getSize(widthSpec);
        super.onMeasure(widthSpec, heightSpec);
    }

    /** On release the nearest page snaps into place. */
    @Override public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        int action = event.getActionMasked();
        // Rounds the offset to a whole page: width 1000 scrolled to 1620 gives 1.62, rounded to 2,
        // so 2000. A zero width is skipped to avoid dividing by it.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && getWidth() > 0)
            smoothScrollTo(Math.round(getScrollX() / (float) getWidth()) * getWidth(), 0);
        return handled;
    }
}
