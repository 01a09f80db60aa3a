/*
 * Runs the version check on a worker thread. It posts the device id, app key, package, version
 * name and channel to the update URL, parses the reply into MMUpdateResponse, and reports the
 * result to the given Handler. Message what 1 carries a parsed response and what 2 marks a
 * failure. The Handler's own thread, not this one, then acts on the result.
 */
package com.mm.appupdate;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.mm.common.utils.http.HttpUtils;
import com.mm.common.utils.log.MyLogger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.message.BasicNameValuePair;

/**
 * When the program is start, call this method to get the app new version
 * information from Update Server
 * 
 * 
 */
public class MMUpdate implements Runnable {
	private static final String TAG = "MMUpdate";
	private static final Class CLAZZ = MMUpdate.class;
	private Context mContext;
	private Handler mHandler;

	public MMUpdate(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	/**
	 * Each path ends in one message to mHandler, so the caller is always told something. A null
	 * stream sends what 1 with a null obj, which the agent's handler passes over without any
	 * action.
	 */
	@Override
	public void run() {
		try {
			List<NameValuePair> postData = new ArrayList<NameValuePair>();
			postData.add(new BasicNameValuePair("did", UpdateUtil
					.getDeviceId(mContext)));
			postData.add(new BasicNameValuePair("akey", UpdateUtil
					.getAkey(mContext)));
			postData.add(new BasicNameValuePair("pkg", UpdateUtil
					.getPackageName(mContext)));
			postData.add(new BasicNameValuePair("ver", UpdateUtil
					.getAppVerName(mContext)));
			postData.add(new BasicNameValuePair("channel", UpdateUtil
					.getChannelId(mContext)));

			// This blocking call is made on the worker thread; any exception it raises falls to
			// the catch blocks below.
			InputStream inputStream = HttpUtils.post(
					UpdateUtil.getUpdateUrl(mContext), postData);
			if (inputStream == null) {
				MyLogger.debug(TAG, CLAZZ, "Get the new version info failed.");
				Message msg = new Message();
				msg.what = 1;
				msg.obj = null;
				mHandler.sendMessage(msg);
			} else {
				String upateResponseData = HttpUtils
						.streamToString(inputStream);
				MyLogger.debug(TAG, CLAZZ,
						"The new version info  is :" + upateResponseData);
				if (!TextUtils.isEmpty(upateResponseData)) {
					MMUpdateResponse response = new MMUpdateResponse(
							upateResponseData);
					Message msg = new Message();
					msg.what = 1;
					msg.obj = response;
					mHandler.sendMessage(msg);
				} else {
					// An empty answer ends the check as failed, like a network failure.
					mHandler.sendEmptyMessage(2);
				}
			}
		} catch (HttpHostConnectException e) {
			// A refused or unreachable host and any other exception are both reported as what 2,
			// so the listener sees only one kind of failure.
			e.printStackTrace();
			MyLogger.debug(TAG, CLAZZ, "Network is timeout!");
			Message msg = new Message();
			msg.what = 2;
			msg.obj = null;
			mHandler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
			MyLogger.debug(TAG, CLAZZ,
					"Network is timeout or not available!");
			Message msg = new Message();
			msg.what = 2;
			msg.obj = null;
			mHandler.sendMessage(msg);
		}
	}

}
