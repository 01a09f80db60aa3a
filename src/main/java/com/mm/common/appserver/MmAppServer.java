/*
 * Reads the update server's base URL from a string resource whose id is looked up by name at run
 * time.
 */
package com.mm.common.appserver;

import android.content.Context;

import com.mm.appupdate.MMResourcesUtils;

public class MmAppServer {

	/**
	 * The update server's base URL, from the string resource config_mas_server.
	 */
	public static String getMasServer(Context context) {
		return context.getString(MMResourcesUtils.getIdentifierForStringType(context, "config_mas_server"));
	}
}
