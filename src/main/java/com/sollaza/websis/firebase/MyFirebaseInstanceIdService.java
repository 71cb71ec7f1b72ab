/*
 * Reacts to a new Firebase instance token by subscribing the device to four messaging topics and,
 * for a logged-in user with saved credentials, posting the token to the server through ApiClient.
 * The token is read again at send time rather than passed along.
 */
package com.sollaza.websis.firebase;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sollaza.websis.R;
import com.sollaza.websis.data.ApiClient;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {
	@Override
	public void onTokenRefresh() {
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		// Subscriptions are repeated on every refresh, so a new token stays on the same topics.
		subscribeToTopic("websis");
		subscribeToTopic("attendance");
		subscribeToTopic("gpa");
		subscribeToTopic("marks");
		sendTokenToServer();
	}

	private void subscribeToTopic(String topic) {
		FirebaseMessaging.getInstance().subscribeToTopic(topic);
	}

	private void sendTokenToServer() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String registrationNumber =
				sharedPreferences.getString(getString(R.string.key_registration_number), null);
		String birthDate = sharedPreferences.getString(getString(R.string.key_birth_date), null);
		boolean isLoggedIn = sharedPreferences.getBoolean(getString(R.string.key_logged_in), false);
		// A missing registration number or birth date, or a false logged-in flag, skips the
		// upload.
		if (registrationNumber != null && birthDate != null && isLoggedIn) {
			Call<Void> call = ApiClient.getService().saveFirebaseToken(registrationNumber, birthDate,
					FirebaseInstanceId.getInstance().getToken());
			call.enqueue(new Callback<Void>() {
				@Override
				public void onResponse(Call<Void> call, Response<Void> response) {

                }

				@Override
				public void onFailure(Call<Void> call, Throwable t) {
					// Only transport failures reach here; an error status from the server arrives
					// in onResponse and is ignored there.
					FirebaseCrash.log("Retrofit Error: " + t.getMessage());
				}
			});
		}
	}
}
