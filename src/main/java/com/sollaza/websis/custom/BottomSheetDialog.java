/*
 * Shows content in a sheet dialog whose style and background colour come from stored theme
 * preferences. The constructor picks a style through resolveTheme, which also stores the colour in
 * a static field. Each setContentView overload wraps the content in an inflated coordinator
 * container, attaches a BottomSheetBehavior, and sets up outside-tap and accessibility dismissal.
 * The cancelable flag drives three things: the behavior's hideable setting, the outside-tap
 * listener and the accessibility dismiss action. show() expands the behavior that
 * createContentLayout creates, so a content view must be set before it is called.
 */
package com.sollaza.websis.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.sollaza.websis.R;
import com.sollaza.websis.data.ThemeColors;

/**
 * Styles a sheet dialog from the theme preference. The sheet is hidden when its behaviour reports
 * STATE_HIDDEN, which cancels the dialog. Taps outside the sheet also cancel it when cancelable.
 */
@SuppressLint("RestrictedApi")
public class BottomSheetDialog extends AppCompatDialog {

    /**
     * Static, so every instance shares it; it holds the colour from the most recent resolveTheme
     * call that picked a theme, and setContentView(View) paints dialog_layout with it.
     */
    private static int backgroundColor;
    /**
     * Found by id in the view passed to setContentView(View); each stays null when that view has
     * no dialog_ok or dialog_cancel element.
     */
    private AppCompatButton okButton, cancelButton;

    /**
     * Replaced on every createContentLayout call and null until a content view has been set.
     */
    private BottomSheetBehavior<FrameLayout> behavior;

    /**
     * A swipe can only reach STATE_HIDDEN while the behavior is hideable, which follows
     * cancelable; calling cancel() rather than dismiss() lets an OnCancelListener hear about it.
     */
    private final BottomSheetBehavior.BottomSheetCallback bottomSheetCallback =
            new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        cancel();
                    }
                }

                @Override public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            };

    /**
     * Package-private and true by default; read by the hideable setting, the outside-tap listener
     * and the accessibility delegate.
     */
    boolean cancelable = true;
    private boolean cancelOnTouchOutside = true;
    /**
     * Once true, shouldCancelOnTouchOutside uses cancelOnTouchOutside as stored instead of reading
     * the theme attribute.
     */
    private boolean touchOutsideResolved;
    private View contentView;
    /**
     * When true, setContentView(View) leaves the ok and cancel buttons without click listeners, so
     * it must be set before that call to have any effect.
     */
    private boolean customButtons;
    /**
     * Remembered so that a request made before the buttons exist is applied once
     * setContentView(View) finds them.
     */
    private boolean showCancelButton;

    public BottomSheetDialog(@NonNull Context context, @StyleRes int themeResId) {
        // resolveTheme is static because it runs as an argument to super(), before the instance
        // exists.
        super(context, resolveTheme(context, themeResId));

        // Hide the title bar for any style configuration.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public BottomSheetDialog(@NonNull Context context) {
        this(context, 0);
        this.customButtons = false;
    }

    /**
     * Passing 0 selects a style from two preferences: the theme name and the coloured navigation
     * bar flag. For example, theme "Dark" with the flag false gives AppTheme_Dark_BottomSheet and
     * blue_grey_900. "Auto" asks ThemeColors whether tertiary text is grey 900, and picks white in
     * that case and grey 900 otherwise. A nonzero themeResId is returned unchanged without writing
     * backgroundColor, and a stored name that matches none of the four cases returns 0.
     */
    private static int resolveTheme(@NonNull Context context, @StyleRes int themeResId) {
        if (themeResId == 0) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // When no theme is stored, the value of the theme_light string resource is used as the
            // name.
            String theme = sharedPref.getString(context.getString(R.string.key_theme),
                    context.getString(R.string.theme_light));
            boolean coloured = sharedPref.getBoolean(context.getString(R.string.key_coloured_navigation_bar), false);
            if (coloured) {
                switch (theme) {
                    case "Light":
                        themeResId = R.style.AppTheme_Light_ColouredNavigationBar_BottomSheet;
                        backgroundColor = ContextCompat.getColor(context, R.color.white);
                        break;
                    case "Dark":
                        themeResId = R.style.AppTheme_Dark_ColouredNavigationBar_BottomSheet;
                        backgroundColor = ContextCompat.getColor(context, R.color.blue_grey_900);
                        break;
                    case "Black":
                        themeResId = R.style.AppTheme_Black_ColouredNavigationBar_BottomSheet;
                        backgroundColor = ContextCompat.getColor(context, R.color.grey_900);
                        break;
                    case "Auto":
                        themeResId = R.style.AppTheme_DayNight_ColouredNavigationBar_BottomSheet;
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
                        themeResId = R.style.AppTheme_Light_BottomSheet;
                        backgroundColor = ContextCompat.getColor(context, R.color.white);
                        break;
                    case "Dark":
                        themeResId = R.style.AppTheme_Dark_BottomSheet;
                        backgroundColor = ContextCompat.getColor(context, R.color.blue_grey_900);
                        break;
                    case "Black":
                        themeResId = R.style.AppTheme_Black_BottomSheet;
                        backgroundColor = ContextCompat.getColor(context, R.color.grey_900);
                        break;
                    case "Auto":
                        themeResId = R.style.AppTheme_DayNight_BottomSheet;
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

    /**
     * Forces the sheet to expanded after the window appears; behavior must already exist, so a
     * content view has to be set before show().
     */
    @Override
    public void show() {
        super.show();
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        // Only a change reaches the behavior; before any content view exists behavior is null, and
        // createContentLayout applies the flag when it builds one.
        if (this.cancelable != cancelable) {
            this.cancelable = cancelable;
            if (behavior != null) {
                behavior.setHideable(cancelable);
            }
        }
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
        // Letting outside taps cancel also turns cancelable on, since the outside-tap listener
        // requires both.
        if (cancel && !cancelable) {
            cancelable = true;
        }
        cancelOnTouchOutside = cancel;
        // Records the explicit choice so that the lazy theme lookup in shouldCancelOnTouchOutside
        // is skipped.
        touchOutsideResolved = true;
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
        // The layout is inflated inside createContentLayout. This overload does not record
        // contentView or look up buttons, so setTitle and setMessage need the View overload.
        super.setContentView(createContentLayout(layoutResId, null, null));
    }

    @Override
    public void setContentView(View view) {
        // The view is wrapped first and then searched for its buttons and layout, so those ids
        // must sit inside the passed view rather than in the container.
        super.setContentView(createContentLayout(0, view, null));
        contentView = view;
        okButton = view.findViewById(R.id.dialog_ok);
        cancelButton = view.findViewById(R.id.dialog_cancel);
        // A showCancelButton(true) made before the content view takes effect here.
        if (showCancelButton)
            showCancelButton(true);

        // dialog_layout is optional; when it is present, it gets the colour resolved by the
        // constructor.
        LinearLayout dialogLayout = view.findViewById(R.id.dialog_layout);

        if (dialogLayout != null)
            dialogLayout.setBackgroundColor(backgroundColor);

        if (!customButtons)
            bindButtonListeners();
    }

    /**
     * Both buttons call dismiss() rather than cancel(), so neither one notifies an
     * OnCancelListener.
     */
    private void bindButtonListeners() {
        if (okButton != null) {
            okButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismiss();
                        }
                    });
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismiss();
                        }
                    });
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Like the layout-id overload, this one skips the button, colour and contentView setup.
        super.setContentView(createContentLayout(0, view, params));
    }

    @Override
    public void setTitle (CharSequence title) {
        // Requires an earlier setContentView(View) whose view contains a title element, because
        // contentView is only assigned there.
        AppCompatTextView titleView = this.contentView.findViewById(R.id.title);

        titleView.setText(title);
    }

    public void setMessage (CharSequence message) {
        // Same precondition as setTitle, but the view needs a message element.
        AppCompatTextView messageView = this.contentView.findViewById(R.id.message);

        messageView.setText(message);
    }

    /**
     * Builds a fresh container on each call. A layout id is inflated only when no view is given.
     * The sheet frame then receives the content and a new behavior with the shared callback, with
     * the current cancelable value as its hideable setting.
     */
    private View createContentLayout(int layoutResId, View view,
                                     ViewGroup.LayoutParams params) {
        @SuppressLint("InflateParams") final CoordinatorLayout container =
                (CoordinatorLayout) View.inflate(getContext(), R.layout.bottom_sheet_dialog, null);
        if (layoutResId != 0 && view == null) {
            view = getLayoutInflater().inflate(layoutResId, container, false);
        }
        FrameLayout bottomSheet = container.findViewById(R.id.design_bottom_sheet);
        behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setBottomSheetCallback(bottomSheetCallback);
        behavior.setHideable(cancelable);
        if (params == null) {
            bottomSheet.addView(view);
        } else {
            bottomSheet.addView(view, params);
        }

        // An outside tap cancels only when the dialog is cancelable, is showing, and is set or
        // themed to close on outside touch.
        container.findViewById(R.id.touch_outside).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cancelable && isShowing() && shouldCancelOnTouchOutside()) {
                    cancel();
                }
            }
        });

        // Screen readers see a dismiss action exactly while cancelable is true, and performing it
        // cancels the dialog just as a swipe or outside tap would.
        ViewCompat.setAccessibilityDelegate(bottomSheet, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                if (cancelable) {
                    info.addAction(AccessibilityNodeInfoCompat.ACTION_DISMISS);
                    info.setDismissable(true);
                } else {
                    info.setDismissable(false);
                }
            }

            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle args) {
                if (action == AccessibilityNodeInfoCompat.ACTION_DISMISS && cancelable) {
                    cancel();
                    return true;
                }
                return super.performAccessibilityAction(host, action, args);
            }
        });
        return container;
    }

    /**
     * Resolved lazily on first use. Before Honeycomb the answer is always true; otherwise it is
     * the theme's windowCloseOnTouchOutside attribute, with true as the default. Setting
     * touchOutsideResolved caches the result.
     */
    boolean shouldCancelOnTouchOutside() {
        if (!touchOutsideResolved) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                cancelOnTouchOutside = true;
            } else {
                TypedArray a = getContext().obtainStyledAttributes(
                        new int[] { android.R.attr.windowCloseOnTouchOutside });
                cancelOnTouchOutside = a.getBoolean(0, true);
                // Recycling returns the TypedArray to its shared pool once the single value has
                // been read.
                a.recycle();
            }
            touchOutsideResolved = true;
        }
        return cancelOnTouchOutside;
    }

    /**
     * Must be called before setContentView(View) to keep the default dismiss listeners from being
     * attached.
     */
    public void setCustomButtons(boolean isCustom) {
        this.customButtons = isCustom;
    }

    /**
     * Shows or hides the dialog_cancel button, whether it is called before or after
     * setContentView(View).
     */
    public void showCancelButton(boolean show) {
        this.showCancelButton = show;
        // Hiding uses GONE, so a hidden cancel button takes up no layout space.
        if (cancelButton != null)
            cancelButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
