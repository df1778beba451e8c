/*
 * Reads and writes a single string, the playlist order, under one key in the private
 * SharedPreferences file named playlist.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the playlist order as comma-separated audio ids.
 */
public class PlaylistPreferences {
    private static final String AUDIO_ORDER = "audio_order";

    private final SharedPreferences preferences;

    public PlaylistPreferences(Context context) {
        preferences = context.getSharedPreferences("playlist", Context.MODE_PRIVATE);
    }

    public String getAudioOrder() {
        // Null until an order has been saved.
        return preferences.getString(AUDIO_ORDER, null);
    }

    public void setAudioOrder(String audioOrder) {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // later read in the same process sees it.
        preferences.edit().putString(AUDIO_ORDER, audioOrder).apply();
    }
}
