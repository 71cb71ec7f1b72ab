/*
 * Puts a view back into an untransformed state: full alpha, unit scale, zero translation and
 * rotation, and a pivot at its centre. It then clears the interpolator and start delay on the
 * view's property animator.
 */
package com.sollaza.websis.custom;

import android.support.v4.view.ViewCompat;
import android.view.View;

final class ViewResetter {
    static void resetTransforms(View view) {
        ViewCompat.setAlpha(view, 1.0f);
        ViewCompat.setScaleY(view, 1.0f);
        ViewCompat.setScaleX(view, 1.0f);

        ViewCompat.setTranslationY(view, 0.0f);
        ViewCompat.setTranslationX(view, 0.0f);
        ViewCompat.setRotation(view, 0.0f);
        ViewCompat.setRotationY(view, 0.0f);
        ViewCompat.setRotationX(view, 0.0f);

        // Integer halves of the measured size, so a view 101 pixels wide gets a pivot of 50.
        ViewCompat.setPivotY(view, view.getMeasuredHeight() / 2);
        ViewCompat.setPivotX(view, view.getMeasuredWidth() / 2);

        ViewCompat.animate(view).setInterpolator(null).setStartDelay(0);
    }
}
