package com.sollaza.websis.custom;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.Interpolator;

/**
 * Returns a view to a neutral state before it is reused.
 */
final class ViewResetter {
    static void resetTransforms(View view) {
        ViewCompat.c(view, 1.0f);
        ViewCompat.h(view, 1.0f);
        ViewCompat.g(view, 1.0f);

        ViewCompat.b(view, 0.0f);
        ViewCompat.a(view, 0.0f);
        ViewCompat.d(view, 0.0f);
        ViewCompat.f(view, 0.0f);
        ViewCompat.e(view, 0.0f);

        // Integer halves of the measured size: 201 gives 100. Both are 0 before the view is
        // measured.
        ViewCompat.j(view, view.getMeasuredHeight() / 2);
        ViewCompat.i(view, view.getMeasuredWidth() / 2);

        ViewCompat.r(view).a((Interpolator) null).b(0);
    }
}
