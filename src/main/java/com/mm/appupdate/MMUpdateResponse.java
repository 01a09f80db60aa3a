/*
 * Parses the update server's JSON reply into public fields; hasUpdate is true only when statusCode
 * is "0".
 */
package com.mm.appupdate;

import android.text.TextUtils;

import com.mm.common.utils.log.MyLogger;

import org.json.JSONObject;

public class MMUpdateResponse {
	// json response data
	public String statusCode = null;
	public String updateDesc = null;
	public String version = null;
	public boolean hasUpdate = false;
	public String apkUrl;
	public String size;
	public String appName;
	public String packageName;
	public String md5;

	public MMUpdateResponse(String responseData) {
		try {
			if (!TextUtils.isEmpty(responseData)) {
				JSONObject json = new JSONObject(responseData);
				// getString throws on a missing key, so the first absent key stops parsing. Later
				// fields stay null, and hasUpdate stays false because it is set last.
				this.statusCode = json.getString("statusCode");
				this.updateDesc = json.getString("desc");
				this.version = json.getString("ver");
				this.apkUrl = json.getString("url");
				this.size = json.getString("size");
				this.appName = json.getString("name");
				this.packageName = json.getString("pkg");
				MyLogger.debug("",null, "The apkurl is :"
						+ this.apkUrl);
				
				if (!TextUtils.isEmpty(statusCode) && "0".equals(statusCode)) {
					hasUpdate = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
