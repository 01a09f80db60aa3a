package com.mm.appupdate.download;

/**
 * Callbacks are delivered on the main thread through MMDownloadManager's handler. onDownloadEnd
 * can also be called directly from startDownload with id -1. Status values are either the download
 * provider's own codes or the negative codes defined in MMDownloadService.
 */
public interface MMDownloadListener {
	/**
	 * The function will be called when the download is started
	 * 
	 * @param downloadId
	 *            Don't care about it
	 */
	public void onDownloadStart(long downloadId);

	/**
	 * The function will be called when the download is finished
	 * 
	 * @param downloadId
	 *            the download id, or -1 if the download could not be started
	 * @param status
	 *            {@link MMDownloadService.DOWNLOAD_STATUS_SUCCESS} if the download is OK; else it may be :
	 *            {@link MMDownloadService.DOWNLOAD_STATUS_FAIL} <br/>
	 *            {@link MMDownloadService.DOWNLOAD_STATUS_PAUSED} <br/>
	 *            {@link MMDownloadService.DOWNLOAD_STATUS_WAITING_TO_RETRY} <br/>
	 *            {@link MMDownloadService.DOWNLOAD_STATUS_WAITING_FOR_NETWORK} <br/>
	 *            {@link MMDownloadService.DOWNLOAD_STATUS_CANCELED} <br/>
	 *            {@link MMDownloadService.DOWNLOAD_STATUS_INVALID_PARAMETER} <br/>
	 *            {@link MMDownloadService.STATUS_SD_UNMOUNTED} <br/>
	 */
	public void onDownloadEnd(long downloadId, int status);

	/**
	 * The function will be periodically called when the app is downloading.
	 * 
	 * @param downloadId
	 *            Don't care about it
	 * @param status
	 *            {@link MMDownloadService.DOWNLOAD_STATUS_RUNNING}
	 * @param percent
	 *            the percent of download
	 */

	void onDownloadProgress(long downloadId, int status, int percent);
}
