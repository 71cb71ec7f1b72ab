/*
 * Exercises the Profile screen opened from the navigation drawer: the stored profile's fields as
 * formatted, the toolbar refresh fetching it again, the portal-down flag and its banner, the error
 * page shown without the logged-in flag, and how a refresh handles an empty name or a failing
 * server. Server answers are changed by overwriting the data file named by the websis.data system
 * property, and each change is put back in a finally block, since later tests read the same file.
 * refreshAndLeave runs a refresh on a throwaway main screen and lets its answer arrive after that
 * screen is destroyed.
 */
package com.sollaza.websis.academics;

import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.sollaza.websis.R;
import com.sollaza.websis.TestApp;
import com.sollaza.websis.Websis;
import com.sollaza.websis.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends TestApp {

    /**
     * Runs the toolbar's refresh menu item as a tap on it would.
     */
    static void refresh(MainActivity main) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_refresh, 0);
    }

    @Test
    public void profileShowsStoredStudentAndRefreshFetchesItAgain() throws Exception {
        storeLogin("150905123", "1997-08-15");
        MainActivity main = openFromDrawer(R.id.nav_item_profile);
        View page = main.getSupportFragmentManager().findFragmentByTag("Profile").getView();
        // The avatar shows the first letter of the student's name.
        assertEquals("A", text(page, R.id.profile));
        assertEquals("Aarav Sharma", text(page, R.id.profile_name));
        // Branch, section and semester are joined into two lines with a bullet between section and
        // semester.
        assertEquals("Computer Science and Engineering\nSection B \u2022 4th Semester", text(page, R.id.profile_branch));
        // The stored date in YYYY-MM-DD form is shown as DD/MM/YYYY.
        assertEquals("15/08/1997", text(page, R.id.profile_date_of_birth));
        assertEquals("Room no. 312, Hostel no. 14\nMIT Hostels, Manipal, Udupi\nKarnataka - 576104",
                text(page, R.id.profile_hostel_address));
        assertEquals("9876543210", text(page, R.id.profile_mobile_phone));
        assertEquals("aarav.sharma@example.com", text(page, R.id.profile_email));
        assertEquals("42", text(page, R.id.profile_roll_number));
        assertEquals("MIT/2015/1234", text(page, R.id.profile_admission_number));
        assertEquals("150905123", text(page, R.id.profile_registration_number));

        // The refresh fetches the profile from the server and stores it again
        Websis.clearSession();
        // Emptying the drawer name lets the await below tell when the refreshed profile has been
        // written to it again.
        MainActivity.navNameView.setText("");
        refresh(main);
        await(() -> Websis.getProfile() != null && "Aarav Sharma".equals(MainActivity.navNameView.getText().toString()));
        // The refetched profile holds the contact details again, not only the name.
        assertEquals("aarav.sharma@example.com", Websis.getProfile().getData().getContactInformation().getEmail());
    }

    @Test
    public void portalDownAndProfileRules() throws Exception {
        storeLogin("160953042", "1998-12-03");
        MainActivity main = openFromDrawer(R.id.nav_item_profile);
        View page = main.getSupportFragmentManager().findFragmentByTag("Profile").getView();
        // A second student checks that the branch line follows the stored profile and is not fixed
        // text.
        assertEquals("Information Technology\nSection A \u2022 2nd Semester", text(page, R.id.profile_branch));
        // This student has no hostel address, so the field shows the fixed "none" string.
        assertEquals(context.getString(R.string.profile_hostel_address_none), text(page, R.id.profile_hostel_address));
        // The banner stays hidden while the portal-down flag is unset.
        assertEquals(View.GONE, page.findViewById(R.id.websisDownLayout).getVisibility());

        // Without the logged-in flag the screen is the error page
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.key_logged_in), false).apply();
        // A new activity is opened so the fragment reads the flag as it is created.
        MainActivity loggedOut = openFromDrawer(R.id.nav_item_profile);
        // The error page has no profile_name view, so finding it gives null.
        assertNull(loggedOut.getSupportFragmentManager().findFragmentByTag("Profile").getView().findViewById(R.id.profile_name));
        // The flag is set back so the later visits show the profile page again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.key_logged_in), true).apply();

        // A refresh while the portal is down shows its dialog and keeps the state for the next visit
        setDown(true);
        // The finally block brings the portal back up even when the wait fails, since later tests
        // share the server.
        try {
            refresh(main);
            await(() -> dialogTitle().equals(context.getString(R.string.error_websis_down_title)));
        } finally {
            setDown(false);
        }
        // The down state is written to preferences, which is what lets the next visit show it.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_websis_down), false));
        MainActivity again = openFromDrawer(R.id.nav_item_profile);
        View banner = again.getSupportFragmentManager().findFragmentByTag("Profile").getView().findViewById(R.id.websisDownLayout);
        // The next visit reads the stored flag and shows the banner without any request.
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    /** Puts the text into the data copy that the stand-in server reads; gives back what was there. */
    private static String serverData(String json) throws IOException {
        // The file path comes from the websis.data system property, so tests that use this need it
        // set.
        Path data = Paths.get(System.getProperty("websis.data"));
        // The old content is read before the write, so the caller can put it back.
        String old = new String(Files.readAllBytes(data), StandardCharsets.UTF_8);
        Files.write(data, json.getBytes(StandardCharsets.UTF_8));
        return old;
    }

    /** Refreshes the profile, closes the main screen and lets the answer arrive. */
    private static void refreshAndLeave() throws Exception {
        // A separate main screen is used so the refresh's answer is handled after that screen is
        // destroyed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        select(controller.get(), R.id.nav_item_profile);
        // The count is taken before the refresh so the await below can see that the new request
        // reached the server.
        int requests = requestCount("/websis/profile.php");
        refresh(controller.get());
        controller.pause().stop().destroy();
        await(() -> requestCount("/websis/profile.php") > requests);
        // The request is counted when it arrives, so the pause gives its answer time to come back
        // before the main looper runs the posted callbacks.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void refreshAnswersFailuresAndTheErrorPage() throws Exception {
        storeLogin("150905123", "1997-08-15");
        // An empty name leaves the avatar empty
        String data = serverData("");
        // Only the name's value is emptied; the rest of the profile stays as it was.
        serverData(data.replace("{\"name\": \"Aarav Sharma\"", "{\"name\": \"\""));
        try {
            MainActivity main = openFromDrawer(R.id.nav_item_profile);
            refresh(main);
            await(() -> MainActivity.navNameView.getText().length() == 0);
            // With an empty name there is no first letter, so the avatar text is empty.
            assertEquals("", MainActivity.avatarText.getText().toString());
            // The same empty-name answer is also delivered to a screen that is already gone.
            refreshAndLeave();

            // A server that fails is no sign of wrong credentials
            serverData("");
            // With an empty body the refresh shows the general error dialog, not the
            // invalid-credentials one.
            refresh(main);
            await(() -> dialogTitle().equals(context.getString(R.string.error_miscellaneous_title)));
            refreshAndLeave();
        } finally {
            // The original data goes back even if an assertion above fails.
            serverData(data);
        }

        // The portal's down flag on the error page
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.key_websis_down), true)
                .putBoolean(context.getString(R.string.key_logged_in), false).apply();
        // The down flag is set together with a logged-out state, in one apply.
        MainActivity loggedOut = openFromDrawer(R.id.nav_item_profile);
        // The error page has no banner view, so the down flag shows nothing there.
        assertNull(loggedOut.getSupportFragmentManager().findFragmentByTag("Profile").getView().findViewById(R.id.websisDownLayout));
    }
}
