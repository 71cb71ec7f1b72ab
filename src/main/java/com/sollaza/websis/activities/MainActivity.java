/*
 * Runs the app's main screen: it applies the saved theme, opens a first fragment chosen by a
 * launcher shortcut action or the default-screen preference, and then handles the drawer, the
 * toolbar menu, a semester picker, a rating prompt and an exit dialog. The static titleStack
 * records the titles of the screens shown. Drawer and header navigation push titles onto it, and
 * onBackPressed pops the top title and rebuilds the screen named by the new top. Several view
 * references are static, shared by every instance, cleared in onDestroy and fetched again in
 * onResume. onCreate must call applyTheme before super.onCreate, assign fragmentManager before
 * showInitialFragment, and set accentColor (in setupDrawer) before setupNavigation colours the
 * drawer items.
 */
package com.sollaza.websis.activities;

import android.app.ActivityOptions;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.AsyncLayoutInflater;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.sollaza.websis.R;
import com.sollaza.websis.Websis;
import com.sollaza.websis.academics.AcademicsFragment;
import com.sollaza.websis.academics.AttendanceFragment;
import com.sollaza.websis.academics.FeedbackRootFragment;
import com.sollaza.websis.academics.MarksFragment;
import com.sollaza.websis.academics.ProfileFragment;
import com.sollaza.websis.custom.BottomSheetDialog;
import com.sollaza.websis.custom.TopSheetDialog;
import com.sollaza.websis.data.FirebaseSync;
import com.sollaza.websis.data.ThemeColors;
import com.sollaza.websis.model.Profile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    
    /**
     * Drawable resource ids that applyTheme picks for the active theme. They are public statics,
     * so the values chosen by the most recent instance stay in place until another instance calls
     * applyTheme.
     */
    public static int circleBackground, borderBackground, sideBandBackground, chipBackground;
    /**
     * Per-instance resource ids, also set by applyTheme: the layout that showSemesterDialog
     * inflates, and the plain and filled backgrounds it gives the semester buttons. They stay 0 if
     * the theme string matches no case in applyTheme.
     */
    private int dialogLayout, cardBackground, cardFilledBackground;
    
    /**
     * Titles of the screens shown, oldest first, with the current screen last. Because the list is
     * static it outlives an activity instance, so a recreated activity can reopen the last screen.
     * The add paths mostly check contains() first, so a title usually appears only once.
     */
    private static final ArrayList<String> titleStack = new ArrayList<>();
    /**
     * Views in the drawer header, assigned in setupNavHeader and set to null in onDestroy so the
     * static fields drop the destroyed activity's views.
     */
    public static AppCompatTextView navNameView, navEmailView, avatarText;
    /**
     * appBar, toolbar and fragmentManager are static so the anonymous listeners can reach them.
     * onCreate and onResume assign them, and onDestroy sets them to null; that is why some
     * listeners check appBar and toolbar for null before use.
     */
    private static AppBarLayout appBar;
    private static Toolbar toolbar;
    private static FragmentManager fragmentManager;
    
    private SharedPreferences preferences;
    private DrawerLayout drawerLayout;
    
    /**
     * Semester stored under key_selected_semester, read fresh each time showSemesterDialog opens;
     * 0 means none was stored. The button listeners update it so reloadFragments runs only when
     * the choice really changes.
     */
    private int selectedSemester;
    /**
     * Profile from Websis.getProfile(), loaded in setupNavHeader; it may be null, and every reader
     * checks for that before reaching into its data.
     */
    private Profile userSession;
    /**
     * Theme preference string read in onCreate. applyTheme matches it against literal names, while
     * showSemesterDialog compares it with the theme_dark string resource.
     */
    private String  theme;
    /**
     * Colour for checked drawer items, set in setupDrawer just before setupNavigation builds its
     * ColorStateList from it.
     */
    private int accentColor;
    
    /**
     * statusBarHeight is the platform's status bar height in pixels, read in onCreate; marginPx is
     * 4 dp in pixels, set in setupToolbar. Both are public statics written by every instance.
     */
    public static int statusBarHeight, marginPx;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Launcher shortcut code: 0 GPA, 1 attendance, 2 marks, 3 profile, or -1 when the intent
        // has no action or an unknown one. showInitialFragment branches on this value.
        int shortcut;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        // The theme and the default screen fall back to the light theme and the attendance screen
        // when nothing is stored yet.
        theme = preferences.getString(getString(R.string.key_theme), getString(R.string.theme_light));
        String  defaultScreen  = preferences.getString(getString(R.string.key_default_screen),
                getString(R.string.default_screen_attendance));
        boolean colouredNavBar = preferences.getBoolean(getString(R.string.key_coloured_navigation_bar), false);
        
        // setTheme inside applyTheme must run before super.onCreate and setContentView so that the
        // window and the inflated layout take the chosen style. Calling it after inflation would
        // leave the views in the manifest theme.
        applyTheme(colouredNavBar);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_main);
        // Looks up the platform dimension by name in the "android" package and stores its pixel
        // size for other code to read.
        statusBarHeight = getResources().getDimensionPixelSize(getResources().getIdentifier("status_bar_height", "dimen", "android"));
        
        // Set transition
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Holds the enter transition until the first frame is about to draw, so the transition
            // does not start before the layout exists.
            postponeEnterTransition();
            final View decorView = getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first, so the postponed transition is started
                    // exactly once even though pre-draw fires before every frame.
                    decorView.getViewTreeObserver().removeOnPreDrawListener(this);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        startPostponedEnterTransition();
                    }
                    // Returning true lets the pending frame draw; false would cancel it.
                    return true;
                }
            });
        }
        
        Intent shortcutIntent = getIntent();
        if (shortcutIntent != null) {
            String shortcut_action_type = shortcutIntent.getAction();
            
            if (shortcut_action_type != null) {
                // The action is compared ignoring case. For example, an intent with action
                // "com.sollaza.websis.action.MARKS" sets shortcut to 2, and showInitialFragment
                // then opens Academics with 2 in its argument bundle.
                if ("com.sollaza.websis.action.GPA".equalsIgnoreCase(shortcut_action_type)) {
                    shortcut = 0;
                } else if ("com.sollaza.websis.action.ATTENDANCE".equalsIgnoreCase(shortcut_action_type)) {
                    shortcut = 1;
                } else if ("com.sollaza.websis.action.MARKS".equalsIgnoreCase(shortcut_action_type)) {
                    shortcut = 2;
                } else if ("com.sollaza.websis.action.PROFILE".equalsIgnoreCase(shortcut_action_type)) {
                    shortcut = 3;
                } else {
                    shortcut = -1;
                }
            } else {
                shortcut = -1;
            }
        } else {
            shortcut = -1;
        }
        
        // Views are looked up after setContentView. The setup calls below depend on their order:
        // setupToolbar needs toolbar and appBar, showInitialFragment needs fragmentManager, and
        // setupDrawer sets accentColor before setupNavigation reads it.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        appBar = (AppBarLayout) findViewById(R.id.app_bar);
        setupToolbar();
        setupNavHeader(navigationView);
        fragmentManager = getSupportFragmentManager();
        showInitialFragment(defaultScreen, navigationView, shortcut);
        setupDrawer(navigationView);
        setupRateDialog();
    }
    
    /**
     * Clears the static references so the shared fields do not keep this activity's views and
     * fragment manager alive after it is destroyed. titleStack is deliberately left as it is.
     */
    @Override
    public void onDestroy() {
        navNameView = null;
        navEmailView = null;
        avatarText = null;
        drawerLayout = null;
        fragmentManager = null;
        toolbar = null;
        appBar = null;
        super.onDestroy();
    }
    
    /**
     * Selects the style and the matching drawable and layout ids from the theme string and the
     * coloured-navigation-bar flag. Each branch sets the same seven fields, so code that reads
     * them later gets ids that all belong to one theme. A theme string that matches no case sets
     * no style and changes no field.
     */
    private void applyTheme(boolean colouredNavBar) {
        // For "Auto", the hour picks the night mode. Hours 19 to 23 and 0 to 6 pass MODE_NIGHT_YES, and
        // hours 7 to 18 pass MODE_NIGHT_NO. For example, 06:59 is hour 6 and gives night, while 07:00 gives day.
        if (theme.equals("Auto")) {
            // Night mode from 19:00 until 06:59
            int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if ((hourOfDay >= 19 && hourOfDay <= 23) || (hourOfDay >= 0 && hourOfDay <= 6)) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }
        // The two switches differ only in the style resource: the coloured-navigation-bar variants
        // versus the plain ones. The drawable and layout choices are the same for each theme name.
        if (colouredNavBar) {
            switch (theme) {
                case "Light":
                    setTheme(R.style.AppTheme_Light_ColouredNavigationBar);
                    circleBackground = R.drawable.circle_light_theme;
                    borderBackground = R.drawable.border_light_theme;
                    sideBandBackground = R.drawable.side_band_light_theme;
                    dialogLayout = R.layout.dialog_selected_semester_light_theme;
                    cardBackground = R.drawable.card_light_theme;
                    cardFilledBackground = R.drawable.card_filled_light_theme;
                    chipBackground = R.drawable.chip_light_theme;
                    break;
                case "Dark":
                    setTheme(R.style.AppTheme_Dark_ColouredNavigationBar);
                    circleBackground = R.drawable.circle_dark_theme;
                    borderBackground = R.drawable.border_dark_theme;
                    sideBandBackground = R.drawable.side_band_dark_theme;
                    dialogLayout = R.layout.dialog_selected_semester_dark_theme;
                    cardBackground = R.drawable.card_dark_theme;
                    cardFilledBackground = R.drawable.card_filled_dark_theme;
                    chipBackground = R.drawable.chip_dark_theme;
                    break;
                case "Black":
                    setTheme(R.style.AppTheme_Black_ColouredNavigationBar);
                    circleBackground = R.drawable.circle_black_theme;
                    borderBackground = R.drawable.border_black_theme;
                    sideBandBackground = R.drawable.side_band_black_theme;
                    dialogLayout = R.layout.dialog_selected_semester_black_theme;
                    cardBackground = R.drawable.card_black_theme;
                    cardFilledBackground = R.drawable.card_filled_black_theme;
                    chipBackground = R.drawable.chip_black_theme;
                    break;
                // The DayNight style follows the night mode set above. The light drawables are
                // used when ThemeColors.isTertiaryTextGrey900 returns true for this context, and
                // the black-theme drawables otherwise, so Auto never uses the dark-theme set.
                case "Auto":
                    setTheme(R.style.AppTheme_DayNight_ColouredNavigationBar);
                    if (ThemeColors.isTertiaryTextGrey900(this)) {
                        circleBackground = R.drawable.circle_light_theme;
                        borderBackground = R.drawable.border_light_theme;
                        sideBandBackground = R.drawable.side_band_light_theme;
                        dialogLayout = R.layout.dialog_selected_semester_light_theme;
                        cardBackground = R.drawable.card_light_theme;
                        cardFilledBackground = R.drawable.card_filled_light_theme;
                        chipBackground = R.drawable.chip_light_theme;
                    } else {
                        circleBackground = R.drawable.circle_black_theme;
                        borderBackground = R.drawable.border_black_theme;
                        sideBandBackground = R.drawable.side_band_black_theme;
                        dialogLayout = R.layout.dialog_selected_semester_black_theme;
                        cardBackground = R.drawable.card_black_theme;
                        cardFilledBackground = R.drawable.card_filled_black_theme;
                        chipBackground = R.drawable.chip_black_theme;
                    }
                    break;
            }
        } else {
            // Same mapping as the branch above, but with the styles that leave the navigation bar
            // uncoloured.
            switch (theme) {
                case "Light":
                    setTheme(R.style.AppTheme_Light);
                    circleBackground = R.drawable.circle_light_theme;
                    borderBackground = R.drawable.border_light_theme;
                    sideBandBackground = R.drawable.side_band_light_theme;
                    dialogLayout = R.layout.dialog_selected_semester_light_theme;
                    cardBackground = R.drawable.card_light_theme;
                    cardFilledBackground = R.drawable.card_filled_light_theme;
                    chipBackground = R.drawable.chip_light_theme;
                    break;
                case "Dark":
                    setTheme(R.style.AppTheme_Dark);
                    circleBackground = R.drawable.circle_dark_theme;
                    borderBackground = R.drawable.border_dark_theme;
                    sideBandBackground = R.drawable.side_band_dark_theme;
                    dialogLayout = R.layout.dialog_selected_semester_dark_theme;
                    cardBackground = R.drawable.card_dark_theme;
                    cardFilledBackground = R.drawable.card_filled_dark_theme;
                    chipBackground = R.drawable.chip_dark_theme;
                    break;
                case "Black":
                    setTheme(R.style.AppTheme_Black);
                    circleBackground = R.drawable.circle_black_theme;
                    borderBackground = R.drawable.border_black_theme;
                    sideBandBackground = R.drawable.side_band_black_theme;
                    dialogLayout = R.layout.dialog_selected_semester_black_theme;
                    cardBackground = R.drawable.card_black_theme;
                    cardFilledBackground = R.drawable.card_filled_black_theme;
                    chipBackground = R.drawable.chip_black_theme;
                    break;
                case "Auto":
                    setTheme(R.style.AppTheme_DayNight);
                    if (ThemeColors.isTertiaryTextGrey900(this)) {
                        circleBackground = R.drawable.circle_light_theme;
                        borderBackground = R.drawable.border_light_theme;
                        sideBandBackground = R.drawable.side_band_light_theme;
                        dialogLayout = R.layout.dialog_selected_semester_light_theme;
                        cardBackground = R.drawable.card_light_theme;
                        cardFilledBackground = R.drawable.card_filled_light_theme;
                        chipBackground = R.drawable.chip_light_theme;
                    } else {
                        circleBackground = R.drawable.circle_black_theme;
                        borderBackground = R.drawable.border_black_theme;
                        sideBandBackground = R.drawable.side_band_black_theme;
                        dialogLayout = R.layout.dialog_selected_semester_black_theme;
                        cardBackground = R.drawable.card_black_theme;
                        cardFilledBackground = R.drawable.card_filled_black_theme;
                        chipBackground = R.drawable.chip_black_theme;
                    }
                    break;
            }
        }
    }
    
    /**
     * Prepares the toolbar: it computes the shared margin, sets the overflow popup style, flattens
     * the app bar and inflates the menu through setupMenu.
     */
    private void setupToolbar() {
        marginPx = (int) Websis.getInstance().dpToPx(4.0F);
        // The popup overlay is always the light one, whatever the selected theme.
        toolbar.setPopupTheme(R.style.AppTheme_Light_PopupOverlay);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // View elevation exists only from Lollipop on, so it is zeroed only there. Every
            // navigation path below repeats this so the bar stays flat after fragment changes.
            appBar.setElevation(0f);
            toolbar.setElevation(0f);
        }
        setupMenu();
    }
    
    /**
     * Sizes the drawer, inflates its header, fills the name, e-mail and avatar initial from the
     * profile, and makes the avatar open the profile screen. The text views are static, so they
     * must be assigned here before text is set on them.
     */
    private void setupNavHeader(NavigationView navView) {
        userSession = Websis.getProfile();
        View navHeaderView = null;
        if (navView != null) {
            // The drawer width is the screen width minus the 56 dp value, capped at the 320 dp
            // value. For example, on a 1440-pixel screen where dpToPx gives 168 and 960, 1440 -
            // 168 = 1272 exceeds 960, so the minimum width becomes 960.
            int drawerSize = (int) (getResources().getDisplayMetrics().widthPixels - Websis.getInstance().dpToPx(56.0F));
            navView.setMinimumWidth(
                    drawerSize > Websis.getInstance().dpToPx(320.0F)
                            ? (int) Websis.getInstance().dpToPx(320.0F)
                            : drawerSize);
            navHeaderView = navView.inflateHeaderView(R.layout.navigation_drawer_header);
            navNameView = (AppCompatTextView) navHeaderView.findViewById(R.id.navName);
            navEmailView = (AppCompatTextView) navHeaderView.findViewById(R.id.navEmail);
            avatarText = (AppCompatTextView) navHeaderView.findViewById(R.id.profile);
            // Header 0 is the view inflated just above; it is painted with the theme's primary
            // colour.
            navView.getHeaderView(0).setBackgroundColor(ThemeColors.getPrimaryColor(this));
            // circleBackground was already chosen by applyTheme, which ran earlier in onCreate.
            avatarText.setBackgroundResource(circleBackground);
        }
        // Start as empty strings so a null profile shows blank text instead of skipping the views.
        // Getters that return null leave the views unchanged.
        String navName = "", navEmail = "";
        if (userSession != null) {
            navName = userSession.getData().getStudentInformation().getName();
        }
        if (userSession != null) {
            navEmail = userSession.getData().getContactInformation().getEmail();
        }
        if (navName != null) {
            navNameView.setText(navName);
            String initial = "";
            // The avatar shows the first character of the name, for example "P" for "Priya". An
            // empty name gives an empty avatar, because charAt(0) would throw on "".
            if (!navName.equals("")) {
                initial = String.valueOf(navName.charAt(0));
            }
            avatarText.setText(initial);
        }
        if (navEmail != null) {
            navEmailView.setText(navEmail);
        }
        
        if (navHeaderView != null) {
            // The listener is attached only when a header was inflated, because avatarText comes
            // from that header.
            avatarText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Replaces the content with a new ProfileFragment and records a back-stack
                    // entry. onBackPressed rebuilds screens from titleStack rather than popping
                    // this entry.
                    fragmentManager
                            .beginTransaction()
                            .addToBackStack("fragment")
                            .setCustomAnimations(R.anim.slide_in_from_top, R.anim
                                    .fade_out)
                            .replace(R.id.containerView,
                                    new ProfileFragment(),
                                    "Profile")
                            .commit();
                    // Pushes "Profile" unless it is already on top. If the stack is [Academics,
                    // Profile], it stays unchanged; if it is [Profile, Academics], Profile is
                    // pushed again and the stack becomes [Profile, Academics, Profile].
                    String lastTitle = "";
                    if (titleStack.size() > 0) {
                        lastTitle = titleStack.get(titleStack.size() - 1);
                    }
                    if (titleStack.isEmpty()) {
                        titleStack.add("Profile");
                    } else {
                        if (lastTitle != null && !lastTitle.equals("Profile")) {
                            titleStack.add("Profile");
                        }
                    }
                    toolbar.setTitle("Profile");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (appBar != null) {
                            appBar.setElevation(0f);
                        }
                        if (toolbar != null) {
                            toolbar.setElevation(0f);
                        }
                    }
                    // Keeps the drawer's checked item in step with the screen opened from the
                    // header.
                    navView.setCheckedItem(R.id.nav_item_profile);
                    drawerLayout.closeDrawers();
                }
            });
        }
    }
    
    /**
     * Opens the first content fragment and sets the toolbar title, the titleStack and the checked
     * drawer item to match. None of these transactions is added to the back stack, so the first
     * screen is the bottom of navigation. Because titleStack is static, it may already hold titles
     * from an earlier instance.
     */
    private void showInitialFragment(String defaultScreen, NavigationView navigationView, int shortcut) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (shortcut == -1) {
            Bundle shortcutBundle = new Bundle();
            // Without a shortcut, the default-screen preference becomes an Academics argument: GPA
            // gives 0, attendance gives 1 and marks gives 2. Any other value leaves the bundle
            // empty, and AcademicsFragment gets no shortcut key.
            if (defaultScreen.equals(getString(R.string.default_screen_gpa))) {
                shortcutBundle.putInt(getString(R.string.shortcut), 0);
            } else if (defaultScreen.equals(getString(R.string.default_screen_attendance))) {
                shortcutBundle.putInt(getString(R.string.shortcut), 1);
            } else if (defaultScreen.equals(getString(R.string.default_screen_marks))) {
                shortcutBundle.putInt(getString(R.string.shortcut), 2);
            }
            AcademicsFragment academicsFragment = new AcademicsFragment();
            academicsFragment.setArguments(shortcutBundle);
            fragmentTransaction
                    .setCustomAnimations(R.anim.slide_in_from_top, R.anim.fade_out)
                    .replace(R.id.containerView, academicsFragment, "Academics")
                    .commit();
            toolbar.setTitle("Academics");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                appBar.setElevation(0f);
                appBar.setTargetElevation(0f);
                toolbar.setElevation(0f);
            }
            // Add "Academics" only if absent. When an older instance left [Academics, Profile],
            // the stack stays as it is even though Academics is shown now.
            if (!titleStack.contains("Academics")) {
                titleStack.add("Academics");
            }
            navigationView.setCheckedItem(R.id.nav_item_academics);
        } else if (shortcut == 3) {
            fragmentTransaction
                    .setCustomAnimations(R.anim.slide_in_from_top, R.anim.fade_out)
                    .replace(R.id.containerView, new ProfileFragment(),
                            "Profile")
                    .commit();
            toolbar.setTitle("Profile");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                appBar.setElevation(0f);
                appBar.setTargetElevation(0f);
                toolbar.setElevation(0f);
            }
            if (!titleStack.contains("Profile")) {
                titleStack.add("Profile");
            }
            navigationView.setCheckedItem(R.id.nav_item_profile);
        } else if (shortcut >= 0 && shortcut <= 3) {
            Bundle shortcutBundle = new Bundle();
            shortcutBundle.putInt(getString(R.string.shortcut), shortcut);
            AcademicsFragment academicsFragment = new AcademicsFragment();
            academicsFragment.setArguments(shortcutBundle);
            fragmentTransaction
                    .setCustomAnimations(R.anim.slide_in_from_top, R.anim.fade_out)
                    .replace(R.id.containerView, academicsFragment, "Academics")
                    .commit();
            toolbar.setTitle("Academics");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                appBar.setElevation(0f);
                appBar.setTargetElevation(0f);
                toolbar.setElevation(0f);
            }
            if (!titleStack.contains("Academics")) {
                titleStack.add("Academics");
            }
            navigationView.setCheckedItem(R.id.nav_item_academics);
        } else {
            // With an empty stack, the screen comes from defaultScreen compared against literal
            // names, and its title is pushed. Otherwise the top title is reopened without pushing
            // anything, since it is already on the stack.
            int topIndex = titleStack.isEmpty()
                             ? -1
                             : titleStack.size() - 1;
            if (topIndex < 0) {
                titleStack.clear();
            }
            if (titleStack.isEmpty()) {
                switch (defaultScreen) {
                    case "Academics":
                        fragmentTransaction
                                .setCustomAnimations(R.anim.slide_in_from_top, R.anim.fade_out)
                                .replace(R.id.containerView,
                                        new AcademicsFragment(),
                                        "Academics")
                                .commit();
                        toolbar.setTitle("Academics");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            appBar.setElevation(0f);
                            appBar.setTargetElevation(0f);
                            toolbar.setElevation(0f);
                        }
                        titleStack.add("Academics");
                        navigationView.setCheckedItem(R.id.nav_item_academics);
                        break;
                    case "Profile":
                        fragmentTransaction
                                .setCustomAnimations(R.anim.slide_in_from_top, R.anim.fade_out)
                                .replace(R.id.containerView, new ProfileFragment(),
                                        "Profile")
                                .commit();
                        toolbar.setTitle("Profile");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            appBar.setElevation(0f);
                            appBar.setTargetElevation(0f);
                            toolbar.setElevation(0f);
                        }
                        titleStack.add("Profile");
                        navigationView.setCheckedItem(R.id.nav_item_profile);
                        break;
                    default:
                        fragmentTransaction
                                .setCustomAnimations(R.anim.slide_in_from_top, R.anim.fade_out)
                                .replace(R.id.containerView, new AcademicsFragment(),
                                        "Academics")
                                .commit();
                        toolbar.setTitle("Academics");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            appBar.setElevation(0f);
                            appBar.setTargetElevation(0f);
                            toolbar.setElevation(0f);
                        }
                        titleStack.add("Academics");
                        navigationView.setCheckedItem(R.id.nav_item_academics);
                        break;
                }
            } else {
                String lastTitle = "";
                if (titleStack.size() > 0) {
                    lastTitle = titleStack.get(topIndex);
                }
                // Any top title other than "Academics" or "Profile", such as "Feedback", falls
                // through to the Academics screen here.
                switch (lastTitle) {
                    case "Academics":
                        fragmentTransaction
                                .setCustomAnimations(R.anim.slide_in_from_top, R.anim.fade_out)
                                .replace(R.id.containerView,
                                        new AcademicsFragment(),
                                        "Academics")
                                .commit();
                        toolbar.setTitle("Academics");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            appBar.setElevation(0f);
                            appBar.setTargetElevation(0f);
                            toolbar.setElevation(0f);
                        }
                        navigationView.setCheckedItem(R.id.nav_item_academics);
                        break;
                    case "Profile":
                        fragmentTransaction
                                .setCustomAnimations(R.anim.slide_in_from_top, R.anim.fade_out)
                                .replace(R.id.containerView, new ProfileFragment(),
                                        "Profile")
                                .commit();
                        toolbar.setTitle("Profile");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            appBar.setElevation(0f);
                            appBar.setTargetElevation(0f);
                            toolbar.setElevation(0f);
                        }
                        navigationView.setCheckedItem(R.id.nav_item_profile);
                        break;
                    default:
                        fragmentTransaction
                                .setCustomAnimations(R.anim.slide_in_from_top, R.anim.fade_out)
                                .replace(R.id.containerView, new AcademicsFragment(),
                                        "Academics")
                                .commit();
                        toolbar.setTitle("Academics");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            appBar.setElevation(0f);
                            appBar.setTargetElevation(0f);
                            toolbar.setElevation(0f);
                        }
                        navigationView.setCheckedItem(R.id.nav_item_academics);
                        break;
                }
            }
        }
    }
    
    /**
     * Connects the hamburger toggle to the drawer, reads the accent colour, and then sets up the
     * drawer items that use it.
     */
    private void setupDrawer(NavigationView navigationView) {
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string
                .app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState makes the toggle icon show the drawer's current open or closed state after it
        // is attached.
        drawerToggle.syncState();
        accentColor = ThemeColors.getBetterAccentColor(this);
        setupNavigation(navigationView);
    }
    
    /**
     * The rating callback sends the chosen button to FirebaseSync.
     */
    private void setupRateDialog() {
        // AppRate thresholds: 5 days since install, 10 launches, and a 2-day reminder interval,
        // with Later and Never buttons shown. monitor() records this launch against those
        // counters.
        hotchemi.android.rate.AppRate.with(this)
                .setInstallDays(5)
                .setLaunchTimes(10)
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setShowNeverButton(true)
                .setDebug(false)
                .setOnClickButtonListener(new hotchemi.android.rate.OnClickButtonListener() {
                    @Override
                    public void onClickButton(int which) {
                        // The index of the pressed button goes to FirebaseSync together with this
                        // activity.
                        FirebaseSync.uploadRating(MainActivity.this, which);
                    }
                })
                .setCancelable(true)
                .monitor();
        // The dialog is offered only while neither the positive nor the negative preference flag
        // is true. After either flag is set, the conditions are no longer checked on launch.
        if (!preferences.getBoolean(getString(R.string.rate_dialog_clicked_positive), false) && !preferences
                .getBoolean(getString(R.string.rate_dialog_clicked_negative), false)) {
            hotchemi.android.rate.AppRate.showRateDialogIfMeetsConditions(this);
        }
    }
    
    /**
     * Inflates the toolbar menu and dispatches its items. Settings, change semester, share and
     * refresh are handled and return true; any other id returns false so it can be handled
     * elsewhere.
     */
    private void setupMenu() {
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                // Both fragments are looked up by the tags used in every replace() call in this
                // class. A lookup returns null when that fragment is not attached.
                AcademicsFragment academicsFragment = (AcademicsFragment) MainActivity.this.getSupportFragmentManager()
                        .findFragmentByTag("Academics");
                ProfileFragment profileFragment = (ProfileFragment) MainActivity.this.getSupportFragmentManager()
                        .findFragmentByTag("Profile");
                boolean handled;
                if (id == R.id.action_settings) {
                    handled = true;
                    final Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                    intent.putExtra(getString(R.string.previous_activity),
                            "MainActivity");
                    // Starts SettingsActivity after a 120 ms delay, with the zoom animation, and
                    // finishes this activity. The extra tells SettingsActivity it was opened from
                    // MainActivity.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(intent);
                            overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
                            finish();
                        }
                    }, 120L);
                } else if (id == R.id.action_change_semester) {
                    handled = true;
                    showSemesterDialog();
                } else if (id == R.id.action_share) {
                    handled = true;
                    String shareText = getString(R.string.share_text);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    // Wrapping the send intent in a chooser shows the app picker each time, titled
                    // by share_title.
                    MainActivity.this
                            .startActivity(Intent.createChooser(sendIntent, getString(R.string
                                    .share_title)));
                } else if (id == R.id.action_refresh) {
                    handled = true;
                    // Academics is checked first. When both fragments pass isVisible(), only Academics is
                    // refreshed.
                    if (academicsFragment != null && academicsFragment.isVisible()) {
                        academicsFragment.refreshData();
                    } else if (profileFragment != null && profileFragment.isVisible()) {
                        profileFragment.refresh();
                    }
                } else {
                    handled = false;
                }
                return handled;
            }
        });
    }
    
    /**
     * Colours the drawer item text and handles item selection. Academics, Profile and Feedback
     * replace the content fragment and push their title; Settings and Developer open other
     * activities.
     */
    private void setupNavigation(final NavigationView navigationView) {
        // ColorStateList uses the first state set that matches, so the order matters: unchecked
        // items get the tertiary text colour, checked items get accentColor, and the empty set is
        // the fallback for any other state.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };
        int[] colors  = new int[]{
                ThemeColors.getTertiaryTextColor(this),
                accentColor,
                ThemeColors.getTertiaryTextColor(this)
        };
        final ColorStateList navList = new ColorStateList(states, colors);
        if (navigationView != null) {
            navigationView.setItemTextColor(navList);
            navigationView.setNavigationItemSelectedListener(new NavigationView
                    .OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    // The drawer is closed and the item checked before the work below, so the
                    // selection shows even for the items that leave this activity.
                    drawerLayout.closeDrawers();
                    final int id = item.getItemId();
                    navigationView.setCheckedItem(id);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (appBar != null) {
                            appBar.setElevation(0f);
                        }
                        if (toolbar != null) {
                            toolbar.setElevation(0f);
                        }
                    }
                    int topIndex = titleStack.isEmpty()
                                     ? -1
                                     : titleStack.size() - 1;
                    if (topIndex < 0) {
                        titleStack.clear();
                    }
                    switch (id) {
                        case R.id.nav_item_academics:
                            // Each fragment item adds a back-stack entry named "fragment" and
                            // pushes its title only if it is absent. With [Academics, Profile],
                            // choosing Academics shows Academics but leaves the stack unchanged,
                            // so a back press then pops Profile and rebuilds Academics.
                            FragmentTransaction fragmentTransaction = fragmentManager
                                    .beginTransaction()
                                    .addToBackStack("fragment");
                            fragmentTransaction
                                    .setCustomAnimations(R.anim.slide_in_from_top, R.anim
                                            .fade_out);
                            fragmentTransaction
                                    .replace(R.id.containerView,
                                            new AcademicsFragment(),
                                            "Academics")
                                    .commit();
                            toolbar.setTitle("Academics");
                            if (titleStack.isEmpty()) {
                                titleStack.add("Academics");
                            } else {
                                if (!titleStack.contains("Academics")) {
                                    titleStack.add("Academics");
                                }
                            }
                            break;
                        case R.id.nav_item_profile:
                            fragmentTransaction = fragmentManager
                                    .beginTransaction()
                                    .addToBackStack("fragment");
                            fragmentTransaction
                                    .setCustomAnimations(R.anim.slide_in_from_top, R.anim
                                            .fade_out);
                            fragmentTransaction
                                    .replace(R.id.containerView,
                                            new ProfileFragment(),
                                            "Profile")
                                    .commit();
                            toolbar.setTitle("Profile");
                            if (titleStack.isEmpty()) {
                                titleStack.add("Profile");
                            } else {
                                if (!titleStack.contains("Profile")) {
                                    titleStack.add("Profile");
                                }
                            }
                            break;
                        case R.id.nav_item_feedback:
                            fragmentTransaction = fragmentManager
                                    .beginTransaction()
                                    .addToBackStack("fragment");
                            fragmentTransaction
                                    .setCustomAnimations(R.anim.slide_in_from_top, R.anim
                                            .fade_out);
                            fragmentTransaction
                                    .replace(R.id.containerView,
                                            new FeedbackRootFragment(),
                                            "Feedback")
                                    .commit();
                            toolbar.setTitle("Feedback");
                            if (titleStack.isEmpty()) {
                                titleStack.add("Feedback");
                            } else {
                                if (!titleStack.contains("Feedback")) {
                                    titleStack.add("Feedback");
                                }
                            }
                            break;
                        // Same delayed hand-off to SettingsActivity as the toolbar action, but
                        // with a fade animation. This activity is finished here as well.
                        case R.id.nav_item_settings:
                            final Intent intent = new Intent(MainActivity.this,
                                    SettingsActivity.class);
                            intent.putExtra(getString(R.string.previous_activity),
                                    "MainActivity");
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    finish();
                                }
                            }, 120L);
                            break;
                        case R.id.nav_item_developer:
                            final Intent developerIntent = new Intent(MainActivity.this,
                                    DeveloperActivity.class);
                            // On Lollipop and later, the status bar, the navigation bar and the
                            // app bar are shared with DeveloperActivity in a scene transition. The
                            // app bar goes under the name "toolbar", which the target's views must
                            // use for it to match.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                final View statusBar = findViewById(android.R.id.statusBarBackground);
                                final View navigationBar = findViewById(android.R.id.navigationBarBackground);
                                List<Pair<View, String>> decors = new ArrayList<>();
                                if (statusBar != null) {
                                    decors.add(Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
                                }
                                if (navigationBar != null) {
                                    decors.add(Pair.create(navigationBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
                                }
                                if (appBar != null) {
                                    decors.add(Pair.create(appBar, "toolbar"));
                                }
                                // A scene transition needs at least one shared element; with none
                                // found, the delayed zoom start is used instead. Unlike Settings,
                                // this activity stays open behind DeveloperActivity.
                                if (decors.size() > 0) {
                                    // The list is copied into a typed array because
                                    // makeSceneTransitionAnimation takes varargs of Pair.
                                    Pair<View, String>[] decorArray = new Pair[decors.size()];
                                    decorArray = decors.toArray(decorArray);
                                    Bundle options = ActivityOptions.makeSceneTransitionAnimation(MainActivity.this, decorArray).toBundle();
                                    startActivity(developerIntent, options);
                                } else {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            startActivity(developerIntent);
                                            overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
                                        }
                                    }, 120L);
                                }
                            } else {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        startActivity(developerIntent);
                                        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
                                    }
                                }, 120L);
                            }
                            break;
                    }
                    return true;
                }
            });
        }
    }
    
    /**
     * Shows a top sheet with nine semester buttons. The stored choice is highlighted, semesters
     * after the current one are hidden, and clicking a button saves it and reloads the attendance
     * and marks data when the value changes. The layout is inflated off the main thread, and the
     * dialog is built in the callback.
     */
    private void showSemesterDialog() {
        final SharedPreferences.Editor editor = preferences.edit();
        // Defaults to 0 when nothing is stored. No case below matches 0, so no button is
        // highlighted.
        selectedSemester = preferences.getInt(getString(R.string.key_selected_semester), 0);
        String currentSemester = "";
        if (userSession != null) {
            currentSemester = userSession.getData().getStudentInformation().getSemester();
        }
        
        // Copied into a final local so the inflation callback can read it.
        final String finalCurrentSemester = currentSemester;
        (new AsyncLayoutInflater(this))
                .inflate(dialogLayout, null, new AsyncLayoutInflater.OnInflateFinishedListener() {
                    @Override
                    public void onInflateFinished(View view, int resid, ViewGroup
                            viewGroup) {
                        // The dialog is created only after inflation finishes, so it always
                        // receives a complete view.
                        final TopSheetDialog dialog = new TopSheetDialog(MainActivity
                                .this);
                        dialog.setContentView(view);
                        final AppCompatButton semesterOne = (AppCompatButton) dialog
                                .findViewById(R.id.semester_1);
                        final AppCompatButton semesterTwo = (AppCompatButton) dialog
                                .findViewById(R.id.semester_2);
                        final AppCompatButton semesterThree = (AppCompatButton) dialog
                                .findViewById(R.id.semester_3);
                        final AppCompatButton semesterFour = (AppCompatButton) dialog
                                .findViewById(R.id.semester_4);
                        final AppCompatButton semesterFive = (AppCompatButton) dialog
                                .findViewById(R.id.semester_5);
                        final AppCompatButton semesterSix = (AppCompatButton) dialog
                                .findViewById(R.id.semester_6);
                        final AppCompatButton semesterSeven = (AppCompatButton) dialog
                                .findViewById(R.id.semester_7);
                        final AppCompatButton semesterEight = (AppCompatButton) dialog
                                .findViewById(R.id.semester_8);
                        final AppCompatButton semesterNine = (AppCompatButton) dialog
                                .findViewById(R.id.semester_9);
                        // Every button except the selected one gets the plain card background. The
                        // switch below gives the selected button the filled background and a
                        // contrasting text colour.
                        if (selectedSemester != 1) {
                            semesterOne.setBackgroundResource(cardBackground);
                        }
                        if (selectedSemester != 2) {
                            semesterTwo.setBackgroundResource(cardBackground);
                        }
                        if (selectedSemester != 3) {
                            semesterThree.setBackgroundResource(cardBackground);
                        }
                        if (selectedSemester != 4) {
                            semesterFour.setBackgroundResource(cardBackground);
                        }
                        if (selectedSemester != 5) {
                            semesterFive.setBackgroundResource(cardBackground);
                        }
                        if (selectedSemester != 6) {
                            semesterSix.setBackgroundResource(cardBackground);
                        }
                        if (selectedSemester != 7) {
                            semesterSeven.setBackgroundResource(cardBackground);
                        }
                        if (selectedSemester != 8) {
                            semesterEight.setBackgroundResource(cardBackground);
                        }
                        if (selectedSemester != 9) {
                            semesterNine.setBackgroundResource(cardBackground);
                        }
                        switch (selectedSemester) {
                            case 1:
                                if (semesterOne != null) {
                                    semesterOne.setBackgroundResource(cardFilledBackground);
                                    // Under the dark theme, the filled card takes grey_900 text;
                                    // every other theme, Auto included, gets white text.
                                    if (theme.equals(getString(R.string.theme_dark))) {
                                        semesterOne.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.grey_900));
                                    } else {
                                        semesterOne.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.white));
                                    }
                                }
                                break;
                            case 2:
                                if (semesterTwo != null) {
                                    semesterTwo.setBackgroundResource(cardFilledBackground);
                                    if (theme.equals(getString(R.string.theme_dark))) {
                                        semesterTwo.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.grey_900));
                                    } else {
                                        semesterTwo.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.white));
                                    }
                                }
                                break;
                            case 3:
                                if (semesterThree != null) {
                                    semesterThree.setBackgroundResource(cardFilledBackground);
                                    if (theme.equals(getString(R.string.theme_dark))) {
                                        semesterThree.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.grey_900));
                                    } else {
                                        semesterThree.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.white));
                                    }
                                }
                                break;
                            case 4:
                                if (semesterFour != null) {
                                    semesterFour.setBackgroundResource(cardFilledBackground);
                                    if (theme.equals(getString(R.string.theme_dark))) {
                                        semesterFour.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.grey_900));
                                    } else {
                                        semesterFour.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.white));
                                    }
                                }
                                break;
                            case 5:
                                if (semesterFive != null) {
                                    semesterFive.setBackgroundResource(cardFilledBackground);
                                    if (theme.equals(getString(R.string.theme_dark))) {
                                        semesterFive.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.grey_900));
                                    } else {
                                        semesterFive.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.white));
                                    }
                                }
                                break;
                            case 6:
                                if (semesterSix != null) {
                                    semesterSix.setBackgroundResource(cardFilledBackground);
                                    if (theme.equals(getString(R.string.theme_dark))) {
                                        semesterSix.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.grey_900));
                                    } else {
                                        semesterSix.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.white));
                                    }
                                }
                                break;
                            case 7:
                                if (semesterSeven != null) {
                                    semesterSeven.setBackgroundResource(cardFilledBackground);
                                    if (theme.equals(getString(R.string.theme_dark))) {
                                        semesterSeven.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.grey_900));
                                    } else {
                                        semesterSeven.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.white));
                                    }
                                }
                                break;
                            case 8:
                                if (semesterEight != null) {
                                    semesterEight.setBackgroundResource(cardFilledBackground);
                                    if (theme.equals(getString(R.string.theme_dark))) {
                                        semesterEight.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.grey_900));
                                    } else {
                                        semesterEight.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.white));
                                    }
                                }
                                break;
                            case 9:
                                if (semesterNine != null) {
                                    semesterNine.setBackgroundResource(cardFilledBackground);
                                    if (theme.equals(getString(R.string.theme_dark))) {
                                        semesterNine.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.grey_900));
                                    } else {
                                        semesterNine.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.white));
                                    }
                                }
                                break;
                        }
                        
                        // The activity can finish while inflation is still running; showing a
                        // dialog then would attach it to a dead window, so it is skipped.
                        if (!isFinishing()) {
                            dialog.show();
                        }
                        
                        // Index i in this list holds semester i + 1, and the loop below relies on
                        // that order.
                        List<AppCompatButton> semesterList = new ArrayList<>();
                        semesterList.add(semesterOne);
                        semesterList.add(semesterTwo);
                        semesterList.add(semesterThree);
                        semesterList.add(semesterFour);
                        semesterList.add(semesterFive);
                        semesterList.add(semesterSix);
                        semesterList.add(semesterSeven);
                        semesterList.add(semesterEight);
                        semesterList.add(semesterNine);
                        
                        int current;
                        // With no profile semester, the stored choice sets the limit, and 0
                        // becomes 1. Otherwise the profile string is parsed, and a value that is
                        // not a number makes Integer.parseInt throw NumberFormatException.
                        if (finalCurrentSemester.equals("")) {
                            current = selectedSemester == 0 ? 1 : selectedSemester;
                        } else {
                            current = Integer.parseInt(finalCurrentSemester);
                        }
                        
                        // Hide the semesters after the current one
                        for (int i = current; i < 9; i++) {
                            // Hides indices current through 8. For example, current = 4 hides
                            // indices 4 to 8, which are semesters 5 to 9, and leaves 1 to 4
                            // visible. A value of 9 or more hides nothing.
                            semesterList.get(i).setVisibility(View.GONE);
                        }
                        
                        // All nine listeners follow one pattern. Each writes its number with
                        // apply(), which saves asynchronously, closes the dialog, and reloads only
                        // when the number differs from the one shown when the dialog opened.
                        if (semesterOne != null) {
                            semesterOne.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    editor.putInt(getString(R.string.key_selected_semester), 1).apply();
                                    dialog.dismiss();
                                    // selectedSemester is updated before reloadFragments, so the
                                    // fragments reload with the new semester already recorded in
                                    // the field and in the preferences.
                                    if (selectedSemester != 1) {
                                        selectedSemester = 1;
                                        reloadFragments();
                                    }
                                }
                            });
                        }
                        if (semesterTwo != null) {
                            semesterTwo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    editor.putInt(getString(R.string.key_selected_semester), 2).apply();
                                    dialog.dismiss();
                                    if (selectedSemester != 2) {
                                        selectedSemester = 2;
                                        reloadFragments();
                                    }
                                }
                            });
                        }
                        if (semesterThree != null) {
                            semesterThree.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    editor.putInt(getString(R.string.key_selected_semester), 3).apply();
                                    dialog.dismiss();
                                    if (selectedSemester != 3) {
                                        selectedSemester = 3;
                                        reloadFragments();
                                    }
                                }
                            });
                        }
                        if (semesterFour != null) {
                            semesterFour.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    editor.putInt(getString(R.string.key_selected_semester), 4).apply();
                                    dialog.dismiss();
                                    if (selectedSemester != 4) {
                                        selectedSemester = 4;
                                        reloadFragments();
                                    }
                                }
                            });
                        }
                        if (semesterFive != null) {
                            semesterFive.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    editor.putInt(getString(R.string.key_selected_semester), 5).apply();
                                    dialog.dismiss();
                                    if (selectedSemester != 5) {
                                        selectedSemester = 5;
                                        reloadFragments();
                                    }
                                }
                            });
                        }
                        if (semesterSix != null) {
                            semesterSix.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    editor.putInt(getString(R.string.key_selected_semester), 6).apply();
                                    dialog.dismiss();
                                    if (selectedSemester != 6) {
                                        selectedSemester = 6;
                                        reloadFragments();
                                    }
                                }
                            });
                        }
                        if (semesterSeven != null) {
                            semesterSeven.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    editor.putInt(getString(R.string.key_selected_semester), 7).apply();
                                    dialog.dismiss();
                                    if (selectedSemester != 7) {
                                        selectedSemester = 7;
                                        reloadFragments();
                                    }
                                }
                            });
                        }
                        if (semesterEight != null) {
                            semesterEight.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    editor.putInt(getString(R.string.key_selected_semester), 8).apply();
                                    dialog.dismiss();
                                    if (selectedSemester != 8) {
                                        selectedSemester = 8;
                                        reloadFragments();
                                    }
                                }
                            });
                        }
                        if (semesterNine != null) {
                            semesterNine.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    editor.putInt(getString(R.string.key_selected_semester), 9).apply();
                                    dialog.dismiss();
                                    if (selectedSemester != 9) {
                                        selectedSemester = 9;
                                        reloadFragments();
                                    }
                                }
                            });
                        }
                    }
                });
    }
    
    /**
     * Clears the static attendance and marks lists, then asks any live fragment instance to load
     * again and refresh its adapter. The lists are cleared even when no instance exists, so the
     * next load starts from empty.
     */
    private void reloadFragments() {
        AttendanceFragment attendanceFragment = AttendanceFragment.getInstance();
        MarksFragment      marksFragment      = MarksFragment.getInstance();
        AttendanceFragment.attendanceRecords.clear();
        AttendanceFragment.allAttendanceRecords.clear();
        MarksFragment.marks.clear();
        if (attendanceFragment != null) {
            attendanceFragment.loadAttendance();
            attendanceFragment.adapter.notifyDataSetChanged();
        }
        if (marksFragment != null) {
            marksFragment.loadMarks();
            marksFragment.marksAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Back closes an open drawer first. Otherwise, with two or more titles, it pops the top one
     * and rebuilds the screen for the new top; with a single title it asks to exit.
     * super.onBackPressed is never called, so back-stack entries added by navigation are not
     * popped here.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (!titleStack.isEmpty()) {
            
            // Worked example: [Academics, Feedback] becomes [Academics], and a new
            // AcademicsFragment replaces the content. Pressing back again with one title shows the
            // exit dialog.
            if (titleStack.size() >= 2) {
                titleStack.remove(titleStack.size() - 1);
            } else if (titleStack.size() == 1) {
                showExitDialog();
                return;
            }
            
            int topIndex = titleStack.isEmpty()
                             ? -1
                             : titleStack.size() - 1;
            if (topIndex < 0) {
                titleStack.clear();
            }
            // The rebuilt screen is a fresh fragment instance without animation back-stack
            // records, and the contains() checks keep the title from being pushed twice.
            if (!titleStack.isEmpty()) {
                String lastTitle = "";
                if (titleStack.size() > 0) {
                    lastTitle = titleStack.get(topIndex);
                }
                if (lastTitle != null) {
                    if (lastTitle.equals("Academics")) {
                        fragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_from_top, R.anim.fade_out)
                                .replace(R.id.containerView, new AcademicsFragment(),
                                        "Academics")
                                .commit();
                        toolbar.setTitle("Academics");
                        if (!titleStack.contains("Academics")) {
                            titleStack.add("Academics");
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            appBar.setElevation(0f);
                            toolbar.setElevation(0f);
                        }
                    } else if (lastTitle.equals("Profile")) {
                        fragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_from_top, R.anim.fade_out)
                                .replace(R.id.containerView,
                                        new ProfileFragment(),
                                        "Profile")
                                .commit();
                        toolbar.setTitle("Profile");
                        if (!titleStack.contains("Profile")) {
                            titleStack.add("Profile");
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            appBar.setElevation(0f);
                            toolbar.setElevation(0f);
                        }
                    } else if (lastTitle.equals("Feedback")) {
                        // Feedback gets its fragment and title only; unlike the other two
                        // branches, it does not touch titleStack or elevation.
                        fragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_from_top, R.anim.fade_out)
                                .replace(R.id.containerView,
                                        new FeedbackRootFragment(),
                                        "Feedback")
                                .commit();
                        toolbar.setTitle("Feedback");
                    }
                }
            } else {
                showExitDialog();
            }
        } else {
            showExitDialog();
        }
    }
    
    /**
     * Reassigns the shared static views, because onDestroy of any instance of this activity sets
     * them to null. This makes them point at this instance's views again before it becomes
     * interactive.
     */
    @Override
    public void onResume() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        fragmentManager = getSupportFragmentManager();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        appBar = (AppBarLayout) findViewById(R.id.app_bar);
        super.onResume();
    }
    
    /**
     * Inflates the default dialog layout asynchronously and shows a bottom sheet asking to exit.
     * OK finishes the activity, and Cancel only closes the sheet.
     */
    private void showExitDialog() {
        AsyncLayoutInflater.OnInflateFinishedListener dialogCallback = new AsyncLayoutInflater.OnInflateFinishedListener() {
            @Override
            public void onInflateFinished(View view, int resid, ViewGroup viewGroup) {
                final BottomSheetDialog dialog = new BottomSheetDialog(MainActivity.this);
                dialog.setCustomButtons(true);
                dialog.setContentView(view);
                dialog.setTitle(getString(R.string.dialog_exit_header));
                dialog.setMessage(getString(R.string.dialog_exit_text));
                
                // As in the semester dialog, the sheet is not shown once the activity is
                // finishing.
                if (!isFinishing()) {
                    dialog.show();
                }
                
                AppCompatButton ok     = (AppCompatButton) dialog.findViewById(R.id.dialog_ok);
                AppCompatButton cancel = (AppCompatButton) dialog.findViewById(R.id.dialog_cancel);
                
                // The buttons come from the inflated layout and are checked for null before
                // listeners are attached.
                if (ok != null) {
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                }
                
                if (cancel != null) {
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        };
        
        (new AsyncLayoutInflater(this)).inflate(R.layout.dialog_default, null, dialogCallback);
    }
}
