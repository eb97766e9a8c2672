/*
 * Stand-in for Google Play services' ConnectionResult, which is not served as a jar: only the
 * constant that PoloLink reads.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
