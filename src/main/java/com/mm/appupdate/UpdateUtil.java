/*
 * Static helpers that collect this app's identity and build the update-check and download URLs
 * under the base address from MmAppServer.getMasServer. The identity values are the package,
 * version name and code, the CHANNEL_ID meta-data, the label, the icon, and the device id and akey
 * from AppStatManager. getDownloadUrl is the only method that combines the other getters, putting
 * their values into one query string. The package, version, channel and name getters check for a
 * null context and return an empty string or 0 instead of throwing; a failed package lookup gives
 * the same default. The file also checks SD card state, gives the download directory, and computes
 * a whole-day difference.
 */
package com.mm.appupdate;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.mm.common.appserver.MmAppServer;
import com.mm.common.utils.log.MyLogger;
import com.mm.stat.AppStatManager;

import java.util.Date;

public class UpdateUtil
{
	/**
	 * Used by android.util.Log calls; CLAZZ goes with TAG to MyLogger.debug.
	 */
	private static String TAG = "MMUpdateUtil";
	private static Class CLAZZ = UpdateUtil.class;
	
	private static final String UPDATE_URL = "/checkAppUpdate.do";
	private static final String DOWNLOAD_URL = "/downloadMMApp.do";
	/**
	 * Meta-data key read from the application's manifest entry by getChannelId.
	 */
	private static final String CHANNEL_ID = "CHANNEL_ID";

	public static String getPackageName(Context context)
	{
		String packageName = "";

		if (context != null)
		{
			packageName = context.getPackageName();
		}

		Log.i(TAG, " The packageName  is : " + packageName);
		return packageName;
	}

	// Get the App version name
	public static String getAppVerName(Context context)
	{
		String versionName = "";

		if (context != null)
		{
			try
			{
				versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
		}

		Log.i(TAG, " The versionName  is : " + versionName);
		return versionName;
	}

	// Get the App version code
	public static int getAppVerCode(Context context)
	{
		int versionCode = 0;

		if (context != null)
		{
			try
			{
				// Stays 0 when the context is null or the package lookup fails, so callers cannot
				// tell that case from a real code of 0.
				versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
		}

		Log.i(TAG, " The versionCode  is : " + versionCode);
		return versionCode;
	}

	// Get the Channel id from the application meta-data
	public static String getChannelId(Context context)
	{
		String channelId = "";

		if (context != null)
		{

			try
			{
				ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
						PackageManager.GET_META_DATA);
				if (appInfo.metaData != null)
				{
					// Bundle.getString returns null when the key is absent or not a string, so the
					// result can be null as well as empty.
					channelId = appInfo.metaData.getString(CHANNEL_ID);
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Log.e(TAG, "Get Channel failed : " + e.getMessage());
				e.printStackTrace();
			}
		}

		Log.i(TAG, " The channelId  is : " + channelId);
		return channelId;
	}

	// Get the app name
	public static String getAppName(Context context)
	{
		String appName = "";

		if (context != null)
		{
			try
			{
				// loadLabel returns a CharSequence; String.valueOf flattens it, and any exception
				// leaves the empty default.
				appName = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		return appName;
	}

	// Get the device id
	public static String getDeviceId(Context context)
	{
		// A new AppStatManager is built on each call, and the context is used without a null check
		// here, unlike the getters above.
		AppStatManager appStatManager = new AppStatManager(context);
		return appStatManager.getDeviceId(context.getPackageName());
	}

	// Get the akey
	public static String getAkey(Context context)
	{
		AppStatManager appStatManager = new AppStatManager(context);
		return appStatManager.getAkey(context.getPackageName());
	}

	// Get the app icon
	public static Drawable getAppIcon(Context context)
	{
		Drawable appIcon = null;

		try
		{
			appIcon = context.getPackageManager().getApplicationIcon(context.getPackageName());
		}
		catch (Exception ex)
		{
			MyLogger.debug(TAG, CLAZZ, "Get the app icon failed.");
			ex.printStackTrace();
		}

		return appIcon;
	}

	// Get the update url
	public static String getUpdateUrl(Context context)
	{
		return MmAppServer.getMasServer(context) + UPDATE_URL;
	}

	// Get the download URL
	public static String getDownloadUrl(String apkUrl, Context context)
	{

		String params = "";

		// The query string is added only for a non-empty apkUrl; otherwise the bare download
		// endpoint is returned. apkpath is the last parameter. The values are URL-encoded; apkpath
		// keeps its slashes.
		if (!TextUtils.isEmpty(apkUrl))
		{
			// Uri.encode with "/" allowed leaves path separators intact, so apkUrl "apps/a b.apk"
			// becomes apkpath=apps/a%20b.apk.
			params = "?" + "did=" + Uri.encode(getDeviceId(context)) + "&akey=" + Uri.encode(getAkey(context)) + "&pkg="
					+ Uri.encode(getPackageName(context)) + "&ver=" + Uri.encode(getAppVerName(context)) + "&channel="
					+ Uri.encode(getChannelId(context)) + "&apkpath=" + Uri.encode(apkUrl, "/");
		}

		MyLogger.debug(TAG, CLAZZ, "The download url is :" + MmAppServer.getMasServer(context)
				+ DOWNLOAD_URL + params);

		return MmAppServer.getMasServer(context) + DOWNLOAD_URL + params;

	}

	public static String getDownLoadDir()
	{
		// With Environment.DIRECTORY_DOWNLOADS this is "/Download/". MMDownloadManager appends it
		// to the storage root, and MMDownloadService strips its slashes to get the public
		// directory type.
		return "/" + Environment.DIRECTORY_DOWNLOADS + "/";
	}

	public static boolean checkSDCard()
	{
		// Only the exact MEDIA_MOUNTED state counts, so storage mounted read-only returns false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	// Number of whole days from date2 to date1
	public static Long DateDiff(Date date1, Date date2)
	{
		Long day = null;

		// Either date missing gives null rather than 0.
		if (null == date1 || null == date2)
		{
			return day;
		}

		try
		{
			// Integer division truncates toward zero: 36 hours gives 1, and -36 hours (date1
			// earlier) gives -1.
			day = ((date1.getTime() - date2.getTime()) / (24 * 60 * 60 * 1000));
		}
		catch (Exception e)
		{
			day = null;
		}

		return day;

	}	
	
}
