/*
 * Shows a three-page pager of GPA, attendance and marks fragments and fetches the academic data
 * behind them with a Retrofit call. onCreateView uses the full pager layout only when a
 * registration number, a birth date and the logged-in flag are all present, and otherwise uses the
 * error page. onViewCreated may show the websisDown banner and then calls refreshData when the
 * saved data is missing or stale. A successful response refills the static lists owned by
 * AttendanceFragment, GpaFragment and MarksFragment and notifies whichever of them exist. It also
 * caches totals in shared preferences and saves per-semester files through FileUtility.
 */
package com.sollaza.websis.academics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollaza.websis.R;
import com.sollaza.websis.Websis;
import com.sollaza.websis.activities.LoginActivity;
import com.sollaza.websis.custom.BottomSheetDialog;
import com.sollaza.websis.data.ApiClient;
import com.sollaza.websis.data.FileUtility;
import com.sollaza.websis.data.FirebaseSync;
import com.sollaza.websis.data.ThemeColors;
import com.sollaza.websis.model.Academics;
import com.sollaza.websis.model.Profile;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AcademicsFragment extends Fragment {

    /**
     * Set in onCreateView and nulled in onDestroyView. The Retrofit callbacks and the delayed
     * snackbar runnable test it to learn whether the view is still alive before touching views or
     * resources.
     */
    private Context context;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * Public and found in either layout. refreshData and both Retrofit callbacks start and stop
     * its spinner.
     */
    public SwipeRefreshLayout swipeRefreshLayout;
    public Snackbar snackbar;

    /**
     * Taken from the saved profile when one loads, otherwise from shared preferences. refreshData
     * sends a request only when both are non-null and loggedIn is true.
     */
    private String registrationNumber, birthDate;
    private boolean loggedIn;
    /**
     * Holds only the most recently built bottom sheet, so onDestroyView can dismiss only that one.
     */
    private BottomSheetDialog dialog;

    private ViewPager.OnPageChangeListener pageChangeListener;

    private RelativeLayout websisDownLayout;
    /**
     * Static, so every instance shares it. onCreateView reads it from preferences, and a response
     * that carries academics sets it to false.
     */
    public static boolean websisDown;
    public static boolean needsRefresh;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                                  final ViewGroup container, final Bundle savedInstanceState) {

        context = getContext();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // With no arguments, or no shortcut key, the pager opens on index 1, the Attendance page.
        Bundle args = getArguments();
        int tabIndex;
        if (args == null) {
            tabIndex = 1;
        } else {
            tabIndex = args.getInt(getString(R.string.shortcut), 1);
        }

        // Only values above 2 are folded back to 1. For example, a shortcut of 3 opens Attendance.
        // Negative values pass through here and are handled by the null tab check below.
        if (tabIndex > 2) {
            tabIndex = 1;
        }
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.error_page, container, false);

        // Retrieve whether websis down or not
        websisDown = preferences.getBoolean(getString(R.string.key_websis_down), false);

        // The saved profile, when present, takes priority over both preference values.
        Profile profile = FileUtility.loadProfile(context);
        registrationNumber = profile != null ? profile.getData().getRegistrationNumber()
                : preferences.getString(getString(R.string.key_registration_number), null);
        birthDate = profile != null ? profile.getData().getBirthDate()
                : preferences.getString(getString(R.string.key_birth_date), null);
        loggedIn = preferences.getBoolean(getString(R.string.key_logged_in), false);

        // Only this branch builds the tabs, the pager and the banner reference. In the error-page
        // case viewPager, tabLayout and websisDownLayout stay null, which is what later null
        // checks rely on.
        if (registrationNumber != null && birthDate != null && loggedIn) {
            rootView = inflater.inflate(R.layout.fragment_academics, container, false);
            websisDownLayout = (RelativeLayout) rootView.findViewById(R.id.websisDownLayout);

            tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);

            viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

            pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Do nothing
                }

                @Override
                public void onPageSelected(int position) {
                    // Pull-to-refresh is enabled only while page 0, the Gpa page, is selected.
                    // Moving to Attendance or Marks disables it.
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setEnabled(position == 0);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Do nothing
                }
            };

            viewPager.addOnPageChangeListener(pageChangeListener);

            // Uses the child fragment manager, so the three pages are nested in this fragment and
            // are removed with it.
            viewPager.setAdapter(new AcademicsPagerAdapter(getChildFragmentManager()));

            final int selectedTab = tabIndex;
            // The tab wiring and the initial selection are posted to the tab layout, so they run
            // after onCreateView has returned. Selecting a tab other than 0 moves the pager, and
            // the page listener then updates the refresh gesture.
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    tabLayout.setupWithViewPager(viewPager);

                    // getTabAt returns null for an index outside 0 to 2, for example a negative
                    // shortcut, and the default tab then stays selected.
                    TabLayout.Tab tab = tabLayout.getTabAt(selectedTab);
                    if (tab != null) {
                        tab.select();
                    }
                }
            });
        }

        // Both error_page and fragment_academics must contain R.id.swipeRefreshLayout, because
        // this lookup and the calls that follow run for either layout.
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(ThemeColors.getProgressBackgroundColor(context));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        // Set up the colors of the progressDrawable indicator
        swipeRefreshLayout.setColorSchemeResources(R.color.green_500,
                R.color.red_500, R.color.blue_500, R.color.orange_500);

        return rootView;
    }

    /**
     * The banner flag was read from preferences in onCreateView(). Only the full layout has the
     * banner. Data is refreshed only when it is stale.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // websisDownLayout is non-null only when the full layout was inflated.
        if (websisDown && websisDownLayout != null) {
            showWebsisDownBanner();
        }

        // This runs for the error page too. There, refreshData falls through to the not-logged-in
        // snackbar.
        refreshIfStale();
    }

    @Override
    public void onDestroyView() {
        // Nulling this is how pending callbacks learn the view is gone.
        context = null;
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        // Only dialogs and snackbars still showing are dismissed, so none outlives the view it was
        // built on.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        super.onDestroyView();
    }

    private void showWebsisDownBanner() {
        websisDownLayout.setVisibility(View.VISIBLE);
        // The banner hides itself after 3000 ms. The Handler is created on the main thread, so the
        // hide also runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideWebsisDownBanner();
            }
        }, 3000);
    }

    private void refreshIfStale() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The default of 0 means no update was ever saved.
        long lastUpdated = preferences.getLong(context.getString(R.string.last_updated), 0);
        // Two days are 2 × 24 × 60 × 60 × 1000 = 172800000 ms. A save made 86400000 ms ago, one
        // day, is therefore not refreshed.
        long now = System.currentTimeMillis();

        // Refresh when never updated or older than two days
        if (lastUpdated == 0 || (now - lastUpdated) >= 172800000) {
            refreshData();
        }
    }

    private void hideWebsisDownBanner() {
        // The banner height is read at hide time, and both views move up by exactly that much. A
        // height of 0 leaves them in place.
        final int height = websisDownLayout.getHeight();
        swipeRefreshLayout.animate()
                .setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator())
                .translationY(-height);

        // withEndAction needs API 16 (JELLY_BEAN). Below that the banner still slides, but the
        // margin is not adjusted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            websisDownLayout.animate()
                    .setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator())
                    .translationY(-height)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // This cast requires the refresh view's parent to be a LinearLayout.
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                                    swipeRefreshLayout.getLayoutParams();
                            // For a 48 px banner and a bottom margin of 0, the margin becomes -48.
                            // The translated list then reaches the bottom of the space it moved
                            // into.
                            layoutParams.bottomMargin -= height;
                            swipeRefreshLayout.setLayoutParams(layoutParams);
                        }
                    });
        } else {
            websisDownLayout.animate()
                    .setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator())
                    .translationY(-height);
        }
    }

    /**
     * Does nothing once the view or the context is gone. It takes one of three paths: a no-network
     * dialog, a Retrofit request, or a login snackbar when the credentials or the logged-in flag
     * are missing.
     */
    public void refreshData() {
        final View rootView = getView();
        if (rootView != null && context != null) {

            // No request is made without a network, so the spinner started by a swipe is stopped
            // here by hand.
            if (!Websis.isNetworkAvailable()) {
                View bottomSheetView = View.inflate(context, R.layout.dialog_default, null);
                dialog = new BottomSheetDialog(context);
                dialog.setContentView(bottomSheetView);
                dialog.setTitle(getString(R.string.error_no_network_title));
                dialog.setMessage(getString(R.string.error_no_network_message));
                dialog.show();

                swipeRefreshLayout.setRefreshing(false);
            } else if (registrationNumber != null && birthDate != null && loggedIn) {

                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // Show the progressDrawable bar
                swipeRefreshLayout.setRefreshing(true);

                // With the default "new", a forced parse takes the first endpoint. Any other
                // stored value always takes fetchAcademicsNoCookie.
                String requestMethod = preferences.getString(getString(R.string.key_request_method), "new");
                final Academics offlineAcademics = FileUtility.loadAcademics(context);
                final List offlineGpa = FileUtility.loadGpa(context);

                Calendar calendar = Calendar.getInstance();
                // Calendar.MONTH counts from 0, so the +1 gives 1 to 12, and the checks below
                // match months 5 and 12.
                int month = calendar.get(Calendar.MONTH) + 1;
                // A forced parse is needed when there are no saved academics, when the saved ones
                // fail isAllGpas, when the month is 5 or 12, or when no GPA list is saved.
                boolean forceParse = offlineAcademics == null
                        || !offlineAcademics.isAllGpas()
                        || month == 5
                        || month == 12
                        || offlineGpa == null;

                final retrofit2.Call<Academics> academicsCall;
                ApiClient.ApiService service = ApiClient.getService();
                // Both endpoints take the same arguments. The semester preference defaults to 0
                // when it has never been saved.
                if (requestMethod.equals("new") && forceParse) {
                    academicsCall = service.fetchAcademics(registrationNumber , birthDate, FirebaseInstanceId.getInstance()
                                    .getToken(),
                            preferences.getInt(context.getString(R.string.key_selected_semester), 0));
                } else {
                    academicsCall = service.fetchAcademicsNoCookie(registrationNumber, birthDate,
                            FirebaseInstanceId.getInstance().getToken(),
                            preferences.getInt(context.getString(R.string.key_selected_semester), 0));
                }

                // The snackbar stays until the response arrives or the user cancels. Cancel stops
                // the spinner before calling cancel() on the pending call.
                snackbar = Snackbar.make(rootView, getString(R.string.refreshing_message), Snackbar.LENGTH_INDEFINITE);
                // This listener and the callbacks below all use the same snackbar field. A later
                // refreshData replaces that field, so they then act on the newer snackbar.
                snackbar.setAction(getResources().getText(android.R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                        swipeRefreshLayout.setRefreshing(false);
                        academicsCall.cancel();
                    }
                });
                snackbar.setActionTextColor(ThemeColors.getAccentColor(context));
                snackbar.getView().setBackgroundColor(ThemeColors.getSnackbarBackgroundColor(context));
                snackbar.show();
                final SharedPreferences.Editor editor = preferences.edit();
                // The editor is shared by both callbacks, and each apply() writes whatever has
                // been put on it so far.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The text change fires 13000 ms after the request starts, whether or not
                        // the call has finished, as long as the view still exists.
                        if (context != null) {
                            TextView snackbarText = (TextView) snackbar.getView()
                                    .findViewById(R.id.snackbar_text);
                            snackbarText.setText(getString(R.string.almost_done));
                        }
                    }
                }, 13000);

                // Retrofit runs the call off the main thread and delivers onResponse or onFailure
                // back on the Android main thread, so both callbacks may touch views.
                academicsCall.enqueue(new retrofit2.Callback<Academics>() {
                    @Override
                    public void onResponse(retrofit2.Call<Academics> call, retrofit2.Response<Academics> response) {

                        // body() is null for a non-success HTTP status. hasError is then false and
                        // the update branch below is skipped.
                        Academics academics = response.body();
                        boolean hasError = academics != null && academics.isError();

                        // When the view was destroyed meanwhile, the response is dropped. The
                        // spinner, the snackbar and the update time are then not touched.
                        if (context != null) {

                            if (hasError) {
                                // Handle errors

                                View bottomSheetView = View.inflate(context, R.layout.dialog_default, null);
                                dialog = new BottomSheetDialog(context);
                                // The error is told apart by matching its details text against the
                                // two localized error titles. Any other title builds a dialog that
                                // is never shown and stores nothing.
                                String title = academics.getErrorDetails();
                                if (title.equals(context.getString(R.string.error_invalid_credentials_title))) {
                                    // Invalid login, offer to sign in again

                                    dialog.showCancelButton(true);
                                    dialog.setContentView(bottomSheetView);
                                    dialog.setTitle(context.getString(R.string.error_invalid_credentials_title));
                                    dialog.setMessage(context.getString(R.string.error_invalid_credentials_message));
                                    dialog.show();

                                    // The buttons are looked up only after show(), once the dialog
                                    // content exists. Each listener is attached only when its
                                    // button is found.
                                    AppCompatButton logoutButton = (AppCompatButton) dialog
                                            .findViewById(R.id.dialog_ok);
                                    AppCompatButton dismissButton = (AppCompatButton) dialog
                                            .findViewById(R.id.dialog_cancel);

                                    if (logoutButton != null) {
                                        logoutButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // FLAG_ACTIVITY_NEW_TASK lets the login screen start
                                                // from the saved context. This dialog itself is left
                                                // open.
                                                Intent intent = new Intent(context, LoginActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                AcademicsFragment.this.startActivity(intent);
                                            }
                                        });
                                    }

                                    if (dismissButton != null) {
                                        dismissButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                } else if (title.equals(context.getString(R.string.error_websis_down_title))) {
                                    // WEBSIS Accessibility Error
                                    dialog.setContentView(bottomSheetView);
                                    // The websisDown flag saved just below takes effect the next
                                    // time the view is created, not on the screen now showing.
                                    dialog.setTitle(context.getString(R.string.error_websis_down_title));
                                    dialog.setMessage(context.getString(R.string.error_websis_down_message));
                                    dialog.show();

                                    // This flag is read back in onCreateView() the next time the
                                    // view is created, which decides whether the banner is shown.
                                    editor.putBoolean(context.getString(R.string.key_websis_down), true)
                                            .apply();
                                }

                            } else {

                                // The three child lists below are refilled and the fragments
                                // notified only when a body arrived.
                                if (academics != null) {
                                    int semester = academics.getSelectedSemester();

                                    // Clears the stored websisDown flag and keeps the semester
                                    // that the server reports as selected. Later requests send
                                    // that semester back.
                                    editor.putBoolean(context.getString(R.string.key_websis_down), false)
                                            .putInt(context.getString(R.string.key_selected_semester), semester)
                                            .apply();

                                    // Each getInstance may return null when that page has not been
                                    // created or its view is destroyed. The static lists are still
                                    // refilled, and a page picks them up when it is built.
                                    AttendanceFragment attendanceFragment = AttendanceFragment.getInstance();
                                    GpaFragment gpaFragment = GpaFragment.getInstance();
                                    MarksFragment marksFragment = MarksFragment.getInstance();

                                    // Both attendance lists get the same subjects, which resets
                                    // any low-attendance filter.
                                    AttendanceFragment.attendanceRecords.clear();
                                    AttendanceFragment.allAttendanceRecords.clear();
                                    MarksFragment.marks.clear();

                                    AttendanceFragment.attendanceRecords.addAll(academics.getSubjects());
                                    AttendanceFragment.allAttendanceRecords.addAll(academics.getSubjects());
                                    MarksFragment.marks.addAll(academics.getMarks());

                                    if (attendanceFragment != null) {
                                        attendanceFragment.adapter.notifyDataSetChanged();
                                        if (!AttendanceFragment.attendanceRecords.isEmpty()) {
                                            // "%01d" gives the plain number, for example 3 gives
                                            // "3". The label then picks its wording from that
                                            // string, and the string is cached in preferences.
                                            String lessCount = String.format(Locale.getDefault(), "%01d",
                                                    academics.getLessAttendance());
                                            if (attendanceFragment.lessAttendanceLayout != null) {
                                                attendanceFragment.updateLessAttendanceLabel(context, true, lessCount);
                                            }

                                            editor.putString(AcademicsFragment.this.getString(R.string.key_less_attendance_subjects),
                                                    lessCount)
                                                    .apply();
                                        }
                                    }

                                    // GPA entries are replaced when no GPA list was saved, or when
                                    // both saved academics and new ones exist and the new GPA list
                                    // prints to a longer string. With a saved GPA list but no
                                    // saved academics, the GPA view is left as it was.
                                    if ((offlineGpa == null ||
                                            (offlineAcademics != null &&
                                             academics.getGpas().toString().length() > offlineAcademics.getGpas().toString().length()))) {
                                        GpaFragment.gpaEntries.clear();
                                        GpaFragment.gpaEntries.addAll(academics.getGpas());
                                        if (gpaFragment != null) {
                                            gpaFragment.gradesAdapter.notifyDataSetChanged();
                                        }
                                        if (!GpaFragment.gpaEntries.isEmpty()) {
                                            // The value is formatted in the device locale with two
                                            // decimals, for example 8.5 gives "8.50", so the
                                            // cached string may use a comma as its separator.
                                            String cgpa = String.format(Locale.getDefault(), "%.2f",
                                                    academics.getCgpa());

                                            if (gpaFragment != null && gpaFragment.cgpaLayout != null) {
                                                gpaFragment.showCgpa(context, true, cgpa);
                                            }

                                            editor.putString(AcademicsFragment.this.getString(R.string.key_cgpa), cgpa)
                                                    .apply();
                                        }

                                        // The GPA file is written only inside this condition. The
                                        // other three files are written on every successful
                                        // response.
                                        FileUtility.saveSemesterData(context, academics, "gpa");
                                    }

                                    if (marksFragment != null) {
                                        marksFragment.marksAdapter.notifyDataSetChanged();

                                        if (!MarksFragment.marks.isEmpty()) {
                                            // "%04.1f" pads to four characters with one decimal,
                                            // for example 7.5 gives "07.5". Values of 100 or more,
                                            // such as 123.4, come out unpadded.
                                            String obtainedMarks = String.format(Locale.getDefault(), "%04.1f",
                                                    academics.getObtainedMarks());
                                            String maximumMarks = String.format(Locale.getDefault(), "%04.1f",
                                                    academics.getMaximumMarks());

                                            if (marksFragment.totalMarksLayout != null) {
                                                marksFragment.showTotalMarks(context, true, obtainedMarks, maximumMarks);
                                            }

                                            editor.putString(context.getString(R.string.key_obtained_marks),
                                                    obtainedMarks)
                                                    .putString(AcademicsFragment.this.getString(R.string.key_maximum_marks), maximumMarks)
                                                    .apply();
                                        }
                                    }

                                    // These three files are written for every response with a
                                    // body, whether or not the matching fragment exists.
                                    FileUtility.saveSemesterData(context, academics, "academics");
                                    FileUtility.saveSemesterData(context, academics, "attendance");
                                    FileUtility.saveSemesterData(context, academics, "marks");

                                    FirebaseSync.uploadAcademics(academics);

                                    // Only the static flag changes here. A banner already on
                                    // screen is not hidden by this.
                                    websisDown = false;
                                }

                                // Any response that gets this far, with or without a body, counts
                                // as an update. refreshIfStale then waits another two days.
                                editor.putLong(context.getString(R.string.last_updated), System.currentTimeMillis());
                            }

                            // The spinner and the snackbar are stopped on every path of a live
                            // response, including the error dialogs.
                            swipeRefreshLayout.setRefreshing(false);
                            snackbar.dismiss();

                            editor.putLong(AcademicsFragment.this.getString(R.string.last_updated), System.currentTimeMillis())
                                    .apply();
                        } else {
                            // The view was destroyed before the response arrived.
                            Log.e("AcademicsFragment", "Context is null");
                        }
                    }

                    // The spinner and snackbar are stopped before the context check. A dialog
                    // appears only when the network is gone; all other failures are only passed to
                    // FirebaseCrash.log.
                    @Override
                    public void onFailure(retrofit2.Call<Academics> call, Throwable t) {
                        swipeRefreshLayout.setRefreshing(false);
                        snackbar.dismiss();

                        if (context != null) {

                            if (!Websis.isNetworkAvailable()) {
                                View bottomSheetView = View.inflate(context, R.layout.dialog_default, null);
                                dialog = new BottomSheetDialog(context);
                                dialog.setContentView(bottomSheetView);
                                dialog.setTitle(AcademicsFragment.this.getString(R.string.error_no_network_title));
                                dialog.setMessage(AcademicsFragment.this.getString(R.string.error_no_network_message));
                                dialog.show();
                            }
                        }

                        // A call cancelled from the snackbar also arrives here through Retrofit,
                        // so cancellations are logged as well.
                        FirebaseCrash.log("Retrofit Error: " + t.getMessage());
                    }
                });
            } else {
                // Credentials or the logged-in flag are missing, so no request is sent and the
                // user is offered the login screen instead.
                swipeRefreshLayout.setRefreshing(false);
                snackbar = Snackbar.make(rootView, getString(R.string.not_logged_in), Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction("LOGIN", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                        getActivity().overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
                    }
                });
                snackbar.setActionTextColor(ThemeColors.getAccentColor(context));
                snackbar.show();
            }
        }
    }

    /**
     * An inner (non-static) class, so each instance belongs to the fragment that created it.
     */
    class AcademicsPagerAdapter extends FragmentPagerAdapter {

        AcademicsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is a new fragment instance. FragmentPagerAdapter calls this only when the
            // child manager does not already hold the page for that position.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new GpaFragment();
                    break;
                case 1:
                    fragment = new AttendanceFragment();
                    break;
                case 2:
                    fragment = new MarksFragment();
                    break;
            }

            return fragment;
        }

        /**
         * Fixed page count. It must stay in step with the cases in getItem() and getPageTitle() and
         * with the tab limit of 2.
         */
        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The titles are fixed English strings, not string resources, so they are not
            // translated.
            String title = null;
            switch (position) {
                case 0:
                    title = "Gpa";
                    break;
                case 1:
                    title = "Attendance";
                    break;
                case 2:
                    title = "Marks";
                    break;
            }

            return title;
        }
    }
}
