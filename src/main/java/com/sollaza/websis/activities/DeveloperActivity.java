/*
 * Developer screen that picks its theme from the shared preferences before the activity is
 * created, then sets up its toolbar, shows the app version and offers a button to Settings. The
 * button starts SettingsActivity with an extra naming this screen, then finishes this one after a
 * short delay.
 */
package com.sollaza.websis.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.sollaza.websis.R;

import java.util.Calendar;

/**
 * The developer screen: the app's name and version, and a way to Settings. MainActivity's drawer
 * opens it with the app bar as the shared element "toolbar", and SettingsActivity returns here
 * when it was opened from this screen.
 */
public class DeveloperActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Missing keys default to the theme_light string and to no coloured navigation bar.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String themeSelected = sharedPreferences.getString(getString(R.string.key_theme), getString(R.string.theme_light));
        boolean coloredNavigationBarEnabled = sharedPreferences.getBoolean(getString(R.string.key_coloured_navigation_bar), false);

        // The theme is chosen the same way as in SettingsActivity and MainActivity, before
        // super.onCreate and setContentView.
        if (themeSelected.equals("Auto")) {
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

            // Because && binds tighter than ||, night runs from 19:00 to 06:59: hour 6 gives night
            // mode and hour 7 gives day mode.
            if (hour >= 19 && hour <= 23 || hour >= 0 && hour <= 6)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            else
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // A theme value that matches no case calls no setTheme, which leaves the theme from the
        // manifest.
        if (coloredNavigationBarEnabled) {
            switch (themeSelected) {
                case "Light":
                    setTheme(R.style.AppTheme_Light_ColouredNavigationBar);
                    break;
                case "Dark":
                    setTheme(R.style.AppTheme_Dark_ColouredNavigationBar);
                    break;
                case "Black":
                    setTheme(R.style.AppTheme_Black_ColouredNavigationBar);
                    break;
                case "Auto":
                    setTheme(R.style.AppTheme_DayNight_ColouredNavigationBar);
                    break;
            }
        } else {
            switch (themeSelected) {
                case "Light":
                    setTheme(R.style.AppTheme_Light);
                    break;
                case "Dark":
                    setTheme(R.style.AppTheme_Dark);
                    break;
                case "Black":
                    setTheme(R.style.AppTheme_Black);
                    break;
                case "Auto":
                    setTheme(R.style.AppTheme_DayNight);
                    break;
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            // Only values equal to the theme_light and theme_dark strings get a popup overlay; any
            // other theme keeps the toolbar's own popup theme.
            if (themeSelected.equals(getString(R.string.theme_light)))
                toolbar.setPopupTheme(R.style.AppTheme_Light_PopupOverlay);

            if (themeSelected.equals(getString(R.string.theme_dark)))
                toolbar.setPopupTheme(R.style.AppTheme_Dark_PopupOverlay);

            toolbar.setTitle(getString(R.string.developer_title));
        }

        setSupportActionBar(toolbar);

        // The same version text as the Settings screen shows.
        AppCompatTextView versionText = (AppCompatTextView) findViewById(R.id.developer_version);
        // The version string fills the format argument of summary_websis.
        versionText.setText(getString(R.string.summary_websis, "1.8.5"));

        AppCompatButton settingsButton = (AppCompatButton) findViewById(R.id.developer_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opened the way MainActivity opens Settings, so that Settings returns here.
                final Intent intent = new Intent(DeveloperActivity.this, SettingsActivity.class);
                // The extra's value is this class's simple name, stored under the
                // previous_activity key.
                intent.putExtra(getString(R.string.previous_activity), "DeveloperActivity");
                // The Handler is built on the main thread, so the start runs on the main looper
                // 120 ms after the click.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(intent);
                        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
                        // finish takes this screen off the back stack, so Back from Settings does
                        // not land here.
                        finish();
                    }
                }, 120L);
            }
        });
    }
}
