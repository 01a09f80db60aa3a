/*
 * Runs the app end to end and prints what happens instead of asserting. It opens the launcher
 * activity, waits for the popup from its update check and prints the popup's text. Then it toggles
 * the torch twice, printing the FlashDevice mode and the camera flash mode after each toggle.
 * Robolectric only records service start and stop requests, so the test carries them out itself
 * through a service controller.
 */
package com.miritec.miv5flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.miritec.miv5flashligh.utils.FlashLightUtils;
import com.mm.appupdate.MMResourcesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start, with Robolectric as the host: launches the launcher activity as the home screen
 * would, shows what its update check brings, then toggles the flashlight on and off.
 * Run it with: mvn -q test -Dtest=StartApp (start the update server's stand-in first).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: the launcher gives the app the icon its manifest names.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                app.getDrawable(app.getApplicationInfo().icon));
        // Resolves the activity that the manifest marks as launcher, as the home screen does.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume, so its own start-up code
        // runs.
        Robolectric.buildActivity(launcher, launch).setup();
        System.out.println("Started " + launcher.getSimpleName() + "; checking for an update...");

        PopupWindow popup = null;
        // Idles the main looper and polls for up to about 3 s, because the update answer comes
        // back off the main thread.
        for (int i = 0; i < 300 && popup == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            popup = shadowOf(app).getLatestPopupWindow();
            Thread.sleep(10);
        }
        // A popup that opened and has already closed counts as none.
        if (popup != null && popup.isShowing()) {
            TextView desc = popup.getContentView().findViewById(
                    MMResourcesUtils.getIdentifierForIdType(app, "update_desc"));
            System.out.println("Update popup: " + desc.getText());
        } else {
            System.out.println("No update popup opened");
        }

        FlashLightUtils.toggleFlashLight(app);
        shadowOf(Looper.getMainLooper()).idle();
        // Starts the service from the intent the toggle recorded, so it receives the same extras.
        ServiceController<FlashLightService> service = Robolectric.buildService(FlashLightService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits until the device leaves mode 0, which happens off the test thread.
        for (int i = 0; i < 300 && FlashDevice.instance(app).getFlashMode() == 0; i++) {
            Thread.sleep(10);
        }
        printTorch("on");

        FlashLightUtils.toggleFlashLight(app);
        shadowOf(Looper.getMainLooper()).idle();
        // The second toggle only records a stop; destroying the controller runs onDestroy, which
        // puts the torch out.
        if (shadowOf(app).getNextStoppedService() != null) {
            service.destroy();
        }
        printTorch("off");
    }

    private static void printTorch(String toggle) {
        FlashDevice device = FlashDevice.instance(RuntimeEnvironment.getApplication());
        Camera camera = ReflectionHelpers.getField(device, "mCamera");
        System.out.println("Toggled " + toggle + ": torch mode " + device.getFlashMode() + ", camera flash mode "
                + (camera == null ? "none (camera released)" : camera.getParameters().getFlashMode()));
    }
}
