/*
 * Stores widget settings in the private SharedPreferences file named by Constants.WIDGET_PREF:
 * delete and info mode flags, an info position, and the device width, height and density. The
 * single instance holds no fields, so each getter reads the file anew from the Context it is
 * given, and each setter writes one key through apply. Each getter returns a fixed default until
 * its matching setter has run.
 */
package com.solrilix.visualmemo.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedData {
    /**
     * The device value keys are local to this class, while the mode and position keys come from
     * Constants; all of them live in the one preferences file.
     */
    private static final String WIDGET_DEVICE_WIDTH = "device_width_";
    private static final String WIDGET_DEVICE_HEIGHT = "device_height_";
    private static final String WIDGET_DEVICE_DENSITY = "device_density_";

    /**
     * Created lazily by getInstance on first use and then reused.
     */
    private static SharedData sharedData;

    private SharedData() {
    }

    public static SharedData getInstance() {
        if (sharedData == null) sharedData = new SharedData();
        return sharedData;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * getDeleteMode sees the new value straight away. The other setters behave the same way.
     */
    public void putDeleteMode(Context context, boolean deleteMode) {
        SharedPreferences.Editor editor =
                context
                        .getSharedPreferences(Constants.WIDGET_PREF, Context.MODE_PRIVATE)
                        .edit();
        editor.putBoolean(Constants.WIDGET_DELETE_MODE, deleteMode);
        editor.apply();
    }

    public boolean getDeleteMode(Context context) {
        SharedPreferences prefs =
                context
                        .getSharedPreferences(Constants.WIDGET_PREF, Context.MODE_PRIVATE);
        // Returns false when nothing has been stored yet; getInfoMod uses the same default.
        return prefs.getBoolean(Constants.WIDGET_DELETE_MODE, false);
    }

    public boolean getInfoMod(Context context) {
        SharedPreferences prefs =
                context
                        .getSharedPreferences(Constants.WIDGET_PREF, Context.MODE_PRIVATE);
        return prefs.getBoolean(Constants.WIDGET_INFO_MODE, false);
    }

    public void putInfoMod(Context context, boolean infoMod) {
        SharedPreferences.Editor editor =
                context
                        .getSharedPreferences(Constants.WIDGET_PREF, Context.MODE_PRIVATE)
                        .edit();
        editor.putBoolean(Constants.WIDGET_INFO_MODE, infoMod);
        editor.apply();
    }

    public int getInfoPosition(Context context) {
        SharedPreferences prefs =
                context
                        .getSharedPreferences(Constants.WIDGET_PREF, Context.MODE_PRIVATE);
        // Defaults to 0 until putInfoPosition has stored a value.
        return prefs.getInt(Constants.WIDGET_INFO_POSITION, 0);
    }

    public void putInfoPosition(Context context, int position) {
        SharedPreferences.Editor editor =
                context
                        .getSharedPreferences(Constants.WIDGET_PREF, Context.MODE_PRIVATE)
                        .edit();
        editor.putInt(Constants.WIDGET_INFO_POSITION, position);
        editor.apply();
    }

    public void putDeviceWidth(Context context, int device_width) {
        SharedPreferences.Editor editor =
                context
                        .getSharedPreferences(Constants.WIDGET_PREF, Context.MODE_PRIVATE)
                        .edit();
        editor.putInt(WIDGET_DEVICE_WIDTH, device_width);
        editor.apply();
    }

    public int getDeviceWidth(Context context) {
        SharedPreferences prefs =
                context
                        .getSharedPreferences(Constants.WIDGET_PREF, Context.MODE_PRIVATE);
        // Returns 1024 when no width is stored, so a missing value cannot be told apart from a
        // stored 1024. getDeviceHeight works the same way.
        return prefs.getInt(WIDGET_DEVICE_WIDTH, 1024);
    }

    public void putDeviceHeight(Context context, int device_height) {
        SharedPreferences.Editor editor =
                context
                        .getSharedPreferences(Constants.WIDGET_PREF, Context.MODE_PRIVATE)
                        .edit();
        editor.putInt(WIDGET_DEVICE_HEIGHT, device_height);
        editor.apply();
    }

    public int getDeviceHeight(Context context) {
        SharedPreferences prefs =
                context
                        .getSharedPreferences(Constants.WIDGET_PREF, Context.MODE_PRIVATE);
        return prefs.getInt(WIDGET_DEVICE_HEIGHT, 1024);
    }

    public void putDeviceDensity(Context context, float device_density) {
        SharedPreferences.Editor editor =
                context
                        .getSharedPreferences(Constants.WIDGET_PREF, Context.MODE_PRIVATE)
                        .edit();
        editor.putFloat(WIDGET_DEVICE_DENSITY, device_density);
        editor.apply();
    }

    public float getDeviceDensity(Context context) {
        SharedPreferences prefs =
                context
                        .getSharedPreferences(Constants.WIDGET_PREF, Context.MODE_PRIVATE);
        // Returns 0.0f until putDeviceDensity has stored a density.
        return prefs.getFloat(WIDGET_DEVICE_DENSITY, 0.0f);
    }
}
