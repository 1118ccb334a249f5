/*
 * Adds two gestures to a vertical scroll page, moving the activity's root view while the finger
 * moves. A downward pull at the top refreshes, and a mostly horizontal swipe switches to the
 * neighbouring location. Each gesture is claimed in onInterceptTouchEvent, and onTouchEvent then
 * moves the root and decides on release. Touches that start over horizontally scrolling children
 * never become swipes, so those children keep their drags.
 */
package gr.zalratro.forecast.widget;

import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.SeekBar;

final class LocationScroll extends ScrollView {
    final MainActivity owner;
    /**
     * The system touch slop in pixels; gestures are judged against 1× and 2× this value.
     */
    final int slop;
    float downX, downY;
    /**
     * pull and swipe record which gesture this view claimed. horizontalChild is fixed at
     * ACTION_DOWN, and gap marks touches delivered straight to onTouchEvent.
     */
    boolean pull, swipe, horizontalChild, gap;

    LocationScroll(MainActivity owner) {
        super(owner);
        this.owner = owner;
        slop = ViewConfiguration.get(owner).getScaledTouchSlop();
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * Hit-tests down the view tree for a horizontally scrolling view under (x, y), with the point
     * given in the view's own coordinates. Children are checked from last to first, topmost first.
     * Each step shifts the point into the child's space, so with parent scrollX 0 and child left
     * 40, x=100 becomes 60. View transforms are not taken into account.
     */
    boolean horizontal(View view, float x, float y) {
        if (view instanceof HorizontalScrollView || view instanceof SeekBar
                || view instanceof WeatherMap
                || view instanceof InsightCarousel
                || view instanceof ActivityCarousel) return true;
        if (!(view instanceof ViewGroup)) return false;
        ViewGroup parent = (ViewGroup) view;
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View child = parent.getChildAt(i);
            float childX = x + parent.getScrollX() - child.getLeft();
            float childY = y + parent.getScrollY() - child.getTop();
            if (childX >= 0 && childY >= 0 && childX < child.getWidth()
                    && childY < child.getHeight() && horizontal(child, childX, childY)) return true;
        }
        return false;
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX(); downY = event.getY(); swipe = pull = gap = false;
            horizontalChild = horizontal(this, downX, downY);
            // Stops any settle animation still running from the last gesture and resets the root,
            // so each gesture starts from rest.
            owner.root.animate().cancel();
            owner.root.setTranslationY(0); owner.root.setTranslationX(0); owner.root.setAlpha(1);
        }
        if (action == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - downX, dy = event.getY() - downY;
            // Pull is taken only at scroll top, past 1× slop (before ScrollView claims the drag),
            // and when mostly vertical: dy must exceed 1.45×|dx|. A swipe needs 2× slop, the mirror
            // condition and no page animation running.
            if (getScrollY() == 0 && dy > slop && dy > Math.abs(dx) * 1.45f) { pull = true; return true; }
            if (!horizontalChild && !owner.pageAnimating && Math.abs(dx) > slop * 2
                    && Math.abs(dx) > Math.abs(dy) * 1.45f) { swipe = true; return true; }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float dx = event.getX() - downX, dy = event.getY() - downY;
        // A touch that no child takes skips onInterceptTouchEvent after ACTION_DOWN, so its moves
        // are put through it here until it claims the drag.
        if (action == MotionEvent.ACTION_DOWN) gap = true;
        if (gap && action == MotionEvent.ACTION_MOVE) gap = !onInterceptTouchEvent(event);
        if (pull) {
            if (action == MotionEvent.ACTION_MOVE) {
                // The root moves by 30% of the drag, capped at 90dp, so a 200dp drag shows as
                // 60dp. The release threshold is checked on the raw 80dp drag.
                owner.root.setTranslationY(Math.min(owner.dp(90), Math.max(0, dy * .3f)));
                owner.status.setText(dy > owner.dp(80) ? "Άφησε για ανανέωση" : "Ανανέωση");
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // The root always animates back, but a refresh with haptic feedback happens only
                // on ACTION_UP past 80dp, never on cancel.
                owner.root.animate().translationY(0).setDuration(170).start();
                if (action == MotionEvent.ACTION_UP && dy > owner.dp(80)) {
                    owner.performRefresh(); performHapticFeedback(HapticFeedbackConstants.CONFIRM);
                }
                pull = false;
            }
            return true;
        }
        if (swipe) {
            if (action == MotionEvent.ACTION_MOVE) {
                // The root follows 80% of the drag and fades by 0.3 per full width, floored at
                // 0.7. For example, a 500px drag in a 1000px view gives alpha 0.85. Math.max(1,
                // width) avoids dividing by zero before layout.
                owner.root.setTranslationX(dx * .8f);
                owner.root.setAlpha(Math.max(.7f, 1 - Math.abs(dx) / Math.max(1, getWidth()) * .3f));
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Past 48dp, a leftward drag (dx < 0) moves one location forward and a rightward
                // drag moves one back; shorter drags spring back.
                if (action == MotionEvent.ACTION_UP && Math.abs(dx) > owner.dp(48))
                    owner.swipeLocation(dx < 0 ? 1 : -1);
                else owner.root.animate().translationX(0).alpha(1).setDuration(170).start();
                swipe = false;
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
