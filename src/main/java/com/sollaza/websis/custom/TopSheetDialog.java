/*
 * Shows content in a sheet attached to the top of the screen, styled from the same theme
 * preferences as the bottom sheet dialog. The constructor resolves a style and a static background
 * colour. setContentView wraps the content in an inflated coordinator container with a
 * TopSheetBehavior, and show() expands that behavior. Hiding the sheet or tapping outside it
 * cancels the dialog. There is no cancelable flag, so an outside tap cancels whenever the dialog
 * is showing.
 */
package com.sollaza.websis.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.sollaza.websis.R;
import com.sollaza.websis.data.ThemeColors;

public class TopSheetDialog extends AppCompatDialog {

    /**
     * Static, so all instances share it; resolveTheme sets it and setContentView(View) reads it.
     */
    private static int backgroundColor;

    /**
     * Created in createContentLayout and null until a content view is set, which show() depends
     * on.
     */
    private TopSheetBehavior<FrameLayout> behavior;

    private final TopSheetBehavior.TopSheetCallback callback =
            new TopSheetBehavior.TopSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    if (newState == TopSheetBehavior.STATE_HIDDEN) {
                        // Cancelling here means a swipe-away notifies an OnCancelListener.
                        cancel();
                    }
                }

                @Override public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            };

    public TopSheetDialog(@NonNull Context context) {
        // Always passes 0, so the style always comes from preferences; resolveTheme is static
        // because it runs as an argument to super().
        super(context, resolveTheme(context, 0));

        // Hide the title bar for any style configuration.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Maps the theme name and coloured navigation bar preferences to a TopSheet style and a
     * background colour. For example, "Black" without the coloured flag gives
     * AppTheme_Black_TopSheet and grey_900. Under "Auto", white is used when ThemeColors reports
     * grey 900 tertiary text, and grey 900 otherwise. A name that matches no case leaves
     * themeResId at 0.
     */
    private static int resolveTheme(@NonNull Context context, @StyleRes int themeResId) {
        if (themeResId == 0) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            String theme = sharedPref.getString(context.getString(R.string.key_theme),
                    context.getString(R.string.theme_light));
            boolean coloured = sharedPref.getBoolean(context.getString(R.string.key_coloured_navigation_bar), false);
            if (coloured) {
                switch (theme) {
                    case "Light":
                        themeResId = R.style.AppTheme_Light_ColouredNavigationBar_TopSheet;
                        backgroundColor = ContextCompat.getColor(context, R.color.white);
                        break;
                    case "Dark":
                        themeResId = R.style.AppTheme_Dark_ColouredNavigationBar_TopSheet;
                        backgroundColor = ContextCompat.getColor(context, R.color.blue_grey_900);
                        break;
                    case "Black":
                        themeResId = R.style.AppTheme_Black_ColouredNavigationBar_TopSheet;
                        backgroundColor = ContextCompat.getColor(context, R.color.grey_900);
                        break;
                    case "Auto":
                        themeResId = R.style.AppTheme_DayNight_ColouredNavigationBar_TopSheet;
                        boolean darkText = ThemeColors.isTertiaryTextGrey900(context);
                        if (darkText) {
                            backgroundColor = ContextCompat.getColor(context, R.color.white);
                        } else {
                            backgroundColor = ContextCompat.getColor(context, R.color.grey_900);
                        }
                        break;
                }
            } else {
                switch (theme) {
                    case "Light":
                        themeResId = R.style.AppTheme_Light_TopSheet;
                        backgroundColor = ContextCompat.getColor(context, R.color.white);
                        break;
                    case "Dark":
                        themeResId = R.style.AppTheme_Dark_TopSheet;
                        backgroundColor = ContextCompat.getColor(context, R.color.blue_grey_900);
                        break;
                    case "Black":
                        themeResId = R.style.AppTheme_Black_TopSheet;
                        backgroundColor = ContextCompat.getColor(context, R.color.grey_900);
                        break;
                    case "Auto":
                        themeResId = R.style.AppTheme_DayNight_TopSheet;
                        boolean darkText = ThemeColors.isTertiaryTextGrey900(context);
                        if (darkText) {
                            backgroundColor = ContextCompat.getColor(context, R.color.white);
                        } else {
                            backgroundColor = ContextCompat.getColor(context, R.color.grey_900);
                        }
                        break;
                }
            }
        }

        return themeResId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Window window = getWindow();
        // Fills the screen in both directions so the wrapped container is not limited to the
        // dialog's default window size.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResId) {
        // This overload inflates the layout inside the container and skips the background colour
        // step.
        super.setContentView(createContentLayout(layoutResId, null, null));
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(createContentLayout(0, view, null));

        LinearLayout dialogLayout = view.findViewById(R.id.dialog_layout);

        // Requires the passed view to contain a dialog_layout element, which receives the colour
        // picked when the dialog was constructed.
        dialogLayout.setBackgroundColor(backgroundColor);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Keeps the caller's layout params when adding the view to the sheet and, like the
        // layout-id overload, applies no background colour.
        super.setContentView(createContentLayout(0, view, params));
    }

    /**
     * Builds a fresh container on each call and inflates layoutResId only when no view is given.
     * It then attaches a new TopSheetBehavior with the shared callback and places the content in
     * the top sheet frame.
     */
    private View createContentLayout(int layoutResId, View view,
                                     ViewGroup.LayoutParams params) {
        @SuppressLint("InflateParams") final CoordinatorLayout container =
                (CoordinatorLayout) View.inflate(getContext(), R.layout.top_sheet_dialog, null);
        if (layoutResId != 0 && view == null) {
            view = getLayoutInflater().inflate(layoutResId, container, false);
        }
        FrameLayout topSheet = container.findViewById(R.id.design_top_sheet);
        behavior = TopSheetBehavior.from(topSheet);
        behavior.setCallback(callback);
        if (params == null) {
            topSheet.addView(view);
        } else {
            topSheet.addView(view, params);
        }
        // isTouchOutsideEnabled always returns true, so the outside-tap listener is always
        // attached, and it cancels only while the dialog is showing.
        if (isTouchOutsideEnabled()) {
            container.findViewById(R.id.top_sheet_touch_outside)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (isShowing()) {
                                cancel();
                            }
                        }
                    });
        }
        return container;
    }

    private boolean isTouchOutsideEnabled() {
        return true;
    }

    @Override
    public void show() {
        // Expands the sheet after the window is shown; behavior comes from createContentLayout, so
        // a content view must be set first.
        super.show();
        behavior.setState(TopSheetBehavior.STATE_EXPANDED);
    }

}
