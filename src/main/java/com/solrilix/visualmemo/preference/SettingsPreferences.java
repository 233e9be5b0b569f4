/*
 * Configuration screen for one home-screen widget. It hosts FragmentPreference and reacts to its
 * callbacks and to the Google account row. onCreate reads the widget id, asks for storage access,
 * sets a cancelled result and loads the preference fragment. Leaving from the root fragment
 * confirms the widget with RESULT_OK and updates it. Sign-in, log-out and theme changes restart
 * the activity through recreatePreferences, so the fragment is rebuilt with the new state. Drive
 * sync goes through DriveClient and is guarded by a status string in default SharedPreferences,
 * which sync and onLogOut both check and which sync sets and clears.
 */
package com.solrilix.visualmemo.preference;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.solrilix.visualmemo.FragmentPreference;
import com.solrilix.visualmemo.R;
import com.solrilix.visualmemo.provider.VisualMemoProvider;
import com.solrilix.visualmemo.sync.AuthClient;
import com.solrilix.visualmemo.sync.DriveClient;
import com.solrilix.visualmemo.util.AppSettingsHelper;
import com.solrilix.visualmemo.util.BaseActivity;
import com.solrilix.visualmemo.util.ColorChecker;
import com.solrilix.visualmemo.util.Constants;
import com.solrilix.visualmemo.util.SharedData;

import io.fabric.sdk.android.Fabric;

import java.io.OutputStream;

public class SettingsPreferences extends BaseActivity
        implements FragmentManager.OnBackStackChangedListener, android.app.FragmentManager.OnBackStackChangedListener,
        FragmentPreference.OnPrefChangedEventCallback, GoogleAuthPreference.OnAuthChangedEventListener {

    int appwidgetId = 0; // айди виджета
    Intent resultValue; // результат работы приложения пока - возвращаемое значение есть intent в котором содержится идентификатор виджета для которой настраиваются настройки

    /**
     * Request code that onActivityResult matches to route the result to handleSignInResult.
     */
    int RESULT_SIGN_IN = 101;

    private DriveClient driveClient = null;
    private boolean isSyncing = false;

    /**
     * Runs when a file sync succeeds. It broadcasts RECEIVE_UPDATE to the widget provider with the
     * widget id and layout from the launching intent, asking it to scroll to the top and treat the
     * content as a new photo. The layout falls back to the stack view when the intent has none.
     */
    OnSuccessListener<OutputStream> onSuccessListener = stream -> {
        int widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        Intent updateIntent = new Intent(getApplicationContext(), VisualMemoProvider.class);
        int mViewResId = getIntent().getIntExtra(Constants.LAYOUT_RESOURCE, R.layout.stack_view_screen);
        updateIntent.setAction(Constants.RECEIVE_UPDATE);
        updateIntent.putExtra(Constants.SCROLL_TO_TOP, true);
        updateIntent.putExtra(Constants.LAYOUT_RESOURCE, mViewResId);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        updateIntent.putExtra(Constants.NEW_PHOTO, true);
        sendBroadcast(updateIntent);
    };

    private static final int PERMISSIONS_READ_REQUEST_EXTERNAL_STORAGE = 1;
    private static final int PERMISSIONS_WRITE_REQUEST_EXTERNAL_STORAGE = 200;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_READ_REQUEST_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showSnackbar(R.string.permission_denied, Snackbar.LENGTH_SHORT);
                finishAndRemove();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        getDisplayDensity(); // Получить плотность и характеристики экрана устройства

        // The theme has to be set before setContentView inflates the layout, or the views take the
        // default theme.
        setSettingsTheme();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appwidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (appwidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // The same intent holding the widget id is returned with every result, which lets the
        // widget host match the result to its widget.
        resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appwidgetId);

        // Запрос разрешения на чтение хранилища устройства
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showSnackbar(R.string.external_storage_permission_warning, Snackbar.LENGTH_SHORT);
                }
                // Read and write access are requested together under the read request code, and
                // onRequestPermissionsResult checks only the first entry.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_READ_REQUEST_EXTERNAL_STORAGE);
            }
        }

        // A cancelled result is set up front, so leaving by any path other than onBackPressed or
        // recreatePreferences reports the configuration as cancelled. For a widget configuration
        // activity, this means the widget is not added.
        setResult(Activity.RESULT_CANCELED, resultValue);
        setContentView(R.layout.settings_preferences);

        getFragmentManager().addOnBackStackChangedListener(this);
        // The root fragment goes on the back stack, so the stack count is 1 at the root;
        // isDisplayHomeAsUpEnabled and onBackPressed depend on that.
        getFragmentManager().beginTransaction().replace(R.id.container, new FragmentPreference()).addToBackStack(Constants.FRAGMENT_PREFERENCE_TAG).commit();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RESULT_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * getResult throws ApiException when sign-in failed, and the catch logs the status code. On
     * success, the login status is stored, a sync starts if enabled, and the screen restarts to
     * show the account.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (account != null) {
                Log.i(Constants.LOG_TAG, "Sign in successfully");
                Snackbar.make(this.getWindow().getDecorView().findViewById(android.R.id.content),
                        R.string.login_message, Snackbar.LENGTH_SHORT).show();
                PreferenceManager.getDefaultSharedPreferences(SettingsPreferences.this).edit().putString(Constants.PREFERENCE_LOGIN_STATUS, Constants.LOGIN_STATUS_IN).apply();

                sync();
                recreatePreferences();
            }
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.e(Constants.LOG_TAG, "SignIn failed code: " + e.getStatusCode());
            showSnackbar(R.string.failed_message, Snackbar.LENGTH_SHORT);
        }
    }

    private void setSettingsTheme() {
        if (ColorChecker.isThemeDark(this)) {
            setTheme(R.style.AppTheme_Dark);
        } else {
            setTheme(R.style.AppTheme_Light);
        }
    }

    /**
     * Stores the display's width and height in pixels through SharedData.
     */
    private void getDisplayDensity() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        SharedData.getInstance().putDeviceWidth(this, width);
        SharedData.getInstance().putDeviceHeight(this, height);
    }

    // нажатие кнопки назад в тулбаре
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public int getAppWidgetId() {
        return appwidgetId;
    }

    @Override
    public void onBackPressed() {
        // here we check config activity is last in backstack
        // if it is, we allow user to go to home screen
        // if not, we send user to previous fragment
        if (isDisplayHomeAsUpEnabled()) {
            // Confirms the widget: the result is set to OK, VisualMemoProvider.updateAppWidget
            // runs for this id, and then the task is closed.
            setResult(Activity.RESULT_OK, resultValue);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            VisualMemoProvider.updateAppWidget(this, appWidgetManager, this.appwidgetId);
            finishAndRemove();
        } else {
            // Pops every entry back to and including the one tagged PREFERENCES_ABOUT_TAG.
            getFragmentManager().popBackStack(Constants.PREFERENCES_ABOUT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onBackStackChanged() {
        Log.d("FragmentManager", "Count of stack is: " + getFragmentManager().getBackStackEntryCount());

        // the Up button is shown only when a nested fragment is on the back stack
        if (isDisplayHomeAsUpEnabled()) {
            if (getActionBar() != null)
                getActionBar().setDisplayHomeAsUpEnabled(false);
        } else {
            if (getActionBar() != null)
                getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * True when only the root fragment, or nothing, is on the back stack. onBackStackChanged then
     * hides the Up arrow, and onBackPressed treats back as confirmation.
     */
    private boolean isDisplayHomeAsUpEnabled() {
        return getFragmentManager().getBackStackEntryCount() <= 1;
    }

    /**
     * Saves the config and restarts the activity, so setSettingsTheme in onCreate applies the new
     * theme.
     */
    @Override
    public void onThemeChanged() {
        saveConfigFile();
        recreatePreferences();
    }

    /**
     * Opacity and camera sound changes only need the config saved; the screen stays as it is.
     */
    @Override
    public void onOpacityChanged() {
        saveConfigFile();
    }

    @Override
    public void onCameraSoundModeChanged() {
        saveConfigFile();
    }

    @Override
    public void onSyncModeTurnOn() {
        sync();
    }

    /**
     * Writes the current app settings to Drive through DriveClient; nothing happens while
     * isSyncing is set or when DriveClient.getInstance returns null.
     */
    private void saveConfigFile() {
        if (!isSyncing) {
            driveClient = DriveClient.getInstance(this);
            if (driveClient != null) {
                driveClient.saveConfigFile(this, AppSettingsHelper.getAppSettings(this));
            }
        }
    }

    @Override
    public void onPreferenceClick() {
        Log.w(Constants.LOG_TAG, "onPreferenceClick");
        if (AuthClient.getInstance(this).getLastSignedInAccount(this) == null) {
            AuthClient.getInstance(this).signIn(this);
        } else {
            sync();
        }
    }

    @Override
    public void onLogOut() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String syncStatus = sharedPreferences.getString(Constants.PREFERENCE_SYNC_STATUS, Constants.SYNC_STATUS_COMPLETED);
        if (!syncStatus.equals(Constants.SYNC_STATUS_IN_PROGRESS)) {
            AuthClient.getInstance(this).logOut(this, task -> {
                showSnackbar(R.string.logout_message, Snackbar.LENGTH_SHORT);
                sharedPreferences.edit().putString(Constants.PREFERENCE_LOGIN_STATUS, Constants.LOGIN_STATUS_OUT).apply();
                recreatePreferences();
            });
        }
    }

    /**
     * Snackbars attach to the window's content view, so they appear over whatever fragment is
     * showing.
     */
    private void showSnackbar(int text, int length) {
        Snackbar.make(this.getWindow().getDecorView().findViewById(android.R.id.content),
                text, length).show();
    }

    private void showSnackbar(String text, int length) {
        Snackbar.make(this.getWindow().getDecorView().findViewById(android.R.id.content),
                text, length).show();
    }

    /**
     * Runs only when the sync preference is on and no sync is marked in progress. The status is
     * set to in progress before the config read starts, so a second call during the sync does
     * nothing until the read callback sets it back to completed. File sync starts right after,
     * with onSuccessListener to refresh the widget.
     */
    private void sync() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPreferences.getBoolean(Constants.PREFERENCE_SYNC, false)) {
            String syncStatus = sharedPreferences.getString(Constants.PREFERENCE_SYNC_STATUS, Constants.SYNC_STATUS_COMPLETED);
            if (!syncStatus.equals(Constants.SYNC_STATUS_IN_PROGRESS)) {
                driveClient = DriveClient.getInstance(this);
                if (driveClient != null) {
                    sharedPreferences.edit().putString(Constants.PREFERENCE_SYNC_STATUS, Constants.SYNC_STATUS_IN_PROGRESS).apply();
                    // LENGTH_INDEFINITE keeps this message on screen until the done snackbar
                    // replaces it.
                    showSnackbar(R.string.sync_action, Snackbar.LENGTH_INDEFINITE);
                    driveClient.readConfigFile(this, AppSettingsHelper.getAppSettings(this), task -> {
                        // The status returns to completed only here, when the config read
                        // completes, or the listing before it fails.
                        sharedPreferences.edit().putString(Constants.PREFERENCE_SYNC_STATUS, Constants.SYNC_STATUS_COMPLETED).apply();
                        showSnackbar(R.string.done_action, Snackbar.LENGTH_SHORT);
                    });
                    driveClient.syncFiles(this, onSuccessListener, appwidgetId);
                }
            }
        }
    }

    /**
     * Restarts the activity in place. The OK result is kept, and both transitions are set to none,
     * so the restart looks like a refresh of the same screen. Finishing and then starting the same
     * intent makes onCreate rebuild the theme, the fragment and the account row.
     */
    private void recreatePreferences() {
        setResult(Activity.RESULT_OK, resultValue);
        finish();
        overridePendingTransition(0, 0);
        startActivity(getIntent());
        overridePendingTransition(0, 0);
    }
}
