package com.miritec.miv5flashlight;

/**
 * Called with the charger state and the battery level as a percentage from each update.
 */
public interface BatteryStatusListener {
    public void onRefreshBatteryInfo(boolean isPowerOn, int percentage);
}
