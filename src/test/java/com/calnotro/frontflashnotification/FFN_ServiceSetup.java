/*
 * Shared Robolectric fixture for the service tests. Each test gets a front camera with id 1 whose
 * torch-on events are counted, proximity and accelerometer sensors, and preferences with
 * notifications on. Helpers start the service, drain its handler looper together with the main
 * one, and feed it broadcasts, notifications, sensor events and installed packages. Each helper
 * idles afterwards, so its effects are visible when it returns.
 */
package com.calnotro.frontflashnotification;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

//The service as Android starts it, with a front flash, its sensors and FFN's settings
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.calnotro.frontflashnotification")
public abstract class FFN_ServiceSetup {

    static final String CHAT = "com.example.chat";
    /**
     * The separator the tests expect in blocked log entries, between the reason and the package
     * name.
     */
    static final String BLOCKED = "\n\u00a0\u00a0\u00a0";

    Application app;
    SharedPreferences prefs;
    SensorManager sensors;
    NotificationManager notifications;
    FFN_Service service;
    //each time the front torch goes on
    final List<Boolean> torch = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FFNTest.addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        app.getSystemService(CameraManager.class).registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                // Only switches to on are recorded, so torch.size() counts flashes rather than
                // on/off pairs.
                if (enabled)
                    torch.add(true);
            }
        }, null);
        sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        notifications = app.getSystemService(NotificationManager.class);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        //as FFN's settings screen leaves them
        prefs.edit().putString("cameraId", "1").putBoolean("enable_notification", true).commit();
    }

    //the service as Android starts it, behind the activation check, with the user away
    void start() {
        service = Robolectric.buildService(FFN_Service.class).create().get();
        service.onListenerConnected();
        service.serviceActivated = true;
        // Screen off leaves the user away, so later posts can flash instead of being skipped.
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    }

    void idle() {
        // The main looper runs before and after the service's handler looper, so work that one
        // posts to the other is drained once in each direction.
        ShadowLooper.idleMainLooper();
        shadowOf(service.handlerLooper).idle();
        ShadowLooper.idleMainLooper();
    }

    void idleFor(long ms) {
        // Advances the handler looper's clock by ms, running the delayed tasks that fall due in
        // that span, then does a full idle.
        shadowOf(service.handlerLooper).idleFor(Duration.ofMillis(ms));
        idle();
    }

    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    void command(String command) {
        broadcast(new Intent("com.calnotro.frontflashnotification.FFN_BroadcastReceiver").putExtra("command", command));
    }

    StatusBarNotification post(String pkg, int flags) {
        Notification notification = new Notification();
        notification.flags = flags;
        // Every post uses notification id 1 and uid 10001, so repeated posts from one package
        // share an id.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, 1, null, 10001, 0, notification,
                UserHandle.getUserHandleForUid(10001), null, 0);
        // Added to the shadow's active list first, so the service's active notifications include
        // it while onNotificationPosted runs.
        shadowOf(service).addActiveNotification(sbn);
        service.onNotificationPosted(sbn);
        idle();
        return sbn;
    }

    void sensor(int type, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setValues(values).setTimestamp(1).build());
        idle();
    }

    void install(String pkg, String label, int flags) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = pkg;
        info.nonLocalizedLabel = label;
        info.flags = flags;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = pkg;
        packageInfo.applicationInfo = info;
        // nonLocalizedLabel is the label the package manager reports, and flags such as
        // FLAG_SYSTEM mark system apps.
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
    }

}
