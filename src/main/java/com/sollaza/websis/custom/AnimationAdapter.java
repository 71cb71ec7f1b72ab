/*
 * RecyclerView adapter wrapper that runs enter animations as rows bind. Each bind asks the
 * subclass for animators, gives them a common duration and an optional interpolator, and starts
 * them. Rows that are recycled, or bound without animating, have their view handed to
 * ViewResetter.resetTransforms.
 */
package com.sollaza.websis.custom;

import android.animation.Animator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Interpolator;

/**
 * Wraps an adapter and animates each bound item view with the animators of createAnimators. With
 * firstOnly, an item animates only the first time its position appears.
 */
public abstract class AnimationAdapter extends WrapperAdapter {
    private final int duration = 300;
    private Interpolator interpolator;
    private boolean firstOnly = true;
    /**
     * The highest position animated so far; starting at -1 lets position 0 animate on its first
     * bind.
     */
    private int lastPosition = -1;

    public AnimationAdapter(RecyclerView.Adapter adapter) {
        super(adapter);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // With firstOnly, binding positions 0 to 9 animates each one; scrolling back to 3 then
        // fails 3 > 9, so that row is only reset.
        if (!firstOnly || position > lastPosition) {
            for (Animator animator : createAnimators(holder.itemView)) {
                animator.setDuration(duration);
                // Without an interpolator set here, each animator keeps its own.
                if (interpolator != null) {
                    animator.setInterpolator(interpolator);
                }
                animator.start();
            }
            lastPosition = position;
        } else {
            ViewResetter.resetTransforms(holder.itemView);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // A recycled view may still carry a half-run animation's transform, so it is reset before
        // the view is reused for another row.
        ViewResetter.resetTransforms(holder.itemView);
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setFirstOnly(boolean firstOnly) {
        this.firstOnly = firstOnly;
    }

    protected abstract Animator[] createAnimators(View view);
}
