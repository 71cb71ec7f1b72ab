/*
 * Stand-in for com.google.android.gms.common.ConnectionResult (Google Play Services). It is NOT
 * that library: it holds only the result code SplashActivity reads.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
