/*
 * Hosts one content view and a progress circle placed by its offset from the bottom edge. Both
 * touch methods stand aside while refreshing or while the content can still scroll down. Otherwise
 * an upward drag past the touch slop becomes a drag, and half the finger's travel sets the
 * circle's offset and arc. circleOffset is written only by showCircle and read in onLayout, so
 * each change passes through requestLayout. Releasing past the trigger distance calls the private
 * setRefreshing with notification, which starts the spinner and calls the listener.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * The mirror of SwipeRefreshLayout for the bottom edge (not part of the support library): when its
 * single content view cannot scroll further down, pulling up shows a progress circle at the bottom
 * and, past the trigger distance, calls OnBottomRefreshListener.onBottomRefresh(). The circle stays
 * until setRefreshing(false).
 */
public class BottomSwipeRefreshLayout extends ViewGroup {

    /**
     * Called only when a drag is released past the trigger; the public setRefreshing(true) never
     * calls it.
     */
    public interface OnBottomRefreshListener {
        void onBottomRefresh();
    }

    /**
     * Overscroll is half the finger's travel: a 200 px pull past the slop gives 100 px.
     */
    private static final float DRAG_RATE = .5f;
    private static final int CIRCLE_DIAMETER_DP = 40;
    /**
     * At density 2 this is 128 px of overscroll, so 256 px of finger travel past the slop.
     */
    private static final int TRIGGER_DISTANCE_DP = 64;
    private static final int CIRCLE_BG_LIGHT = 0xFFFAFAFA;

    private final CircleImageView circleView;
    private final CircularProgressDrawable progress;
    private final int circleDiameter;
    private final float totalDragDistance;
    private final int touchSlop;

    private View target;
    private OnBottomRefreshListener listener;
    private boolean refreshing;
    private boolean beingDragged;
    private int activePointerId = -1;
    private float initialDownY;
    /**
     * Baseline for overscroll, set once per drag to the down Y minus the slop, so overscroll
     * starts at 0 instead of jumping.
     */
    private float initialMotionY;
    /** How far (px) the circle shows above the bottom edge. */
    private int circleOffset;

    public BottomSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public BottomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Truncated to whole pixels: 40 dp at density 2.625 gives 105 px.
        circleDiameter = (int) (CIRCLE_DIAMETER_DP * metrics.density);
        totalDragDistance = TRIGGER_DISTANCE_DP * metrics.density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
        circleView = new CircleImageView(getContext(), CIRCLE_BG_LIGHT);
        progress = new CircularProgressDrawable(getContext());
        progress.setStyle(CircularProgressDrawable.DEFAULT);
        circleView.setImageDrawable(progress);
        // Stays GONE until showCircle gets a positive offset.
        circleView.setVisibility(View.GONE);
        addView(circleView);
        // Lets the RecyclerView's requestDisallowInterceptTouchEvent reach a SwipeRefreshLayout
        // above this one.
        setNestedScrollingEnabled(true);
    }

    public void setOnBottomRefreshListener(OnBottomRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        setRefreshing(refreshing, false);
    }

    private void setRefreshing(boolean refreshing, boolean notify) {
        // Repeating the current value does nothing, so the spinner is not restarted and the
        // listener fires once per refresh.
        if (this.refreshing == refreshing) {
            return;
        }
        this.refreshing = refreshing;
        if (refreshing) {
            progress.setArrowEnabled(false);
            progress.setAlpha(255);
            progress.start();
            // Rests at one and a half diameters: with an 80 px circle the offset is 120, so the
            // circle spans from 120 px to 40 px above the bottom.
            showCircle(circleDiameter + circleDiameter / 2);
            if (notify && listener != null) {
                listener.onBottomRefresh();
            }
        } else {
            progress.stop();
            showCircle(0);
        }
    }

    /**
     * The content is the first child that is not the circle, found by identity because onLayout
     * moves the circle to the end of the child list; once found it is kept.
     */
    private void ensureTarget() {
        if (target == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != circleView) {
                    target = child;
                    break;
                }
            }
        }
    }

    /** True when the content can still scroll down, so a pull up belongs to it. */
    public boolean canChildScrollDown() {
        ensureTarget();
        // Direction 1 asks whether the content can show more below; with no content this is false.
        return target != null && target.canScrollVertically(1);
    }

    /** Reports the content's scroll state, so a SwipeRefreshLayout around this view sees the list's top. */
    @Override
    public boolean canScrollVertically(int direction) {
        ensureTarget();
        // Without content the ViewGroup's own answer is used.
        return target != null ? target.canScrollVertically(direction) : super.canScrollVertically(direction);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The layout's own size comes from the parent's specs; the content then gets exactly the
        // area inside the padding.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ensureTarget();
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        if (target != null) {
            target.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        circleView.measure(MeasureSpec.makeMeasureSpec(circleDiameter, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(circleDiameter, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ensureTarget();
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (target != null) {
            target.layout(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
        }
        int circleWidth = circleView.getMeasuredWidth();
        // The circle's top sits circleOffset above the bottom edge; at offset 0 it would start at
        // the edge, but it is GONE then.
        int circleTop = height - circleOffset;
        // Centred horizontally; integer halves can shift it by one pixel for odd widths.
        circleView.layout(width / 2 - circleWidth / 2, circleTop, width / 2 + circleWidth / 2,
                circleTop + circleView.getMeasuredHeight());
        // Keeps the circle drawn over the content.
        circleView.bringToFront();
    }

    private void showCircle(int offset) {
        // Negative offsets clamp to 0, which also hides the circle.
        circleOffset = Math.max(0, offset);
        circleView.setVisibility(circleOffset > 0 ? View.VISIBLE : View.GONE);
        requestLayout();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Checked on every event, so the content keeps the gesture until it reaches its end.
        if (!isEnabled() || refreshing || canChildScrollDown()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                beingDragged = false;
                initialDownY = ev.getY(0);
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(activePointerId);
                // A negative index means the tracked pointer is not in this event, so nothing is
                // taken.
                if (index < 0) {
                    return false;
                }
                startDragging(ev.getY(index));
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                activePointerId = -1;
                break;
        }
        // True takes the gesture from the content; later events go to onTouchEvent.
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || canChildScrollDown()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                beingDragged = false;
                initialDownY = ev.getY(0);
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(activePointerId);
                if (index < 0) {
                    return false;
                }
                float y = ev.getY(index);
                startDragging(y);
                if (beingDragged) {
                    // Positive when the finger is above the baseline: down at 1000 with a 16 px
                    // slop gives 984, and a finger at 784 gives 100.
                    float overscroll = (initialMotionY - y) * DRAG_RATE;
                    // Below the baseline the circle keeps its last position and the event is not
                    // consumed.
                    if (overscroll <= 0) {
                        return false;
                    }
                    progress.setArrowEnabled(true);
                    // The arc grows in step with overscroll up to 0.8 at the trigger: 64 px of a
                    // 128 px trigger gives 0.4.
                    progress.setStartEndTrim(0f, Math.min(.8f, overscroll / totalDragDistance * .8f));
                    // Capped at the same resting offset that setRefreshing(true) uses.
                    showCircle((int) Math.min(overscroll, circleDiameter + circleDiameter / 2));
                }
                break;
            }
            // The new finger becomes the tracked one and is measured against the same baseline.
            case MotionEvent.ACTION_POINTER_DOWN: {
                int index = ev.getActionIndex();
                activePointerId = ev.getPointerId(index);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
            case MotionEvent.ACTION_UP: {
                int index = ev.findPointerIndex(activePointerId);
                if (index < 0) {
                    return false;
                }
                if (beingDragged) {
                    // Recomputed from the release position; it must exceed the trigger strictly to
                    // start a refresh.
                    float overscroll = (initialMotionY - ev.getY(index)) * DRAG_RATE;
                    beingDragged = false;
                    if (overscroll > totalDragDistance) {
                        setRefreshing(true, true);
                    } else {
                        // A short pull just hides the circle.
                        showCircle(0);
                    }
                }
                activePointerId = -1;
                return false;
            }
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                // A cancelled gesture hides the circle without refreshing.
                showCircle(0);
                return false;
        }
        // True keeps this view receiving the rest of the gesture.
        return true;
    }

    private void startDragging(float y) {
        float yDiff = initialDownY - y;
        // Only upward movement beyond the slop counts, and the baseline is set once per drag.
        if (yDiff > touchSlop && !beingDragged) {
            initialMotionY = initialDownY - touchSlop;
            beingDragged = true;
        }
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        int pointerIndex = ev.getActionIndex();
        if (ev.getPointerId(pointerIndex) == activePointerId) {
            // Switches to the other of the first two pointers: lifting index 0 moves to index 1,
            // lifting any other moves to index 0.
            int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            activePointerId = ev.getPointerId(newPointerIndex);
        }
    }
}
