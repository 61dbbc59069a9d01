/*
 * Robolectric tests for the controls outside the settings screen: the quick settings tile, the
 * dynamic shortcut and its activity, and the app exclusion list. Each test sets notification
 * access through the secure setting and starts the service through the shared setup. It then
 * checks that a toggle both flips enable_notification and suspends or resumes the service, or that
 * an exclusion switch reaches the service's blocked log.
 */
package com.calnotro.frontflashnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFN_ControlsTest extends FFN_ServiceSetup {

    //notification access as the system settings keep it
    void access(boolean granted) {
        // Stores the service component in flattened form when granted, otherwise clears the list.
        // access(false) is what makes the tile unavailable and the shortcut a no-op in the tests
        // below.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                granted ? new ComponentName(app, FFN_Service.class).flattenToString() : "");
    }

    @Test
    public void tileShowsAndTogglesTheStatus() {
        access(true);
        start();
        FFN_Tile tile = Robolectric.buildService(FFN_Tile.class).create().get();
        tile.onStartListening();
        // enable_notification starts true from setUp, so the tile shows active. Each click flips
        // the setting, and idle() lets the service act on the change before the asserts.
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        idle();
        assertFalse(prefs.getBoolean("enable_notification", true));
        assertTrue(service.suspended);
        assertEquals(app.getString(R.string.FFN_Service_suspended), ShadowToast.getTextOfLatestToast());
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        idle();
        assertFalse(service.suspended);
    }

    @Test
    public void tileWithoutAccessIsUnavailable() {
        access(false);
        start();
        FFN_Tile tile = Robolectric.buildService(FFN_Tile.class).create().get();
        tile.onStartListening();
        // Without access the tile reports unavailable, and a click leaves enable_notification at
        // true.
        assertEquals(Tile.STATE_UNAVAILABLE, tile.getQsTile().getState());
        tile.onClick();
        assertTrue(prefs.getBoolean("enable_notification", false));
    }

    @Test
    public void shortcutFollowsAndTogglesTheStatus() {
        // The service starts with notifications off; the shortcut is checked only after a
        // statusChange that follows turning them on.
        prefs.edit().putBoolean("enable_notification", false).commit();
        start();
        prefs.edit().putBoolean("enable_notification", true).commit();
        command("FFN_Setting_statusChange");
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        ShortcutInfo shortcut = shortcuts.getDynamicShortcuts().get(0);
        assertEquals("ffn_shortcut", shortcut.getId());
        // While notifications are on, the label is shortcut_off, the action the shortcut offers.
        // After the toggle below it becomes shortcut_on.
        assertEquals(app.getString(R.string.shortcut_off), shortcut.getShortLabel());
        assertEquals(FFN_Shorcut.class.getName(), shortcut.getIntent().getComponent().getClassName());
        //without notification access
        access(false);
        // Without access the shortcut activity finishes at once, and the setting stays on.
        assertTrue(Robolectric.buildActivity(FFN_Shorcut.class).create().get().isFinishing());
        idle();
        assertTrue(prefs.getBoolean("enable_notification", false));
        access(true);
        Robolectric.buildActivity(FFN_Shorcut.class).create();
        idle();
        assertFalse(prefs.getBoolean("enable_notification", true));
        assertTrue(service.suspended);
        assertEquals(app.getString(R.string.shortcut_on), shortcuts.getDynamicShortcuts().get(0).getShortLabel());
    }

    @Test
    public void exclusionListSwitchesApps() throws Exception {
        // The camera is a system app with a launcher entry and notes is a user app. Thirty more
        // user apps make the list long enough to scroll.
        install("com.example.camera", "Camera", ApplicationInfo.FLAG_SYSTEM);
        ComponentName launcher = new ComponentName("com.example.camera", "com.example.camera.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        install("com.example.notes", "Notes", 0);
        install("com.google.android.gm", "Mail", ApplicationInfo.FLAG_SYSTEM);
        install("com.android.vending", "Store", ApplicationInfo.FLAG_SYSTEM);
        install("com.example.hidden", "Hidden", ApplicationInfo.FLAG_SYSTEM);
        install("com.android.systemui", "System UI", ApplicationInfo.FLAG_SYSTEM);
        for (int n = 10; n < 40; n++)
            install("com.example.user" + n, "User " + n, 0);

        FFN_InstalledApplications list = Robolectric.setupActivity(FFN_InstalledApplications.class);
        // Loading runs off the main thread behind a progress dialog. The loop polls until the
        // adapter is set, after which the dialog must be gone.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        while (list.getListAdapter() == null) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        List<String> listed = new ArrayList<>();
        for (int n = 0; n < list.getListAdapter().getCount(); n++)
            listed.add(((ApplicationInfo) list.getListAdapter().getItem(n)).packageName);
        // Only the first four entries are checked, in this order: camera, mail, notes, then the
        // store.
        assertEquals(Arrays.asList("com.example.camera", "com.google.android.gm", "com.example.notes", "com.android.vending"), listed.subList(0, 4));

        //the default exclusion
        Switch store = list.getViewAtPosition(3, list.listView).findViewById(R.id.apk_enable_exclusion);
        // The store is excluded by default: its switch shows on and cannot be changed.
        assertTrue(store.isChecked());
        assertFalse(store.isEnabled());
        //an app switched off reaches the service
        ((Switch) list.getViewAtPosition(2, list.listView).findViewById(R.id.apk_enable_exclusion)).setChecked(true);
        // Checking a switch stores true under the package name, and the service started next
        // blocks that package.
        assertTrue(prefs.getBoolean("com.example.notes", false));
        start();
        post("com.example.notes", 0);
        assertEquals("PackageName exclusion:" + BLOCKED + "com.example.notes", FFN_Service.blockedLog.peek());
        assertTrue(torch.isEmpty());

        //select all on a scrolled list
        list.listView.setSelection(20);
        ShadowLooper.idleMainLooper();
        // The list is scrolled so item 20 is first; toggle all must still reach apps that are not
        // on screen.
        assertEquals(20, list.listView.getFirstVisiblePosition());
        ((Switch) list.findViewById(R.id.applications_list_toggle_all)).setChecked(true);
        for (int n = 10; n < 40; n++)
            assertTrue(prefs.getBoolean("com.example.user" + n, false));
        assertTrue(prefs.getBoolean("com.example.camera", false));
        assertTrue(prefs.getBoolean("com.google.android.gm", false));
        // Toggle all writes every checked app except the store, whose exclusion is fixed rather
        // than stored.
        assertFalse(prefs.contains("com.android.vending"));
        //the back arrow
        list.findViewById(R.id.back).performClick();
        assertTrue(list.isFinishing());
    }
}
