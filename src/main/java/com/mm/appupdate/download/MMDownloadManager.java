package com.mm.appupdate.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.mm.appupdate.UpdateUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * App wrapper of class {@link DownloadManager}
 */
public class MMDownloadManager
{
	private static final String TAG = "MMDownloadManager";
	private static final Class CLAZZ = MMDownloadManager.class;
	private DownloadServiceConnection mServiceConnection;

	private static MMDownloadManager instance;

	private MMDownloadService.DownloadBinder mBinder;

	private Context mContext;
	MMDownloadListener mMMDownloadListener;
	long mDownloadId;

	/**
	 * Binding is asynchronous. Until onServiceConnected sets mBinder, startDownload returns
	 * without any callback. Each instance keeps its own connection for unboundService to release.
	 */
	public MMDownloadManager(Context context)
	{
		mContext = context;

		Intent intent = new Intent("com.mm.DownloadService").setPackage(context.getPackageName());
		mServiceConnection = new DownloadServiceConnection();
		mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/*
	 * Binder service connection
	 */
	class DownloadServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mBinder = (MMDownloadService.DownloadBinder) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			mBinder = null;
		}
	}

	/**
	 * Start download task thread and wait for the download progress
	 * 
	 * @param downloadApkUrl
	 *            the url of the apk
	 * @param sdFileName
	 *            the download directory on the SD card
	 * @param apkName
	 *            the file name of the apk
	 * @param appName
	 *            the title of the download
	 * @param downloadListener
	 *            the listener of the download progress
	 */
	public void startDownload(String downloadApkUrl, String sdFileName, String apkName, String appName,
			MMDownloadListener downloadListener)
	{

		// The storage check comes first, so the caller gets STATUS_SD_UNMOUNTED even before the
		// service is bound.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			if (downloadListener != null)
				downloadListener.onDownloadEnd(-1, MMDownloadService.STATUS_SD_UNMOUNTED);
			return;
		}

		if (mBinder != null)
		{
			// All four strings and the listener are required. With a null listener the call ends
			// with no callback at all.
			if (TextUtils.isEmpty(downloadApkUrl) || TextUtils.isEmpty(sdFileName) || TextUtils.isEmpty(apkName)
					|| TextUtils.isEmpty(appName) || downloadListener == null)
			{
				if (downloadListener != null)
					downloadListener.onDownloadEnd(-1, MMDownloadService.DOWNLOAD_STATUS_INVALID_PARAMETER);
				return;
			}
			mMMDownloadListener = downloadListener;
			mBinder.startDownload(downloadApkUrl, sdFileName, apkName, appName, downloadHandler);
		}
	}

	/**
	 * The download process on main thread
	 */
	private Handler downloadHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg != null)
			{
				// Service messages carry the download id in what, the status in arg1 and the
				// percent in arg2.
				switch (msg.arg1)
				{
				case MMDownloadService.DOWNLOAD_STATUS_PAUSED:
				case MMDownloadService.DOWNLOAD_STATUS_WAITING_TO_RETRY:
				case MMDownloadService.DOWNLOAD_STATUS_WAITING_FOR_NETWORK:
				case MMDownloadService.DOWNLOAD_STATUS_CANCELED:
					
					if (mMMDownloadListener != null)
					{
						mMMDownloadListener.onDownloadEnd(msg.what, msg.arg1);
					}
					break;

				case MMDownloadService.DOWNLOAD_STATUS_FAIL:
					
					if (mMMDownloadListener != null)
					{
						mMMDownloadListener.onDownloadEnd(msg.what, msg.arg1);
					}
					break;

				case MMDownloadService.DOWNLOAD_STATUS_RUNNING:
					
					if (mMMDownloadListener != null)
					{
						mMMDownloadListener.onDownloadProgress(msg.what, msg.arg1, msg.arg2);
					}
					break;

				// The completion receiver is registered only once the service reports an enqueued
				// id. That id arrives narrowed to int.
				case MMDownloadService.DOWNLOAD_STATUS_START:
				
					if (mMMDownloadListener != null)
					{
						if (mReceiver != null)
						{
							// register download status change received
							IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
							mContext.registerReceiver(mReceiver, intentFilter);
						}
						mDownloadId = msg.what;
						mMMDownloadListener.onDownloadStart(msg.what);
					}
				default:
					// Any other provider error status, 400 to 599 (such as an HTTP or file error), ends
					// the download as failed.
					if (msg.arg1 >= 400 && msg.arg1 < 600 && mMMDownloadListener != null)
					{
						mMMDownloadListener.onDownloadEnd(msg.what, MMDownloadService.DOWNLOAD_STATUS_FAIL);
					}
					break;
				}
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Implement broadcast when the reicever received the download apk complete
	 * info
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			long doneDownloadId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
			try
			{
				// Broadcasts for other downloads are ignored. The broadcast also comes for a failed
				// download, so the download's status decides between success, after which the
				// installer opens, and failure. On a match the listener and id are cleared and the
				// receiver is unregistered, so the end is reported only once.
				if (doneDownloadId == mDownloadId)
				{
					Cursor cursor = ((DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE))
							.query(new DownloadManager.Query().setFilterById(doneDownloadId));
					boolean successful = cursor.moveToFirst() && cursor.getInt(
							cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
					cursor.close();
					if (mMMDownloadListener != null)
					{
						
							mMMDownloadListener.onDownloadEnd(mDownloadId, successful ? MMDownloadService.DOWNLOAD_STATUS_SUCCESS
									: MMDownloadService.DOWNLOAD_STATUS_FAIL);
							mMMDownloadListener = null;
							mDownloadId = 0;
						
					}
					mContext.unregisterReceiver(mReceiver);
					if (successful)
						openFile();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	};

	private String getLatestDownloadedFileName()
	{
		// Fixed as <external root>/Download/<package>.apk. The directory and apk name passed to
		// startDownload must produce this same path, or openFile finds nothing.
		return Environment.getExternalStorageDirectory().getPath() + UpdateUtil.getDownLoadDir() + mContext.getPackageName() + ".apk";
	}

	/**
	 * Open the download apk
	 */
	public void openFile()
	{
		File file = new File(getLatestDownloadedFileName());

		// The installer is launched only when the file exists and passes the signature check;
		// otherwise nothing happens.
		if (file != null && file.exists() && isSignedLikeInstalledApp(file))
		{
			Intent intent = new Intent();
			// Required when mContext is not an Activity, because startActivity would otherwise
			// throw.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			mContext.startActivity(intent);
		}
	}

	private boolean isSignedLikeInstalledApp(File file)
	{
		try
		{
			PackageManager pm = mContext.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
			// The archive must declare this app's own package name and carry at least one
			// signature.
			if (archive == null || !mContext.getPackageName().equals(archive.packageName)
					|| archive.signatures == null || archive.signatures.length == 0)
			{
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0)
			{
				return false;
			}
			// Set comparison ignores order, but the two signature sets must match exactly; extra
			// or missing signers fail.
			return new HashSet<Signature>(Arrays.asList(archive.signatures)).equals(
					new HashSet<Signature>(Arrays.asList(installed.signatures)));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * UnBound the service
	 */
	public void unboundService(){
		if (mServiceConnection != null)
			mContext.unbindService(mServiceConnection);
	}
}
