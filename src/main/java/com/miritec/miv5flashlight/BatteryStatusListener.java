package com.miritec.miv5flashlight;

/**
 * Called with the charger state and the raw battery level from each update.
 */
public interface BatteryStatusListener {
    public void onRefreshBatteryInfo(boolean isPowerOn, int percentage);
}
