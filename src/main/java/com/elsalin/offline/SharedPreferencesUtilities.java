/*
 * Looks up the file name of the GIF to play in the app's default shared preferences, under the key
 * gifImageName, and gives wallpaper.gif when no name is stored.
 */
package com.elsalin.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreferencesUtilities {

    private final SharedPreferences sharedPreferences;

    public SharedPreferencesUtilities(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getGifImageName() {
        // When none was chosen: the GIF that ships in assets/image.
        return sharedPreferences.getString("gifImageName", "wallpaper.gif");
    }
}
