/*
 * Exercises LoginActivity: field checks that stop a request, a wrong birth date answered with the
 * invalid-credentials dialog, a correct login that stores the credentials and profile and starts
 * MainActivity, the birth date field's automatic dashes, and an HTTP error answered with an error
 * dialog. The inherited login helper fills both fields and submits; Robolectric's dialog and
 * started-activity records show whether a request was sent and where the app went next.
 */
package com.sollaza.websis.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.sollaza.websis.R;
import com.sollaza.websis.TestApp;
import com.sollaza.websis.Websis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends TestApp {

    /**
     * Reads the error shown under a field; getError gives null when the field has none.
     */
    private static CharSequence error(LoginActivity login, int layout) {
        return ((TextInputLayout) login.findViewById(layout)).getError();
    }

    @Test
    public void loginReachesMainOrShowsItsError() throws Exception {
        Context app = RuntimeEnvironment.getApplication();

        // An empty field: its error, and no request (no progress dialog)
        LoginActivity empty = login("150905123", "");
        // An empty birth date is caught before any request.
        assertEquals("Can't be empty", error(empty, R.id.birthDateField));
        // No dialog at all means the progress dialog never opened, so no request was sent.
        assertNull(ShadowDialog.getLatestDialog());

        // A wrong birth date: the invalid-credentials dialog, and no login stored
        LoginActivity wrong = login("150905123", "1997-08-16");
        String invalid = app.getString(R.string.error_invalid_credentials_title);
        // The title is awaited because the answer to the login request arrives later.
        await(() -> invalid.equals(dialogTitle()));
        assertFalse(wrong.isFinishing());
        // A failed login leaves the logged-in flag unset, so the default false is read.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.key_logged_in), false));

        // A student of the stand-in: the login and the profile are stored, and the main screen shows the name
        LoginActivity right = login("150905123", "1997-08-15");
        // Success both finishes the login screen and sets the profile, so both are awaited.
        await(() -> right.isFinishing() && Websis.getProfile() != null);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(preferences.getBoolean(app.getString(R.string.key_logged_in), false));
        assertEquals("150905123", preferences.getString(app.getString(R.string.key_registration_number), null));
        assertEquals("1997-08-15", preferences.getString(app.getString(R.string.key_birth_date), null));
        assertEquals("Aarav Sharma", Websis.getProfile().getData().getStudentInformation().getName());
        // The intent LoginActivity started is read back and used to build the real main screen.
        Intent next = shadowOf(right).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Aarav Sharma", ((TextView) main.findViewById(R.id.navName)).getText().toString());
        // The drawer avatar shows the name's first letter.
        assertEquals("A", ((TextView) main.findViewById(R.id.profile)).getText().toString());
    }

    /** LoginActivity.validateInputs: the first failing check marks its field, and nothing is sent. */
    @Test
    public void inputRules() {
        // Each row sets one input wrong; the other field must show no error, since only the first
        // failing check is marked.
        String[][] cases = {
                // registration number, birth date, registration error, birth date error
                {"", "1997-08-15", "Can't be empty", null},
                {"15090512", "1997-08-15", "Not a valid format", null},
                {"150905123", "1997-08-1", null, "Must be in the YYYY-MM-DD format"},
                {"150905123", "1997/08/15", null, "Must be in the YYYY-MM-DD format"},
        };
        for (String[] c : cases) {
            LoginActivity login = login(c[0], c[1]);
            // Errors are turned into strings only when present, so a missing error compares as
            // null.
            String regError = error(login, R.id.registrationNumberField) == null ? null : error(login, R.id.registrationNumberField).toString();
            String dateError = error(login, R.id.birthDateField) == null ? null : error(login, R.id.birthDateField).toString();
            // The inputs prefix the message so a failing case can be told apart.
            assertEquals(c[0] + " " + c[1], c[2], regError);
            assertEquals(c[0] + " " + c[1], c[3], dateError);
        }
        // None of the invalid cases opened a dialog, so nothing was sent.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** The birth date field adds the dashes while typing, but not after a delete. */
    @Test
    public void birthDateAutoDash() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText birthDate = login.findViewById(R.id.birthDate);
        // Digits are appended one by one so the field's watcher sees every change, as with typing.
        for (char c : "19970815".toCharArray()) {
            birthDate.append(String.valueOf(c));
        }
        // Dashes are added after the year and after the month: "19970815" becomes "1997-08-15".
        assertEquals("1997-08-15", birthDate.getText().toString());
        // A complete date shows no error.
        assertNull(error(login, R.id.birthDateField));
        for (int i = 0; i < 3; i++) {
            // Three deletes remove "5", "1" and the dash before them, and no dash is added back
            // after a delete.
            birthDate.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        }
        assertEquals("1997-08", birthDate.getText().toString());
        // An incomplete date shows the date-of-birth error.
        assertEquals(login.getString(R.string.dateOfBirthError), error(login, R.id.birthDateField).toString());
    }

    /** A server that answers with an HTTP error status: an error dialog, and no crash. */
    @Test
    public void httpErrorShowsAnError() throws Exception {
        // The base path points where the server answers with an HTTP error status.
        withServer("{server}missing/", () -> {
            LoginActivity login = login("150905123", "1997-08-15");
            String title = login.getString(R.string.error_miscellaneous_title);
            await(() -> title.equals(dialogTitle()));
            // The error keeps the login screen open and does not go on to the main screen.
            assertFalse(login.isFinishing());
            return null;
        });
    }
}
