/*
 * Checks under Robolectric that the manifest's application class is FlashLightApplication, and
 * that creating it has already set up the image loader before any activity starts.
 */
package com.miritec.miv5flashlight;

import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.miritec.miv5flashligh.utils.FlashLightUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlashLightApplicationTest {

    @Test
    public void startInitialisesTheImageLoader() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof FlashLightApplication);
        assertTrue(FlashLightUtils.getImageLoader().isInited());
    }
}
