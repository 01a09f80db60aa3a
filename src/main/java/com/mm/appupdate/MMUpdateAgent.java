/*
 * Drives the whole update flow from static state. update() checks the saved check date and the
 * network, then starts MMUpdate on a new thread, whose result comes back through mHandler. With
 * auto popup on, a found update shows a confirm popup; its update-now button opens a progress
 * popup and starts MMDownloadManager. With auto popup off, results go only to the
 * MMUpdateListener. Download callbacks update the progress popup, report the outcome and reset the
 * settings, so settings must be made before update(). update() must also run before any dialog or
 * download, since it sets the context, preferences and download manager that the rest relies on.
 */
package com.mm.appupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mm.appupdate.download.MMDownloadListener;
import com.mm.appupdate.download.MMDownloadManager;
import com.mm.appupdate.download.MMDownloadService;
import com.mm.common.utils.log.MyLogger;
import com.mm.common.utils.network.NetWork;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MMUpdateAgent {
	private static String TAG = "MMUpdateAgent";
	private static Class CLAZZ = MMUpdateAgent.class;

	/**
	 * Set on each update() call and used by every dialog and preference helper afterwards; the
	 * class holds only one context at a time.
	 */
	private static Context mContext;
	/**
	 * Holds only the download progress popup; the confirm popup is kept as a local in
	 * showUpdateAlertDialog.
	 */
	private static PopupWindow mPopup;

	private static boolean UPDATE_ONLY_WIFI = false;
	private static boolean UPDATE_AUTO_POPUP = true;
	/**
	 * Minimum number of days between checks while the remind-later flag is set; setUpdateFreq
	 * keeps it at 1 or more.
	 */
	private static long UPDATE_FREQ = 1;
	private static long mDownloadId;
	/**
	 * Created in update() before the check thread starts and cleared to null when a download ends,
	 * so each download needs a fresh update() call first.
	 */
	private static MMDownloadManager mDonwloadManager;
	private static MMUpdateListener mUpdateListener;
	private static MMDownloadListener mDownloadListener;

	/**
	 * Found in showDownloadDialog; these must exist before any progress or failure callback writes
	 * to them.
	 */
	private static ProgressBar mProgressBar;
	private static TextView mProgressTxt;
	private static SharedPreferences mPreference;
	private static SharedPreferences.Editor mEditor;

	/**
	 * Deal with the response data with update information
	 */
	private static Handler mHandler = new Handler() {
		// A no-argument Handler binds to the looper of the thread that first loads this class, so
		// that thread must be able to show popups. The codes match MMUpdate: 1 with a response
		// goes on to processing, 1 with a null obj is dropped, and 2 is a failed check.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (msg.obj != null) {
					dealwithUpdateResponseData((MMUpdateResponse) msg.obj);
				}
				break;
			case 2:
				dealwithUpdateTimeOut();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Listener of the downloader
	 */
	static MMDownloadListener downloadListener = new MMDownloadListener() {

		@Override
		public void onDownloadStart(long downloadid) {
			// Stored so the current download is known; listener status 4 tells the app a download
			// has begun.
			mDownloadId = downloadid;
			if (mUpdateListener != null) {
				mUpdateListener.onUpdateReturned(4, null);
			}
			MyLogger.debug(TAG, CLAZZ,
					"The onDownloadStart downloadid =" + downloadid);
		}

		@Override
		public void onDownloadEnd(long downloadid, int downloadStatus) {
			// The service binding is released first, whatever the status, so it is never left
			// bound after an end callback.
			mDonwloadManager.unboundService();
			MyLogger.debug(TAG, CLAZZ,
					"The downloadStatus =" + downloadStatus);

			// An id of -1 takes the failure path, which reports result 2 and closes the progress
			// popup.
			if (downloadid == -1) {
				handleDownloadFailed();
			}

			else if (downloadStatus == MMDownloadService.DOWNLOAD_STATUS_SUCCESS) {
				// Result 1 means success; the popup is closed here as well in case progress never
				// reached 100.
				if (mUpdateListener != null) {
					mUpdateListener.onDownloadEnd(1);
				}
				if (mPopup != null && mPopup.isShowing()) {
					mPopup.dismiss();
				}
			} else if (downloadStatus == MMDownloadService.DOWNLOAD_STATUS_CANCELED
					|| downloadStatus == MMDownloadService.DOWNLOAD_STATUS_FAIL
					|| downloadStatus == MMDownloadService.DOWNLOAD_STATUS_PAUSED
					|| downloadStatus == MMDownloadService.DOWNLOAD_STATUS_WAITING_TO_RETRY
					|| downloadStatus == MMDownloadService.DOWNLOAD_STATUS_WAITING_FOR_NETWORK) {
				// Paused, waiting to retry and waiting for network are treated the same as
				// canceled or failed: result 2 and the popup closed. Any other status reports
				// nothing but still resets below.
				if (mUpdateListener != null) {
					mUpdateListener.onDownloadEnd(2);
				}
				if (mPopup != null && mPopup.isShowing()) {
					mPopup.dismiss();
				}
			}
			// Every end, success or not, restores the wifi-only and auto-popup defaults and drops
			// the manager, so settings must be made again before the next update().
			reset();
			mDownloadId = 0;
			mDonwloadManager = null;
		}

		@Override
		public void onDownloadProgress(long downloadid, int downloadStatus,
				int progress) {
			// Uses the same -1 failure test as the end callback, so one failed download can report
			// result 2 from both callbacks.
			if (downloadid == -1) {
				handleDownloadFailed();
			} else {
				showDownloadProgress(progress);
			}
		}

	};

	/**
	 * Check the update server for a new version of the app
	 */
	public static void update(Context context) {
		// 0. Initialization
		mContext = context;

		try {
			// 0.1.Input Param Check
			if (mContext == null) {
				Log.i(TAG, "Context is null, Please intput the correct param.");
				return;
			}

			// Opened here because isUpdateFrequencyCustom reads mPreference directly and would
			// fail on a null field.
			mPreference = mContext.getSharedPreferences("mm_update_time",
					Context.MODE_PRIVATE);
			mEditor = mPreference.edit();
			MyLogger.debug(TAG, CLAZZ,"isUpdateFrequencyCustom() + " + isUpdateFrequencyCustom());
			MyLogger.debug(TAG, CLAZZ,"isUpdated() + " + isUpdated());
			// 1. If update frequency is custom 
			if (UPDATE_AUTO_POPUP && isUpdateFrequencyCustom()
					&& isUpdated()) {
				// The check is skipped only when auto popup is on, the user ticked remind-later,
				// and the saved date is fewer than UPDATE_FREQ days back. For example, with
				// UPDATE_FREQ 3, a difference of 2 skips the check and 3 runs it. With auto popup
				// off, the server is always asked.
				MyLogger.debug(TAG, CLAZZ,"Updated.Update freq is :" + UPDATE_FREQ);
			} else {
				// 2.Network check
				MyLogger.debug(TAG, CLAZZ,"Current Active network type is :"
						+ NetWork.getNetworkTypeName(context));

				// Only the type name "mobile" blocks the check; any other name lets it go on.
				// Status 2 tells the listener the check was held back for wifi.
				if (UPDATE_ONLY_WIFI
						&& "mobile".equals(NetWork.getNetworkTypeName(context))) {
					if (mUpdateListener != null) {
						mUpdateListener.onUpdateReturned(2, null);
					}
					MyLogger.debug(TAG, CLAZZ,
							"Current set is update only wifi, but wifi is not available now!"
									+ NetWork.getNetworkTypeName(context));
					return;
				}

				// Made before the thread starts so it is ready when the user later taps the update
				// button.
				mDonwloadManager = new MMDownloadManager(mContext);
				// 3.New thread and request the update url
				Thread thread = new Thread(new MMUpdate(mContext, mHandler));
				// The network call runs off the calling thread; its result comes back on
				// mHandler's thread.
				thread.start();
			}
		} catch (Exception ex) {
			Log.i(TAG, "Update new Version Error!" + ex.getMessage());
			ex.printStackTrace();
		}
	}

	public static boolean isUpdateOnlyWifi() {
		return UPDATE_ONLY_WIFI;
	}

	/**
	 * Inform SDK that it should only connect wifi to do the download
	 */
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		UPDATE_ONLY_WIFI = onlyWifi;
	}

	/**
	 * Inform sdk if show the update dialog automatically
	 */
	public static void setUpdateAutoPopup(boolean autoPopup) {

		UPDATE_AUTO_POPUP = autoPopup;
	}

	/**
	 * Set the listener that receives the update and download results
	 */
	public static void setUpdateListener(MMUpdateListener listener) {
		mUpdateListener = listener;
	}

	/**
	 * Set update SDK frequency. (day) The interval time SDK make
	 * the update action to detect whether there is a new version available
	 * 
	 * @param freq
	 */
	public static void setUpdateFreq(long freq) {
		// Values below 1 become 1, so 0 or -5 both give one day.
		if (freq < 1)
			UPDATE_FREQ = 1;
		else
			UPDATE_FREQ = freq;
	}

	/**
	 * Show the update dialog
	 * 
	 * @param response
	 */
	public static void showUpdateAlertDialog(final MMUpdateResponse response) {
		// A null response shows nothing.
		if (response != null)
			try {
				DisplayMetrics dm = mContext.getResources()
						.getDisplayMetrics();
				int screenWidth = dm.widthPixels;
				int screenHeight = dm.heightPixels;
				// The width is the screen width minus a seventh of it, with integer division: 1080
				// px gives 1080 - 154 = 926. The height is 260 dp, which is 520 px at density 2.
				int width = screenWidth - screenWidth / 7;
				int height = (int) (260 * dm.density);
				LayoutInflater mInflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View updateView = mInflater
						.inflate(MMResourcesUtils
								.getIdentifierForLayoutType(mContext,
										"download_alert"), null);
				updateView.setBackgroundResource(MMResourcesUtils
						.getIdentifierForDrawableType(mContext,
								"rounded_corner_pop"));
				// 1.Bind resource
				ImageView appIcon = (ImageView) updateView
						.findViewById(MMResourcesUtils.getIdentifierForIdType(
								mContext, "update_alert_icon"));
				TextView desc = (TextView) updateView
						.findViewById(MMResourcesUtils.getIdentifierForIdType(
								mContext, "update_desc"));
				Button updateNow = (Button) updateView
						.findViewById(MMResourcesUtils.getIdentifierForIdType(
								mContext, "update_now"));
				Button updateLater = (Button) updateView
						.findViewById(MMResourcesUtils.getIdentifierForIdType(
								mContext, "update_later"));
				final CheckBox checkBox = (CheckBox) updateView
						.findViewById(MMResourcesUtils.getIdentifierForIdType(
								mContext, "update_popup_later"));
				// Ticking the box stores the remind-later flag with today's date, which update()
				// later compares against UPDATE_FREQ. Unticking clears the flag but still rewrites
				// the date.
				if (checkBox != null) {
					checkBox.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (checkBox.isChecked()) {
								setUpdateFrequencyCustom(true);
							} else {
								setUpdateFrequencyCustom(false);
							}

						}
					});
				}
				// 2.Set content
				appIcon.setImageDrawable(UpdateUtil.getAppIcon(mContext));
				desc.setText(response.updateDesc);

				// 3.Show the update dialog
				final PopupWindow updatePopup = new PopupWindow(mContext);
				updatePopup.setBackgroundDrawable(mContext.getResources()
						.getDrawable(
								MMResourcesUtils
										.getIdentifierForDrawableType(mContext,
												"rounded_corner_pop")));
				updatePopup.setWidth(width);
				updatePopup.setHeight(height);
				updatePopup.setContentView(updateView);
				// The popup is not focusable and is not dismissed by outside touches; the two
				// buttons below close it.
				updatePopup.setFocusable(false);
				updatePopup.setOutsideTouchable(false);
				updatePopup.setTouchable(true);
				updatePopup.showAtLocation(updateView, // parent view
						Gravity.CENTER, 0,// x
						0// y
				);

				// 4. Button.
				updateNow.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (updatePopup != null && updatePopup.isShowing()) {
							updatePopup.dismiss();
						}
						// The confirm popup closes before downloadUpdate opens the progress popup.
						downloadUpdate(response);
					}
				});
				updateLater.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (updatePopup != null && updatePopup.isShowing()) {
							updatePopup.dismiss();
						}
						// Choosing later still restores the wifi-only and auto-popup defaults.
						reset();
					}
				});
				// 5. Reset update frequency configure if needed
				if (isUpdateFrequencyCustom()) {
					// Each shown dialog clears the remind-later flag and stamps today's date, so
					// the skip in update() holds only if the box is ticked again in this dialog.
					setUpdateFrequencyCustom(false);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Read the custom update frequency flag from the local preferences
	 * 
	 * @return boolean
	 */
	private static boolean isUpdateFrequencyCustom() {
		// Reads mPreference directly, so update() or isUpdated() must have opened it first.
		return mPreference.getBoolean("update_freq_custom", false);
	}

	/**
	 * Set app update with frequency custom configure
	 */
	private static void setUpdateFrequencyCustom(boolean custom) {
		// The date is stored without a time, so isUpdated counts whole calendar days.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		mEditor.putString("updateTime",
				format.format(Calendar.getInstance().getTime()));
		mEditor.putBoolean("update_freq_custom", custom);
		// commit writes synchronously, so the flag and date are stored before the next isUpdated
		// reads them.
		mEditor.commit();
	}

	/**
	 * Deal with the response data with update information
	 * 
	 * @param response
	 */
	private static void dealwithUpdateResponseData(
			MMUpdateResponse response) {
		// 0.Auto popup the update dialog or just inform the response data
		if (UPDATE_AUTO_POPUP) {
			// With auto popup on, a response without an update is silent, and so is a failed
			// check.
			if (response != null && response.hasUpdate) {
				showUpdateAlertDialog(response);
			}
		} else {
			// 0. Return the update response data to application
			if (response != null && response.hasUpdate) {
				if (mUpdateListener != null) {
					// Status 0 hands the response to the app, which can pass it to the public
					// showUpdateAlertDialog. Status 1 means no update or a statusCode other than
					// "0".
					mUpdateListener.onUpdateReturned(0, response);
				}
			} else {
				if (mUpdateListener != null) {
					mUpdateListener.onUpdateReturned(1, null);
				}
			}
		}
	}

	/**
	 * Deal with the time out of update
	 * 
	 */
	private static void dealwithUpdateTimeOut() {
		// Status 3 goes out only when auto popup is off.
		if (!UPDATE_AUTO_POPUP) {
			if (mUpdateListener != null) {
				mUpdateListener.onUpdateReturned(3, null);
			}
		}
	}

	/**
	 * Start to download the update
	 * 
	 * @param response
	 */
	private static void downloadUpdate(MMUpdateResponse response) {
		// The progress popup must exist before the download starts, since progress callbacks write
		// to its widgets.
		showDownloadDialog();
		if (response != null) {
			// The file is saved under UpdateUtil's download folder as the package name plus
			// ".apk"; the app name is passed as well.
			mDonwloadManager.startDownload(
					UpdateUtil.getDownloadUrl(response.apkUrl, mContext),
					UpdateUtil.getDownLoadDir(),
					response.packageName + ".apk", response.appName,
					downloadListener);
		}
	}

	/**
	 * It should pop up a dialog with progress bar, app icon...
	 */
	private static void showDownloadDialog() {
		try {
			// 0.Init widght and height
			DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;
			int width = screenWidth - screenWidth / 7;
			// Uses the same width rule as the confirm popup; the height is 150 dp, which is 300 px
			// at density 2.
			int height = (int) (150 * dm.density);

			// 1.Inflate the view
			LayoutInflater mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View downLoadView = mInflater.inflate(
					MMResourcesUtils.getIdentifierForLayoutType(mContext,
							"download"), null);
			downLoadView.setBackgroundResource(MMResourcesUtils
					.getIdentifierForDrawableType(mContext,
							"rounded_corner_pop"));
			// 2.Bind resource and make result
			mProgressBar = (ProgressBar) downLoadView
					.findViewById(MMResourcesUtils.getIdentifierForIdType(
							mContext, "update_download_progress_bar"));
			ImageView appIcon = (ImageView) downLoadView
					.findViewById(MMResourcesUtils.getIdentifierForIdType(
							mContext, "update_download_icon"));
			TextView title = (TextView) downLoadView
					.findViewById(MMResourcesUtils.getIdentifierForIdType(
							mContext, "update_download_title"));
			mProgressTxt = (TextView) downLoadView
					.findViewById(MMResourcesUtils.getIdentifierForIdType(
							mContext, "update_download_progress"));

			// 3. Bind result
			appIcon.setImageDrawable(UpdateUtil.getAppIcon(mContext));
			// The title is the app name followed directly by the downloading string, with no space
			// added.
			title.setText(UpdateUtil.getAppName(mContext)
					+ mContext.getResources().getString(
							MMResourcesUtils.getIdentifierForStringType(
									mContext, "update_downloading")));

			// 4.Show the download dialog
			mPopup = new PopupWindow(mContext);
			mPopup.setBackgroundDrawable(mContext.getResources().getDrawable(
					MMResourcesUtils.getIdentifierForDrawableType(mContext,
							"rounded_corner_pop")));
			mPopup.setWidth(width);
			mPopup.setHeight(height);
			mPopup.setContentView(downLoadView);
			mPopup.setFocusable(false);
			mPopup.setOutsideTouchable(false);
			mPopup.setTouchable(true);
			mPopup.showAtLocation(downLoadView, // parent view
					Gravity.CENTER, 0,// x
					0// y
			);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void showDownloadProgress(int progress) {
		mProgressBar.setProgress(progress);
		mProgressTxt.setText(mContext.getResources().getString(
				MMResourcesUtils.getIdentifierForStringType(mContext,
						"update_download_progress"))
				+ " " + progress + "%");

		// At 100 the progress popup closes; onDownloadEnd may then find it already gone, which its
		// isShowing check allows for.
		if (progress == 100) {
			mPopup.dismiss();
		}
		MyLogger.debug(TAG, CLAZZ,"The download process :" + progress);
	}

	private static void handleDownloadFailed() {
		// downloadListener is a static field set at class load, so only the app listener decides
		// whether result 2 is sent.
		if (downloadListener != null && mUpdateListener != null) {
			mUpdateListener.onDownloadEnd(2);
		}
		// The failed text is set and then the popup closes at once.
		mProgressTxt.setText(mContext.getResources().getString(
				MMResourcesUtils.getIdentifierForStringType(mContext,
						"update_download_failed")));
		mPopup.dismiss();
		MyLogger.debug(TAG, CLAZZ,"Download failed ");
	}

	private static boolean isUpdated() {
		boolean isUpdated = false;
		// Reopens the preferences itself, so it can run before update() reaches that step.
		mPreference = mContext.getSharedPreferences("mm_update_time",
				Context.MODE_PRIVATE);
		mEditor = mPreference.edit();
		String updateTime = mPreference.getString("updateTime", "");
		SimpleDateFormat af = new SimpleDateFormat("yyyy-MM-dd");
		if (!TextUtils.isEmpty(updateTime)) {
			try {

				// Today is formatted and parsed back to drop the time of day, so it compares
				// evenly with the stored date.
				Date now = af.parse(af.format(Calendar.getInstance().getTime()));
				Date lastUpdateTime = af.parse(updateTime);

				Long dateDiff = UpdateUtil.DateDiff(now, lastUpdateTime);
				// A null difference or a parse error leaves the check allowed.
				if (dateDiff != null && dateDiff < UPDATE_FREQ) {
					isUpdated = true;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		MyLogger.debug(TAG, CLAZZ,"Last update time is :" + updateTime);
		MyLogger.debug(TAG, CLAZZ,"Now  is :"
				+ af.format(Calendar.getInstance().getTime()));
		return isUpdated;
	}

	public static void hideDownloadDialog() {
		if (mPopup != null && mPopup.isShowing()) {
			mPopup.dismiss();
		}
	}

	/**
	 * Reset configure
	 */
	private static void reset() {
		// Restores defaults only; UPDATE_FREQ and the listener stay as set.
		UPDATE_ONLY_WIFI = false;
		UPDATE_AUTO_POPUP = true;
	}

}
