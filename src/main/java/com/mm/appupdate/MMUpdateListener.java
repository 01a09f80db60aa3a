/*
 * Callback for update results and download outcomes reported by MMUpdateAgent.
 */
package com.mm.appupdate;

/**
 * The update response listener
 * 
 *
 */
public interface MMUpdateListener {
	
	/**
	 * Status 0 means a new version and carries the response; 1 means none, 2 held for wifi, 3
	 * check failed, 4 download started. For every status but 0, response is null.
	 */
	public abstract void onUpdateReturned(int status,
			MMUpdateResponse response);
	
	/**
	 * 
	 * @param result 1. download successful  2. download failed
	 */
	public abstract void onDownloadEnd(int result);
}
