/*
 * Checks MainActivity's navigation under Robolectric. Drawer selections swap the fragment shown
 * and set the toolbar title to the same string, and back walks a static title stack until an exit
 * dialog appears. The developer and settings screens hand control to each other. The file also
 * checks the rate prompt: rateDialog resets AppRate's singleton and its preferences so that a
 * fresh MainActivity shows the dialog, and the rate test reads what a button click wrote to the
 * default preferences and to the database JSON. The navigation tests clear the static titleStack
 * first because it outlives any one activity or test.
 */
package com.sollaza.websis.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollaza.websis.R;
import com.sollaza.websis.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends TestApp {

    /** The screen shown now: the toolbar's title, and the fragment of that tag is on. */
    private static String shown(MainActivity main) {
        // The toolbar title doubles as the fragment tag. If no fragment carries that tag, the call
        // on null throws, which fails the test just as a non-added fragment does.
        String title = ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString();
        assertTrue(title, main.getSupportFragmentManager().findFragmentByTag(title).isAdded());
        return title;
    }

    @Test
    public void drawerOpensEachScreenAndBackEndsInExitDialog() throws Exception {
        storeLogin("150905123", "1997-08-15");
        // The title stack is static: start from the stack of a first launch whatever ran before
        Field stack = MainActivity.class.getDeclaredField("titleStack");
        // Passing null to get works because the field is static. The clear relies on the list
        // being mutable.
        stack.setAccessible(true);
        ((List<?>) stack.get(null)).clear();

        // setup() takes the activity through create, start and resume, so its first screen is
        // already showing when it is read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Academics", shown(main));
        select(main, R.id.nav_item_profile);
        assertEquals("Profile", shown(main));
        select(main, R.id.nav_item_feedback);
        assertEquals("Feedback", shown(main));
        select(main, R.id.nav_item_academics);
        assertEquals("Academics", shown(main));
        select(main, R.id.nav_item_developer);
        // Developer starts a separate activity rather than swapping a fragment, so the back steps
        // below see the stack built by the three selections before it.
        assertEquals(DeveloperActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Academics was on the stack already: back pops Feedback and goes to Profile, then Academics
        main.onBackPressed();
        // Idling the main looper runs the posted fragment transaction before the title and
        // fragment are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Profile", shown(main));
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Academics", shown(main));
        main.onBackPressed();
        String exit = main.getString(R.string.dialog_exit_header);
        // The dialog may appear after onBackPressed returns, so await polls until the latest
        // dialog's title matches.
        await(() -> exit.equals(dialogTitle()));
        // The exit dialog only asks for confirmation: back alone does not finish the activity.
        assertFalse(main.isFinishing());

        select(main, R.id.nav_item_settings);
        // Advancing the main looper's clock by 120 ms lets any task posted with a delay of up to
        // that long run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(120, TimeUnit.MILLISECONDS);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Settings gets the name of the activity it came from as an extra, and MainActivity
        // finishes once it hands over.
        assertEquals("MainActivity", settings.getStringExtra(main.getString(R.string.previous_activity)));
        assertTrue(main.isFinishing());
    }

    @Test
    public void backFromProfileReturnsToFeedbackAndTheStatusBarHeightIsAHeight() throws Exception {
        storeLogin("150905123", "1997-08-15");
        Field stack = MainActivity.class.getDeclaredField("titleStack");
        stack.setAccessible(true);
        ((List<?>) stack.get(null)).clear();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        select(main, R.id.nav_item_feedback);
        select(main, R.id.nav_item_profile);
        // The stack is now Academics, Feedback, Profile, so back pops Profile and shows Feedback.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Feedback", shown(main));

        // The status bar of the device: 24 dp
        assertEquals(Math.round(24 * main.getResources().getDisplayMetrics().density), MainActivity.statusBarHeight);
    }

    @Test
    public void developerScreenLeadsToSettingsAndBack() {
        DeveloperActivity developer = Robolectric.buildActivity(DeveloperActivity.class).setup().get();
        // As with the drawer at 79, the hand-over to Settings is awaited on the advanced clock,
        // and the developer screen finishes.
        developer.findViewById(R.id.developer_settings).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(120, TimeUnit.MILLISECONDS);
        Intent intent = shadowOf(developer).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(developer.isFinishing());

        // Reusing the started intent gives Settings the same extras it would get from the
        // developer screen.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        settings.onBackPressed();
        assertEquals(DeveloperActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Up does the same, and leaves no Settings behind the developer screen
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // A RoboMenuItem with the home id stands in for the toolbar's Up button.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(DeveloperActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    /**
     * Opens MainActivity with AppRate's conditions met (its own preferences: installed long ago,
     * the tenth launch, never agreed against) and gives back the rate dialog it shows, or null.
     */
    private static AlertDialog rateDialog() throws Exception {
        // AppRate keeps one instance, bound to the first application it saw: let it bind to this one
        Field singleton = hotchemi.android.rate.AppRate.class.getDeclaredField("singleton");
        // Nulling the static singleton makes the next AppRate access build a new instance for the
        // current test application.
        singleton.setAccessible(true);
        singleton.set(null, null);
        // apply() updates the in-memory preferences at once, so the activity set up next reads
        // these values.
        RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
                .putLong("android_rate_install_date", 1).putInt("android_rate_launch_times", 9)
                .putBoolean("android_rate_is_agree_show_dialog", true).apply();
        // Resetting the shadow means a null result proves that this launch showed no dialog,
        // rather than returning one left over from an earlier launch.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        // AppRate holds the app's listener weakly: keep it until the click, so a GC can't drop it
        Field options = hotchemi.android.rate.AppRate.class.getDeclaredField("options");
        options.setAccessible(true);
        // The options object and its getListener method are reached by reflection because neither
        // is public.
        Object dialogOptions = options.get(singleton.get(null));
        java.lang.reflect.Method getListener = dialogOptions.getClass().getDeclaredMethod("getListener");
        getListener.setAccessible(true);
        rateListener = getListener.invoke(dialogOptions);
        // getLatestAlertDialog is null when MainActivity held the prompt back, and the test relies
        // on that at 169.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The static field keeps a strong reference, so the listener lives until the button click and
     * beyond the rateDialog call.
     */
    private static Object rateListener;

    private static JsonObject ratings(String kind) throws Exception {
        // Gson's getAsJsonObject gives null for a missing key, so a missing "Rating" or a missing
        // kind both yield null.
        JsonObject rating = new JsonParser().parse(database()).getAsJsonObject().getAsJsonObject("Rating");
        return rating == null ? null : rating.getAsJsonObject(kind);
    }

    @Test
    public void rateButtonsSendTheRatingAndStoreTheFlag() throws Exception {
        storeLogin("170901001", "1999-06-30");
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

        // The click's handler may post work, which the idle runs before the flag and the database
        // are read.
        rateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preferences.getBoolean(app.getString(R.string.rate_dialog_clicked_positive), false));
        // Ratings are keyed by the student's name, then by an entry whose object records the
        // registration number of the stored login.
        JsonObject positive = ratings("Positive").getAsJsonObject("Kabir Rao");
        assertEquals("170901001", positive.entrySet().iterator().next().getValue().getAsJsonObject()
                .get("Registration Number").getAsString());

        // Once rated, MainActivity asks no more even when AppRate would
        assertNull(rateDialog());

        // Removing the positive flag lets MainActivity show the prompt again, so the negative
        // button can be tried on a fresh dialog.
        preferences.edit().remove(app.getString(R.string.rate_dialog_clicked_positive)).apply();
        rateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preferences.getBoolean(app.getString(R.string.rate_dialog_clicked_negative), false));
        assertNotNull(ratings("Negative").getAsJsonObject("Kabir Rao"));
    }
}
