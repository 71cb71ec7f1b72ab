/*
 * Shows the settings screen and decides where leaving it goes. Before the activity is created, it
 * reads the theme and coloured-navigation-bar preferences, applies a matching style and stores
 * static layout and drawable ids that other screens read. It then inflates the layout, sets up the
 * toolbar and places a SettingsFragment in the container. Back and Up both start the screen named
 * by the intent extra stored in previousActivity and then finish this one, with a shared-element
 * transition on Lollipop and later. The static fields are rewritten on every creation, so they
 * reflect the most recent settings launch.
 */
package com.sollaza.websis.activities;

import android.app.ActivityOptions;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.sollaza.websis.R;
import com.sollaza.websis.academics.SettingsFragment;
import com.sollaza.websis.data.ThemeColors;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Set in onCreate from the selected theme; if the theme string matches no switch case, this
     * and the two fields below keep their earlier values, which is 0 before any assignment.
     */
    public static int semesterLayout;
    public static int cardBackground;
    public static int cardFilledBackground;
    /**
     * Overwritten from the intent extra on each onCreate and becomes null when the extra is
     * absent, in which case back and Up start nothing and do not finish.
     */
    public static String previousActivity = "";
    private FragmentManager fragmentManager;
    private AppBarLayout appBar;

    /**
     * All theme work runs before super.onCreate and setContentView, because setTheme only affects
     * views inflated after it is called.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String themeSelected = sharedPreferences.getString(getString(R.string.key_theme), getString(R.string.theme_light));
        boolean coloredNavigationBarEnabled = sharedPreferences.getBoolean(getString(R.string.key_coloured_navigation_bar), false);

        // For "Auto" the night mode is set from the current hour before the DayNight style is
        // applied below.
        if (themeSelected.equals("Auto")) {
            int hours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

            // && binds tighter than ||, so this is two ranges: 19–23 and 0–6. Hour 6 (06:59) gives
            // night, hour 7 gives day and hour 19 gives night.
            if (hours >= 19 && hours <= 23 || hours >= 0 && hours <= 6)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            else
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // The navigation-bar flag only picks between the ColouredNavigationBar and plain style
        // variants; the layout and card ids chosen for each theme are the same in both branches.
        if (coloredNavigationBarEnabled) {
            switch (themeSelected) {
                case "Light":
                    setTheme(R.style.AppTheme_Light_ColouredNavigationBar);
                    semesterLayout = R.layout.dialog_selected_semester_light_theme;
                    cardBackground = R.drawable.card_light_theme;
                    cardFilledBackground = R.drawable.card_filled_light_theme;
                    break;
                case "Dark":
                    setTheme(R.style.AppTheme_Dark_ColouredNavigationBar);
                    semesterLayout = R.layout.dialog_selected_semester_dark_theme;
                    cardBackground = R.drawable.card_dark_theme;
                    cardFilledBackground = R.drawable.card_filled_dark_theme;
                    break;
                case "Black":
                    setTheme(R.style.AppTheme_Black_ColouredNavigationBar);
                    semesterLayout = R.layout.dialog_selected_semester_black_theme;
                    cardBackground = R.drawable.card_black_theme;
                    cardFilledBackground = R.drawable.card_filled_black_theme;
                    break;
                case "Auto":
                    setTheme(R.style.AppTheme_DayNight_ColouredNavigationBar);

                    // This check runs after setTheme has applied the DayNight style. A true result
                    // picks the light ids and a false one picks the black ids, so the dark ids are
                    // never used for "Auto".
                    if (ThemeColors.isTertiaryTextGrey900(this)) {
                        semesterLayout = R.layout.dialog_selected_semester_light_theme;
                        cardBackground = R.drawable.card_light_theme;
                        cardFilledBackground = R.drawable.card_filled_light_theme;
                    } else {
                        semesterLayout = R.layout.dialog_selected_semester_black_theme;
                        cardBackground = R.drawable.card_black_theme;
                        cardFilledBackground = R.drawable.card_filled_black_theme;
                    }

                    break;
            }
        } else {
            switch (themeSelected) {
                case "Light":
                    setTheme(R.style.AppTheme_Light);
                    semesterLayout = R.layout.dialog_selected_semester_light_theme;
                    cardBackground = R.drawable.card_light_theme;
                    cardFilledBackground = R.drawable.card_filled_light_theme;
                    break;
                case "Dark":
                    setTheme(R.style.AppTheme_Dark);
                    semesterLayout = R.layout.dialog_selected_semester_dark_theme;
                    cardBackground = R.drawable.card_dark_theme;
                    cardFilledBackground = R.drawable.card_filled_dark_theme;
                    break;
                case "Black":
                    setTheme(R.style.AppTheme_Black);
                    semesterLayout = R.layout.dialog_selected_semester_black_theme;
                    cardBackground = R.drawable.card_black_theme;
                    cardFilledBackground = R.drawable.card_filled_black_theme;
                    break;
                case "Auto":
                    setTheme(R.style.AppTheme_DayNight);

                    if (ThemeColors.isTertiaryTextGrey900(this)) {
                        semesterLayout = R.layout.dialog_selected_semester_light_theme;
                        cardBackground = R.drawable.card_light_theme;
                        cardFilledBackground = R.drawable.card_filled_light_theme;
                    } else {
                        semesterLayout = R.layout.dialog_selected_semester_black_theme;
                        cardBackground = R.drawable.card_black_theme;
                        cardFilledBackground = R.drawable.card_filled_black_theme;
                    }

                    break;
            }
        }

        // Called only after setTheme, so the chosen style is in place when the window and the
        // content view are created.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Read from the intent each time, so a launch without this extra leaves previousActivity
        // null.
        previousActivity = getIntent().getStringExtra(getString(R.string.previous_activity));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The enter transition is held until the first pre-draw, so that shared elements
            // animate once the views are laid out.
            postponeEnterTransition();

            final View decorView = getWindow().getDecorView();

            decorView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself so the transition is started only once;
                    // returning true lets this frame draw.
                    decorView.getViewTreeObserver().removeOnPreDrawListener(this);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        startPostponedEnterTransition();

                    return true;
                }
            });
        }

        appBar = (AppBarLayout) findViewById(R.id.app_bar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            // The comparisons use the string resources rather than the literals in the switch
            // above; for any other theme the popup theme is left as the layout defines it.
            if (themeSelected.equals(getString(R.string.theme_light)))
                toolbar.setPopupTheme(R.style.AppTheme_Light_PopupOverlay);

            if (themeSelected.equals(getString(R.string.theme_dark)))
                toolbar.setPopupTheme(R.style.AppTheme_Dark_PopupOverlay);

            toolbar.setTitle("Settings");
        }

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // Kept for showSettingsFragment and cleared in onDestroy.
        fragmentManager = getSupportFragmentManager();

        showSettingsFragment();
    }

    /**
     * replace keeps at most one fragment, tagged "Settings", in the container, even if it already
     * holds one.
     */
    private void showSettingsFragment() {
        fragmentManager
                .beginTransaction()
                .replace(R.id.settings_container, new SettingsFragment(), "Settings")
                .commit();
    }

    @Override
    public void onDestroy() {
        fragmentManager = null;

        super.onDestroy();
    }

    /**
     * super.onBackPressed is never called, so this routing fully replaces the default back
     * behaviour. The value "DeveloperActivity" leads to DeveloperActivity, and any other non-null
     * value leads to MainActivity.
     */
    @Override
    public void onBackPressed() {
        if (previousActivity != null) {
            if (previousActivity.equals("DeveloperActivity")) {
                Intent developer = new Intent(this, DeveloperActivity.class);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    View statusBar = findViewById(android.R.id.statusBarBackground);
                    View navigationBar = findViewById(android.R.id.navigationBarBackground);

                    // Each view is paired with a transition name so that it can match the view
                    // with the same name on the next screen; views that are not found are skipped.
                    List<Pair<View, String>> pairs = new ArrayList<>();

                    if (statusBar != null)
                        pairs.add(Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));

                    if (navigationBar != null)
                        pairs.add(Pair.create(navigationBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));

                    if (appBar != null)
                        pairs.add(Pair.create(appBar, "toolbar"));

                    // If no view was found, a plain start with the zoom animation is used instead
                    // of a scene transition.
                    if (pairs.size() > 0) {
                        ActivityOptions transitionActivityOptions = ActivityOptions
                                .makeSceneTransitionAnimation(this, pairs.toArray(new Pair[pairs.size()]));
                        startActivity(developer, transitionActivityOptions.toBundle());
                    } else {
                        startActivity(developer);
                        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
                    }

                    // Finishing after the start removes settings from the back stack, so back from
                    // the next screen does not return here.
                    finish();
                } else {
                    startActivity(developer);
                    overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
                    finish();
                }
            } else {
                startActivity(new Intent(this, MainActivity.class));
                overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
                finish();
            }
        }
    }

    /**
     * Up follows the same routing as onBackPressed. It always consumes the home item and returns
     * true, even when previousActivity is null and nothing is started.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        final int id = item.getItemId();
        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            if (previousActivity != null) {
                if (previousActivity.equals("DeveloperActivity")) {
                    Intent developer = new Intent(this, DeveloperActivity.class);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        View statusBar = findViewById(android.R.id.statusBarBackground);
                        View navigationBar = findViewById(android.R.id.navigationBarBackground);

                        List<Pair<View, String>> pairs = new ArrayList<>();

                        if (statusBar != null)
                            pairs.add(Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));

                        if (navigationBar != null)
                            pairs.add(Pair.create(navigationBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));

                        if (appBar != null)
                            pairs.add(Pair.create(appBar, "toolbar"));

                        if (pairs.size() > 0) {
                            ActivityOptions transitionActivityOptions = ActivityOptions
                                    .makeSceneTransitionAnimation(this, pairs.toArray(new Pair[pairs.size()]));
                            startActivity(developer, transitionActivityOptions.toBundle());
                        } else {
                            startActivity(developer);
                            overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
                        }
                    } else {
                        startActivity(developer);
                        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
                    }

                    finish();
                } else {
                    startActivity(new Intent(this, MainActivity.class));
                    overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
                    finish();
                }
            }

            handled = true;
        } else {
            // Items other than home fall through to the default handling.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
