/*
 * Drives the flash from two timers kept for the service's life: a steady task that re-applies one
 * flash mode, or a strobe task that switches the flash on and off. Each start reads the bright,
 * strobe, period and alarm extras, schedules one of the timers, may start a looping alarm through
 * the shared FlashLightUtils instance, records flashLightOn true in the preference file and
 * broadcasts a state change. A registered receiver lets a broadcast change the strobe period while
 * running, and onDestroy cancels the timers, sets flash mode 0, stops the sound, records false and
 * broadcasts again.
 */
package com.miritec.miv5flashlight;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.mm.common.utils.log.MyLogger;
import com.miritec.miv5flashligh.utils.FlashLightUtils;

import java.util.Timer;
import java.util.TimerTask;

public class FlashLightService  extends Service {
    
    private static final String TAG = "TorchService";
    
    private static final Class<?> CLAZZ = FlashLightService.class;
    
    private Context 			mContext;
    private NotificationManager mNotificationManager;
    private Notification 		mNotification;
    /**
     * Created in onCreate on the service's thread; the receiver posts Reshedule through it, so
     * timer changes happen on that thread.
     */
    private Handler 			mHandler;
    private WrapperTask 		mStrobeTask;
    private TimerTask 			mTorchTask;
    private Timer 				mTorchTimer;
    private Timer 				mStrobeTimer;
    private int 				mStrobePeriod;
    private boolean 			mBright;
    private Runnable 			mStrobeRunnable;
    private IntentReceiver 		mReceiver;
    private String 				mAlarmSound;
    
    private SharedPreferences mPrefs;

    private SharedPreferences.Editor mPrefsEditor = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null; //not a binder service
    }

    @Override
    public void onCreate() {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);        
        mContext = getApplicationContext();
        mHandler = new Handler();
        mTorchTask = new TimerTask() {
            @Override
            public void run() {
                FlashDevice.instance(mContext).setFlashMode(
                        mBright ? 3 : 1);
            }

        };
        mTorchTimer = new Timer();
        
        mStrobeRunnable = new Runnable() {
            // Counts ticks to wait before the flash goes on again; it carries over across
            // Reshedule because the same runnable is wrapped again.
            private int mCounter = 1;

            @Override
            public void run() {
                
                final int level = mBright ? 3 : 1;
                
                // alternates between the flash level and off
                if (FlashDevice.instance(mContext).getFlashMode() < level) {
                    // Traced from mCounter 1: the first low tick only drops it to 0, the next sets
                    // the level, and a tick that reads the level back sets -1 and resets it to 1,
                    // so the flash is on for one tick and off for two, provided getFlashMode
                    // reports the last mode set.
                    if (mCounter-- < 1)
                        FlashDevice.instance(mContext).setFlashMode(level);
                } else {
                    FlashDevice.instance(mContext).setFlashMode(-1);
                    mCounter = 1;
                }
            }
            
        };
        // The wrapper lets a new TimerTask be built around the same runnable, since a cancelled
        // TimerTask cannot be scheduled again.
        mStrobeTask = new WrapperTask(mStrobeRunnable);
        mStrobeTimer = new Timer(); // see mTorchTimer
        
        mPrefs = mContext.getSharedPreferences(FlashLightUtils.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        mPrefsEditor = mPrefs.edit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Starting torch");
        
        // A sticky restart after the process is killed delivers a null intent; the service then
        // stops instead of guessing a mode.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        
        mBright = intent.getBooleanExtra("bright", false);
        mAlarmSound = intent.getStringExtra("alarm");
        MyLogger.debug(TAG, CLAZZ, "the mAlarmSound is :" + mAlarmSound);
        if (intent.getBooleanExtra("strobe", false)) {
            // the strobe task runs four times per period
            int period = intent.getIntExtra("period", 200);
            // A period under 4 would give a zero tick after division, which Timer.schedule
            // rejects, so it falls back to 200, that is 50 ms ticks.
            if (period < 4) {
                period = 200;
            }
            mStrobePeriod = period/4;
            mStrobeTimer.schedule(mStrobeTask, 0, mStrobePeriod);
            // skip the alarm sound when muted
            final boolean isMute = mPrefs.getBoolean("mute", false);
            // play the alarm sound from the raw resources
            if (!isMute) {
                // An absent alarm extra falls back to the caralarm raw resource, which is looked
                // up by name.
                mAlarmSound = mAlarmSound == null ? "caralarm" : mAlarmSound;
                int soundId = mContext.getResources().getIdentifier(mAlarmSound, "raw", mContext.getPackageName());
                MyLogger.debug(TAG, CLAZZ, "the soundid is :" + soundId);
                FlashLightUtils.getInstance().playSounds(mContext, soundId);
            } 
            
        } else {
            // re-applies the flash mode every 100 ms
            mTorchTimer.schedule(mTorchTask, 0, 100);
        }
        
        // listens for changes of the strobe period
        mReceiver = new IntentReceiver();
        registerReceiver(mReceiver, new IntentFilter("com.mm.falshlight.SET_STROBE"));
        
        mPrefsEditor.putBoolean("flashLightOn", true);
        // commit writes synchronously, so the flag is stored before the state-change broadcast
        // below goes out.
        mPrefsEditor.commit();
        
        sendBroadcast(new Intent("com.miritec.miv5flashlight.FLASHLIGHT_STATE_CHANGED"));
        
        return START_STICKY;

    }

    public void onDestroy() {
        
        mNotificationManager.cancelAll();
        
        if (mReceiver != null) unregisterReceiver(mReceiver);
        
        this.stopForeground(true);
        // cancel all timers
        mTorchTimer.cancel();
        mStrobeTimer.cancel();
        // turn off flash
        FlashDevice.instance(mContext).setFlashMode(0); 
        
        mPrefsEditor.putBoolean("flashLightOn", false);
        mPrefsEditor.commit();
        
        // Finally stop playing the alarm sound
        FlashLightUtils.getInstance().stopPlay();
        
        sendBroadcast(new Intent("com.miritec.miv5flashlight.FLASHLIGHT_STATE_CHANGED"));
    }

    // restarts the strobe timer with the new period
    public void Reshedule(int period) {
        // Unlike onStartCommand, a period that is too small leaves the current schedule untouched
        // instead of falling back to 200.
        if (period < 4) {
            return;
        }
        // The old task is cancelled and replaced on the same timer, so strobe ticks restart at the
        // new rate, for example 400 gives 100 ms.
        mStrobeTask.cancel();
        mStrobeTask = new WrapperTask(mStrobeRunnable);
        mStrobePeriod = period/4;
        mStrobeTimer.schedule(mStrobeTask, 0, mStrobePeriod);
    }

    public class WrapperTask extends TimerTask {
        private final Runnable target;
        public WrapperTask(Runnable target) {
            this.target = target;
        }

        @Override
        public void run() {
            target.run();
        }
    }
    
    public class IntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A missing period extra means 200, that is 50 ms strobe ticks.
                    Reshedule(intent.getIntExtra("period", 200));
                }
            });
        }
        
    }
}
