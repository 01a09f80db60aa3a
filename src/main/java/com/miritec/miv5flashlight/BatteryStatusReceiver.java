/*
 * Turns battery-changed broadcasts into a charger flag and a percentage and hands both to the
 * listener given at construction. Other actions are ignored, and when the listener is null the
 * values are only computed and logged.
 */
package com.miritec.miv5flashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.mm.common.utils.log.MyLogger;

public class BatteryStatusReceiver extends BroadcastReceiver{
    
    private static final String TAG = "BatteryStatusReceiver";
    
    private static final Class<?> CLAZZ = BatteryStatusReceiver.class;
    
    private BatteryStatusListener statuslistener;

    public BatteryStatusReceiver(BatteryStatusListener listener) {
        this.statuslistener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        
        String action = intent.getAction();
        
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {   
            
            // current battery level
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            
            // Maximum battery level
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);   
            
            // A missing extra reads as -1, which no case matches.
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);   
            
            // Stays false when unplugged and for any plug type not listed below.
            boolean isPowerOn = false;
            
            switch (plugged) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                    isPowerOn = true;
                    MyLogger.debug(TAG, CLAZZ, "BATTERY_PLUGGED_AC");
                    break;
                // USB and wireless share one branch and log the same text.
                case BatteryManager.BATTERY_PLUGGED_USB:
                case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                    isPowerOn = true;
                    MyLogger.debug(TAG, CLAZZ, "BATTERY_PLUGGED_USB");
                    break;
                // 0 is the value for running on battery.
                case 0:
                    isPowerOn = false;
                    MyLogger.debug(TAG, CLAZZ, "Battery");
                    break;
                default:
                    break;
            }
            
            // The integer division truncates, for example 37 of 150 gives 3700 / 150 = 24.
            if(statuslistener != null) {
                // Passes level as a percentage of scale, for example 100 of 200 gives 50.
                statuslistener.onRefreshBatteryInfo(isPowerOn, level * 100 / scale);
            }
            
        }
    }

}
