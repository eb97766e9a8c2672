package com.priverix.pololink.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	/**
	 * True when the device has a connected network.
	 */
	public static boolean haveNetworkConnection(ConnectivityManager conn) {
		NetworkInfo networkInfo = conn.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
}
