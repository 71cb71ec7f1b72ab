/*
 * Checks the Firebase push path. MyFirebaseMessagingService turns a message with a title and body
 * into notification 100, whose content intent opens MainActivity, or the store page when the
 * data's "intent" entry says "market". A message without a notification title posts nothing.
 * NotificationHelper is also called directly with a picture value that is not a web address. A
 * token refresh subscribes the fixed topics and sends the new token to the server for the stored
 * registration number.
 */
package com.sollaza.websis.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.sollaza.websis.TestApp;
import com.sollaza.websis.activities.MainActivity;
import com.sollaza.websis.data.ApiClient;
import com.sollaza.websis.data.NotificationHelper;
import com.sollaza.websis.firebase.MyFirebaseInstanceIdService;
import com.sollaza.websis.firebase.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends TestApp {

    @Test
    public void messageNotifiesAndOpensMainActivityOrTheStore() {
        // setupService creates the service and runs its onCreate, so onMessageReceived can be
        // called directly.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        service.onMessageReceived(new RemoteMessage("Results", "GPAs are out", 1513036800000L,
                Collections.singletonMap("intent", "main")));
        // Every message uses notification id 100, so each one replaces the last and is read back
        // under the same id.
        Notification notification = shadowOf(manager).getNotification(100);
        assertEquals("Results", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("GPAs are out", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        service.onMessageReceived(new RemoteMessage("Update", "A new version", 1513036800000L,
                Collections.singletonMap("intent", "market")));
        Intent open = shadowOf(shadowOf(manager).getNotification(100).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // For "market" the intent is an ACTION_VIEW on the store's details page for this app's
        // package, not a component intent.
        assertEquals("market://details?id=com.sollaza.websis", open.getDataString());

        // No "intent" entry opens MainActivity; a data-only message shows nothing
        service.onMessageReceived(new RemoteMessage("Holiday", "No classes on Monday", 1513036800000L,
                Collections.<String, String>emptyMap()));
        assertEquals(MainActivity.class.getName(),
                shadowOf(shadowOf(manager).getNotification(100).contentIntent).getSavedIntent().getComponent().getClassName());
        // Clearing first means a size of zero proves the title-less message posted nothing.
        manager.cancelAll();
        service.onMessageReceived(new RemoteMessage(null, null, 1513036800000L, Collections.singletonMap("intent", "main")));
        assertEquals(0, shadowOf(manager).size());

        // A picture value that is no web address: the plain notification all the same
        new NotificationHelper(context).showNotification("Fest", "Tickets on sale", "", new Intent(context, MainActivity.class), "poster");
        // Still posted under id 100 with the given title, even though the picture value is not a
        // web address.
        assertEquals("Fest", shadowOf(manager).getNotification(100).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void tokenRefreshSubscribesTopicsAndSendsTheToken() throws Exception {
        storeCredentials("160953042", "1998-12-03");
        // Start from no topics and another token on the server (SplashActivity sends them too)
        Field field = FirebaseMessaging.class.getDeclaredField("topics");
        // The topics set is a private field of the messaging singleton. Clearing it means any
        // topic found afterwards was subscribed by this refresh.
        field.setAccessible(true);
        Set<?> topics = (Set<?>) field.get(FirebaseMessaging.getInstance());
        topics.clear();
        // Storing another token first ensures the await below can't pass on a value already on the
        // server. execute() runs the call synchronously.
        ApiClient.getService().saveFirebaseToken("160953042", "1998-12-03", "old").execute();

        Robolectric.setupService(MyFirebaseInstanceIdService.class).onTokenRefresh();
        // containsAll ignores order and allows other topics.
        assertTrue(topics.containsAll(Arrays.asList("websis", "attendance", "gpa", "marks")));
        final String token = FirebaseInstanceId.getInstance().getToken();
        // The token upload finishes asynchronously, so await polls the server's stored token for
        // this number.
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return token.equals(firebaseToken("160953042"));
            }
        });
    }
}
