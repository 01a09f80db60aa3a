package com.mm.common.appserver;

import android.content.Context;

public class MmAppServer {

	/**
	 * The update server's base URL, from the string resource config_mas_server.
	 */
	public static String getMasServer(Context context) {
		return context.getString(context.getResources().getIdentifier("config_mas_server", "string",
				context.getPackageName()));
	}
}
