/*
 * Turns three preferences (dark theme, transparency and sound) into a JSON string and applies such
 * a string back. getAppSettings writes the theme as a JSON boolean and the other two as strings.
 * setAppSettings reads them back in that form and stages only the values that differ from the
 * stored ones. The staged values are committed only when the user confirms a dialog.
 */
package com.solrilix.visualmemo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.solrilix.visualmemo.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSettingsHelper {


    public static String getAppSettings(Context context) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        JSONObject settingsData = new JSONObject();

        try {
            // Read through ColorChecker, which treats an unset theme as dark.
            settingsData.put(Constants.PREFERENCE_THEME, ColorChecker.isThemeDark(context));
            settingsData.put(Constants.PREFERENCE_TRANSPARENCY,
                    String.valueOf(sharedPrefs.getInt(Constants.PREFERENCE_TRANSPARENCY, 20)));
            settingsData.put(Constants.PREFERENCE_SOUND,
                    String.valueOf(sharedPrefs.getBoolean(Constants.PREFERENCE_SOUND, false)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return settingsData.toString();
    }


    /**
     * Only settingsFile.second is read, as the JSON text; settingsFile.first is ignored.
     */
    public static void setAppSettings(Context context, Pair<String, String> settingsFile) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Edits are staged on this editor and stay unsaved until apply() runs in the dialog's OK
        // handler.
        SharedPreferences.Editor sharedPrefsEditor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();

        try {
            JSONObject newSettings = new JSONObject(settingsFile.second);

            boolean isSettingsChanged = false;

            boolean isThemeDark = newSettings.getBoolean(Constants.PREFERENCE_THEME);
            if (sharedPrefs.getBoolean(Constants.PREFERENCE_THEME, false) != isThemeDark) {
                sharedPrefsEditor.putBoolean(Constants.PREFERENCE_THEME, isThemeDark);
                isSettingsChanged = true;
            }

            int transparency = Integer.parseInt(newSettings.getString(Constants.PREFERENCE_TRANSPARENCY));
            if (sharedPrefs.getInt(Constants.PREFERENCE_TRANSPARENCY, 20) != transparency) {
                sharedPrefsEditor.putInt(Constants.PREFERENCE_TRANSPARENCY, transparency);
                isSettingsChanged = true;
            }

            boolean isSoundOn = newSettings.getBoolean(Constants.PREFERENCE_SOUND);
            if (sharedPrefs.getBoolean(Constants.PREFERENCE_SOUND, false) != isSoundOn) {
                sharedPrefsEditor.putBoolean(Constants.PREFERENCE_SOUND, isSoundOn);
                isSettingsChanged = true;
            }

            Log.i(Constants.LOG_TAG, "Config file:");
            Log.i(Constants.LOG_TAG, isThemeDark + " " + transparency + " " + isSoundOn);

            // When every value already matches the stored one, no dialog is shown and nothing is
            // written; Cancel simply drops the staged edits.
            if (isSettingsChanged) {
                new AlertDialog.Builder(context)
                        .setMessage(R.string.dialog_sync_settings)
                        .setPositiveButton(R.string.ok, (dialog, whichButton) -> {
                            sharedPrefsEditor.apply();
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }

        } catch (JSONException e) {
            // A malformed string or a missing key ends here, before the dialog, so values checked
            // earlier are not saved either.
            e.printStackTrace();
        }
    }
}
