/*
 * Tests MMUpdateAgent's check against a local update server on port 8090, together with the
 * response parser, the day difference and the download URL helper. The static helpers startServer,
 * waitFor, latestPopup and launch are shared with MMDownloadTest. The app reports version 1.0, so
 * a server announcing 1.1 brings the popup and one announcing 1.0 does not.
 */
package com.mm.appupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.Callable;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MMUpdateAgentTest {

    private UpdateServer server;

    @Before
    public void setUp() {
        // Resets the static agent settings, since an earlier test may have changed them.
        MMUpdateAgent.setUpdateOnlyWifi(false);
        MMUpdateAgent.setUpdateAutoPopup(true);
        MMUpdateAgent.setUpdateListener(null);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    static UpdateServer startServer(String newestVersion) throws Exception {
        File apk = new File("target/flashlight.apk");
        // The file's content is not checked here; three bytes give the server something to serve.
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        // The arguments are the package, the newest version, the APK, the app name and the
        // description shown in the popup.
        UpdateServer server = new UpdateServer("com.miritec.miv5flashlight", newestVersion, apk, "Flashlight",
                "Brighter torch");
        server.start(8090);
        return server;
    }

    /**
     * Polls up to 300 times (about 3 s) and idles the main looper each round so posted results
     * run. It returns false on timeout instead of failing, which lets a test assert that something
     * never happens.
     */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static Activity launch() {
        // setup takes the activity to resumed, which starts the automatic check.
        return Robolectric.buildActivity(UpdateTestActivity.class).setup().get();
    }

    private boolean manualCheckToasts(String text) throws Exception {
        // Launches a fresh activity each time; its update button runs the manual check.
        launch().findViewById(R.id.update).performClick();
        return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void startShowsThePopupWhenAnUpdateIsAvailable() throws Exception {
        server = startServer("1.1");
        launch();
        assertTrue(waitFor(() -> latestPopup() != null && latestPopup().isShowing()));
        TextView desc = latestPopup().getContentView().findViewById(
                MMResourcesUtils.getIdentifierForIdType(RuntimeEnvironment.getApplication(), "update_desc"));
        assertEquals("Brighter torch", desc.getText().toString());
    }

    @Test
    public void manualCheckWithoutUpdateGivesCode1AndNoPopup() throws Exception {
        server = startServer("1.0");
        // The versions match, so this toast shows and no popup follows.
        assertTrue(manualCheckToasts("the newest version!"));
        assertNull(latestPopup());
    }

    @Test
    public void manualCheckWithServerDownGivesCode3() throws Exception {
        // No server is started, so the connection fails.
        assertTrue(manualCheckToasts("network timeout!"));
    }

    @Test
    public void manualCheckWifiOnlyOnMobileGivesCode2() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // getNetworkTypeName lower-cases this to "mobile", which is not Wi-Fi.
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf(cm).setActiveNetworkInfo(mobile);
        MMUpdateAgent.setUpdateOnlyWifi(true);
        assertTrue(manualCheckToasts("no Wifi!"));
    }

    @Test
    public void laterWithTheCheckboxSkipsTheNextAutomaticCheck() throws Exception {
        server = startServer("1.1");
        Activity activity = launch();
        assertTrue(waitFor(() -> latestPopup() != null));
        PopupWindow popup = latestPopup();
        // Ticks the later checkbox before pressing Later.
        popup.getContentView().findViewById(MMResourcesUtils.getIdentifierForIdType(activity, "update_popup_later"))
                .performClick();
        popup.getContentView().findViewById(MMResourcesUtils.getIdentifierForIdType(activity, "update_later"))
                .performClick();
        assertFalse(popup.isShowing());

        MMUpdateAgent.update(activity);
        // A false wait (about 3 s with no new popup) shows that the next check was skipped.
        assertFalse(waitFor(() -> latestPopup() != popup));
        assertSame(popup, latestPopup());
    }

    @Test
    public void responseWithoutUpdateOrBrokenHasNoUpdate() {
        MMUpdateResponse none = new MMUpdateResponse("{\"statusCode\":\"1\"}");
        assertEquals("1", none.statusCode);
        assertFalse(none.hasUpdate);
        // Truncated JSON leaves both fields at their defaults instead of throwing.
        MMUpdateResponse broken = new MMUpdateResponse("{\"statusCode\":");
        assertNull(broken.statusCode);
        assertFalse(broken.hasUpdate);
    }

    @Test
    public void dateDiffCountsWholeDays() {
        Date now = new Date();
        // 36 hours counts as 1 whole day in either direction; the negative case gives -1, so
        // partial days are dropped toward zero.
        assertEquals(Long.valueOf(1), UpdateUtil.DateDiff(new Date(now.getTime() + 36 * 3600 * 1000L), now));
        assertEquals(Long.valueOf(-1), UpdateUtil.DateDiff(new Date(now.getTime() - 36 * 3600 * 1000L), now));
        // A null date gives null, not 0.
        assertNull(UpdateUtil.DateDiff(null, now));
    }

    @Test
    public void downloadUrlCarriesTheQueryOnlyForAnApk() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("http://localhost:8090/downloadMMApp.do?did=null&akey=flashlight-akey"
                + "&pkg=com.miritec.miv5flashlight&ver=1.0&channel=official&apkpath=/new.apk",
                UpdateUtil.getDownloadUrl("/new.apk", context));
        // An empty APK path gives the bare endpoint with no query.
        assertEquals("http://localhost:8090/downloadMMApp.do", UpdateUtil.getDownloadUrl("", context));
    }
}
