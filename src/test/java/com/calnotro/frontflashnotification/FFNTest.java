/*
 * Robolectric tests of the settings activity. They check which camera ids it stores, the version
 * and SDK values it writes, and how clicks on its list reach the service or open the exclusion
 * list.
 */
package com.calnotro.frontflashnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.calnotro.frontflashnotification")
public class FFNTest {

    /**
     * Registers a shadow camera with a flash and the given facing, so FFN's discovery loop accepts
     * it.
     */
    static void addCamera(String id, int facing) {
        Context context = RuntimeEnvironment.getApplication();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(context.getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    @Test
    public void startFindsFlashesAndSwitchesTheServiceOn() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        // setupActivity runs onCreate, so the preferences are written by the time it returns.
        // Camera 1 faces front and camera 0 faces back, so the ids land in cameraId and
        // rear_cameraId respectively.
        FFN ffn = Robolectric.setupActivity(FFN.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ffn);
        assertEquals("1", prefs.getString("cameraId", null));
        assertEquals("0", prefs.getString("rear_cameraId", null));
        assertTrue(prefs.getBoolean("has_frontCamera", false));
        assertEquals("1.1", prefs.getString("FFN_version", null));
        assertEquals(Build.VERSION.SDK_INT, prefs.getInt("FFN_sdk", 0));

        // Built the way Android starts the listener; serviceActivated is set directly to pass the
        // activation check.
        FFN_Service service = Robolectric.buildService(FFN_Service.class).create().get();
        service.onListenerConnected();
        service.serviceActivated = true;
        assertTrue(service.suspended);
        ListView list = ffn.getListView();
        // The click at position 0 turns enable_notification on and sends statusChange. Idling the
        // main looper delivers that broadcast, so the service leaves suspension.
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean("enable_notification", false));
        assertFalse(service.suspended);

        //the exclusion list
        list.performItemClick(null, 2, 2);
        // Position 2 starts FFN_InstalledApplications; the shadow records the intent instead of
        // launching it.
        assertEquals(FFN_InstalledApplications.class.getName(), shadowOf(ffn).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noFrontFlash() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Robolectric.setupActivity(FFN.class));
        // With only a rear flash the front id stays empty. The default of true in the next read
        // shows that has_frontCamera was actually written as false.
        assertEquals("", prefs.getString("cameraId", null));
        assertFalse(prefs.getBoolean("has_frontCamera", true));
    }
}
