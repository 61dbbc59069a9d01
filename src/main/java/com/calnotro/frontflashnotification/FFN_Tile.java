/*
 * Quick Settings tile that shows and toggles the enable_notification preference. onStartListening
 * refreshes the preferences, the listener-access flag and the tile, and must run before onClick,
 * which does nothing while the tile is null. The tile is unavailable when notification-listener
 * access is missing or the app is suspended; otherwise it is active or inactive according to the
 * stored setting.
 */
package com.calnotro.frontflashnotification;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import androidx.core.app.NotificationManagerCompat;

public class FFN_Tile extends TileService {

    private SharedPreferences preferences;
    private Tile tile;
    private boolean listenerEnabled;

    @SuppressLint("ApplySharedPref")
    @Override
    public void onClick() {

        if ((tile != null) && listenerEnabled) {
            // A missing suspended value counts as suspended, so clicks are ignored until it is
            // stored as false.
            boolean suspended = preferences.getBoolean("suspended", true);
            if (suspended)
                return;

            //feed color
            if (preferences.getBoolean("enable_notification", false)) {
                // The tile is set to the state that follows the flip below: with
                // enable_notification true, the tile goes inactive and false is written.
                tile.setState(Tile.STATE_INACTIVE);
            } else {
                tile.setState(Tile.STATE_ACTIVE);
            }
            tile.updateTile();

            SharedPreferences.Editor edit = preferences.edit();
            edit.putBoolean("enable_notification", !preferences.getBoolean("enable_notification", false));
            edit.putBoolean("force_popup", true);
            edit.commit();
            Intent i = new Intent("com.calnotro.frontflashnotification.FFN_BroadcastReceiver");
            i.putExtra("command", "FFN_Setting_statusChange");
            sendBroadcast(i);
        }
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        // Get preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        listenerEnabled = NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName());
        try {
            tile = getQsTile();
        } catch (Exception ignored) {
        }

        if (tile != null) {
            //feed color
            if (listenerEnabled && !preferences.getBoolean("suspended", true)) {
                if (preferences.getBoolean("enable_notification", false)) {
                    tile.setState(Tile.STATE_ACTIVE);
                } else {
                    tile.setState(Tile.STATE_INACTIVE);
                }
            } else {
                tile.setState(Tile.STATE_UNAVAILABLE);
            }
            tile.updateTile();
        }

    }

}
