/*
 * Toggles the flashlight from a broadcast. It decides by the flashLightOn flag in shared
 * preferences, not by asking the service, so once the service has written true, the next toggle
 * stops it.
 */
package com.miritec.miv5flashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miritec.miv5flashligh.utils.FlashLightUtils;

/**
 * Receives the toggle broadcast: stops FlashLightService when it has recorded the light as on,
 * otherwise starts it with the broadcast's extras.
 */
public class FlashLightSwitch extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, FlashLightService.class);
        if (context.getSharedPreferences(FlashLightUtils.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).getBoolean("flashLightOn", false)) {
            context.stopService(service);
        } else {
            // Copying the broadcast's extras passes options such as strobe and period on to the
            // service.
            service.putExtras(intent);
            context.startService(service);
        }
    }
}
