/*
 * Holds the one camera handle behind the torch. setFlashMode opens the camera on the first
 * positive mode and releases it on any other mode. getFlashMode reports the last mode that was
 * set. Both methods lock the single instance, so a strobe thread and the main thread always see
 * the same camera and mode.
 */
package com.miritec.miv5flashlight;

import android.content.Context;
import android.hardware.Camera;

import com.miritec.miv5flashligh.utils.FlashLightUtils;

/**
 * The one flash device of the process. A mode above 0 keeps the camera torch lit; 0 (off) and -1
 * (off between strobe flashes) put it out.
 */
public class FlashDevice {

    private static FlashDevice instance;

    private Camera mCamera;
    private int mFlashMode = 0;

    private FlashDevice() {
    }

    public static synchronized FlashDevice instance(Context context) {
        if (instance == null) {
            instance = new FlashDevice();
        }
        return instance;
    }

    public synchronized void setFlashMode(int mode) {
        if (mode > 0) {
            // The service sets the same mode every 100 ms: the camera opens only once.
            if (mCamera == null) {
                mCamera = FlashLightUtils.startFlashLight(mCamera);
            }
        } else {
            FlashLightUtils.closeFlashLight(mCamera);
            // Clearing the handle makes the next positive mode open the camera again.
            mCamera = null;
        }
        mFlashMode = mode;
    }

    public synchronized int getFlashMode() {
        return mFlashMode;
    }
}
