/*
 * Robolectric tests of the notification service, driven through its outside inputs: posted and
 * removed notifications, screen, proximity, accelerometer, call state, battery, badge counts,
 * settings broadcasts and the clock. Each test starts the service through the shared setup. It
 * judges the outcome by the torch-on count, the service's static logs and flags, and the
 * notifications the service posts.
 */
package com.calnotro.frontflashnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.sec.android.provider.badge.BadgeProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class FFN_ServiceTest extends FFN_ServiceSetup {

    @Test
    public void notificationFlashesTheFrontCamera() {
        start();
        post(CHAT, 0);
        // One post gives one torch-on and leaves the torch off afterwards.
        assertEquals(1, torch.size());
        assertFalse(shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("1"));
        assertEquals(CHAT, FFN_Service.executedLog.peek());
    }

    @Test
    public void mainScreenShowsTheLatestFlashesAndResetsTheLoop() throws Exception {
        //on a phone below Android 13
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        // start runs while SDK_INT reports the Android 12L level; the level is raised again before
        // the posts.
        start();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        StringBuilder latest = new StringBuilder();
        // Eleven posts, app0 to app10. The expected summary lists app10 down to app1, so the
        // executed log shown holds ten entries and app0 has dropped out.
        for (int n = 0; n <= 10; n++) {
            post("com.example.app" + n, 0);
            if (n > 0)
                latest.insert(0, "\ncom.example.app" + n);
        }
        assertTrue(service.blinkLoopRunning);
        //another app can't reset it
        install(CHAT, "Chat", 0);
        // A reset sent from another package's context must be ignored, so the loop keeps running.
        app.createPackageContext(CHAT, 0).sendBroadcast(new Intent("com.calnotro.frontflashnotification.FFN_BroadcastReceiver")
                .putExtra("command", "FFN_Setting_reset"));
        idle();
        assertTrue(service.blinkLoopRunning);
        FFN ffn = Robolectric.setupActivity(FFN.class);
        // The summary is read before idle; idling then delivers the reset that onResume sent,
        // which stops the loop.
        assertEquals(latest.toString().trim(), ffn.findPreference("executed_log").getSummary());
        idle();
        assertFalse(service.blinkLoopRunning);
    }

    @Test
    public void excludedNotificationsDoNotFlash() {
        prefs.edit().putBoolean("com.example.muted", true).commit();
        start();
        post("com.android.vending", 0);
        post("com.example.muted", 0);
        post(CHAT, Notification.FLAG_ONGOING_EVENT);
        // The store is blocked without any stored preference, the muted app through its stored
        // true, and the chat only for FLAG_ONGOING_EVENT. The Stack is compared as a list, in push
        // order.
        assertEquals(Arrays.asList("PackageName exclusion:" + BLOCKED + "com.android.vending",
                "PackageName exclusion:" + BLOCKED + "com.example.muted",
                "Ongoing notification:" + BLOCKED + CHAT), FFN_Service.blockedLog);
        //the screen is on
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        post(CHAT, 0);
        assertTrue(torch.isEmpty());
        // With the screen on, the post does not flash and is only noted in the event log.
        assertTrue(FFN_Service.eventLog.contains("[R]Blink skipped by screenOn"));
    }

    @Test
    public void blinkLoopRunsUntilUnlock() {
        start();
        post(CHAT, 0);
        assertTrue(service.blinkLoopRunning);
        // Five seconds of handler time give one more flash. After unlock the loop stops, and a
        // further five seconds add none.
        idleFor(5000);
        assertEquals(2, torch.size());
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertFalse(service.blinkLoopRunning);
        idleFor(5000);
        assertEquals(2, torch.size());
    }

    @Test
    public void pocketModeSavesTheFlashUntilFar() {
        start();
        // A reading of 0 counts as near, so the flash is held as pending instead of firing.
        sensor(Sensor.TYPE_PROXIMITY, 0f);
        post(CHAT, 0);
        assertTrue(torch.isEmpty());
        assertTrue(service.resumeByProximityPending);
        // A reading of 5 counts as far: the held flash fires once with a 400 ms vibration. A
        // second far reading finds nothing pending, so the count stays at 1.
        sensor(Sensor.TYPE_PROXIMITY, 5f);
        assertEquals(1, torch.size());
        assertEquals(400, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        sensor(Sensor.TYPE_PROXIMITY, 5f);
        assertEquals(1, torch.size());
    }

    @Test
    public void timeSlotAndLowBatterySuspend() {
        // With status_popup on, each suspension below is expected to show the suspended toast.
        prefs.edit().putBoolean("status_popup", true).commit();
        start();
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String now = String.format(Locale.ROOT, "%02d", hour);
        // (hour + 23) % 24 is the previous hour, with 0 wrapping to 23. At 14 the second slot runs
        // from 14:00 to 13:59, so it spans midnight yet still contains the current time.
        String before = String.format(Locale.ROOT, "%02d", (hour + 23) % 24);
        //a slot within the hour, then one that spans midnight
        for (String to : new String[]{now, before}) {
            prefs.edit().putBoolean("suspend_timeslot", true).putString("hh_from", now).putString("mm_from", "00")
                    .putString("hh_to", to).putString("mm_to", "59").commit();
            command("FFN_Setting_statusChange");
            assertTrue(service.suspended);
            assertTrue(prefs.getBoolean("suspended", false));
            assertEquals(app.getString(R.string.FFN_Service_suspended), ShadowToast.getTextOfLatestToast());
            // Posts made while suspended must not flash; the torch is only checked at the end,
            // which covers every post.
            post(CHAT, 0);
            prefs.edit().putBoolean("suspend_timeslot", false).commit();
            command("FFN_Setting_statusChange");
            assertFalse(service.suspended);
        }
        // A sticky battery intent at level 5 of scale 100, i.e. 5%, together with
        // disable_onBattery, suspends the service.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 5).putExtra(BatteryManager.EXTRA_SCALE, 100));
        prefs.edit().putBoolean("disable_onBattery", true).commit();
        command("FFN_Setting_statusChange");
        assertTrue(service.suspended);
        assertTrue(prefs.getBoolean("suspended", false));
        post(CHAT, 0);
        assertTrue(torch.isEmpty());
    }

    @Test
    public void ringingBlinksUntilIdle() {
        prefs.edit().putBoolean("blink_incall", true).commit();
        start();
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15551234");
        idle();
        //a double blink every pause
        assertEquals(2, torch.size());
        // Each further 1000 ms adds another double blink. After the call goes idle no more are
        // added, and the call task ends.
        idleFor(1000);
        assertEquals(4, torch.size());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        idleFor(1000);
        idleFor(1000);
        assertEquals(4, torch.size());
        assertFalse(service.callTaskRunning);
    }

    void badge(int count) {
        ContentValues row = new ContentValues();
        row.put("package", CHAT);
        row.put("class", CHAT + ".Main");
        row.put("badgecount", count);
        Uri apps = Uri.parse("content://com.sec.badge/apps");
        // update returns the number of rows changed, so the first call for the package inserts the
        // row instead.
        if (app.getContentResolver().update(apps, row, "package=?", new String[]{CHAT}) == 0)
            app.getContentResolver().insert(apps, row);
        // Before start only the provider row is written. Once the service is running, the update
        // broadcast goes out and 750 ms of handler time pass.
        if (service != null) {
            broadcast(new Intent("android.intent.action.BADGE_COUNT_UPDATE")
                    .putExtra("badge_count_package_name", CHAT).putExtra("badge_count", count));
            idleFor(750);
        }
    }

    @Test
    public void unreadBadgesFlashAndPostTheirNotification() {
        Robolectric.setupContentProvider(BadgeProvider.class, "com.sec.badge");
        install(CHAT, "Chat", 0);
        // Count 1 is stored before the service starts, so the rise to 3 is what triggers the
        // flash.
        badge(1);
        start();
        badge(3);
        assertEquals(1, torch.size());
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("3 unread messages", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Open Chat"));
        badge(0);
        // Count 0 removes notification 1, and a later count of 2 posts it again.
        assertNull(shadowOf(notifications).getNotification(1));
        badge(2);
        assertNotNull(shadowOf(notifications).getNotification(1));
        //a shake while the user is present
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Four strong x readings, 600 ms apart, while the user is present act as a shake that
        // clears the badge notification.
        for (int n = 0; n < 4; n++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(600));
            sensor(Sensor.TYPE_ACCELEROMETER, 30f, 0f, 0f);
        }
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void removedNotificationsStopTheLoop() {
        start();
        StatusBarNotification sbn = post(CHAT, 0);
        assertTrue(service.blinkLoopRunning);
        // The active list is emptied first, as after the user clears it; the removal callback that
        // follows stops the loop.
        service.cancelAllNotifications();
        service.onNotificationRemoved(sbn);
        idle();
        assertFalse(service.blinkLoopRunning);
    }

    @Test
    public void serviceNotifications() throws Exception {
        start();
        //the battery optimisation warning comes once
        assertNotNull(shadowOf(notifications).getNotification(4));
        notifications.cancel(4);
        service.onListenerConnected();
        assertNull(shadowOf(notifications).getNotification(4));
        //the rate reminder, once VIBRATE_FREQ days have passed
        install("com.android.vending", "Store", ApplicationInfo.FLAG_SYSTEM);
        // A store activity that resolves market links for this package, which is the reminder's
        // target.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName())).addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        // Eight days later the next post brings notification 2. Sending its intent opens the
        // market page and removes the reminder.
        ShadowSystemClock.advanceBy(Duration.ofDays(8));
        post(CHAT, 0);
        Notification rate = shadowOf(notifications).getNotification(2);
        rate.contentIntent.send();
        idle();
        assertEquals(market.getData(), shadowOf(app).getNextStartedActivity().getData());
        assertNull(shadowOf(notifications).getNotification(2));
        //past the build's expiry
        torch.clear();
        // The clock is set one second past the moment this expression gives. The next post brings
        // notification 3 and turns enable_notification off, and neither post flashes.
        SystemClock.setCurrentTimeMillis((17855L * 100000 + 42400 + 120L * 86400) * 1000 + 1000);
        post(CHAT, 0);
        assertNotNull(shadowOf(notifications).getNotification(3));
        assertFalse(prefs.getBoolean("enable_notification", true));
        post(CHAT, 0);
        assertTrue(torch.isEmpty());
    }
}
