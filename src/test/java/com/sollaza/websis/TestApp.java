/*
 * Setup helpers for the Robolectric tests. startServer must run before any helper that reads the
 * server's properties. The other helpers write the preferences and files the app reads, build
 * activities and read views. Those that start work in the app return before it finishes, so
 * callers follow them with await.
 */
package com.sollaza.websis;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sollaza.websis.academics.AttendanceFragment;
import com.sollaza.websis.academics.GpaFragment;
import com.sollaza.websis.academics.MarksFragment;
import com.sollaza.websis.activities.LoginActivity;
import com.sollaza.websis.activities.MainActivity;
import com.sollaza.websis.data.ApiClient;
import com.sollaza.websis.data.FileUtility;
import com.sollaza.websis.model.Academics;
import com.sollaza.websis.model.Subject;
import com.sollaza.websis.stubs.WebsisServer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.Assert.assertTrue;

/**
 * What the tests share: the stand-in server of stubs/, started once for the whole test JVM on a copy
 * of its student data (the app's websis.server and the database stand-in point at it; Robolectric
 * loads this class afresh in each sandbox, so the state lives in system properties), a stored login,
 * MainActivity as the launcher starts it, and the waits and reads on its screens.
 */
public abstract class TestApp {

    /**
     * The application of the sandbox that runs the current test.
     */
    protected final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws IOException {
        // Only the first test in the JVM starts the server; later ones find the property set and
        // reuse that server.
        if (System.getProperty("websis.server") == null) {
            Path data = Files.createTempFile("students", ".json");
            // setDown edits this copy, not the checked-in file.
            Files.copy(Paths.get("stubs/server/students.json"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            System.setProperty("websis.data", data.toString());
            // Only a path in a fresh temporary directory; the file appears on the first write.
            System.setProperty("firebase.database.file",
                    Files.createTempDirectory("firebase").resolve("database.json").toString());
            WebsisServer server = WebsisServer.start(0);
            System.setProperty("websis.server", server.getUrl());
            // put stores the server object itself, which getProperty would not return because it
            // is not a String.
            System.getProperties().put("websis.server.instance", server);
        }
    }

    /** Marks the portal down (or up again) in the data copy that the server reads. */
    public static void setDown(boolean down) throws IOException {
        Path data = Paths.get(System.getProperty("websis.data"));
        String json = new String(Files.readAllBytes(data), StandardCharsets.UTF_8);
        // Only the first "websisDown" occurrence changes, so "websisDown":true becomes
        // "websisDown": false; without the key the file is rewritten unchanged.
        json = json.replaceFirst("\"websisDown\":\\s*(true|false)", "\"websisDown\": " + down);
        Files.write(data, json.getBytes(StandardCharsets.UTF_8));
    }

    /** The token that saveFirebaseToken.php last kept for the student, or null. */
    public static String firebaseToken(String registrationNumber) throws ReflectiveOperationException {
        return (String) callServer("getFirebaseToken", registrationNumber);
    }

    /**
     * Runs the steps with the app pointed at another address (the stand-in's own with a path it
     * does not serve answers 404 with no body; port 1 answers nothing), then at the stand-in again.
     */
    public static void withServer(String url, Callable<?> steps) throws Exception {
        String server = System.getProperty("websis.server");
        // ApiClient's private static retrofit field is cleared through reflection each time the
        // address changes, both before and after the steps.
        Field retrofit = ApiClient.class.getDeclaredField("retrofit");
        retrofit.setAccessible(true);
        // {server} stands for the current address, so "{server}/none" becomes that address
        // followed by /none.
        System.setProperty("websis.server", url.replace("{server}", server));
        retrofit.set(null, null);
        try {
            steps.call();
        } finally {
            // Restored in finally, so a failing step still leaves later tests on the usual server.
            System.setProperty("websis.server", server);
            retrofit.set(null, null);
        }
    }

    /** How many requests the server has had for the path. */
    public static int requestCount(String path) throws ReflectiveOperationException {
        return (Integer) callServer("getRequestCount", path);
    }

    private static Object callServer(String method, String argument) throws ReflectiveOperationException {
        // The server may come from another sandbox's class loader: call it by reflection
        Object server = System.getProperties().get("websis.server.instance");
        // Fails with a NullPointerException when startServer has not run, and with
        // NoSuchMethodException when the server has no such one-String method.
        return server.getClass().getMethod(method, String.class).invoke(server, argument);
    }

    /** What the app has written to the database stand-in, as JSON text ("" before any write). */
    public static String database() throws IOException {
        Path file = Paths.get(System.getProperty("firebase.database.file"));
        return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
    }

    /** Idles the main looper until the condition holds; fails after 10 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round. 200 rounds of 50 ms sleep add up to the 10
        // s, and each round also idles 100 ms of main-looper time; one last check then decides.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue("timed out", condition.call());
    }

    /** The credential preferences that LoginActivity stores. */
    public static SharedPreferences storeCredentials(String registrationNumber, String birthDate) {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // apply updates the in-memory preferences at once, so the app sees the values before the
        // disk write.
        preferences.edit()
                .putString(context.getString(R.string.key_registration_number), registrationNumber)
                .putString(context.getString(R.string.key_birth_date), birthDate)
                .putBoolean(context.getString(R.string.key_logged_in), true).apply();
        return preferences;
    }

    /**
     * Stores a login the way LoginActivity does: the profile file and the credential preferences,
     * after SplashActivity's first run (its delete_files flag off, so a splash keeps the files).
     */
    public static SharedPreferences storeLogin(String registrationNumber, String birthDate) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // execute is a blocking Retrofit call on this thread, and its parsed body is saved as the
        // profile file.
        FileUtility.saveProfile(context, ApiClient.getService().fetchProfile(registrationNumber, birthDate, null).execute().body());
        SharedPreferences preferences = storeCredentials(registrationNumber, birthDate);
        preferences.edit().putBoolean(context.getString(R.string.delete_files), false).apply();
        // Waits until the profile reads back with the same registration number.
        await(() -> Websis.getProfile() != null
                && registrationNumber.equals(Websis.getProfile().getData().getRegistrationNumber()));
        return preferences;
    }

    /** Aarav's login, with the data marked fresh, so the academics screen does not refresh by itself. */
    public static SharedPreferences storeFreshLogin() throws Exception {
        SharedPreferences preferences = storeLogin("150905123", "1997-08-15");
        preferences.edit().putLong(RuntimeEnvironment.getApplication().getString(R.string.last_updated),
                System.currentTimeMillis()).apply();
        return preferences;
    }

    /**
     * Aarav's fresh login, with the given semester selected. Each extra semester gets the attendance
     * and marks files a refresh of it saves.
     */
    public static SharedPreferences storeLogin(int selectedSemester, int... refreshedSemesters) throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = storeFreshLogin();
        // The portal is marked up in the preferences, and the semester choice is written before
        // any refresh.
        preferences.edit()
                .putBoolean(context.getString(R.string.key_websis_down), false)
                .putInt(context.getString(R.string.key_selected_semester), selectedSemester).apply();
        for (final int semester : refreshedSemesters) {
            Academics academics = ApiClient.getService().fetchAcademics("150905123", "1997-08-15", null, semester).execute().body();
            FileUtility.saveSemesterData(context, academics, "attendance");
            FileUtility.saveSemesterData(context, academics, "marks");
            final int size = academics.getSubjects().size();
            // The extra semester stays selected while its files are checked, and commit writes
            // that choice synchronously.
            preferences.edit().putInt(context.getString(R.string.key_selected_semester), semester).commit();
            // For example, storeLogin(3, 4) saves semester 4's files with 4 selected and waits
            // until its attendance has as many rows as the fetched subjects and its marks load; it
            // then selects 3 again.
            await(() -> FileUtility.loadAttendance(context) != null && FileUtility.loadAttendance(context).size() == size
                    && FileUtility.loadMarks(context) != null);
            preferences.edit().putInt(context.getString(R.string.key_selected_semester), selectedSemester).commit();
        }
        return preferences;
    }

    /** A new process starts with no academics in the pages' static lists. */
    public static void clearPages() {
        // These lists are static, so rows from an earlier test stay in the same class loader
        // unless they are cleared.
        AttendanceFragment.attendanceRecords.clear();
        AttendanceFragment.allAttendanceRecords.clear();
        MarksFragment.marks.clear();
        GpaFragment.gpaEntries.clear();
    }

    /** Types both fields, presses the login button, and gives back the screen. */
    public static LoginActivity login(String registrationNumber, String birthDate) {
        // setup creates, starts and resumes the screen. After the click the method returns at
        // once, so the login's result needs an await.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.registrationNumber)).setText(registrationNumber);
        ((EditText) login.findViewById(R.id.birthDate)).setText(birthDate);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    /** MainActivity as the launcher starts it, once the condition holds. */
    public static ActivityController<MainActivity> startMain(Predicate<MainActivity> shown) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The predicate gets the activity each round until it holds or await times out.
        await(() -> shown.test(controller.get()));
        return controller;
    }

    /** MainActivity with the given academics tab as the default screen, once the condition holds. */
    public static ActivityController<MainActivity> startMain(int defaultScreen, Predicate<MainActivity> shown) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // defaultScreen is a string resource id; its text is stored as the default-screen
        // preference before MainActivity is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.key_default_screen), context.getString(defaultScreen)).apply();
        return startMain(shown);
    }

    /** MainActivity, once its academics pages are shown. */
    public static MainActivity startMain() throws Exception {
        // The three pages are found through their static getInstance, and each must be resumed in
        // this activity, not an earlier one.
        return startMain(main -> shown(AttendanceFragment.getInstance(), main) && shown(GpaFragment.getInstance(), main)
                && shown(MarksFragment.getInstance(), main)).get();
    }

    /** Whether the page is resumed in that MainActivity. */
    public static boolean shown(Fragment page, MainActivity main) {
        return page != null && page.getActivity() == main && page.isResumed();
    }

    /** Picks the drawer item. */
    public static void select(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(item, 0);
        // Runs the work that the selection posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    /** MainActivity with the drawer item picked. */
    public static MainActivity openFromDrawer(int item) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        select(main, item);
        // A fixed second of looper time, with no condition to wait on.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return main;
    }

    /** The row at the adapter position, scrolled into view and laid out. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A holder that is not laid out gives an empty View, so text() reads "" rather than
        // failing.
        return holder != null ? holder.itemView : new View(list.getContext());
    }

    /** The text of the TextView of that id under root, or "" when there is none. */
    public static String text(View root, int id) {
        TextView view = (TextView) root.findViewById(id);
        // findViewById gives null when no view has the id.
        return view != null ? view.getText().toString() : "";
    }

    public static String text(Fragment page, int id) {
        return text(page.getView(), id);
    }

    /** The title of the dialog shown last, or "". */
    public static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog, or no dialog at all, gives "".
        View title = dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.title) : null;
        return title instanceof TextView ? ((TextView) title).getText().toString() : "";
    }

    /** The subject codes, in order. */
    public static List<String> codes(List<Subject> subjects) {
        List<String> codes = new ArrayList<>();
        for (Subject subject : subjects) {
            codes.add(subject.getSubjectName());
        }
        return codes;
    }
}
