/*
 * Turns each incoming Firebase message into a local notification, handing title, body, send date
 * and a tap intent to NotificationHelper.
 */
package com.sollaza.websis.firebase;

import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;

import com.sollaza.websis.Websis;
import com.sollaza.websis.activities.MainActivity;
import com.sollaza.websis.data.NotificationHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	private final String TAG = this.getClass().getSimpleName();

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		showNotification(remoteMessage);
	}

	/**
	 * Shows the notification payload; a data-only message has none, and shows nothing. An "intent"
	 * data entry of "market" opens the store page; any other value, or none, opens MainActivity.
	 */
	private void showNotification(RemoteMessage message) {
		RemoteMessage.Notification notification = message.getNotification();
		String title = notification != null ? notification.getTitle() : null;
		String messageBody = notification != null ? notification.getBody() : null;
		// The sub-text is the date the message was sent, as month/day/year, built from its sent
		// time in milliseconds.
		String subText = DateFormat.format("MM/dd/yyyy", new Date(message.getSentTime())).toString();

		Intent intent;

		// Comparing from the literal side means a missing "intent" entry yields false instead of a
		// NullPointerException.
		if ("market".equals(message.getData().get("intent"))) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.sollaza.websis"));
		}
		else {
			intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP closes activities stacked above an existing MainActivity in its task.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		new NotificationHelper(Websis.getInstance().getApplicationContext())
				.showNotification(title, messageBody, subText, intent, null);
	}
}
