/*
 * Converts the periodic sync alarm into a service start, packing the student's registration number
 * and birth date into the service intent.
 */
package com.sollaza.websis.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sollaza.websis.R;
import com.sollaza.websis.data.FileUtility;
import com.sollaza.websis.model.Profile;

/**
 * Answers the sync alarm that SplashActivity.scheduleSync sets, which names this class, by starting
 * WebsisService. It has no intent filter, so the service's own after-fetch broadcast does not
 * reach it.
 */
public class WebsisBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Other actions are ignored, and checking for null first keeps an intent without an action
		// from throwing.
		if (action != null && action.equals(WebsisService.ACTION_FETCH_ACADEMICS)) {
			Profile profile = FileUtility.loadProfile(context);
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			String registrationNumber;
			String birthDate;

			// The profile saved on disk takes precedence; only without it do the preference values
			// fill in, and those are null if nothing was ever stored.
			if (profile != null) {
				registrationNumber = profile.getData().getRegistrationNumber();
				birthDate = profile.getData().getBirthDate();
			}
			else {
				registrationNumber = sharedPreferences.getString(context.getString(R.string.key_registration_number), null);
				birthDate = sharedPreferences.getString(context.getString(R.string.key_birth_date), null);
			}

			Intent serviceIntent = new Intent(context, WebsisService.class);
			serviceIntent.setAction(WebsisService.ACTION_FETCH_ACADEMICS);
			serviceIntent.putExtra(WebsisService.EXTRA_PARAM_REGISTRATION_NUMBER, registrationNumber);
			serviceIntent.putExtra(WebsisService.EXTRA_PARAM_BIRTH_DATE, birthDate);
			// The extras may be null; WebsisService makes its own checks on credentials and login
			// before fetching.
			context.startService(serviceIntent);
		}
	}
}
