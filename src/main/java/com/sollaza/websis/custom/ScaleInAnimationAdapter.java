/*
 * Scales each view on both axes from a starting factor up to full size, with an overshoot
 * interpolator on each axis; the public constructor fixes the start at 0.5.
 */
package com.sollaza.websis.custom;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.OvershootInterpolator;

public class ScaleInAnimationAdapter extends AnimationAdapter {
    private final float scaleFrom;

    public ScaleInAnimationAdapter(RecyclerView.Adapter adapter) {
        this(adapter, 0.5f);
    }

    private ScaleInAnimationAdapter(RecyclerView.Adapter adapter, float scaleFrom) {
        super(adapter);
        this.scaleFrom = scaleFrom;
    }

    @Override
    protected Animator[] createAnimators(View view) {
        // Both animators run from scaleFrom to 1, so with the default a view grows from half size
        // to full size, briefly passing 1 before it settles.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", scaleFrom, 1);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", scaleFrom, 1);

        scaleX.setInterpolator(new OvershootInterpolator());
        scaleY.setInterpolator(new OvershootInterpolator());

        return new ObjectAnimator[] { scaleX, scaleY };
    }
}
