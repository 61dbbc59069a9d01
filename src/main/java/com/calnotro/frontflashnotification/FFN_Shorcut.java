/*
 * Toggles the flash notification setting from a launcher shortcut without showing a screen. When
 * this app is an enabled notification listener, it flips enable_notification, sets force_popup and
 * broadcasts a status change; the activity finishes either way.
 */
package com.calnotro.frontflashnotification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationManagerCompat;

public class FFN_Shorcut extends Activity {

    @SuppressLint("ApplySharedPref")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get preferences
        SharedPreferences preferences;
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName())) {

            SharedPreferences.Editor edit = preferences.edit();
            edit.putBoolean("enable_notification", !preferences.getBoolean("enable_notification", false));
            edit.putBoolean("force_popup", true);
            // commit writes synchronously, so the stored value is updated before the broadcast is
            // sent.
            edit.commit();
            Intent i = new Intent("com.calnotro.frontflashnotification.FFN_BroadcastReceiver");
            i.putExtra("command", "FFN_Setting_statusChange");
            sendBroadcast(i);
        }
        finish();
	}
}
