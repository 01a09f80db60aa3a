package com.miritec.miv5flashlight;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * The global application class
 */
public class FlashLightApplication extends Application {
    private static final String TAG = "FlashLightApplication";
    
    
    private static final Class<?> CLAZZ = FlashLightApplication.class;
    
    
    /**
     * Held in memory only, so it goes back to true each time the process starts.
     */
    private static boolean mFlashLightOn = true; 
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs at process start so the loader is ready before any ImageLoader.getInstance() use
        // elsewhere.
        initImageLoader(getApplicationContext());
    }
    
    public static boolean getFlashLightOn() {
        return mFlashLightOn;
    }

    public static void setFlashLightOn(boolean flashLightOn) {
        mFlashLightOn = flashLightOn;
    }

    /**
     * Loader threads run below normal priority. Only one size of each image is kept in memory,
     * cache files are named by MD5, and the newest requests are served first.
     */
    public static void initImageLoader(Context context) {
        // This configuration tuning is custom. You can tune every option, you may tune some of them,
        // or you can create default configuration by
        //  ImageLoaderConfiguration.createDefault(this);
        // method.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .enableLogging()
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

}
