package com.garlevex.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkConnectivity {

	/**
	 * Whether the device has a connected network; any failure while asking counts as offline.
	 */
	public static boolean isConnected(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			// Null when there is no default network, which counts as offline.
			NetworkInfo nInfo = cm.getActiveNetworkInfo();
			return nInfo != null && nInfo.isConnected();
		} catch (Exception e) {
			// A missing ConnectivityManager, or any other failure, ends here.
			return false;
		}
	}
}
