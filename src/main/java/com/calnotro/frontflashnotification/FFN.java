/*
 * Settings activity that, on creation, finds the first flash-equipped front and rear cameras and
 * stores their ids in the default shared preferences, along with the app version and SDK level,
 * then builds the preference screen from ffn_settings. The screen and the service talk only
 * through those preferences and a broadcast carrying a "command" extra. Each preference change
 * sends FFN_Setting_statusChange. Each resume sends FFN_Setting_reset, then shows the service's
 * static executed, blocked and event logs, newest first.
 */
package com.calnotro.frontflashnotification;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.Stack;

public class FFN extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    SharedPreferences preferences;

    @SuppressLint("ApplySharedPref")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        //Find the front and rear camera flashes
        String frontId = "", rearId = "";
        CameraManager cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            // Only cameras that report both a flash and a lens facing are considered. The first
            // match for each facing wins, because later ones are skipped once that id is no longer
            // empty. Any camera error ends the search with the ids found so far, so both may stay
            // empty.
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (!Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) || facing == null)
                    continue;
                if (facing == CameraCharacteristics.LENS_FACING_FRONT && frontId.equals(""))
                    frontId = id;
                if (facing == CameraCharacteristics.LENS_FACING_BACK && rearId.equals(""))
                    rearId = id;
            }
        } catch (Exception ignored) {
        }
        // Kept only when the package lookup fails.
        String versionName = "1.1";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        //The service reads them when connected
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("cameraId", frontId);
        edit.putString("rear_cameraId", rearId);
        edit.putBoolean("has_frontCamera", !frontId.equals(""));
        edit.putString("FFN_version", versionName);
        edit.putInt("FFN_sdk", Build.VERSION.SDK_INT);
        // commit writes synchronously, so these values are stored before the screen below is
        // built; apply would write in the background.
        edit.commit();

        //Settings screen
        addPreferencesFromResource(R.xml.ffn_settings);
        // Only the screen's direct children get this listener, so each top-level change leads to a
        // statusChange broadcast.
        for (int n = 0; n < getPreferenceScreen().getPreferenceCount(); n++) {
            getPreferenceScreen().getPreference(n).setOnPreferenceChangeListener(this);
        }
        //Settings unsupported by the device
        findPreference("blink_badge").setEnabled(!preferences.getBoolean("blink_badge_disabled", false));
        findPreference("use_proximity").setEnabled(!preferences.getBoolean("use_proximity_disabled", false));
        findPreference("loop_cancel_onShake").setEnabled(!preferences.getBoolean("use_accelerometer_disabled", false));
        findPreference("only_upsidedown").setEnabled(!preferences.getBoolean("use_accelerometer_disabled", false));
    }

    @Override
    protected void onResume() {
        super.onResume();
        //The user has seen the phone
        sendCommand("FFN_Setting_reset");
        //Latest activity
        findPreference("executed_log").setSummary(history(FFN_Service.executedLog));
        findPreference("blocked_log").setSummary(history(FFN_Service.blockedLog));
        findPreference("event_log").setSummary(history(FFN_Service.eventLog));
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Any change to enable_notification, whether on or off, sets force_popup; other keys only
        // trigger the broadcast.
        if (preference.getKey().equals("enable_notification"))
            preferences.edit().putBoolean("force_popup", true).commit();
        //The service reads the new value when the broadcast arrives
        sendCommand("FFN_Setting_statusChange");
        // Returning true lets the preference store newValue; false would keep the old value.
        return true;
    }

    void sendCommand(String command) {
        // An implicit broadcast: the action string is its only address, and the command extra
        // tells reset and statusChange apart.
        Intent i = new Intent("com.calnotro.frontflashnotification.FFN_BroadcastReceiver");
        i.putExtra("command", command);
        sendBroadcast(i);
    }

    //newest first
    static String history(Stack<String> log) {
        StringBuilder text = new StringBuilder();
        if (log != null) {
            // Stack keeps the last pushed entry at the highest index, so walking down from size-1
            // gives newest first: pushes a, b, c yield "c\nb\na". trim drops the final newline. A
            // null or empty log yields an empty summary.
            for (int n = log.size() - 1; n >= 0; n--) {
                text.append(log.get(n)).append('\n');
            }
        }
        return text.toString().trim();
    }
}
