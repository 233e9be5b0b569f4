/*
 * Shared keys, tags, action strings and numbers for the app. The PREFERENCE_ keys name
 * SharedPreferences entries: AppSettingsHelper reads and writes theme, transparency and sound, and
 * ColorChecker reads theme. LOG_TAG is the tag used by the logging in AppSettingsHelper and
 * BitmapCreator. Most fields are final strings. AUTO_LIST_UPDATE_DELAY and the DEGREE_ values are
 * not final, so any code can reassign them at runtime.
 */
package com.solrilix.visualmemo.util;

import com.solrilix.visualmemo.R;

public class Constants {

    /**
     * Layout resource ids, held as ints so they can be passed around in place of the layout
     * itself.
     */
    public static final int gridViewResource = R.layout.grid_view_screen;
    public static final int stackViewResource = R.layout.stack_view_screen;
    public static final String LOG_TAG = "LOG_TAG";
    public static final String FORCE_UPDATE = "force_update";
    /**
     * The values must stay unchanged, or entries already saved under the old keys are no longer
     * found.
     */
    public static final String PREFERENCE_THEME = "pref_theme_";
    public static final String PREFERENCE_ABOUT = "pref_about_";
    public static final String PREFERENCE_AUTH = "pref_auth_";
    public static final String PREFERENCES_ABOUT_TAG = "pref_about_tag_";
    public static final String PREFERENCE_TRANSPARENCY = "pref_transparency_";
    public static final String PREFERENCE_SYNC = "pref_sync_";
    public static final String PREFERENCE_MARKET = "pref_market_";
    public static final String PREFERENCE_SEND_TO = "pref_send_to_";
    public static final String PREFERENCE_LOGIN_STATUS = "pref_login_status_";
    /**
     * Plain status values, distinct from the key strings, which end with an underscore.
     */
    public static final String LOGIN_STATUS_IN = "login_status_in";
    public static final String LOGIN_STATUS_OUT = "login_status_out";
    public static final String PREFERENCE_SOUND = "pref_sound_mode_";
    public static final String PREFERENCE_SYNC_STATUS = "pref_sync_status_";
    public static final String SYNC_STATUS_COMPLETED = "sync_status_completed";
    public static final String SYNC_STATUS_IN_PROGRESS = "sync_status_in_progress";

    public static final String SCROLL_TO_TOP = "scroll_to_top";
    public static final String SET_DELETE_MODE = "set_delete_mode";
    public static final String FRAGMENT_PREFERENCE_TAG = "pref_settings_tag";

    public static final String ACTION_MAIN = "main";
    public static final String ACTION_ON_CROSS_CLICK = "on_cross_click_";
    public static final String ACTION_ON_GRID_CLICK = "on_grid_item_click_";
    public static final String ACTION_ON_STACK_CLICK = "on_stack_item_click_";
    public static final String ACTION_CAMERA = "camera";
    public static final String ACTION_GALLERY = "gallery";

    public static final String NEW_PHOTO = "new_photo";
    public static final String WIDGET_PREF = "widget_pref_";
    public static final String WIDGET_INFO_MODE = "info_mode_";
    public static final String WIDGET_DELETE_MODE = "delete_mode_";
    public static final String WIDGET_INFO_POSITION = "info_position_";
    public static final String RECEIVE_IMAGE = "receive_image_";
    public static final String RECEIVE_INFO = "receive_info_";
    public static final String RECEIVE_UPDATE = "receive_update_";
    public static final String RECEIVE_UPDATE_ALL = "receive_update_all_";
    public static final String LAYOUT_RESOURCE = "layout_resource_";
    public static final String STACK_VIEW_CLICK = "stack_view_click";
    public static final String ITEM_NAME = "item_name_";
    public static final String ITEM_POSITION = "item_position_";
    /**
     * Mutable, unlike the final constants above; any reassignment affects every later reader.
     */
    public static int AUTO_LIST_UPDATE_DELAY = 500;


    /**
     * Plain numeric degree values, also mutable.
     */
    public static int DEGREE_40 = 40;
    public static int DEGREE_50 = 50;
    public static int DEGREE_90 = 90;
    public static int DEGREE_130 = 130;
    public static int DEGREE_140 = 140;
    public static int DEGREE_180 = 180;
    public static int DEGREE_220 = 220;
    public static int DEGREE_230 = 230;
    public static int DEGREE_270 = 270;
    public static int DEGREE_310 = 310;
    public static int DEGREE_320 = 320;
    public static int DEGREE_0 = 0;

}
