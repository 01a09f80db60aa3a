/*
 * Reads identifiers for statistics from the platform: the secure ANDROID_ID setting and a
 * meta-data entry in a package's manifest.
 */
package com.mm.stat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

public class AppStatManager {

	/**
	 * Used only for its content resolver and its package manager.
	 */
	private Context mContext;

	public AppStatManager(Context context) {
		mContext = context;
	}

	public String getDeviceId(String packageName) {
		return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The app key from the named package's meta-data AKEY; "" when it is not declared.
	 */
	public String getAkey(String packageName) {
		String akey = "";
		try {
			ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(packageName,
					PackageManager.GET_META_DATA);
			if (appInfo.metaData != null) {
				akey = appInfo.metaData.getString("AKEY");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return akey;
	}
}
