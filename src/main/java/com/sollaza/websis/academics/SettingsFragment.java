/*
 * Runs the app's settings screen. It reads the stored preferences and the current profile session,
 * fills in each preference's summary, and builds one bottom-sheet dialog per custom preference,
 * opening it when that preference is clicked. Every choice is written to the default shared
 * preferences through one shared editor. Choosing a different semester, logging in again or
 * logging out empties the static record lists that other fragments hold. onCreatePreferences must
 * run first, because it sets the activity, dialogs and preference fields that every listener and
 * onDestroyView use without checks.
 */
package com.sollaza.websis.academics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sollaza.websis.R;
import com.sollaza.websis.Websis;
import com.sollaza.websis.activities.LoginActivity;
import com.sollaza.websis.activities.SettingsActivity;
import com.sollaza.websis.activities.SplashActivity;
import com.sollaza.websis.custom.BottomSheetDialog;
import com.sollaza.websis.data.ApiClient;
import com.sollaza.websis.data.FileUtility;
import com.sollaza.websis.data.FirebaseSync;
import com.sollaza.websis.model.Profile;
import com.sollaza.websis.widget.AttendanceWidgetProvider;
import com.sollaza.websis.widget.GpaWidgetProvider;
import com.sollaza.websis.widget.MarksWidgetProvider;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own change listener only for the preferences passed to bindPreferenceSummary. The
 * other preferences get click listeners, and their dialogs set the summaries by hand.
 */
public class SettingsFragment extends android.support.v7.preference.PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    // Expected birth date format: yyyy-MM-dd
    static String birthDatePattern = "^\\d{4}-\\d{2}-\\d{2}$";
    /**
     * Default shared preferences of the activity. They are read once when the screen is built and
     * read again inside several click listeners, so each dialog opens on the latest stored value.
     */
    private SharedPreferences preferences;
    /**
     * One editor shared by all listeners. Each write ends with apply(), so a change is saved right
     * away and does not wait for a later commit.
     */
    private SharedPreferences.Editor preferencesEditor;
    private Preference themePref;
    private Preference defaultScreenPref;
    private SwitchPreferenceCompat miniModePref;
    private Preference semesterPref;
    private Preference syncIntervalPref;
    private Preference requestMethodPref;
    private Preference loginPref;
    private Preference logoutPref;
    /**
     * Theme stored when the screen was built. It is not updated when the user picks a new theme,
     * because every theme change restarts the screen or the app anyway.
     */
    private String theme;
    private String defaultScreen;
    private BottomSheetDialog themeDialog;
    private BottomSheetDialog defaultScreenDialog;
    private BottomSheetDialog miniModeDialog;
    private BottomSheetDialog semesterDialog;
    /**
     * Package-private, unlike the other dialogs. It is still dismissed and cleared in
     * onDestroyView like them.
     */
    BottomSheetDialog loginDialog;
    private BottomSheetDialog syncIntervalDialog;
    private BottomSheetDialog requestMethodDialog;
    /**
     * Semester stored under key_selected_semester. 0 means none has been stored yet. The semester
     * buttons only ever store 1 to 9.
     */
    private int selectedSemester;
    /**
     * Semester from the profile session, as text. It is the empty string when there is no session.
     * refreshSemesterView parses it as an integer, so a non-empty value must be a decimal number.
     */
    private String currentSemester;
    private Intent attendanceWidgetIntent;
    private Intent gpaWidgetIntent;
    private Intent marksWidgetIntent;
    /**
     * The nine buttons of the semester dialog, found by initSemesterDialog. Their order is the
     * order refreshSemesterView puts them in its list, so list index i holds semester i + 1.
     */
    private AppCompatButton semester1Button;
    private AppCompatButton semester2Button;
    private AppCompatButton semester3Button;
    private AppCompatButton semester4Button;
    private AppCompatButton semester5Button;
    private AppCompatButton semester6Button;
    private AppCompatButton semester7Button;
    private AppCompatButton semester8Button;
    private AppCompatButton semester9Button;
    /**
     * Null when there is no profile session. setupLoginPreference uses this to disable both the
     * login and logout preferences.
     */
    String registrationNumber;
    String birthDate;
    /**
     * Profile session read from Websis. It is read again after a successful login, so later reads
     * see the newly saved profile.
     */
    Profile session;
    /**
     * Host activity. It is set in onCreatePreferences and set to null in onDestroyView, so
     * listeners that use it only work while the view exists.
     */
    Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the whole screen in a fixed order. Stored values and the session are read first. The
     * preference XML is then inflated so findPreference can find the keys. Summaries are set next,
     * and last the dialogs are built and attached. The dialog setup methods rely on the preference
     * fields assigned here, so they must stay after those assignments.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // activity is set first, because setupWidgetIntents and the shared preferences read below
        // both use it.
        activity = getActivity();
        // Reads the current widget ids now, so widgets placed on the home screen after this point
        // are not in the intents' id arrays.
        setupWidgetIntents();
        // The session may be null, for example when no profile is stored. Every use of it in this
        // method is guarded by a null check.
        session = Websis.getProfile();
        preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(activity);
        preferencesEditor = preferences.edit();
        // The theme_light and default_screen_attendance strings are the fallbacks when nothing has
        // been stored yet.
        theme = preferences.getString(getString(R.string.key_theme), getString(R.string.theme_light));
        defaultScreen = preferences.getString(getString(R.string.key_default_screen), getString(R.string.default_screen_attendance));
        selectedSemester = preferences.getInt(getString(R.string.key_selected_semester), 0);
        // A missing session leaves currentSemester as the empty string. refreshSemesterView treats
        // that as a special case.
        currentSemester = session != null ? session.getData().getStudentInformation().getSemester() : "";
        // Must come before every findPreference call. Without the inflated hierarchy those calls
        // return null and the setters below throw.
        addPreferencesFromResource(R.xml.preferences);
        // bindPreferenceSummary reads the stored value as a string, so the values under these two
        // keys must be strings. SharedPreferences throws ClassCastException for a value of another
        // type.
        bindPreferenceSummary(findPreference(getString(R.string.key_theme)));
        bindPreferenceSummary(findPreference(getString(R.string.key_default_screen)));
        // Kept as fields because the login dialog fills its inputs with them each time it opens.
        registrationNumber = session != null ? session.getData().getRegistrationNumber() : null;
        birthDate = session != null ? session.getData().getBirthDate() : null;
        themePref = findPreference(getString(R.string.key_theme));
        defaultScreenPref = findPreference(getString(R.string.key_default_screen));
        syncIntervalPref = findPreference(getString(R.string.key_sync_interval));
        requestMethodPref = findPreference(getString(R.string.key_request_method));
        loginPref = findPreference(getString(R.string.key_login_credentials));
        logoutPref = findPreference(getString(R.string.key_logout));
        Preference rateAppPref = findPreference(getString(R.string.key_rate_app));
        Preference websisPref = findPreference(getString(R.string.key_websis));
        SwitchPreferenceCompat coloredNavigationBarPref = (SwitchPreferenceCompat) findPreference(getString(R.string.key_coloured_navigation_bar));
        // On Lollipop and later devices where Websis reports no coloured navigation bar support,
        // the switch is forced off, shown as not supported, and cannot be changed. Older versions
        // keep it enabled.
        if (!Websis.supportsColouredNavigationBar() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            coloredNavigationBarPref.setEnabled(false);
            coloredNavigationBarPref.setChecked(false);
            coloredNavigationBarPref.setSummary(getString(R.string.coloured_navigation_bar_not_supported));
        }
        miniModePref = (SwitchPreferenceCompat) findPreference(getString(R.string.key_mini_mode));
        semesterPref = findPreference(getString(R.string.key_selected_semester));
        // Overwrites the summaries that bindPreferenceSummary set just above with the stored theme
        // and default-screen text.
        themePref.setSummary(theme);
        defaultScreenPref.setSummary(defaultScreen);
        // The sync interval is stored as a long in milliseconds, using the AlarmManager interval
        // constants. One hour is the default when nothing is stored.
        long syncInterval = preferences.getLong(getString(R.string.key_sync_interval), AlarmManager.INTERVAL_HOUR);
        // Maps the stored interval to a label. For example, 43200000 (INTERVAL_HALF_DAY) shows the
        // half-day text. Any value that is not one of the five constants, including the one-hour
        // default, shows the hour text.
        syncIntervalPref.setSummary(syncInterval == AlarmManager.INTERVAL_FIFTEEN_MINUTES ? getString(R.string.sync_interval_fifteen) : syncInterval == AlarmManager.INTERVAL_HALF_HOUR ? getString(R.string.sync_interval_half_hour) : syncInterval == AlarmManager.INTERVAL_HALF_DAY ? getString(R.string.sync_interval_half_day) : syncInterval == AlarmManager.INTERVAL_DAY ? getString(R.string.sync_interval_day) : getString(R.string.sync_interval_hour));
        String requestMethod = preferences.getString(getString(R.string.key_request_method), getString(R.string.default_request_method));
        // The request method is either "new" or "old", the literals written by the request method
        // dialog. Any stored value other than default_request_method is labelled as the old
        // method.
        requestMethodPref.setSummary(requestMethod.equals(getString(R.string.default_request_method)) ? getString(R.string.request_method_new) : getString(R.string.request_method_old));
        // Turns the number into its digit character. For example, semester 3 gives '3', and the
        // unset value 0 gives '0'. That character is passed to the Websis formatter before "
        // Semester" is appended.
        semesterPref.setSummary(Websis.getFormatter().format((char) (selectedSemester + '0')) + " Semester");
        // The dialog must be built first, because refreshSemesterView and the click setup both use
        // the button fields it fills. Calling refreshSemesterView after it also sets the icon that
        // matches the stored semester.
        initSemesterDialog();
        refreshSemesterView();
        setupSemesterDialogClicks();
        // Reopens the settings screen after this switch is toggled.
        coloredNavigationBarPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                reopenSettings();
                return true;
            }
        });
        // Opens the app's store listing.
        rateAppPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The market: scheme resolves only when an app store that handles it is installed.
                // Without one, the listing opens on the web.
                try {
                    SettingsFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.sollaza.websis")));
                } catch (ActivityNotFoundException e) {
                    SettingsFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.sollaza.websis")));
                }
                return true;
            }
        });
        // Fills the format argument of the summary_websis string.
        websisPref.setSummary(getResources().getString(R.string.summary_websis, "1.8.5"));
        // Each setup method below builds its dialog now, but only attaches the dialog's inner
        // click listeners when its preference is clicked.
        setupThemeDialog();
        setupDefaultScreenDialog();
        setupMiniModeDialog();
        setupSyncIntervalDialog();
        setupRequestMethodDialog();
        setupLoginPreference();
    }

    /**
     * Builds one intent for each of the three widget providers. Each intent has the same custom
     * UPDATE_WIDGET action and carries, under EXTRA_APPWIDGET_IDS, the ids of that provider's
     * widgets as AppWidgetManager reports them at this moment. The application context is used for
     * the lookups. The intents are only built here, not sent.
     */
    private void setupWidgetIntents() {
        attendanceWidgetIntent = new Intent(activity, AttendanceWidgetProvider.class);
        attendanceWidgetIntent.setAction("com.sollaza.websis.action.UPDATE_WIDGET");
        int[] attendanceWidgetIds = AppWidgetManager.getInstance(activity.getApplication()).getAppWidgetIds(new ComponentName(activity.getApplication(), AttendanceWidgetProvider.class));
        attendanceWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, attendanceWidgetIds);
        gpaWidgetIntent = new Intent(activity, GpaWidgetProvider.class);
        gpaWidgetIntent.setAction("com.sollaza.websis.action.UPDATE_WIDGET");
        int[] gpaWidgetIds = AppWidgetManager.getInstance(activity.getApplication()).getAppWidgetIds(new ComponentName(activity.getApplication(), GpaWidgetProvider.class));
        gpaWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, gpaWidgetIds);
        marksWidgetIntent = new Intent(activity, MarksWidgetProvider.class);
        marksWidgetIntent.setAction("com.sollaza.websis.action.UPDATE_WIDGET");
        int[] marksWidgetIds = AppWidgetManager.getInstance(activity.getApplication()).getAppWidgetIds(new ComponentName(activity.getApplication(), MarksWidgetProvider.class));
        marksWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, marksWidgetIds);
    }

    /**
     * Registers this fragment as the change listener, then calls onPreferenceChange once with the
     * stored string, or "" when there is none. This makes the summary show the current value
     * before any change happens.
     */
    private void bindPreferenceSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(this);
        onPreferenceChange(preference, android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    /**
     * Builds the semester dialog once and keeps direct references to its nine buttons, so the
     * click listeners and the refresh methods never look them up again.
     */
    private void initSemesterDialog() {
        // The layout comes from SettingsActivity.semesterLayout and must define semester_1
        // to semester_9. refreshSemesterView and the resets in updateSemesterButtons use these
        // buttons without a null check.
        @SuppressLint("InflateParams") View dialogView = View.inflate(activity, SettingsActivity.semesterLayout, null);
        semesterDialog = new BottomSheetDialog(activity);
        semesterDialog.setContentView(dialogView);
        semester1Button = (AppCompatButton) semesterDialog.findViewById(R.id.semester_1);
        semester2Button = (AppCompatButton) semesterDialog.findViewById(R.id.semester_2);
        semester3Button = (AppCompatButton) semesterDialog.findViewById(R.id.semester_3);
        semester4Button = (AppCompatButton) semesterDialog.findViewById(R.id.semester_4);
        semester5Button = (AppCompatButton) semesterDialog.findViewById(R.id.semester_5);
        semester6Button = (AppCompatButton) semesterDialog.findViewById(R.id.semester_6);
        semester7Button = (AppCompatButton) semesterDialog.findViewById(R.id.semester_7);
        semester8Button = (AppCompatButton) semesterDialog.findViewById(R.id.semester_8);
        semester9Button = (AppCompatButton) semesterDialog.findViewById(R.id.semester_9);
    }

    /**
     * Updates the semester dialog and the semester preference to match selectedSemester and
     * currentSemester. It hides the buttons after the starting semester, then sets the summary
     * text and a numbered icon. It is called once at startup, after every semester change, and
     * after a successful login.
     */
    final void refreshSemesterView() {
        List<AppCompatButton> semesterButtons = new ArrayList<>();
        semesterButtons.add(semester1Button);
        semesterButtons.add(semester2Button);
        semesterButtons.add(semester3Button);
        semesterButtons.add(semester4Button);
        semesterButtons.add(semester5Button);
        semesterButtons.add(semester6Button);
        semesterButtons.add(semester7Button);
        semesterButtons.add(semester8Button);
        semesterButtons.add(semester9Button);
        // Hide the buttons of semesters beyond the current one
        int startingSemester = currentSemester.equals("") ? selectedSemester == 0 ? 1 : selectedSemester : Integer.parseInt(currentSemester);
        // Index i is semester i + 1, so starting at startingSemester hides every later semester.
        // For example, a current semester of "5" hides indexes 5 to 8 (semesters 6 to 9). No
        // session and nothing stored gives 1, which leaves only semester 1 visible. Nothing here
        // sets a button back to visible.
        for (int i = startingSemester; i < 9; i++)
            semesterButtons.get(i).setVisibility(View.GONE);
        // Same digit conversion as in onCreatePreferences, repeated so the summary follows a new
        // choice.
        semesterPref.setSummary(Websis.getFormatter().format((char) (selectedSemester + '0')) + " Semester");
        // Values 1 to 9 get their own drawable. 0 (nothing stored) and any other value fall to the
        // default case's icon.
        switch (selectedSemester) {
            case 1:
                semesterPref.setIcon(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.semester_one));
                break;
            case 2:
                semesterPref.setIcon(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.semester_two));
                break;
            case 3:
                semesterPref.setIcon(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.semester_three));
                break;
            case 4:
                semesterPref.setIcon(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.semester_four));
                break;
            case 5:
                semesterPref.setIcon(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.semester_five));
                break;
            case 6:
                semesterPref.setIcon(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.semester_six));
                break;
            case 7:
                semesterPref.setIcon(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.semester_seven));
                break;
            case 8:
                semesterPref.setIcon(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.semester_eight));
                break;
            case 9:
                semesterPref.setIcon(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.semester_nine));
                break;
            default:
                semesterPref.setIcon(android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.semester_more_than_nine));
        }
    }

    /**
     * Attaches one listener to the semester preference. Each time the preference is clicked, the
     * dialog is shown, the highlight is refreshed, and the nine button listeners are set again.
     * setOnClickListener replaces the previous listener, so the buttons never collect duplicates.
     */
    private void setupSemesterDialogClicks() {
        semesterPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(final Preference preference) {
                // updateSemesterButtons runs after show() so the highlight matches
                // selectedSemester at the moment the dialog opens.
                semesterDialog.show();
                updateSemesterButtons();
                // Each of the nine button listeners follows the same pattern with its own number.
                // It stores the number, closes the dialog, and does more work only when the number
                // differs from the current selection.
                if (semester1Button != null)
                    semester1Button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The value is stored even when it matches the current selection. That
                            // write is harmless, because the same number is written again.
                            preferencesEditor.putInt(preference.getKey(), 1).apply();
                            semesterDialog.dismiss();
                            // Picking the semester that is already selected stops here, so cached
                            // records are kept and the views are left unchanged.
                            if (selectedSemester != 1) {
                                // Empties the static attendance and marks lists held by the other
                                // fragments, so records from the previous semester are not shown
                                // once the semester changes. The GPA list is left alone here.
                                AttendanceFragment.attendanceRecords.clear();
                                AttendanceFragment.allAttendanceRecords.clear();
                                MarksFragment.marks.clear();
                                selectedSemester = 1;
                                refreshSemesterView();
                                updateSemesterButtons();
                            }
                        }
                    });
                if (semester2Button != null)
                    semester2Button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            preferencesEditor.putInt(preference.getKey(), 2).apply();
                            semesterDialog.dismiss();
                            if (selectedSemester != 2) {
                                AttendanceFragment.attendanceRecords.clear();
                                AttendanceFragment.allAttendanceRecords.clear();
                                MarksFragment.marks.clear();
                                selectedSemester = 2;
                                refreshSemesterView();
                                updateSemesterButtons();
                            }
                        }
                    });
                if (semester3Button != null)
                    semester3Button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            preferencesEditor.putInt(preference.getKey(), 3).apply();
                            semesterDialog.dismiss();
                            if (selectedSemester != 3) {
                                AttendanceFragment.attendanceRecords.clear();
                                AttendanceFragment.allAttendanceRecords.clear();
                                MarksFragment.marks.clear();
                                selectedSemester = 3;
                                refreshSemesterView();
                                updateSemesterButtons();
                            }
                        }
                    });
                if (semester4Button != null)
                    semester4Button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            preferencesEditor.putInt(preference.getKey(), 4).apply();
                            semesterDialog.dismiss();
                            if (selectedSemester != 4) {
                                AttendanceFragment.attendanceRecords.clear();
                                AttendanceFragment.allAttendanceRecords.clear();
                                MarksFragment.marks.clear();
                                selectedSemester = 4;
                                refreshSemesterView();
                                updateSemesterButtons();
                            }
                        }
                    });
                if (semester5Button != null)
                    semester5Button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            preferencesEditor.putInt(preference.getKey(), 5).apply();
                            semesterDialog.dismiss();
                            if (selectedSemester != 5) {
                                AttendanceFragment.attendanceRecords.clear();
                                AttendanceFragment.allAttendanceRecords.clear();
                                MarksFragment.marks.clear();
                                selectedSemester = 5;
                                refreshSemesterView();
                                updateSemesterButtons();
                            }
                        }
                    });
                if (semester6Button != null)
                    semester6Button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            preferencesEditor.putInt(preference.getKey(), 6).apply();
                            semesterDialog.dismiss();
                            if (selectedSemester != 6) {
                                AttendanceFragment.attendanceRecords.clear();
                                AttendanceFragment.allAttendanceRecords.clear();
                                MarksFragment.marks.clear();
                                selectedSemester = 6;
                                refreshSemesterView();
                                updateSemesterButtons();
                            }
                        }
                    });
                if (semester7Button != null)
                    semester7Button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            preferencesEditor.putInt(preference.getKey(), 7).apply();
                            semesterDialog.dismiss();
                            if (selectedSemester != 7) {
                                AttendanceFragment.attendanceRecords.clear();
                                AttendanceFragment.allAttendanceRecords.clear();
                                MarksFragment.marks.clear();
                                selectedSemester = 7;
                                refreshSemesterView();
                                updateSemesterButtons();
                            }
                        }
                    });
                if (semester8Button != null)
                    semester8Button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            preferencesEditor.putInt(preference.getKey(), 8).apply();
                            semesterDialog.dismiss();
                            if (selectedSemester != 8) {
                                AttendanceFragment.attendanceRecords.clear();
                                AttendanceFragment.allAttendanceRecords.clear();
                                MarksFragment.marks.clear();
                                selectedSemester = 8;
                                refreshSemesterView();
                                updateSemesterButtons();
                            }
                        }
                    });
                if (semester9Button != null)
                    semester9Button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            preferencesEditor.putInt(preference.getKey(), 9).apply();
                            semesterDialog.dismiss();
                            if (selectedSemester != 9) {
                                AttendanceFragment.attendanceRecords.clear();
                                AttendanceFragment.allAttendanceRecords.clear();
                                MarksFragment.marks.clear();
                                selectedSemester = 9;
                                refreshSemesterView();
                                updateSemesterButtons();
                            }
                        }
                    });
                return true;
            }
        });
    }

    /**
     * Starts a fresh SettingsActivity, passing on the previous_activity extra so it knows which
     * screen it came from. It then finishes the current one with a fade transition. Finishing the
     * old activity keeps two settings screens off the back stack.
     */
    private void reopenSettings() {
        startActivity(new Intent(activity, SettingsActivity.class).putExtra(getString(R.string.previous_activity), SettingsActivity.previousActivity));
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        activity.finish();
    }

    /**
     * Builds the theme dialog once. Each time the theme preference is clicked, it marks the stored
     * theme and attaches the four option listeners. Picking light, dark or black saves the choice
     * and, if it differs from the theme this screen started with, reopens the settings screen.
     * Picking auto restarts the whole app.
     */
    private void setupThemeDialog() {
        @SuppressLint("InflateParams") View dialogView = View.inflate(activity, R.layout.dialog_theme, null);
        themeDialog = new BottomSheetDialog(activity);
        themeDialog.setContentView(dialogView);
        final AppCompatTextView lightIcon = (AppCompatTextView) themeDialog.findViewById(R.id.theme_light_icon);
        final AppCompatTextView darkIcon = (AppCompatTextView) themeDialog.findViewById(R.id.theme_dark_icon);
        final AppCompatTextView blackIcon = (AppCompatTextView) themeDialog.findViewById(R.id.theme_black_icon);
        final AppCompatTextView autoIcon = (AppCompatTextView) themeDialog.findViewById(R.id.theme_auto_icon);
        final RelativeLayout lightLayout = (RelativeLayout) themeDialog.findViewById(R.id.theme_light);
        final RelativeLayout darkLayout = (RelativeLayout) themeDialog.findViewById(R.id.theme_dark);
        final RelativeLayout blackLayout = (RelativeLayout) themeDialog.findViewById(R.id.theme_black);
        final RelativeLayout autoLayout = (RelativeLayout) themeDialog.findViewById(R.id.theme_auto);
        final AppCompatImageView lightCheck = (AppCompatImageView) themeDialog.findViewById(R.id.theme_light_checkmark);
        final AppCompatImageView darkCheck = (AppCompatImageView) themeDialog.findViewById(R.id.theme_dark_checkmark);
        final AppCompatImageView blackCheck = (AppCompatImageView) themeDialog.findViewById(R.id.theme_black_checkmark);
        final AppCompatImageView autoCheck = (AppCompatImageView) themeDialog.findViewById(R.id.theme_auto_checkmark);
        // Views from findViewById may be null if the layout lacks an id, so every view here is
        // checked before use.
        themePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(final Preference preference) {
                themeDialog.show();
                // Only the check mark of the current theme is made visible. It takes the icon's
                // layout params so that it sits where that icon's layout places it.
                if (theme.equals(SettingsFragment.this.getString(R.string.theme_light)) && lightCheck != null) {
                    lightCheck.setVisibility(View.VISIBLE);
                    if (lightIcon != null) {
                        lightCheck.setLayoutParams(lightIcon.getLayoutParams());
                    }
                } else if (theme.equals(SettingsFragment.this.getString(R.string.theme_dark)) && darkCheck != null) {
                    darkCheck.setVisibility(View.VISIBLE);
                    if (darkIcon != null) {
                        darkCheck.setLayoutParams(darkIcon.getLayoutParams());
                    }
                } else if (theme.equals(SettingsFragment.this.getString(R.string.theme_black)) && blackCheck != null) {
                    blackCheck.setVisibility(View.VISIBLE);
                    if (blackIcon != null) {
                        blackCheck.setLayoutParams(blackIcon.getLayoutParams());
                    }
                } else if (theme.equals(SettingsFragment.this.getString(R.string.theme_auto)) && autoCheck != null) {
                    autoCheck.setVisibility(View.VISIBLE);
                    if (autoIcon != null) {
                        autoCheck.setLayoutParams(autoIcon.getLayoutParams());
                    }
                }
                // Option listeners are set again on each click of the preference.
                // setOnClickListener replaces the old one, so only the latest listener is active.
                if (lightLayout != null)
                    lightLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (lightCheck != null)
                                lightCheck.setVisibility(View.VISIBLE);
                            // Saved under the preference's own key, which is the key_theme key
                            // this screen read the theme from.
                            preferencesEditor.putString(preference.getKey(), SettingsFragment.this.getString(R.string.theme_light)).apply();
                            themeDialog.dismiss();
                            // Compares the pick with the theme this screen started with, not with
                            // the value just saved. Picking the current theme again therefore only
                            // closes the dialog.
                            if (!theme.equals(SettingsFragment.this.getString(R.string.theme_light)))
                                reopenSettings();
                        }
                    });
                if (darkLayout != null)
                    darkLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (darkCheck != null)
                                darkCheck.setVisibility(View.VISIBLE);
                            preferencesEditor.putString(preference.getKey(), SettingsFragment.this.getString(R.string.theme_dark)).apply();
                            themeDialog.dismiss();
                            if (!theme.equals(SettingsFragment.this.getString(R.string.theme_dark)))
                                reopenSettings();
                        }
                    });
                if (blackLayout != null)
                    blackLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (blackCheck != null)
                                blackCheck.setVisibility(View.VISIBLE);
                            preferencesEditor.putString(preference.getKey(), SettingsFragment.this.getString(R.string.theme_black)).apply();
                            themeDialog.dismiss();
                            if (!theme.equals(SettingsFragment.this.getString(R.string.theme_black)))
                                reopenSettings();
                        }
                    });
                if (autoLayout != null)
                    autoLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (autoCheck != null)
                                autoCheck.setVisibility(View.VISIBLE);
                            preferencesEditor.putString(preference.getKey(), SettingsFragment.this.getString(R.string.theme_auto)).apply();
                            themeDialog.dismiss();
                            if (!theme.equals(SettingsFragment.this.getString(R.string.theme_auto))) {
                                // Restart the whole app so the automatic theme is applied from the start
                                Intent splashIntent = new Intent(activity, SplashActivity.class);
                                // NEW_TASK lets the splash screen start as the root of a new task
                                // while the process is about to end.
                                splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(splashIntent);
                                if (activity instanceof Activity) activity.finish();
                                // Ends the process right after the splash screen is launched, so
                                // the app starts again in a new process. Any in-memory state,
                                // including the static lists of the other fragments, is lost.
                                Runtime.getRuntime().exit(0);
                            }
                        }
                    });
                return true;
            }
        });
    }

    /**
     * Builds the default-screen dialog once. Each time the preference is clicked, it shows a check
     * mark beside the stored screen and attaches listeners that save the chosen screen's string
     * and update the summary.
     */
    private void setupDefaultScreenDialog() {
        @SuppressLint("InflateParams") View dialogView = View.inflate(activity, R.layout.dialog_default_screen, null);
        defaultScreenDialog = new BottomSheetDialog(activity);
        defaultScreenDialog.setContentView(dialogView);
        final RelativeLayout gpaLayout = (RelativeLayout) defaultScreenDialog.findViewById(R.id.gpa);
        final RelativeLayout attendanceLayout = (RelativeLayout) defaultScreenDialog.findViewById(R.id.attendance);
        final RelativeLayout marksLayout = (RelativeLayout) defaultScreenDialog.findViewById(R.id.marks);
        final RelativeLayout profileLayout = (RelativeLayout) defaultScreenDialog.findViewById(R.id.profile);
        final AppCompatImageView gpaCheck = (AppCompatImageView) defaultScreenDialog.findViewById(R.id.gpa_checkmark);
        final AppCompatImageView attendanceCheck = (AppCompatImageView) defaultScreenDialog.findViewById(R.id.attendance_checkmark);
        final AppCompatImageView marksCheck = (AppCompatImageView) defaultScreenDialog.findViewById(R.id.marks_checkmark);
        final AppCompatImageView profileCheck = (AppCompatImageView) defaultScreenDialog.findViewById(R.id.profile_checkmark);
        defaultScreenPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(final Preference preference) {
                defaultScreenDialog.show();
                // The case labels are literal strings. A stored value gets a check mark only if it
                // equals one of them exactly. Any other value leaves the check marks as the last
                // use of the dialog set them.
                switch (preferences.getString(SettingsFragment.this.getString(R.string.key_default_screen), SettingsFragment.this.getString(R.string.default_screen_attendance))) {
                    case "GPA":
                        if (gpaCheck != null)
                            gpaCheck.setVisibility(View.VISIBLE);
                        if (attendanceCheck != null)
                            attendanceCheck.setVisibility(View.GONE);
                        if (marksCheck != null)
                            marksCheck.setVisibility(View.GONE);
                        if (profileCheck != null)
                            profileCheck.setVisibility(View.GONE);
                        break;
                    case "Attendance":
                        if (gpaCheck != null)
                            gpaCheck.setVisibility(View.GONE);
                        if (attendanceCheck != null)
                            attendanceCheck.setVisibility(View.VISIBLE);
                        if (marksCheck != null)
                            marksCheck.setVisibility(View.GONE);
                        if (profileCheck != null)
                            profileCheck.setVisibility(View.GONE);
                        break;
                    case "Marks":
                        if (gpaCheck != null)
                            gpaCheck.setVisibility(View.GONE);
                        if (attendanceCheck != null)
                            attendanceCheck.setVisibility(View.GONE);
                        if (marksCheck != null)
                            marksCheck.setVisibility(View.VISIBLE);
                        if (profileCheck != null)
                            profileCheck.setVisibility(View.GONE);
                        break;
                    case "Profile":
                        if (gpaCheck != null)
                            gpaCheck.setVisibility(View.GONE);
                        if (attendanceCheck != null)
                            attendanceCheck.setVisibility(View.GONE);
                        if (marksCheck != null)
                            marksCheck.setVisibility(View.GONE);
                        if (profileCheck != null)
                            profileCheck.setVisibility(View.VISIBLE);
                        break;
                }
                // Each option sets every check mark it handles, saves its default_screen string,
                // closes the dialog, and shows that string as the summary.
                if (gpaLayout != null)
                    gpaLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (gpaCheck != null)
                                gpaCheck.setVisibility(View.VISIBLE);
                            if (attendanceCheck != null)
                                attendanceCheck.setVisibility(View.GONE);
                            if (marksCheck != null)
                                marksCheck.setVisibility(View.GONE);
                            if (profileCheck != null)
                                profileCheck.setVisibility(View.GONE);
                            // Writes under the preference's key, which is the key_default_screen
                            // key the switch above reads.
                            preferencesEditor.putString(preference.getKey(), SettingsFragment.this.getString(R.string.default_screen_gpa)).apply();
                            defaultScreenDialog.dismiss();
                            preference.setSummary(SettingsFragment.this.getString(R.string.default_screen_gpa));
                        }
                    });
                if (attendanceLayout != null)
                    attendanceLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (gpaCheck != null)
                                gpaCheck.setVisibility(View.GONE);
                            if (attendanceCheck != null)
                                attendanceCheck.setVisibility(View.VISIBLE);
                            if (marksCheck != null)
                                marksCheck.setVisibility(View.GONE);
                            if (profileCheck != null)
                                profileCheck.setVisibility(View.GONE);
                            preferencesEditor.putString(preference.getKey(), SettingsFragment.this.getString(R.string.default_screen_attendance)).apply();
                            defaultScreenDialog.dismiss();
                            preference.setSummary(SettingsFragment.this.getString(R.string.default_screen_attendance));
                        }
                    });
                if (marksLayout != null)
                    marksLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (gpaCheck != null)
                                gpaCheck.setVisibility(View.GONE);
                            if (attendanceCheck != null)
                                attendanceCheck.setVisibility(View.GONE);
                            if (marksCheck != null)
                                marksCheck.setVisibility(View.VISIBLE);
                            if (profileCheck != null)
                                profileCheck.setVisibility(View.GONE);
                            preferencesEditor.putString(preference.getKey(), SettingsFragment.this.getString(R.string.default_screen_marks)).apply();
                            defaultScreenDialog.dismiss();
                            preference.setSummary(SettingsFragment.this.getString(R.string.default_screen_marks));
                        }
                    });
                // Hides only the GPA check mark before showing the profile check mark. The
                // attendance and marks check marks keep whatever visibility they had.
                if (profileLayout != null)
                    profileLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (gpaCheck != null)
                                gpaCheck.setVisibility(View.GONE);
                            if (profileCheck != null)
                                profileCheck.setVisibility(View.VISIBLE);
                            preferencesEditor.putString(preference.getKey(), SettingsFragment.this.getString(R.string.default_screen_profile)).apply();
                            defaultScreenDialog.dismiss();
                            preference.setSummary(SettingsFragment.this.getString(R.string.default_screen_profile));
                        }
                    });
                return true;
            }
        });
    }

    /**
     * Adds a confirmation dialog to the mini mode switch. It only appears when the stored value is
     * true, and the switch is turned back off if the user cancels.
     */
    private void setupMiniModeDialog() {
        @SuppressLint("InflateParams") View dialogView = View.inflate(activity, R.layout.dialog_mini_mode, null);
        miniModeDialog = new BottomSheetDialog(activity);
        miniModeDialog.setContentView(dialogView);
        final AppCompatButton okButton = (AppCompatButton) miniModeDialog.findViewById(R.id.dialog_ok);
        final AppCompatButton cancelButton = (AppCompatButton) miniModeDialog.findViewById(R.id.dialog_cancel);
        miniModePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The switch saves its new state before this click listener runs. Stored true
                // therefore means the user has just turned mini mode on. Turning it off shows no
                // dialog.
                if (preferences.getBoolean(SettingsFragment.this.getString(R.string.key_mini_mode), false)) {
                    miniModeDialog.show();
                    if (okButton != null)
                        okButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                miniModeDialog.dismiss();
                                // OK keeps the switch on. Cancel and a back-press or outside tap
                                // both call setChecked(false), which switches mini mode off again.
                                miniModePref.setChecked(true);
                            }
                        });
                    if (cancelButton != null)
                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                miniModeDialog.dismiss();
                                miniModePref.setChecked(false);
                            }
                        });
                    // Covers closing the dialog without pressing either button, so that case also
                    // ends with mini mode off.
                    miniModeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface) {
                            miniModeDialog.dismiss();
                            miniModePref.setChecked(false);
                        }
                    });
                }
                return true;
            }
        });
    }

    /**
     * Builds the sync interval dialog once. A seek bar with positions 0 to 4 stands for fifteen
     * minutes, half an hour, one hour, half a day and one day. OK stores the matching AlarmManager
     * constant and updates the summary. Cancel or dismissing leaves the stored value unchanged.
     */
    private void setupSyncIntervalDialog() {
        @SuppressLint("InflateParams") View dialogView = View.inflate(activity, R.layout.dialog_sync_interval, null);
        syncIntervalDialog = new BottomSheetDialog(activity);
        syncIntervalDialog.setContentView(dialogView);
        final SeekBar seekBar = (SeekBar) syncIntervalDialog.findViewById(R.id.seek_bar);
        final AppCompatTextView seekBarValue = (AppCompatTextView) syncIntervalDialog.findViewById(R.id.seek_bar_value);
        final AppCompatButton okButton = (AppCompatButton) syncIntervalDialog.findViewById(R.id.dialog_ok);
        final AppCompatButton cancelButton = (AppCompatButton) syncIntervalDialog.findViewById(R.id.dialog_cancel);
        syncIntervalPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(final Preference preference) {
                syncIntervalDialog.show();
                // Puts the seek bar and its label on the stored value. For example, 1800000
                // (INTERVAL_HALF_HOUR) sets position 1. A value missing from the table is shown as
                // one hour at position 2.
                long syncInterval = preferences.getLong(SettingsFragment.this.getString(R.string.key_sync_interval), AlarmManager.INTERVAL_HOUR);
                if (syncInterval == AlarmManager.INTERVAL_FIFTEEN_MINUTES) {
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    if (seekBarValue != null)
                        seekBarValue.setText("[" + SettingsFragment.this.getString(R.string.sync_interval_fifteen) + "]");
                } else if (syncInterval == AlarmManager.INTERVAL_HALF_HOUR) {
                    if (seekBar != null)
                        seekBar.setProgress(1);
                    if (seekBarValue != null)
                        seekBarValue.setText("[" + SettingsFragment.this.getString(R.string.sync_interval_half_hour) + "]");
                } else if (syncInterval == AlarmManager.INTERVAL_HOUR) {
                    if (seekBar != null)
                        seekBar.setProgress(2);
                    if (seekBarValue != null)
                        seekBarValue.setText("[" + SettingsFragment.this.getString(R.string.sync_interval_hour) + "]");
                } else if (syncInterval == AlarmManager.INTERVAL_HALF_DAY) {
                    if (seekBar != null)
                        seekBar.setProgress(3);
                    if (seekBarValue != null)
                        seekBarValue.setText("[" + SettingsFragment.this.getString(R.string.sync_interval_half_day) + "]");
                } else if (syncInterval == AlarmManager.INTERVAL_DAY) {
                    if (seekBar != null)
                        seekBar.setProgress(4);
                    if (seekBarValue != null)
                        seekBarValue.setText("[" + SettingsFragment.this.getString(R.string.sync_interval_day) + "]");
                } else {
                    // An unknown stored value is shown as one hour. Pressing OK then writes
                    // INTERVAL_HOUR, replacing that value.
                    if (seekBar != null)
                        seekBar.setProgress(2);
                    if (seekBarValue != null)
                        seekBarValue.setText("[" + SettingsFragment.this.getString(R.string.sync_interval_hour) + "]");
                }
                // The OK listener reads the seek bar position only when OK is pressed, so dragging
                // alone never stores anything.
                if (okButton != null)
                    okButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Any position outside 0 to 4 is saved as INTERVAL_HOUR, matching the
                            // hour text the label shows for it.
                            syncIntervalDialog.dismiss();
                            if (seekBar != null)
                                switch (seekBar.getProgress()) {
                                    case 0:
                                        preferencesEditor.putLong(SettingsFragment.this.getString(R.string.key_sync_interval), AlarmManager.INTERVAL_FIFTEEN_MINUTES).apply();
                                        preference.setSummary(SettingsFragment.this.getString(R.string.sync_interval_fifteen));
                                        break;
                                    case 1:
                                        preferencesEditor.putLong(SettingsFragment.this.getString(R.string.key_sync_interval), AlarmManager.INTERVAL_HALF_HOUR).apply();
                                        preference.setSummary(SettingsFragment.this.getString(R.string.sync_interval_half_hour));
                                        break;
                                    case 2:
                                        preferencesEditor.putLong(SettingsFragment.this.getString(R.string.key_sync_interval), AlarmManager.INTERVAL_HOUR).apply();
                                        preference.setSummary(SettingsFragment.this.getString(R.string.sync_interval_hour));
                                        break;
                                    case 3:
                                        preferencesEditor.putLong(SettingsFragment.this.getString(R.string.key_sync_interval), AlarmManager.INTERVAL_HALF_DAY).apply();
                                        preference.setSummary(SettingsFragment.this.getString(R.string.sync_interval_half_day));
                                        break;
                                    case 4:
                                        preferencesEditor.putLong(SettingsFragment.this.getString(R.string.key_sync_interval), AlarmManager.INTERVAL_DAY).apply();
                                        preference.setSummary(SettingsFragment.this.getString(R.string.sync_interval_day));
                                        break;
                                    default:
                                        preferencesEditor.putLong(SettingsFragment.this.getString(R.string.key_sync_interval), AlarmManager.INTERVAL_HOUR).apply();
                                        preference.setSummary(SettingsFragment.this.getString(R.string.sync_interval_hour));
                                        break;
                                }
                        }
                    });
                if (cancelButton != null)
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            syncIntervalDialog.dismiss();
                        }
                    });
                // Makes a back-press or outside tap behave like Cancel: nothing is stored.
                syncIntervalDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        syncIntervalDialog.dismiss();
                    }
                });
                // Updates the bracketed label as the bar moves. It uses the same position-to-text
                // mapping as the OK handler, so the label always names what OK would save.
                if (seekBar != null) {
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (seekBarValue != null)
                                switch (progress) {
                                    case 0:
                                        seekBarValue.setText("[" + SettingsFragment.this.getString(R.string.sync_interval_fifteen) + "]");
                                        break;
                                    case 1:
                                        seekBarValue.setText("[" + SettingsFragment.this.getString(R.string.sync_interval_half_hour) + "]");
                                        break;
                                    case 2:
                                        seekBarValue.setText("[" + SettingsFragment.this.getString(R.string.sync_interval_hour) + "]");
                                        break;
                                    case 3:
                                        seekBarValue.setText("[" + SettingsFragment.this.getString(R.string.sync_interval_half_day) + "]");
                                        break;
                                    case 4:
                                        seekBarValue.setText("[" + SettingsFragment.this.getString(R.string.sync_interval_day) + "]");
                                        break;
                                    default:
                                        seekBarValue.setText("[" + SettingsFragment.this.getString(R.string.sync_interval_hour) + "]");
                                        break;
                                }
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                }
                return true;
            }
        });
    }

    /**
     * Builds the request method dialog once. It offers the literal values "new" and "old", saves
     * the one the user picks, and sets the summary. onCreatePreferences uses the same rule,
     * comparing the stored value with default_request_method, to label the summary at startup.
     */
    private void setupRequestMethodDialog() {
        @SuppressLint("InflateParams") View dialogView = View.inflate(activity, R.layout.dialog_request_method, null);
        requestMethodDialog = new BottomSheetDialog(activity);
        requestMethodDialog.setContentView(dialogView);
        final RelativeLayout newLayout = (RelativeLayout) requestMethodDialog.findViewById(R.id.new1);
        final RelativeLayout oldLayout = (RelativeLayout) requestMethodDialog.findViewById(R.id.old);
        final AppCompatImageView newCheck = (AppCompatImageView) requestMethodDialog.findViewById(R.id.new_checkmark);
        final AppCompatImageView oldCheck = (AppCompatImageView) requestMethodDialog.findViewById(R.id.old_checkmark);
        requestMethodPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(final Preference preference) {
                requestMethodDialog.show();
                // Case labels are the literals the two options write. If nothing is stored, the
                // default_request_method string is used, and it only gets a check mark if it
                // equals "new" or "old".
                switch (preferences.getString(SettingsFragment.this.getString(R.string.key_request_method), SettingsFragment.this.getString(R.string.default_request_method))) {
                    case "new":
                        if (newCheck != null)
                            newCheck.setVisibility(View.VISIBLE);
                        if (oldCheck != null)
                            oldCheck.setVisibility(View.GONE);
                        break;
                    case "old":
                        if (newCheck != null)
                            newCheck.setVisibility(View.GONE);
                        if (oldCheck != null)
                            oldCheck.setVisibility(View.VISIBLE);
                        break;
                }
                if (newLayout != null)
                    newLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (newCheck != null)
                                newCheck.setVisibility(View.VISIBLE);
                            if (oldCheck != null)
                                oldCheck.setVisibility(View.GONE);
                            // Stores the literal "new". The startup summary treats this as the new
                            // method only if default_request_method is also "new".
                            preferencesEditor.putString(preference.getKey(), "new").apply();
                            requestMethodDialog.dismiss();
                            preference.setSummary(SettingsFragment.this.getString(R.string.request_method_new));
                        }
                    });
                if (oldLayout != null)
                    oldLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (newCheck != null)
                                newCheck.setVisibility(View.GONE);
                            if (oldCheck != null)
                                oldCheck.setVisibility(View.VISIBLE);
                            preferencesEditor.putString(preference.getKey(), "old").apply();
                            requestMethodDialog.dismiss();
                            preference.setSummary(SettingsFragment.this.getString(R.string.request_method_old));
                        }
                    });
                return true;
            }
        });
    }

    /**
     * Builds the login dialog once and wires the login and logout preferences. Login sends the
     * registration number, birth date and Firebase token through ApiClient. A good answer replaces
     * the cached and stored data with the returned profile. Logout clears the session and caches,
     * then offers to go to LoginActivity.
     */
    private void setupLoginPreference() {
        @SuppressLint("InflateParams") View dialogView = View.inflate(activity, R.layout.dialog_login_credentials, null);
        loginDialog = new BottomSheetDialog(activity);
        loginDialog.setContentView(dialogView);
        final TextInputEditText registrationNumberInput = (TextInputEditText) loginDialog.findViewById(R.id.registrationNumber);
        final TextInputEditText birthDateInput = (TextInputEditText) loginDialog.findViewById(R.id.birthDate);
        final TextInputLayout registrationNumberLayout = (TextInputLayout) loginDialog.findViewById(R.id.registrationNumberField);
        final TextInputLayout birthDateLayout = (TextInputLayout) loginDialog.findViewById(R.id.birthDateField);
        final AppCompatButton submitButton = (AppCompatButton) loginDialog.findViewById(R.id.dialog_ok);
        final AppCompatButton cancelButton = (AppCompatButton) loginDialog.findViewById(R.id.dialog_cancel);
        final AppCompatTextView errorText = (AppCompatTextView) loginDialog.findViewById(R.id.error);
        final ProgressBar progressBar = (ProgressBar) loginDialog.findViewById(R.id.progressBar);
        // With no session, there is nothing to log in again with or log out of. Both preferences
        // stay disabled and get no listeners.
        if (registrationNumber == null) {
            loginPref.setEnabled(false);
            logoutPref.setEnabled(false);
        } else {
            loginPref.setEnabled(true);
            logoutPref.setEnabled(true);
            loginPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(final Preference preference) {
                    loginDialog.show();
                    if (registrationNumberInput != null) {
                        // Prefills the registration number from the session each time the dialog
                        // opens.
                        registrationNumberInput.setText(registrationNumber);
                        // addTextChangedListener adds a watcher rather than replacing one, so a
                        // new watcher is registered every time the dialog is opened.
                        registrationNumberInput.addTextChangedListener(new TextWatcher() {
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Requires exactly 9 characters. For example, 8 or 10 characters
                                // show the registrationNumberError text. Only the length is
                                // checked here, not the characters.
                                if (registrationNumberLayout != null)
                                    if (registrationNumberInput.getText().toString().length() != 9) {
                                        registrationNumberLayout.setErrorEnabled(true);
                                        registrationNumberLayout.setError(SettingsFragment.this.getString(R.string.registrationNumberError));
                                        registrationNumberLayout.setErrorTextAppearance(R.style.TextAppearance_Error);
                                    } else {
                                        registrationNumberLayout.setErrorEnabled(false);
                                        registrationNumberLayout.setErrorTextAppearance(0);
                                    }
                            }

                            public void afterTextChanged(Editable s) {

                            }
                        });
                    }
                    // Prefills the birth date, and makes the keyboard's Done action press the
                    // submit button.
                    if (birthDateInput != null) {
                        birthDateInput.setText(birthDate);
                        // Returns true only for IME_ACTION_DONE. Other actions return false and
                        // keep their default handling.
                        birthDateInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                boolean handled = false;
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    if (submitButton != null)
                                        submitButton.performClick();
                                    handled = true;
                                }
                                return handled;
                            }
                        });
                        // Inserts the dashes of yyyy-MM-dd while the user types, then checks the
                        // text against birthDatePattern.
                        birthDateInput.addTextChangedListener(new TextWatcher() {
                            // Set by the key listener below. It is true when the last key event
                            // was the delete key, and stops a dash from being put back while the
                            // user deletes.
                            boolean deleteKeyPressed = false;

                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // The key listener is set again on every text change. Each time it
                                // replaces the last one and only updates deleteKeyPressed,
                                // returning false so the key is still handled normally.
                                birthDateInput.setOnKeyListener(new View.OnKeyListener() {
                                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                                        deleteKeyPressed = keyCode == KeyEvent.KEYCODE_DEL;
                                        return false;
                                    }
                                });
                                // Append a dash after the year and the month unless the user is deleting
                                if (!deleteKeyPressed) {
                                    String dateValue = s.toString();
                                    int length = dateValue.length();
                                    // Typing "1999" (length 4) becomes "1999-". Typing "1999-05"
                                    // (length 7) becomes "1999-05-". The cursor is moved to the
                                    // end. The setText call runs this method again with length 5
                                    // or 8, so it does not loop.
                                    if (length == 4 || length == 7) {
                                        if (dateValue.charAt(length - 1) != '-') {
                                            dateValue = dateValue + "-";
                                            birthDateInput.setText(dateValue);
                                            birthDateInput.setSelection(dateValue.length());
                                        }
                                    }
                                }
                                // Checks the text as it is after any dash was added. For example,
                                // "1999-05-17" clears the error, while "1999-5-17" or a partial
                                // date shows dateOfBirthError.
                                if (birthDateLayout != null)
                                    if (!birthDateInput.getText().toString().matches(birthDatePattern)) {
                                        birthDateLayout.setErrorEnabled(true);
                                        birthDateLayout.setError(SettingsFragment.this.getString(R.string.dateOfBirthError));
                                        birthDateLayout.setErrorTextAppearance(R.style.TextAppearance_Error);
                                    } else {
                                        birthDateLayout.setErrorEnabled(false);
                                        birthDateLayout.setErrorTextAppearance(0);
                                    }
                            }

                            public void afterTextChanged(Editable s) {

                            }
                        });
                    }
                    // The submit listener is set again each time the dialog opens.
                    // setOnClickListener replaces the old one, so one press sends one request.
                    if (submitButton != null)
                        submitButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // The spinner is shown before validation, so both the
                                // failed-validation branch and every network callback hide it
                                // again.
                                progressBar.setVisibility(View.VISIBLE);
                                // The request is only sent when LoginActivity.validateInputs
                                // accepts both fields. It runs asynchronously through Retrofit's
                                // enqueue. An input that cannot be found is sent as the empty
                                // string.
                                if (LoginActivity.validateInputs(registrationNumberLayout, birthDateLayout, registrationNumberInput, birthDateInput))
                                    ApiClient.getService().fetchProfile(registrationNumberInput != null ? registrationNumberInput.getText().toString() : "", birthDateInput != null ? birthDateInput.getText().toString() : "", FirebaseInstanceId.getInstance().getToken()).enqueue(new retrofit2.Callback<Profile>() {
                                        // Retrofit delivers this callback on the main thread, so
                                        // the views can be updated directly here.
                                        public void onResponse(retrofit2.Call<Profile> call, retrofit2.Response<Profile> response) {
                                            progressBar.setVisibility(View.GONE);
                                            Profile profile = response.body();
                                            // A missing body, for example from a non-2xx response,
                                            // counts as an error just like a profile that reports
                                            // isError.
                                            boolean error = profile == null || profile.isError();
                                            // Uses the framework PreferenceManager here, while the
                                            // rest of the class uses the support one.
                                            SharedPreferences.Editor editor = android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit();
                                            if (error) {
                                                String errorDetails = profile != null ? profile.getErrorDetails() : "";
                                                // Invalid credentials keep the dialog open for
                                                // another try. Websis being down closes it and
                                                // stores both logged_in and websis_down as true. Any
                                                // other error detail, or an answer without a body,
                                                // only hides the spinner.
                                                if (errorDetails.equals(activity.getString(R.string.error_invalid_credentials_title))) {
                                                    errorText.setText(activity.getString(R.string.error_invalid_credentials_title));
                                                } else if (errorDetails.equals(activity.getString(R.string.error_websis_down_title))) {
                                                    errorText.setText(activity.getString(R.string.error_websis_down_title));
                                                    loginDialog.dismiss();
                                                    if (profile != null) {
                                                        editor.putBoolean(activity.getString(R.string.key_logged_in), true).putBoolean(activity.getString(R.string.key_websis_down), true).apply();
                                                    }
                                                }
                                            } else {
                                                // Success path: the dialog closes, the semester
                                                // views are refreshed, and websis_down is set back
                                                // to false.
                                                loginDialog.dismiss();
                                                refreshSemesterView();
                                                updateSemesterButtons();
                                                // Clears the websis_down flag once the server has
                                                // answered with a profile.
                                                editor.putBoolean(activity.getString(R.string.key_websis_down), false).apply();
                                                if (profile != null) {
                                                    editor.putBoolean(SettingsFragment.this.getString(R.string.key_logged_in), true).apply();
                                                    // Empties every static list of the other fragments,
                                                    // including GPA. This differs from a semester
                                                    // change, because the new profile may belong to
                                                    // another student.
                                                    AttendanceFragment.attendanceRecords.clear();
                                                    AttendanceFragment.allAttendanceRecords.clear();
                                                    GpaFragment.gpaEntries.clear();
                                                    MarksFragment.marks.clear();
                                                    // Stored data is cleared before the new profile is
                                                    // saved and uploaded, so the clear does not come
                                                    // after the save.
                                                    FileUtility.clearStoredData(activity);
                                                    FirebaseSync.uploadProfile(profile);
                                                    FileUtility.saveProfile(activity, profile);
                                                    // Read again after the save, so the field reflects
                                                    // what Websis now holds.
                                                    session = Websis.getProfile();
                                                    // Puts the values from the server into the inputs,
                                                    // so reopening the dialog shows the profile actually
                                                    // saved.
                                                    registrationNumberInput.setText(profile.getData().getRegistrationNumber());
                                                    birthDateInput.setText(profile.getData().getBirthDate());
                                                }
                                            }
                                        }

                                        // Called by Retrofit when no usable response arrives, such
                                        // as a network error. The dialog stays open with a generic
                                        // message.
                                        public void onFailure(retrofit2.Call<Profile> call, Throwable t) {
                                            progressBar.setVisibility(View.GONE);
                                            errorText.setText("An Error Occured");
                                        }
                                    });
                                else
                                    progressBar.setVisibility(View.GONE);
                            }
                        });
                    // Cancel only closes the dialog. The input text and any error shown stay as
                    // they were for the next time it opens.
                    if (cancelButton != null)
                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                loginDialog.dismiss();
                            }
                        });
                    return true;
                }
            });
            // Logs out at once when clicked. It removes the logged-in flag, clears the Websis
            // session, and empties all four static lists. Only after that does it show a dialog,
            // whose OK button goes to the login screen. Cancel only closes the dialog; the logout
            // has already happened.
            logoutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(final Preference preference) {
                    // Only key_logged_in is removed. Other stored settings are kept.
                    preferencesEditor.remove(activity.getString(R.string.key_logged_in)).apply();
                    Websis.clearSession();
                    AttendanceFragment.attendanceRecords.clear();
                    AttendanceFragment.allAttendanceRecords.clear();
                    GpaFragment.gpaEntries.clear();
                    MarksFragment.marks.clear();
                    // A new dialog is built on each click, and it is not tracked by onDestroyView
                    // like the fields are.
                    @SuppressLint("InflateParams") View dialogView = View.inflate(activity, R.layout.dialog_default, null);
                    final BottomSheetDialog dialog = new BottomSheetDialog(activity);
                    dialog.setCustomButtons(true);
                    dialog.setContentView(dialogView);
                    dialog.setTitle(activity.getString(R.string.logged_out_title));
                    dialog.setMessage(activity.getString(R.string.logged_out_message));
                    AppCompatButton dialogOkButton = (AppCompatButton) dialog.findViewById(R.id.dialog_ok);
                    AppCompatButton dialogCancelButton = (AppCompatButton) dialog.findViewById(R.id.dialog_cancel);
                    dialog.show();
                    if (dialogOkButton != null)
                        dialogOkButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent loginIntent = new Intent(activity, LoginActivity.class);
                                // CLEAR_TASK together with NEW_TASK starts LoginActivity in a
                                // cleared task, so Back cannot return to the settings screen.
                                // EXCLUDE_FROM_RECENTS keeps it out of the recent apps list.
                                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                dialog.dismiss();
                                SettingsFragment.this.startActivity(loginIntent);
                            }
                        });
                    if (dialogCancelButton != null)
                        dialogCancelButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    return true;
                }
            });
        }
    }

    /**
     * Sets the summary from the new value. A ListPreference shows the entry label matching the
     * value. Any other preference shows the value's string form. Always returns true, so the
     * change is accepted. The value must not be null, because toString is called on it.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        String stringValue = value.toString();
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int prefIndex = listPreference.findIndexOfValue(stringValue);
            // findIndexOfValue returns -1 for a value not among the entry values, such as the ""
            // passed by bindPreferenceSummary when nothing is stored. In that case the summary is
            // left as it was.
            if (prefIndex >= 0)
                preference.setSummary(listPreference.getEntries()[prefIndex]);
        } else {
            preference.setSummary(stringValue);
        }
        return true;
    }

    /**
     * Resets every button except the selected one to the plain card background, then gives the
     * selected button the filled background and a text colour that depends on the theme. The
     * plain-background resets use the buttons without a null check.
     */
    final void updateSemesterButtons() {
        if (selectedSemester != 1)
            semester1Button.setBackgroundResource(SettingsActivity.cardBackground);
        if (selectedSemester != 2)
            semester2Button.setBackgroundResource(SettingsActivity.cardBackground);
        if (selectedSemester != 3)
            semester3Button.setBackgroundResource(SettingsActivity.cardBackground);
        if (selectedSemester != 4)
            semester4Button.setBackgroundResource(SettingsActivity.cardBackground);
        if (selectedSemester != 5)
            semester5Button.setBackgroundResource(SettingsActivity.cardBackground);
        if (selectedSemester != 6)
            semester6Button.setBackgroundResource(SettingsActivity.cardBackground);
        if (selectedSemester != 7)
            semester7Button.setBackgroundResource(SettingsActivity.cardBackground);
        if (selectedSemester != 8)
            semester8Button.setBackgroundResource(SettingsActivity.cardBackground);
        if (selectedSemester != 9)
            semester9Button.setBackgroundResource(SettingsActivity.cardBackground);
        // selectedSemester 0 matches no case, so after the resets no button is highlighted.
        switch (selectedSemester) {
            case 1:
                if (semester1Button != null) {
                    semester1Button.setBackgroundResource(SettingsActivity.cardFilledBackground);
                    // Dark theme gets grey_900 text on the filled card. Every other theme,
                    // including black and auto, gets white.
                    if (theme.equals(getString(R.string.theme_dark)))
                        semester1Button.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.grey_900));
                    else
                        semester1Button.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.white));
                }
                break;
            case 2:
                if (semester2Button != null) {
                    semester2Button.setBackgroundResource(SettingsActivity.cardFilledBackground);
                    if (theme.equals(getString(R.string.theme_dark)))
                        semester2Button.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.grey_900));
                    else
                        semester2Button.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.white));
                }
                break;
            case 3:
                if (semester3Button != null) {
                    semester3Button.setBackgroundResource(SettingsActivity.cardFilledBackground);
                    if (theme.equals(getString(R.string.theme_dark)))
                        semester3Button.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.grey_900));
                    else
                        semester3Button.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.white));
                }
                break;
            case 4:
                if (semester4Button != null) {
                    semester4Button.setBackgroundResource(SettingsActivity.cardFilledBackground);
                    if (theme.equals(getString(R.string.theme_dark)))
                        semester4Button.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.grey_900));
                    else
                        semester4Button.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.white));
                }
                break;
            case 5:
                if (semester5Button != null) {
                    semester5Button.setBackgroundResource(SettingsActivity.cardFilledBackground);
                    if (theme.equals(getString(R.string.theme_dark)))
                        semester5Button.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.grey_900));
                    else
                        semester5Button.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.white));
                }
                break;
            case 6:
                if (semester6Button != null) {
                    semester6Button.setBackgroundResource(SettingsActivity.cardFilledBackground);
                    if (theme.equals(getString(R.string.theme_dark)))
                        semester6Button.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.grey_900));
                    else
                        semester6Button.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.white));
                }
                break;
            case 7:
                if (semester7Button != null) {
                    semester7Button.setBackgroundResource(SettingsActivity.cardFilledBackground);
                    if (theme.equals(getString(R.string.theme_dark)))
                        semester7Button.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.grey_900));
                    else
                        semester7Button.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.white));
                }
                break;
            case 8:
                if (semester8Button != null) {
                    semester8Button.setBackgroundResource(SettingsActivity.cardFilledBackground);
                    if (theme.equals(getString(R.string.theme_dark)))
                        semester8Button.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.grey_900));
                    else
                        semester8Button.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.white));
                }
                break;
            case 9:
                if (semester9Button != null) {
                    semester9Button.setBackgroundResource(SettingsActivity.cardFilledBackground);
                    if (theme.equals(getString(R.string.theme_dark)))
                        semester9Button.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.grey_900));
                    else
                        semester9Button.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.white));
                }
                break;
        }
    }

    /**
     * Dismisses every dialog before the view goes away, so none stays attached to the activity's
     * window. It then clears the references so the dialogs and the activity can be collected.
     * Every dialog field must have been built by onCreatePreferences, because they are dismissed
     * without null checks.
     */
    @Override
    public void onDestroyView() {
        themeDialog.dismiss();
        defaultScreenDialog.dismiss();
        miniModeDialog.dismiss();
        semesterDialog.dismiss();
        loginDialog.dismiss();
        syncIntervalDialog.dismiss();
        requestMethodDialog.dismiss();
        // After this point any listener that reaches a dialog field or the activity field would
        // see null.
        themeDialog = null;
        defaultScreenDialog = null;
        miniModeDialog = null;
        loginDialog = null;
        semesterDialog = null;
        syncIntervalDialog = null;
        requestMethodDialog = null;
        // Cleared last, once the dialogs built with it have been dismissed.
        activity = null;
        super.onDestroyView();
    }
}
