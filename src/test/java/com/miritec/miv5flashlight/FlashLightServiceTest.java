/*
 * Drives FlashLightService through Robolectric and checks its effects from outside. The effects
 * checked are the FlashDevice mode and camera, the flashLightOn preference, the alarm sound in
 * FlashLightUtils' SoundPool, and the state broadcast. Private fields are read by reflection. The
 * torch mode changes off the test thread, so helpers poll with short sleeps. Each test builds its
 * own service controller, and tearDown destroys it so the next test begins with the torch out.
 */
package com.miritec.miv5flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.BatteryManager;
import android.os.Looper;

import com.miritec.miv5flashligh.utils.FlashLightUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FlashLightServiceTest {

    private Application app;
    /**
     * Set by start. Tests that destroy the service themselves set it to null so tearDown does not
     * destroy it a second time.
     */
    private ServiceController<FlashLightService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(FlashLightUtils.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    }

    private FlashDevice device() {
        return FlashDevice.instance(app);
    }

    private Camera camera() {
        // Reads the private handle; null means no camera is open.
        return ReflectionHelpers.getField(device(), "mCamera");
    }

    private FlashLightService start(Intent intent) {
        // create then startCommand runs onCreate and onStartCommand with flags 0 and start id 1,
        // as the system would.
        controller = Robolectric.buildService(FlashLightService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    private Intent strobe(int period) {
        return new Intent().putExtra("strobe", true).putExtra("period", period);
    }

    private void waitForMode(int mode) throws InterruptedException {
        // Waits up to about 3 s (300 × 10 ms). The final assert reports the mode actually seen if
        // time runs out.
        for (int i = 0; i < 300 && device().getFlashMode() != mode; i++) {
            Thread.sleep(10);
        }
        assertEquals(mode, device().getFlashMode());
    }

    private boolean stateChangeBroadcast() {
        // Any broadcast with the state action counts, whatever its extras are.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.miritec.miv5flashlight.FLASHLIGHT_STATE_CHANGED".equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void toggleStartsTheServiceThenStopsIt() {
        FlashLightUtils.toggleFlashLight(app);
        // Running the main looper lets the toggle's broadcast reach FlashLightSwitch, which then
        // records the start request.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FlashLightService.class.getName(), started.getComponent().getClassName());
        // A default of true makes this fail when the extra is missing, so the toggle has to send
        // strobe=false itself.
        assertFalse(started.getBooleanExtra("strobe", true));
        assertEquals(FlashLightUtils.STROBE_PERIOD, started.getIntExtra("period", 0));
        // Only a real start writes the flag that the next toggle reads.
        start(started);
        assertTrue(prefs().getBoolean("flashLightOn", false));

        FlashLightUtils.toggleFlashLight(app);
        shadowOf(Looper.getMainLooper()).idle();
        // The flag is now true, so the switch asks to stop the service and starts nothing.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(FlashLightService.class.getName(), stopped.getComponent().getClassName());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void steadyTorchLightsTheCamera() throws Exception {
        start(new Intent().putExtra("bright", true));
        // The bright extra leads to mode 3, and any positive mode keeps the torch lit.
        waitForMode(3);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertTrue(prefs().getBoolean("flashLightOn", false));
        assertTrue(stateChangeBroadcast());
    }

    @Test
    public void offPutsTheTorchOutAndStopsTheSound() throws Exception {
        start(strobe(400));
        // Looks up the raw sound by name; notifyResourceLoaded and the playback records are keyed
        // on this id.
        int soundId = app.getResources().getIdentifier("caralarm", "raw", app.getPackageName());
        SoundPool pool = ReflectionHelpers.getField(FlashLightUtils.getInstance(), "mSoundPool");
        // Reporting the sound as loaded lets playback begin, so destroy has a stream to stop.
        shadowOf(pool).notifyResourceLoaded(soundId, true);
        controller.destroy();
        controller = null;
        // Destroy has to leave mode 0, not the -1 of a strobe gap, and release the camera.
        assertEquals(0, device().getFlashMode());
        assertEquals(null, camera());
        assertFalse(prefs().getBoolean("flashLightOn", true));
        // streamId back at 0 shows the playing stream was stopped and reset.
        assertEquals(0, (int) ReflectionHelpers.getField(FlashLightUtils.getInstance(), "streamId"));
    }

    @Test
    public void offBeforeTheSoundLoadsPlaysNothing() {
        start(strobe(400));
        int soundId = app.getResources().getIdentifier("caralarm", "raw", app.getPackageName());
        SoundPool pool = ReflectionHelpers.getField(FlashLightUtils.getInstance(), "mSoundPool");
        controller.destroy();
        controller = null;
        // Here the load arrives after destroy, and no playback may follow it.
        shadowOf(pool).notifyResourceLoaded(soundId, true);
        assertFalse(shadowOf(pool).wasResourcePlayed(soundId));
    }

    @Test
    public void strobeBlinksAtAQuarterOfThePeriod() throws Exception {
        FlashLightService service = start(strobe(400));
        // 400 / 4 = 100 ms between switches.
        assertEquals(100, (int) ReflectionHelpers.getField(service, "mStrobePeriod"));
        Set<Integer> modes = new HashSet<Integer>();
        // Samples every 5 ms for up to about 1 s, and stops once both the lit mode 1 and the dark
        // mode -1 have been seen.
        for (int i = 0; i < 200 && !(modes.contains(1) && modes.contains(-1)); i++) {
            modes.add(device().getFlashMode());
            Thread.sleep(5);
        }
        assertTrue(modes.contains(1) && modes.contains(-1));
    }

    @Test
    public void strobePeriodUnderFourFallsBackTo200() {
        FlashLightService service = start(strobe(3));
        // A period of 3 is replaced by 200, and 200 / 4 = 50.
        assertEquals(50, (int) ReflectionHelpers.getField(service, "mStrobePeriod"));
    }

    @Test
    public void strobePlaysTheAlarmSoundLooping() {
        start(strobe(200));
        int soundId = app.getResources().getIdentifier("caralarm", "raw", app.getPackageName());
        assertTrue(soundId != 0);
        SoundPool pool = ReflectionHelpers.getField(FlashLightUtils.getInstance(), "mSoundPool");
        // Loading is simulated here; playback starts only after it.
        shadowOf(pool).notifyResourceLoaded(soundId, true);
        assertTrue(shadowOf(pool).wasResourcePlayed(soundId));
        // A loop value of -1 repeats the sound until it is stopped.
        assertEquals(-1, shadowOf(pool).getResourcePlaybacks(soundId).get(0).loop);
    }

    @Test
    public void muteKeepsTheStrobeSilent() {
        prefs().edit().putBoolean("mute", true).commit();
        SoundPool before = ReflectionHelpers.getField(FlashLightUtils.getInstance(), "mSoundPool");
        start(strobe(200));
        // The field is unchanged, which shows that muting created no new pool.
        assertSame(before, ReflectionHelpers.getField(FlashLightUtils.getInstance(), "mSoundPool"));
    }

    @Test
    public void setStrobeReschedulesAndIgnoresPeriodsUnderFour() {
        FlashLightService service = start(strobe(200));
        // The broadcast is received on the main looper, hence the idle after it. Starting from 200
        // (stored as 50), a period of 800 is stored as 800 / 4 = 200.
        app.sendBroadcast(new Intent("com.mm.falshlight.SET_STROBE").putExtra("period", 800));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(200, (int) ReflectionHelpers.getField(service, "mStrobePeriod"));
        // A period of 2 is under four and is ignored, so the stored value stays 200.
        app.sendBroadcast(new Intent("com.mm.falshlight.SET_STROBE").putExtra("period", 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(200, (int) ReflectionHelpers.getField(service, "mStrobePeriod"));
    }

    @Test
    public void stickyRestartWithoutIntentStopsCleanly() {
        controller = Robolectric.buildService(FlashLightService.class).create();
        // A null intent is what the system passes when it restarts a sticky service; the service
        // then stops itself.
        controller.get().onStartCommand(null, 0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        controller = null;
        // A default of true makes this fail unless the flag was written as false.
        assertFalse(prefs().getBoolean("flashLightOn", true));
    }

    @Test
    public void batteryReportsChargerAndPercentage() {
        // Index 0 holds the charger state as 0 or 1; index 1 holds the percentage from the last
        // report.
        final int[] seen = new int[2];
        app.registerReceiver(new BatteryStatusReceiver(new BatteryStatusListener() {
            @Override
            public void onRefreshBatteryInfo(boolean isPowerOn, int percentage) {
                seen[0] = isPowerOn ? 1 : 0;
                seen[1] = percentage;
            }
        }), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Each row is plugged, level, scale, expected powered, expected percent. 100 of 200
        // unplugged gives 0 and 50; 30 of 50 on AC gives 1 and 60; 45 of 100 on wireless gives 1
        // and 45.
        int[][] cases = {
                {0, 100, 200, 0, 50},
                {BatteryManager.BATTERY_PLUGGED_AC, 30, 50, 1, 60},
                {BatteryManager.BATTERY_PLUGGED_WIRELESS, 45, 100, 1, 45}};
        for (int[] c : cases) {
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_PLUGGED, c[0])
                    .putExtra(BatteryManager.EXTRA_LEVEL, c[1])
                    .putExtra(BatteryManager.EXTRA_SCALE, c[2]));
            // Delivers the broadcast to the receiver before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[3], seen[0]);
            assertEquals(c[4], seen[1]);
        }
    }
}
