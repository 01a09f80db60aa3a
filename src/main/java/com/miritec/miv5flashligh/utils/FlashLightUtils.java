/*
 * Gathers static device and view helpers with one singleton that owns a looping sound. getInstance
 * lazily creates the single instance whose SoundPool and stream id are shared by playSounds and
 * stopPlay, so each new sound replaces the previous one. The static theme value is process-wide
 * state read and written through its accessors. The camera helpers open a camera in torch mode and
 * later stop and release it, and toggleFlashLight sends a broadcast carrying strobe, period and
 * bright extras.
 */
package com.miritec.miv5flashligh.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.mm.common.utils.log.MyLogger;
import com.nostra13.universalimageloader.core.ImageLoader;

public class FlashLightUtils {
    private static final String TAG = "TorchUtils";
    
    private static final Class<?> CLAZZ = FlashLightUtils.class;
    
    /*
     * Shared Preference File Name
     */
    public static final String PREFERENCE_FILE_NAME = "nymh_flashlight_param";
    
    /**
     * Held statically, so every caller sees the same theme whichever instance exists.
     */
    private static 	int 	mCurrentTheme;
    private 		SoundPool 	mSoundPool;
    /**
     * Id of the looping stream, set in the load callback; 0 means nothing has started or stopPlay
     * has reset it.
     */
    private 		int 		streamId;

    private static FlashLightUtils instance = null;
    
    private FlashLightUtils(){
    }
    
    /**
     * Sent as the period extra; the service uses it only in strobe mode, where dividing by four
     * turns 500 into a 125 ms tick.
     */
    public static final int STROBE_PERIOD = 500;
    
    /**
     * The first call creates the instance that all later calls return.
     */
    public static FlashLightUtils getInstance(){
        if (instance == null) {
            instance = new FlashLightUtils();
        }
        return instance;
    }
    
    public static ImageLoader getImageLoader(){
        return ImageLoader.getInstance();
    }
    
    /**
     * Loading is asynchronous and playback starts only in the load callback, so the value returned
     * is 0, not the new stream. An earlier sound is stopped and its pool released first.
     */
    public int playSounds(final Context context, final int resId) {

            stopPlay();
            try {
                // All audios should have a priority of 1
                mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
                final int soundId = mSoundPool.load(context, resId, 1);
                final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Scales playback to the current music volume, for example a current 5 of max 15
                // gives 0.33 for both channels.
                float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                float audioCurrentVolumn = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                final float volumnRatio = audioCurrentVolumn / audioMaxVolumn;
                mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        // Loops forever at that volume, so the sound runs until stopPlay stops the
                        // stream.
                        streamId = mSoundPool.play(soundId,   // Sound Id
                                volumnRatio,      // left volume
                                volumnRatio,      // right volume
                                1,			// priority
                                -1,			// loop - forever
                                1.0f);		// rate
                    }
                });
            } catch (Exception e) {
                // A failure while creating or loading is logged, and the method still returns the
                // current streamId.
                e.printStackTrace();
                MyLogger.debug(TAG, CLAZZ, "Exception occoured when playing the sound. The error message is :  " + e.getMessage());
            }
        
        return streamId;

    }
    
    /**
     * Stops the stream, if one has started, and releases the pool; a load that has not finished
     * yet plays nothing. The next playSounds builds a new pool.
     */
    public void stopPlay() {
        if(mSoundPool != null) {
            mSoundPool.setOnLoadCompleteListener(null);
            mSoundPool.stop(streamId);
            mSoundPool.release();
            mSoundPool = null;
            streamId = 0;
        }
    }
    
    public static int getAndroidSDKVersion() {
        int version = 0;
        try{
            // Parses the string field; a non-numeric value leaves the result at 0.
            version = Integer.valueOf(android.os.Build.VERSION.SDK);
        }catch (NumberFormatException e) {
            e.printStackTrace();
            MyLogger.debug(TAG, CLAZZ, "Exception occoured whengetAndroidSDKVersion :  " + e.getMessage());
        }
        return version;
    }
    
    /**
     * Walks the tree depth first, clearing each background drawable callback before emptying each
     * group; a null view does nothing.
     */
    public static void unbindDrawables(View view) {
        if (view != null) {   
            if (view.getBackground() != null) {   
                view.getBackground().setCallback(null);   
            }   
            if (view instanceof ViewGroup) {   
                // Children are removed only after this loop, because removing inside it would
                // shift the indices under the counter.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {   
                    unbindDrawables(((ViewGroup) view).getChildAt(i));   
                }   
                ((ViewGroup) view).removeAllViews();   
            }   
        }   
    } 
    
    public static String getAndroidVersion() {
        String version = "";
        try{
            version = android.os.Build.VERSION.RELEASE;
        }catch (NumberFormatException e) {
            e.printStackTrace();
            MyLogger.debug(TAG, CLAZZ, "Exception occoured whengetAndroidSDKVersion :  " + e.getMessage());
        }
        return version;
    }
    
    public static int getAndroidVersionSDKInt() {
        // Reads the integer level directly, with no parsing step unlike getAndroidSDKVersion.
        return android.os.Build.VERSION.SDK_INT;
    }

    public static int getCurrentTheme() {
        return mCurrentTheme;
    }

    public static void setCurrentTheme(int currentTheme) {
        FlashLightUtils.mCurrentTheme = currentTheme;
    }
    
    public static boolean checkApkExist(Context context, String packageName){  
        try {
            PackageManager pm = context.getPackageManager();
            // Throws NameNotFoundException when the package is not installed, which is caught and
            // reported as false.
            PackageInfo info = pm.getPackageInfo(packageName, 0); 
            if(info == null)
                return false;
            else {
                return true;
            }
            
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void toggleFlashLight(Context context) {
        // The extras use the keys the service reads in onStartCommand: strobe false selects the
        // steady timer path, and bright false selects the lower mode.
        Intent intent = new Intent("com.miritec.miv5flashlight.TOGGLE_FLASHLIGHT");
        intent.putExtra("strobe", false);
        intent.putExtra("period", STROBE_PERIOD);
        intent.putExtra("bright", false);
        context.sendBroadcast(intent);
    }

    // opens a new camera with the torch on; the passed camera is not used
    public static Camera startFlashLight(Camera camera) {
        // Opens the default camera and switches it to torch mode before starting preview; the
        // caller owns the returned camera and should hand it to closeFlashLight.
        Camera newCamera = Camera.open();
        Camera.Parameters params = newCamera.getParameters();
        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        newCamera.setParameters(params);
        newCamera.startPreview();
        return newCamera;
    }

    public static void closeFlashLight(Camera camera) {
        // A null camera is ignored; after release the camera object must not be used again.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
        }
    }

}
