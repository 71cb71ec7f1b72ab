/*
 * CoordinatorLayout behaviour that lets a sheet be dragged up off the top edge and settle either
 * back at its laid-out place or fully above it. onLayoutChild records the two resting tops and
 * creates the ViewDragHelper, so setState before the first layout only stores the state. Touch
 * events then go through the helper, whose callback clamps the drag, picks the target on release
 * and starts settling. A SettleRunnable reposts itself each animation frame until the helper stops
 * moving the sheet, and the TopSheetCallback hears each state change once.
 */
package com.sollaza.websis.custom;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Behaviour of the sheet in top_sheet_dialog. Expanded, the sheet lies at the top of its
 * CoordinatorLayout; a swipe up slides it above the top edge, which hides it. States are numbered
 * as BottomSheetBehavior numbers them.
 */
public class TopSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    private static final int STATE_DRAGGING = 1;
    private static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_HIDDEN = 5;

    /**
     * How far a release's upward speed carries the sheet when deciding whether it hides.
     */
    private static final float HIDE_FRICTION = 0.1f;

    public abstract static class TopSheetCallback {
        public abstract void onStateChanged(@NonNull View topSheet, int newState);

        public abstract void onSlide(@NonNull View topSheet, float slideOffset);
    }

    /**
     * Starts expanded; a state stored before layout is applied by onLayoutChild.
     */
    private int state = STATE_EXPANDED;
    private int expandedOffset;
    /**
     * Set at each layout: the hidden top is the expanded top minus the sheet height, so a sheet
     * laid out at 0 and 400 px tall hides at -400.
     */
    private int hiddenOffset;
    private ViewDragHelper viewDragHelper;
    /**
     * A cleared or unset reference is treated as not laid out yet.
     */
    private WeakReference<V> viewRef;
    private TopSheetCallback callback;

    public TopSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> TopSheetBehavior<V> from(V view) {
        // The view must carry CoordinatorLayout.LayoutParams, or this cast throws before the
        // behaviour check is reached.
        CoordinatorLayout.Behavior behavior =
                ((CoordinatorLayout.LayoutParams) view.getLayoutParams()).getBehavior();
        if (!(behavior instanceof TopSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with TopSheetBehavior");
        }
        return (TopSheetBehavior<V>) behavior;
    }

    public void setCallback(TopSheetCallback callback) {
        this.callback = callback;
    }

    /**
     * Before the sheet is laid out, the state is only stored and the layout places the sheet.
     */
    public final void setState(int state) {
        if (state == this.state) {
            return;
        }
        V child = viewRef == null ? null : viewRef.get();
        if (child == null) {
            this.state = state;
        } else {
            // Once the sheet is laid out, a change animates from its current spot rather than
            // jumping.
            startSettling(child, state, false);
        }
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        // Taken before the parent's layout, which puts the sheet back at its natural top.
        int savedTop = child.getTop();
        parent.onLayoutChild(child, layoutDirection);
        expandedOffset = child.getTop();
        hiddenOffset = expandedOffset - child.getHeight();
        if (state == STATE_HIDDEN) {
            ViewCompat.offsetTopAndBottom(child, hiddenOffset - child.getTop());
        } else if (state == STATE_DRAGGING || state == STATE_SETTLING) {
            // A drag or settle in progress keeps its spot across a re-layout instead of snapping
            // back.
            ViewCompat.offsetTopAndBottom(child, savedTop - child.getTop());
        }
        if (viewDragHelper == null) {
            // Created once, on the first layout; startSettling relies on it being set whenever
            // viewRef is.
            viewDragHelper = ViewDragHelper.create(parent, dragCallback);
        }
        viewRef = new WeakReference<>(child);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        return child.isShown() && viewDragHelper != null
                && viewDragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        if (!child.isShown() || viewDragHelper == null) {
            return false;
        }
        // Returning true keeps the rest of the gesture coming to this behaviour.
        viewDragHelper.processTouchEvent(event);
        return true;
    }

    /**
     * Slides the sheet to the top of the state asked for, reporting settling until it arrives.
     * A sheet just released by a drag settles from the drag's speed.
     */
    private void startSettling(View child, int targetState, boolean released) {
        int top = targetState == STATE_HIDDEN ? hiddenOffset : expandedOffset;
        // settleCapturedViewAt uses the release velocity and works only on the view the helper has
        // just released, so setState uses smoothSlideViewTo instead.
        boolean moving = released
                ? viewDragHelper.settleCapturedViewAt(child.getLeft(), top)
                : viewDragHelper.smoothSlideViewTo(child, child.getLeft(), top);
        // Both calls give false when the sheet is already at the target, and then the state is set
        // at once.
        if (moving) {
            setStateInternal(STATE_SETTLING);
            ViewCompat.postOnAnimation(child, new SettleRunnable(child, targetState));
        } else {
            setStateInternal(targetState);
        }
    }

    private void setStateInternal(int state) {
        // Repeated states are dropped, so the callback hears each change once.
        if (this.state == state) {
            return;
        }
        this.state = state;
        View child = viewRef == null ? null : viewRef.get();
        if (child != null && callback != null) {
            callback.onStateChanged(child, state);
        }
    }

    private final ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            // Only the sheet that this behaviour laid out can be dragged.
            return viewRef != null && viewRef.get() == child;
        }

        @Override
        public void onViewDragStateChanged(int dragState) {
            // Only the start of a drag is reported here; the settling and resting states come from
            // startSettling and SettleRunnable.
            if (dragState == ViewDragHelper.STATE_DRAGGING) {
                setStateInternal(STATE_DRAGGING);
            }
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
            // 0 when expanded, -1 when hidden.
            if (callback != null && changedView.getHeight() > 0) {
                // With the expanded top at 0 and a height of 400, a top of -200 reports -0.5.
                callback.onSlide(changedView,
                        (float) (top - expandedOffset) / changedView.getHeight());
            }
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            // A sheet moving down on release goes back; one whose upward motion carries it more
            // than half above its place hides.
            int targetState;
            // With the expanded top at 0 and a height of 400, a top of -150 with yvel -1000
            // projects to -250, which is below -200, so the sheet hides; a top of -150 at yvel 0
            // stays above -200, so it expands.
            if (yvel <= 0 && releasedChild.getTop() + yvel * HIDE_FRICTION
                    < expandedOffset - releasedChild.getHeight() / 2) {
                targetState = STATE_HIDDEN;
            } else {
                targetState = STATE_EXPANDED;
            }
            startSettling(releasedChild, targetState, true);
        }

        // With hidden at -400 and expanded at 0, a requested top of -500 becomes -400 and a top of
        // 30 becomes 0.
        @Override
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            // The sheet moves only between its hidden and expanded places.
            return Math.max(hiddenOffset, Math.min(top, expandedOffset));
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            // Keeping the current left makes the sheet move only vertically.
            return child.getLeft();
        }

        @Override
        public int getViewVerticalDragRange(@NonNull View child) {
            // A positive range lets the helper treat vertical motion as a drag.
            return child.getHeight();
        }
    };

    private class SettleRunnable implements Runnable {
        private final View view;
        private final int targetState;

        SettleRunnable(View view, int targetState) {
            this.view = view;
            this.targetState = targetState;
        }

        @Override
        public void run() {
            // continueSettling(true) advances one step and stays true while the sheet is still
            // moving, so the runnable reposts itself each frame.
            if (viewDragHelper != null && viewDragHelper.continueSettling(true)) {
                ViewCompat.postOnAnimation(view, this);
            } else {
                setStateInternal(targetState);
            }
        }
    }
}
