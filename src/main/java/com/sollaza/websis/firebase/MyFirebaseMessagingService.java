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
	 * Expects a notification payload and an "intent" data entry. "market" opens the store page;
	 * any other value opens MainActivity.
	 */
	private void showNotification(RemoteMessage message) {
		String title = message.getNotification().getTitle();
		String messageBody = message.getNotification().getBody();
		long time = message.getSentTime();
		// Sent time is epoch milliseconds, shown as a date in the subtext.
		String subText = DateFormat.format("MM/dd/yyyy", new Date(time)).toString();

		Intent intent;

		if (message.getData().get("intent").equals("market")) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.sollaza.websis"));
		}
		else {
			intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP reuses a running MainActivity instead of stacking another.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		new NotificationHelper(Websis.getInstance().getApplicationContext())
				.showNotification(title, messageBody, subText, intent, null);
	}
}
