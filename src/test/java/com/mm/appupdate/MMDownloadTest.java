/*
 * Tests the update download flow against MMDownloadService, from "Update now" to its end.
 * Robolectric plays the platform's part: DownloadManager's shadow records requests,
 * DownloadsProvider supplies the progress rows the service reads, and the service is bound by its
 * action. Each test drives the download by editing the provider row or sending a completion
 * broadcast for id 1. It then checks the dialog, the toasts and whether the back key is held. The
 * server from MMUpdateAgentTest announces version 1.1, so an update is always offered.
 */
package com.mm.appupdate;

import static com.mm.appupdate.MMUpdateAgentTest.latestPopup;
import static com.mm.appupdate.MMUpdateAgentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mm.appupdate.download.MMDownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MMDownloadTest {

    /**
     * Notifying on this URI is what makes the service read the progress row again.
     */
    private static final Uri DOWNLOADS = Uri.parse("content://downloads/my_downloads");

    private Application app;
    private Activity activity;
    private UpdateServer server;
    private DownloadManager downloadManager;
    /**
     * Created once in setUp and bound through the shadow, so tests can read its fields directly.
     */
    private MMDownloadService service;
    private Intent bind;

    /** Plays the download provider's part: one row with the status and bytes the test sets. */
    public static class DownloadsProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; tests set these values before
         * notifying.
         */
        static int status;
        static long current;
        static long total;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // MatrixCursor keeps only the values whose column names are in the projection, so the
            // service gets whichever of the four columns it asks for.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.newRow().add("_id", 1).add("status", status).add("total_bytes", total)
                    .add("current_bytes", current);
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The agent's settings are static and outlive a test, so each test resets them here.
        MMUpdateAgent.setUpdateOnlyWifi(false);
        MMUpdateAgent.setUpdateAutoPopup(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Binds by action within the app's package, and the shadow hands back the service's own
        // binder.
        bind = new Intent("com.mm.DownloadService").setPackage(app.getPackageName());
        service = Robolectric.buildService(MMDownloadService.class).create().get();
        IBinder binder = service.onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MMDownloadService.class), binder);
        // Registers the provider under the downloads authority.
        Robolectric.setupContentProvider(DownloadsProvider.class, "downloads");
        downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The host's first id is 0; Android's download ids start at 1.
        downloadManager.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/")));
        // Port 8090 and version 1.1, which is newer than the app's 1.0.
        server = MMUpdateAgentTest.startServer("1.1");
    }

    @After
    public void tearDown() {
        // Frees the port for the next test's server.
        server.stop();
    }

    private View popupView(PopupWindow popup, String id) {
        return popup.getContentView().findViewById(MMResourcesUtils.getIdentifierForIdType(app, id));
    }

    /** Opens the screen, runs its manual check and presses "Update now" in the popup it shows. */
    private PopupWindow updateNow() throws Exception {
        activity = MMUpdateAgentTest.launch();
        // The launch itself runs an automatic check. Its popup is kept so the manual check's popup
        // can be told apart from it.
        assertTrue(waitFor(() -> latestPopup() != null));
        PopupWindow automatic = latestPopup();
        activity.findViewById(R.id.update).performClick();
        assertTrue(waitFor(() -> latestPopup() != automatic));
        // Clears earlier toasts so later checks see only the download's toasts.
        ShadowToast.reset();
        popupView(latestPopup(), "update_now").performClick();
        return latestPopup();
    }

    /** Presses "Update now" and waits until the download has started. */
    private PopupWindow startDownload() throws Exception {
        PopupWindow dialog = updateNow();
        // Waits for up to about 3 s for the toast that marks the start.
        assertTrue(waitFor(() -> "downloading!".equals(ShadowToast.getTextOfLatestToast())));
        return dialog;
    }

    private boolean backHeld() {
        ShadowToast.reset();
        // A press while the download runs answers with this toast; any other toast, or none, gives
        // false.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return "downloading......!".equals(ShadowToast.getTextOfLatestToast());
    }

    private void providerRow(int status, long current, long total) {
        DownloadsProvider.status = status;
        DownloadsProvider.current = current;
        DownloadsProvider.total = total;
        // Values are set before notifying, so the next query reads the new row.
        app.getContentResolver().notifyChange(DOWNLOADS, null);
    }

    private void complete(int status) {
        // The request's status is set on the shadow first, because the outcome follows that status
        // when the broadcast arrives.
        shadowOf(shadowOf(downloadManager).getRequest(1)).setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File downloadedApk() {
        return new File(Environment.getExternalStorageDirectory(), "Download/com.miritec.miv5flashlight.apk");
    }

    @Test
    public void updateNowEnqueuesTheApkAndHoldsBack() throws Exception {
        // Wi-Fi-only is turned on here so the request's allowed network types can be checked.
        MMUpdateAgent.setUpdateOnlyWifi(true);
        startDownload();
        // Id 1, since setUp's dummy request took id 0.
        DownloadManager.Request request = shadowOf(downloadManager).getRequest(1);
        assertEquals("http://localhost:8090/downloadMMApp.do?did=null&akey=flashlight-akey"
                + "&pkg=com.miritec.miv5flashlight&ver=1.0&channel=official&apkpath=/flashlight.apk",
                shadowOf(request).getUri().toString());
        assertEquals("Flashlight", shadowOf(request).getTitle().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/com.miritec.miv5flashlight.apk"));
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(request).getAllowedNetworkTypes());
        // Back stays held after the enqueue, while no result has come yet.
        assertTrue(backHeld());
    }

    @Test
    public void progressReachesTheDialogAndClosesItAt100() throws Exception {
        PopupWindow dialog = startDownload();
        TextView title = (TextView) popupView(dialog, "update_download_title");
        assertEquals("Flashlight is downloading", title.getText().toString());
        // 350 of 700 bytes gives 50%.
        providerRow(MMDownloadService.DOWNLOAD_STATUS_RUNNING, 350, 700);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Downloaded 50%", ((TextView) popupView(dialog, "update_download_progress")).getText().toString());
        assertEquals(50, ((ProgressBar) popupView(dialog, "update_download_progress_bar")).getProgress());
        assertTrue(dialog.isShowing());
        // At 700 of 700 the progress is 100, and the dialog closes without any completion
        // broadcast.
        providerRow(MMDownloadService.DOWNLOAD_STATUS_RUNNING, 700, 700);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void completionEndsWithSuccessAndReleasesBack() throws Exception {
        startDownload();
        complete(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("download complete!", ShadowToast.getTextOfLatestToast());
        // After success, back no longer answers with the downloading toast.
        assertFalse(backHeld());
    }

    @Test
    public void failureStatusEndsWithFailure() throws Exception {
        startDownload();
        // A cancelled status from the provider ends the download without a broadcast.
        providerRow(MMDownloadService.DOWNLOAD_STATUS_CANCELED, 0, 700);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("download failed!", ShadowToast.getTextOfLatestToast());
        assertFalse(backHeld());
    }

    @Test
    public void failedCompletionEndsWithFailure() throws Exception {
        startDownload();
        complete(DownloadManager.STATUS_FAILED);
        assertEquals("download failed!", ShadowToast.getTextOfLatestToast());
        assertFalse(backHeld());
    }

    @Test
    public void httpErrorStatusEndsWithFailure() throws Exception {
        startDownload();
        // An HTTP status such as 404 in the status column also counts as failure.
        providerRow(404, 0, 700);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("download failed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unbindDuringAStatusReportDropsTheReport() throws Exception {
        updateNow();
        // The observer exists only once the download is under way, so the test waits for it.
        assertTrue(waitFor(() -> ReflectionHelpers.getField(service, "mDownloadObserver") != null));
        ContentObserver observer = ReflectionHelpers.getField(service, "mDownloadObserver");
        service.onUnbind(bind);
        // a report that was already under way on the observer's thread
        observer.onChange(false);
    }

    @Test
    public void storageNotMountedFailsOnceAndClosesTheDialog() throws Exception {
        // Storage is marked removed before the click, so no request gets made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        PopupWindow dialog = updateNow();
        // Exactly one toast: the failure is reported once.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("download failed!", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        // No request at id 1 shows that nothing was enqueued.
        assertNull(shadowOf(downloadManager).getRequest(1));
    }

    @Test
    public void apkOfAnotherPackageOpensNoInstaller() throws Exception {
        startDownload();
        downloadedApk().getParentFile().mkdirs();
        // The file has to exist under target before the test runs. It is copied over the download
        // path so completion finds an APK of another package.
        Files.copy(new File("target/other-package.apk").toPath(), downloadedApk().toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        complete(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("download complete!", ShadowToast.getTextOfLatestToast());
        // No started activity means no installer opened for the other package.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
