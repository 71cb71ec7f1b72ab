/*
 * Checks how SplashActivity routes a launch and schedules the academics alarm. With nothing stored
 * it opens LoginActivity and schedules a repeating alarm at the interval held in preferences. With
 * stored credentials it logs in over the network, keeps the profile in Websis, opens MainActivity
 * and reschedules the alarm carrying the credentials. A private check of the credential format is
 * reached by reflection, and a refused or unanswered login falls back to the login screen.
 */
package com.sollaza.websis.activities;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sollaza.websis.R;
import com.sollaza.websis.TestApp;
import com.sollaza.websis.Websis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestApp {

    @Test
    public void firstStartGoesToLoginAndStoredLoginToMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // The alarm's interval is read from this preference when it is scheduled, and the
        // assertion at 221 compares against the same half-day value.
        preferences.edit().putLong(app.getString(R.string.key_sync_interval), AlarmManager.INTERVAL_HALF_DAY).apply();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Two seconds of main-looper time lets the splash's delayed start of the next activity
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(LoginActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        // Scheduling can finish off the main thread, so await polls until an alarm exists.
        await(() -> alarms.peekNextScheduledAlarm() != null);
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());
        // The alarm's PendingIntent carries the academics fetch action, the same action
        // WebsisBroadcastReceiver gets in SyncTest.
        assertEquals("com.sollaza.websis.services.action.ACADEMICS",
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());

        // Credentials stored without a profile: a network login, then the main screen, and the
        // alarm now carries the credentials
        storeCredentials("160953042", "1998-12-03");
        SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The login, the profile and the rescheduled alarm all complete asynchronously, so all
        // four are awaited together. The birth-date extra shows that the alarm now read is the new
        // one with credentials, not the first one without them.
        await(() -> second.isFinishing() && Websis.getProfile() != null && alarms.peekNextScheduledAlarm() != null && "1998-12-03".equals(shadowOf(
                alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("com.sollaza.websis.services.param.BIRTH_DATE")));
        assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        // The name is the one the server answers with for this registration number.
        assertEquals("Diya Nair", Websis.getProfile().getData().getStudentInformation().getName());
        assertEquals("160953042", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent()
                .getStringExtra("com.sollaza.websis.services.param.REGISTRATION_NUMBER"));
    }

    /**
     * SplashActivity's credential check decides whether a stored login is sent at all. It is private,
     * and from outside a login it holds back looks like one the server refuses: reached by reflection.
     */
    @Test
    public void credentialCheck() throws Exception {
        // Without setup() only the instance is built, and onCreate never runs. The checked method
        // needs nothing more than the instance.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();
        Method check = SplashActivity.class.getDeclaredMethod("validateCredentials", String.class, String.class);
        check.setAccessible(true);
        // Only nine digits and a yyyy-MM-dd date pass. Eight or ten digits, slashes, a one-digit
        // month, a three-digit day and empty strings all fail.
        assertTrue((Boolean) check.invoke(splash, "150905123", "1997-08-15"));
        assertFalse((Boolean) check.invoke(splash, "15090512", "1997-08-15"));
        assertFalse((Boolean) check.invoke(splash, "1509051234", "1997-08-15"));
        assertFalse((Boolean) check.invoke(splash, "150905123", "1997/08/15"));
        assertFalse((Boolean) check.invoke(splash, "150905123", "1997-8-15"));
        assertFalse((Boolean) check.invoke(splash, "150905123", "1997-08-155"));
        assertFalse((Boolean) check.invoke(splash, "", ""));
    }

    /** A stored login that the server refuses, or that no server answers: the login screen. */
    @Test
    public void failedStoredLoginGoesToLogin() throws Exception {
        // A birth date one day off makes the server refuse this login.
        storeCredentials("150905123", "1997-08-16");
        SplashActivity refused = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await(refused::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(refused).getNextStartedActivity().getComponent().getClassName());

        // Offline: nothing answers on the port
        storeCredentials("150905123", "1997-08-15");
        // The client is pointed at a port where nothing listens, so the connection fails instead
        // of getting an answer.
        withServer("http://127.0.0.1:1/", () -> {
            SplashActivity offline = Robolectric.buildActivity(SplashActivity.class).setup().get();
            await(offline::isFinishing);
            assertEquals(LoginActivity.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
            // The block is a value-returning lambda, so it returns null to satisfy withServer.
            return null;
        });
    }
}
