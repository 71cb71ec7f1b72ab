/*
 * Tests the feedback screen opened from the drawer. send picks a feedback kind, types a message,
 * taps send and returns the status line. stored parses the text returned by database() and counts
 * entries under Feedback, then the type, then the student, that hold the message. Repeated and
 * blank messages must leave the database unchanged and show an error line. The rating button must
 * fall back to the web listing when only a browser can open it.
 */
package com.sollaza.websis.academics;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollaza.websis.R;
import com.sollaza.websis.TestApp;
import com.sollaza.websis.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends TestApp {

    /** Feedback from the drawer, the kind picked, the message typed and sent; gives the status line. */
    static String send(MainActivity main, int kind, String message) {
        // A kind of 0 keeps the kind already selected, so the repeat sends below reuse Bug Report.
        if (kind != 0) {
            main.findViewById(kind).performClick();
            // Advances the main looper by a second so delayed work after the pick has run before
            // typing.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        ((EditText) main.findViewById(R.id.message)).setText(message);
        main.findViewById(R.id.send_button).performClick();
        // The status line is looked up from the content root, whichever layout holds it.
        return text(main.findViewById(android.R.id.content), R.id.feedback_sent);
    }

    /** How many entries of that kind from that student carry the message, with the student's number. */
    static int stored(String type, String message) throws Exception {
        JsonObject root = new JsonParser().parse(database()).getAsJsonObject();
        // Each child of the student's object is one sent message, keyed by an entry id.
        JsonObject entries = root.getAsJsonObject("Feedback").getAsJsonObject(type).getAsJsonObject("Aarav Sharma");
        int count = 0;
        for (Map.Entry<String, JsonElement> entry : entries.entrySet()) {
            JsonObject values = entry.getValue().getAsJsonObject();
            if (values.get("Message").getAsString().equals(message)) {
                // Every matching entry must also carry the registration number stored at login.
                assertEquals("150905123", values.get("Registration Number").getAsString());
                count++;
            }
        }
        return count;
    }

    @Test
    public void eachKindLandsInTheDatabaseAndErrorsShow() throws Exception {
        storeLogin("150905123", "1997-08-15");
        String sent = "Thanks! Your feedback was sent.";
        int[] kinds = {R.id.bug_report, R.id.feature_request, R.id.suggestion};
        String[] types = {"Bug Report", "Feature Request", "Suggestion"};
        for (int i = 0; i < kinds.length; i++) {
            MainActivity main = openFromDrawer(R.id.nav_item_feedback);
            // nanoTime makes each message unique, so a count of 1 is not mixed up with entries
            // from earlier runs.
            String message = types[i] + " " + System.nanoTime();
            // The message is sent with padding but looked up without it, so it is trimmed before
            // storing.
            assertEquals(sent, send(main, kinds[i], "  " + message + "\n"));
            assertEquals(1, stored(types[i], message));
            if (i == 0) {
                // The same message again and an empty one send nothing
                String database = database();
                assertEquals("You have already sent this message.", send(main, 0, message));
                assertEquals("Write a message first.", send(main, 0, "   "));
                // The database text is unchanged, so neither rejected send wrote anything.
                assertEquals(database, database());
            }
        }
    }

    @Test
    public void ratingWithoutAStoreOpensTheListingOnTheWeb() throws Exception {
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.sollaza.websis"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // The browser is registered only for the web URL, so no other view intent resolves.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(web, browser);
        MainActivity main = openFromDrawer(R.id.nav_item_feedback);
        // With activity checking on, starting an intent that nothing resolves throws, which forces
        // the fallback to the web listing.
        shadowOf(main.getApplication()).checkActivities(true);
        main.findViewById(R.id.rating).performClick();
        // The started activity is the one for the web listing's URI.
        assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());
    }
}
