/*
 * Maps the stored dark-theme preference, unset meaning dark, to a flag and to two opposite
 * colours. getTheme gives the primary dark colour for dark and white otherwise, and
 * getReverseTheme swaps them.
 */
package com.solrilix.visualmemo.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.solrilix.visualmemo.R;

public class ColorChecker {

    public static boolean isThemeDark(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPrefs.getBoolean(Constants.PREFERENCE_THEME, true);
    }


    /**
     * Defaults to dark (true) when unset, like isThemeDark.
     */
    public static int getTheme(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPrefs.getBoolean(Constants.PREFERENCE_THEME, true) ?
                ContextCompat.getColor(context, R.color.colorPrimaryDark) :
                ContextCompat.getColor(context, R.color.colorWhite);
    }


    public static int getReverseTheme(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Exact inverse of getTheme, for content drawn on the theme colour.
        return sharedPrefs.getBoolean(Constants.PREFERENCE_THEME, true) ?
                ContextCompat.getColor(context, R.color.colorWhite) :
                ContextCompat.getColor(context, R.color.colorPrimaryDark);
    }
}
