/*
 * Stand-in for com.google.android.gms.common.GoogleApiAvailability (Google Play Services), whose
 * real check needs the Play Services app signed by Google on the device. It is NOT that library:
 * it answers that the services are present, with only the members SplashActivity calls.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /**
     * Always SUCCESS in this stub, whatever the device holds, whereas Play Services checks the
     * installed services app and can return an error code.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No result is one the user can resolve here: the services are always present. */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /** No dialog: there is never an error to show one for. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }

    /** Nothing to do: the services are already present. */
    public void makeGooglePlayServicesAvailable(Activity activity) {
    }
}
