/*
 * Reports the kind of the active connection as a lower-case name that callers can compare with
 * fixed words such as "wifi".
 */
package com.mm.common.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWork {

	/**
	 * The active network's type name in lower case, such as "wifi" or "mobile"; "" when there is
	 * none or it has no name.
	 */
	public static String getNetworkTypeName(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network and a nameless network both give "", so callers never receive null.
		if (info == null || info.getTypeName() == null) {
			return "";
		}
		return info.getTypeName().toLowerCase();
	}
}
