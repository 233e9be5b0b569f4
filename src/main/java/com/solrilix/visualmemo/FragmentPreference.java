/*
 * Settings screen that loads its preferences from XML and reads the widget id from the host
 * activity in onCreate. It then shows each setting's current value as its summary. While the
 * fragment is resumed it listens for shared-preference changes and, for each known key, redraws
 * the widget where needed, notifies the host through OnPrefChangedEventCallback and refreshes that
 * setting's summary. The host activity must implement the callback, or attaching throws; onCreate
 * also casts the host to SettingsPreferences. Clicks on the about and market entries open the
 * about screen or the store page.
 */
package com.solrilix.visualmemo;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import androidx.preference.PreferenceManager;

import com.solrilix.visualmemo.preference.AboutPreference;
import com.solrilix.visualmemo.preference.GoogleAuthPreference;
import com.solrilix.visualmemo.preference.SettingsPreferences;
import com.solrilix.visualmemo.provider.VisualMemoProvider;
import com.solrilix.visualmemo.sync.AuthClient;
import com.solrilix.visualmemo.util.Constants;

/**
 * represents the child view of the {@link com.solrilix.visualmemo.preference.SettingsPreferences}
 */

public class FragmentPreference extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    /**
     * Implemented by the host activity; its methods are called only from
     * onSharedPreferenceChanged, after the matching key has changed.
     */
    public interface OnPrefChangedEventCallback {
        /**
         * this method is called when {@link android.content.SharedPreferences} theme modified
         */
        void onThemeChanged();

        /**
         * this method is called when {@link android.content.SharedPreferences} opacity modified
         */
        void onOpacityChanged();

        /**
         * this method is called when {@link android.content.SharedPreferences} camera sound modified
         */
        void onCameraSoundModeChanged();

        /**
         * this method is called when {@link android.content.SharedPreferences} sync mode turns on
         */
        void onSyncModeTurnOn();
    }

    /**
     * Widget redrawn by VisualMemoProvider when theme or transparency changes.
     */
    private int appwidgetId;

    /**
     * Assigned during attach, before onCreate and before the change listener is registered in
     * onResume.
     */
    OnPrefChangedEventCallback onPrefChangedEventCallback;

    /**
     * Called to do initial creation of a fragment.
     * This is called after onAttach(Activity) and before onCreateView(LayoutInflater, ViewGroup, Bundle).
     * @param savedInstanceState second argument passes a Bundle object that is the previously frozen state,
     *                           or null if there was nothing frozen previously
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.fragment_preference);

        // Runs after attach, so getActivity() is set; a host that is not SettingsPreferences fails
        // here with ClassCastException.
        appwidgetId = ((SettingsPreferences) getActivity()).getAppWidgetId();

        // Both keys must exist in fragment_preference, otherwise findPreference returns null and
        // setting the listener fails.
        Preference about = findPreference(Constants.PREFERENCE_ABOUT);
        Preference market = findPreference(Constants.PREFERENCE_MARKET);

        market.setOnPreferenceClickListener(this);
        about.setOnPreferenceClickListener(this);

        // Fills the initial summaries; the auth preference is refreshed only when the login status
        // key changes.
        invalidateThemePreference();
        invalidateTransparencyPreference();
        invalidateSoundPreference();
        invalidateSyncPreference();
    }


    /**
     * Called when fragment is first attached to its context
     * @param activity
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // The Context overload's super call can also invoke this one, so initCallback may run
        // twice; it only reassigns the same field.
        initCallback(activity);
    }


    /**
     * Called when a fragment is first attached to its context
     * @param context
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        initCallback(context);
    }


    private void initCallback(Context context) {

        try {
            // Rethrown with the host named in the message so a missing implementation is easy to
            // spot.
            onPrefChangedEventCallback = (OnPrefChangedEventCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnPrefChangedEventCallback");
        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        switch (key) {
            case Constants.PREFERENCE_THEME:
                // Theme and transparency change how the widget looks, so the widget is redrawn
                // before the host is told.
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getActivity());
                VisualMemoProvider.updateAppWidget(getActivity(), appWidgetManager, appwidgetId);
                onPrefChangedEventCallback.onThemeChanged();
                invalidateThemePreference();
                break;

            case Constants.PREFERENCE_TRANSPARENCY:
                AppWidgetManager appWidgetManager1 = AppWidgetManager.getInstance(getActivity());
                VisualMemoProvider.updateAppWidget(getActivity(), appWidgetManager1, appwidgetId);
                onPrefChangedEventCallback.onOpacityChanged();
                invalidateTransparencyPreference();
                break;

            case Constants.PREFERENCE_SOUND:
                // Sound only affects the camera, so no widget update is needed.
                onPrefChangedEventCallback.onCameraSoundModeChanged();
                invalidateSoundPreference();
                break;

            case Constants.PREFERENCE_LOGIN_STATUS:
                // A missing status counts as logged out; only an exact match with LOGIN_STATUS_IN
                // counts as logged in.
                String status = sharedPreferences.getString(Constants.PREFERENCE_LOGIN_STATUS, Constants.LOGIN_STATUS_OUT);
                invalidateGoogleAuthPreference(status.equals(Constants.LOGIN_STATUS_IN));
                break;

            case Constants.PREFERENCE_SYNC:

                boolean syncModeEnabled = sharedPreferences.getBoolean(Constants.PREFERENCE_SYNC, false);
                String loginStatus = sharedPreferences.getString(Constants.PREFERENCE_LOGIN_STATUS, Constants.LOGIN_STATUS_OUT);

                // The host is notified only when sync is on and the user is logged in; turning
                // sync off or being logged out sends no callback.
                if (syncModeEnabled && loginStatus.equals(Constants.LOGIN_STATUS_IN)) {
                    onPrefChangedEventCallback.onSyncModeTurnOn();
                }

                invalidateSyncPreference();
                break;
        }
    }


    @Override
    public void onResume() {

        super.onResume();

        // Paired with onPause, so changes made while the fragment is paused reach no listener here
        // and their summaries are not refreshed.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onPause() {

        super.onPause();

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {

        switch (preference.getKey()) {

            case Constants.PREFERENCE_ABOUT:
                FragmentManager fm = getFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                // Added to the back stack, so Back returns to this screen instead of leaving the
                // activity.
                fragmentTransaction.replace(R.id.container, new AboutPreference())
                        .addToBackStack(Constants.PREFERENCES_ABOUT_TAG).commit();
                break;

                case Constants.PREFERENCE_MARKET:
                    String appPackageName = getActivity().getPackageName(); // getPackageName() from Context or Activity object
                    try {
                        // Tries the market scheme first; if no app handles it, the catch below
                        // opens the same details page in a browser.
                        Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                        startActivity(intent1);
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    break;
        }

        // Returns false in both cases, so the click is not reported as handled.
        return false;
    }

    private void invalidateThemePreference() {
        Preference preference = findPreference(Constants.PREFERENCE_THEME);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Theme counts as enabled when unset, so a fresh install shows "enabled".
        int summary = sharedPreferences.getBoolean(Constants.PREFERENCE_THEME, true) ? R.string.enabled : R.string.disabled;

        preference.setSummary(summary);
    }


    private void invalidateTransparencyPreference() {
        Preference preference = findPreference(Constants.PREFERENCE_TRANSPARENCY);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Stored as a number and shown with a percent sign; when unset it defaults to 20 and reads
        // "20%".
        String summary = sharedPreferences.getInt(Constants.PREFERENCE_TRANSPARENCY, 20) + "%";

        preference.setSummary(summary);
    }


    private void invalidateSoundPreference() {
        Preference preference = findPreference(Constants.PREFERENCE_SOUND);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Camera sound counts as off when unset.
        int summary = sharedPreferences.getBoolean(Constants.PREFERENCE_SOUND, false) ? R.string.enabled : R.string.disabled;

        preference.setSummary(summary);
    }


    private void invalidateSyncPreference() {
        Preference preference = findPreference(Constants.PREFERENCE_SYNC);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean syncModeEnabled = sharedPreferences.getBoolean(Constants.PREFERENCE_SYNC, false);
        // True only when the stored status equals LOGIN_STATUS_IN.
        boolean loginStatus = sharedPreferences.getString(Constants.PREFERENCE_LOGIN_STATUS, Constants.LOGIN_STATUS_OUT).equals(Constants.LOGIN_STATUS_IN);

        int summary = syncModeEnabled ? R.string.enabled : R.string.disabled;

        // The switch can be used only while logged in; its summary still shows the stored value
        // when disabled.
        preference.setEnabled(loginStatus);
        preference.setSummary(summary);

        // Keeps the switch position in line with the stored value even when the change came from
        // code.
        if (preference instanceof SwitchPreference) {
            SwitchPreference switchPreference = (SwitchPreference) preference;
            switchPreference.setChecked(syncModeEnabled);
        }
    }


    private void invalidateGoogleAuthPreference(boolean status) {
        GoogleAuthPreference googleAuthPreference = (GoogleAuthPreference) findPreference(Constants.PREFERENCE_AUTH);

        if (status) {
            // The account shown comes from AuthClient's last signed-in account, not from the
            // preference value.
            googleAuthPreference.setLoggedIn(AuthClient.getInstance(getActivity()).getLastSignedInAccount(getActivity()));
        } else {
            googleAuthPreference.setLoggedOut();

            // On logout the sync switch is unchecked; if the switch persists its value, this write
            // fires the sync case above, which then disables the switch.
            Preference preference = findPreference(Constants.PREFERENCE_SYNC);
            if (preference instanceof SwitchPreference) {

                SwitchPreference switchPreference = (SwitchPreference) preference;
                switchPreference.setChecked(false);
            }
        }
    }
}
