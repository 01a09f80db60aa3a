/*
 * A bound service that queues an APK download with the system DownloadManager and reports its
 * progress to a Handler supplied by the caller. DownloadBinder.startDownload stores that Handler
 * and starts a DownLoadTask thread. That thread enqueues the request through executeDownload,
 * sends a START message, and registers a DownloadsChangeObserver for the new id. Each change in
 * the downloads provider makes the observer read that id's row and send the raw status in arg1 and
 * the percent in arg2, with the id in what. All messages go through sendToHandler, and onUnbind
 * unregisters the observer and drops the Handler. MMDownloadManager is the client that binds here
 * and interprets arg1.
 */
package com.mm.appupdate.download;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.mm.appupdate.MMUpdateAgent;
import com.mm.common.utils.log.MyLogger;

import java.io.File;

public class MMDownloadService extends Service
{

	private static final String TAG = "DownloadService";
	private static final Class CLAZZ = MMDownloadService.class;

	/**
	 * Set in onCreate, so it exists before any binder call; used only by executeDownload.
	 */
	private DownloadManager mDownloadManager;
	private DownLoadTask mDownloadTask;
	private Context mContext;
	/**
	 * Written by startDownload on the caller's thread and read from the worker and observer
	 * threads through sendToHandler.
	 */
	private Handler mHandler;

	/**
	 * run unregisters any previous observer before adding a new one, so only the latest download
	 * is watched.
	 */
	DownloadsChangeObserver mDownloadObserver;

	/**
	 * Observed with notifyForDescendants true, so a change to any download row triggers onChange,
	 * which then filters by its own id.
	 */
	static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");
	static final String _ID = "_id";

	static final String COLUMN_CONTROL = "control";
	static final String COLUMN_STATUS = "status";
	static final String COLUMN_TOTAL_BYTES = "total_bytes";
	static final String COLUMN_CURRENT_BYTES = "current_bytes";

	/**
	 * Negative codes come from this service or MMDownloadManager itself. The positive ones are
	 * compared against the provider status value that onChange forwards unchanged in arg1. START
	 * is sent only by run, after a successful enqueue.
	 */
	public static final int DOWNLOAD_STATUS_FAIL = -100;
	public static final int DOWNLOAD_STATUS_UNKNOW = -101;
	public static final int DOWNLOAD_STATUS_INVALID_PARAMETER = -102;
	public static final int STATUS_SD_UNMOUNTED = -103;

	public static final int DOWNLOAD_STATUS_PAUSED = 193;
	public static final int DOWNLOAD_STATUS_PENDING = 190;
	public static final int DOWNLOAD_STATUS_RUNNING = 192;
	public static final int DOWNLOAD_STATUS_SUCCESS = 200;
	public static final int DOWNLOAD_STATUS_START = 100;
	public static final int DOWNLOAD_STATUS_WAITING_TO_RETRY = 194;
	public static final int DOWNLOAD_STATUS_WAITING_FOR_NETWORK = 195;
	public static final int DOWNLOAD_STATUS_CANCELED = 490;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new binder, but they all share this service's fields, so the last
		// startDownload call decides where messages go.
		return new DownloadBinder();
	}

	class DownLoadTask extends Thread
	{
		private Context mContext;
		private String mDownloadUrl;
		private String mSdDownloadDir;
		private String mApkName;
		private String mAppName;

		public DownLoadTask(Context context, String url, String sdDownloadDir, String apkName,
				String appName)
		{
			mContext = context;
			mDownloadUrl = url;
			mSdDownloadDir = sdDownloadDir;
			mApkName = apkName;
			mAppName = appName;
		}

		@Override
		public void run()
		{
			MyLogger.debug(TAG, CLAZZ, "start download task thread......");
			long downloadid = executeDownload(mDownloadUrl, mSdDownloadDir, mApkName, mAppName);

			
			// executeDownload returns -1 when setup fails, so any positive id means the request
			// was queued.
			if (downloadid > 0)
			{
				Message msg = new Message();
				// Message.what is an int, so the long id keeps only its low 32 bits;
				// MMDownloadManager widens it back to compare with the broadcast id.
				msg.what = Long.valueOf(downloadid).intValue();
				msg.arg1 = DOWNLOAD_STATUS_START;
				msg.arg2 = 0;
				sendToHandler(msg);

				if (mDownloadObserver != null)
					mContext.getContentResolver().unregisterContentObserver(mDownloadObserver);
				// Registered after the START message is sent, so the client learns the id before
				// any progress for it arrives.
				mDownloadObserver = new DownloadsChangeObserver(mContext, downloadid);
				mContext.getContentResolver().registerContentObserver(CONTENT_URI, true, mDownloadObserver);
			}
			else
			{
				Message msg = new Message();
				msg.what = -1;
				msg.arg1 = DOWNLOAD_STATUS_FAIL;
				msg.arg2 = 0;
				sendToHandler(msg);
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

		mContext = this;
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * When the service is unbound, the download observer need to be remove
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{

		// The Handler is cleared only when an observer exists; a bind that never started a
		// download leaves it as it was.
		if (mDownloadObserver != null)
		{
			getContentResolver().unregisterContentObserver(mDownloadObserver);
			mDownloadObserver = null;
			mHandler = null;
		}
		return super.onUnbind(intent);
	}

	/**
	 * The handler is read once, because onUnbind may clear it while a worker or observer thread is
	 * still reporting; such a report is dropped.
	 */
	private void sendToHandler(Message msg)
	{
		Handler handler = mHandler;
		if (handler != null)
			handler.sendMessage(msg);
	}

	public class DownloadBinder extends Binder
	{
		public void startDownload(String url, String sdDownloadDir, String apkName, String appName, Handler handler)
		{
			// Set before the thread starts, so every message from this task reaches this caller's
			// Handler.
			mHandler = handler;
			mDownloadTask = new DownLoadTask(mContext, url, sdDownloadDir, apkName, appName);
			mDownloadTask.start();
		}
	}

	/**
	 * use download job to start new download
	 * 
	 * @param url
	 *            the url to download
	 * @param sdDownloadDir
	 *            the download directory on the SD card
	 * @param apkName
	 *            the file name of the apk
	 * @param appName
	 *            the title of the download
	 * @return the download id, or -1 on failure
	 */
	private long executeDownload(String url, String sdDownloadDir, String apkName, String appName)
	{

		String mFilePath = "";
		try
		{
			File sddir = Environment.getExternalStorageDirectory();
			// sdDownloadDir is appended directly and must start and end with a slash, such as
			// "/Download/", so that apkName can be appended after it.
			mFilePath = sddir.getPath() + sdDownloadDir;
			
			if (TextUtils.isEmpty(mFilePath))
			{
				return -1;
			}
			else
			{
				String filePath = mFilePath + apkName;
				File dir = new File(filePath);
				// mkdirs on the full path also creates the parent directories; the delete that
				// follows then clears whatever sits at the path, so the enqueued file can be
				// written there.
				if (!dir.exists())
				{
					dir.mkdirs();
				}
				
				File file = new File(filePath);
				
				if (file.exists())
				{
					file.delete();
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return -1;
		}

		DownloadManager.Request dmReq = new DownloadManager.Request(Uri.parse(url));
		dmReq.setTitle(appName);

		// The same sdDownloadDir and apkName as above, resolved against the public external
		// storage root; the directory type is its name without the slashes, such as "Download".
		dmReq.setDestinationInExternalPublicDir(sdDownloadDir.replace("/", ""), apkName);

		// MMUpdateAgent decides whether mobile data may be used; roaming is refused either way.
		if (MMUpdateAgent.isUpdateOnlyWifi())
		{
			dmReq.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		}
		else
		{
			dmReq.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		}
		
		dmReq.setAllowedOverRoaming(false);
		dmReq.setVisibleInDownloadsUi(false);
		
		// Returns the provider's id for the new row; the worker thread passes it on in messages
		// and to the observer.
		return mDownloadManager.enqueue(dmReq);
	}

	private class DownloadsChangeObserver extends ContentObserver
	{

		private long mDownloadId;
		private Context mContext;

		public DownloadsChangeObserver(Context context, long downloadId)
		{
			// No Handler is given, so onChange runs on the thread that delivers the notification,
			// and results reach the main looper only through sendToHandler.
			super(null);
			this.mDownloadId = downloadId;
			this.mContext = context;
		}

		@Override
		public void onChange(boolean selfChange)
		{
			int status = -1;
			long totalSize = 0;
			long currentSize = 0;

			Cursor cursor = null;
			String[] projection = new String[]
			{ _ID, COLUMN_CONTROL, COLUMN_STATUS, COLUMN_TOTAL_BYTES, COLUMN_CURRENT_BYTES };

			// Builds the selection _id='<id>' so only this download's row is read.
			StringBuilder wherequery = new StringBuilder(_ID);
			wherequery.append("=");
			wherequery.append("'");
			wherequery.append(String.valueOf(mDownloadId));
			wherequery.append("'");

			cursor = getContentResolver().query(CONTENT_URI, projection, wherequery.toString(), null, null);

			if (cursor != null)
			{
				// If the row is gone, the reads below throw, and the catch reports
				// DOWNLOAD_STATUS_UNKNOW.
				cursor.moveToFirst();
				try
				{
					int statusIndex = cursor.getColumnIndex(COLUMN_STATUS);
					int sizeIndex = cursor.getColumnIndex(COLUMN_TOTAL_BYTES);
					int currenySizeIndex = cursor.getColumnIndex(COLUMN_CURRENT_BYTES);
					status = cursor.getInt(statusIndex);
					totalSize = cursor.getLong(sizeIndex);
					currentSize = cursor.getLong(currenySizeIndex);

					int percent = 0;
					// An unknown or zero total keeps the percent at 0. Otherwise it is 100 *
					// current / total in long arithmetic: 2,500,000 of 10,000,000 bytes gives 25.
					if (totalSize > 0)
					{
						percent = (int) (100 * currentSize / totalSize);
					}

					Message msg = new Message();
					msg.what = Long.valueOf(mDownloadId).intValue();
					msg.arg1 = status;
					msg.arg2 = percent;

					if (msg != null)
						sendToHandler(msg);

				}
				catch (Exception e)
				{
					e.printStackTrace();

					// DOWNLOAD_STATUS_UNKNOW (-101) has no case in MMDownloadManager's handler and
					// falls outside 400 to 599, so the listener receives no callback for it.
					Message msg = new Message();
					msg.what = Long.valueOf(mDownloadId).intValue();
					msg.arg1 = DOWNLOAD_STATUS_UNKNOW;
					msg.arg2 = 0;

					if (msg != null)
						sendToHandler(msg);
				}
			}

			if (cursor != null)
				cursor.close();
		}
	}
}
