/*
 * Exercises the widget's settings screen under Robolectric on a phone-sized configuration. It
 * covers the listed preferences and their summaries, confirming or cancelling widget setup, how
 * theme, opacity and sound are stored and redraw the widget, the about page, the store link, and
 * Google sign-in with the sync switch. Each test binds widget id 7 to the provider and starts the
 * screen with the configure action for it, idling the main looper so the preference rows bind.
 * Preferences are found by key in the fragment shown in R.id.container, and stored values are read
 * straight from the default SharedPreferences.
 */
package com.solrilix.visualmemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.solrilix.visualmemo.preference.AboutPreference;
import com.solrilix.visualmemo.preference.SettingsPreferences;
import com.solrilix.visualmemo.provider.VisualMemoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** On a phone-sized screen, where the Google row is on screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SettingsTest {

    /**
     * Widget id passed in every configure intent and bound to the provider before each test.
     */
    private static final int ID = 7;
    private Application context;
    private SharedPreferences prefs;

    @Before
    public void bindWidget() {
        context = RuntimeEnvironment.getApplication();
        // The same default preferences the screen writes, so stored values can be checked
        // directly.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        shadowOf(AppWidgetManager.getInstance(context))
                .bindAppWidgetId(ID, new ComponentName(context, VisualMemoProvider.class));
    }

    @After
    public void signOut() {
        zbn.zbc(context).zbd();
    }

    /**
     * The launcher's intent: the configure action plus the widget id, which the screen hands back
     * in its result.
     */
    private Intent configure() {
        return new Intent(context, SettingsPreferences.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID);
    }

    /** Started as the launcher starts it. */
    private SettingsPreferences start(Intent intent) {
        ActivityController<SettingsPreferences> controller =
                Robolectric.buildActivity(SettingsPreferences.class, intent).setup();
        // a few frames, so that the preference list binds and draws its rows
        shadowOf(context.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller.get();
    }

    private static PreferenceFragment shownFragment(Activity activity) {
        // The settings list and the about page are both shown in R.id.container, so this returns
        // whichever of them was placed there last.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private static Preference preference(Activity activity, String key) {
        return shownFragment(activity).findPreference(key);
    }

    /**
     * The main looper is idled after the click so that any work the click posts has run before the
     * test reads preferences.
     */
    private void clickDialogButton(DialogPreference preference, int which) {
        ((AlertDialog) preference.getDialog()).getButton(which).performClick();
        shadowOf(context.getMainLooper()).idle();
    }

    private String snackbarText(Activity activity) {
        // Idled first so that a snackbar posted by the result handling is in the view tree when
        // its text is read.
        shadowOf(context.getMainLooper()).idle();
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text))
                .getText().toString();
    }

    private int widgetOpacity() {
        // The widget's opacity is the alpha of its background ImageView, from 0 to 255.
        return ((ImageView) shadowOf(AppWidgetManager.getInstance(context)).getViewFor(ID)
                .findViewById(R.id.background)).getImageAlpha();
    }

    @Test
    public void configureListsTheSettingsAndBackConfirmsTheWidget() {
        // A configure intent keeps the screen open in the dark theme, while an intent without the
        // configure action and id makes it finish at once.
        SettingsPreferences activity = start(configure());
        assertFalse(activity.isFinishing());
        assertEquals(R.style.AppTheme_Dark, activity.getThemeResId());
        assertTrue(start(new Intent(context, SettingsPreferences.class)).isFinishing());
        // Storage access is not granted, so the screen asks for READ_EXTERNAL_STORAGE under
        // request code 1; the same code and permissions are sent back below as a denial.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Defaults on a fresh install: theme on (dark), transparency 20%, sound and sync off, and
        // the sync row disabled.
        assertEquals("Enabled", preference(activity, "pref_theme_").getSummary().toString());
        assertTrue(((SwitchPreference) preference(activity, "pref_theme_")).isChecked());
        assertEquals("Transparency", preference(activity, "pref_transparency_").getTitle().toString());
        assertEquals("20%", preference(activity, "pref_transparency_").getSummary().toString());
        assertEquals("Disabled", preference(activity, "pref_sound_mode_").getSummary().toString());
        assertEquals("Disabled", preference(activity, "pref_sync_").getSummary().toString());
        assertFalse(preference(activity, "pref_sync_").isEnabled());
        assertNotNull(preference(activity, "pref_auth_"));
        assertNotNull(preference(activity, "pref_about_").getSummary());
        assertNotNull(preference(activity, "pref_market_").getSummary());

        // Back confirms the setup: RESULT_OK with the widget id in the result intent, the widget
        // drawn from stack_view_screen, and the screen finishing.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(ID, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(R.layout.stack_view_screen, shadowOf(AppWidgetManager.getInstance(context))
                .getViewFor(ID).getSourceLayoutResId());
        assertTrue(activity.isFinishing());

        SettingsPreferences denied = start(configure());
        // A denial finishes the screen with RESULT_CANCELED, which tells the launcher the widget
        // was not configured.
        denied.onRequestPermissionsResult(1, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).getResultCode());
    }

    @Test
    public void themeOpacityAndSoundAreStoredAndRedrawTheWidget() {
        // Granting storage access up front keeps the permission request out of the clicks that
        // follow.
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SettingsPreferences activity = start(configure());

        // a fresh install reads as dark: the first tap turns the widget light
        preference(activity, "pref_theme_").performClick(shownFragment(activity).getPreferenceScreen());
        // The stored default of true reads as dark, so one click stores false and redraws the
        // widget with a white background. Only the low 24 bits are compared, so the background's
        // alpha does not matter.
        assertFalse(prefs.getBoolean("pref_theme_", true));
        assertEquals(0xFFFFFF, ((ColorDrawable) shadowOf(AppWidgetManager.getInstance(context)).getViewFor(ID)
                .findViewById(R.id.background_gridview).getBackground()).getColor() & 0xFFFFFF);
        // A theme change finishes the screen and starts it again with the same widget id. The
        // restarted screen uses the light theme, and after true is written back it uses dark
        // again, so the theme follows the stored value at creation.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(ID, restart.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(R.style.AppTheme_Light, start(restart).getThemeResId());
        prefs.edit().putBoolean("pref_theme_", true).commit();
        activity = start(restart);
        assertEquals(R.style.AppTheme_Dark, activity.getThemeResId());

        DialogPreference opacity = (DialogPreference) preference(activity, "pref_transparency_");
        opacity.performClick(shownFragment(activity).getPreferenceScreen());
        // The dialog's seek bar opens at the stored default of 20.
        SeekBar seekBar = opacity.getDialog().findViewById(R.id.seek_bar);
        assertEquals(20, seekBar.getProgress());
        seekBar.setProgress(35);
        // Cancel discards the moved bar, so nothing is written under the key.
        clickDialogButton(opacity, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prefs.contains("pref_transparency_"));
        opacity.performClick(shownFragment(activity).getPreferenceScreen());
        seekBar = opacity.getDialog().findViewById(R.id.seek_bar);
        seekBar.setProgress(35);
        // The current-value text follows the bar as it moves, before the dialog is confirmed.
        assertEquals("35%", ((TextView) opacity.getDialog().findViewById(R.id.current_value)).getText().toString());
        clickDialogButton(opacity, AlertDialog.BUTTON_POSITIVE);
        assertEquals(35, prefs.getInt("pref_transparency_", 0));
        assertEquals("35%", opacity.getSummary().toString());
        // OK stores 35 and redraws the widget. The image alpha works out as 255 times the
        // remaining opacity: 255 * 65 / 100 = 165 in integer arithmetic.
        assertEquals(165, widgetOpacity());

        ((SwitchPreference) preference(activity, "pref_sound_mode_")).setChecked(true);
        // Checking the switch through its API stores true and changes the summary to Enabled.
        assertTrue(prefs.getBoolean("pref_sound_mode_", false));
        assertEquals("Enabled", preference(activity, "pref_sound_mode_").getSummary().toString());
    }

    @Test
    public void aboutWritesUsAndBackReturnsAndRateOpensTheStore() {
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SettingsPreferences activity = start(configure());
        PreferenceFragment list = shownFragment(activity);

        // Opening about replaces the list with AboutPreference; executePendingTransactions makes
        // the fragment swap take effect before the lookup.
        preference(activity, "pref_about_").performClick(list.getPreferenceScreen());
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(shownFragment(activity) instanceof AboutPreference);
        // The send row starts a chooser wrapping an ACTION_SEND whose first recipient is the
        // address from the app's string resource.
        preference(activity, "pref_send_to_").performClick(shownFragment(activity).getPreferenceScreen());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(context.getString(R.string.open_solutions_infomail_),
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Back from the about page returns to the settings list rather than finishing the screen.
        activity.onBackPressed();
        activity.getFragmentManager().executePendingTransactions();
        assertFalse(activity.isFinishing());
        assertNotNull(preference(activity, "pref_theme_"));

        // Without activity checks, the store intent is started as it is, carrying the market
        // details URI for the app's package.
        preference(activity, "pref_market_").performClick(shownFragment(activity).getPreferenceScreen());
        assertEquals(Uri.parse("market://details?id=com.solrilix.visualmemo"),
                shadowOf(activity).getNextStartedActivity().getData());
        // no store app: the web page, in the browser that the test installs
        shadowOf(context).checkActivities(true);
        // With checkActivities on, starting an intent that nothing resolves throws, so the store
        // URI fails and the screen falls back to the web details page. The ResolveInfo registered
        // here is what lets that page open.
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.solrilix.visualmemo"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(web, browser);
        preference(activity, "pref_market_").performClick(shownFragment(activity).getPreferenceScreen());
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void googleRowSignsInAndTheSyncSwitchFollowsTheLogin() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SettingsPreferences activity = start(configure());
        // Clicking the Google row starts the sign-in screen for a result under code 101.
        activity.onPreferenceClick();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(101, signIn.requestCode);

        // A cancelled result with an error status shows the failure snackbar, stores no login
        // status and keeps the screen open.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(CommonStatusCodes.ERROR)));
        assertEquals(context.getString(R.string.failed_message), snackbarText(activity));
        assertFalse(prefs.contains("pref_login_status_"));
        assertFalse(activity.isFinishing());

        // the sign-in screen's part: the library's sign-in store (zbn in play-services-auth 20.7.0)
        // keeps the account, then the screen returns it
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account("memo@example.com", "com.google"));
        zbn.zbc(context).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        // A successful result shows the login snackbar, stores login_status_in and finishes with
        // RESULT_OK, then starts the screen again for the same widget.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        assertEquals(context.getString(R.string.login_message), snackbarText(activity));
        assertEquals("login_status_in", prefs.getString("pref_login_status_", null));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The restarted screen enables the sync switch and shows the signed-in account's address.
        activity = start(shadowOf(activity).getNextStartedActivity());
        assertTrue(preference(activity, "pref_sync_").isEnabled());
        assertEquals("memo@example.com", ((TextView) activity.findViewById(R.id.user_email)).getText().toString());

        // While a sync is in progress the login button does not sign out: the status stays in and
        // the screen stays open.
        prefs.edit().putString("pref_sync_status_", "sync_status_in_progress").commit();
        activity.findViewById(R.id.button_login).performClick();
        shadowOf(context.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("login_status_in", prefs.getString("pref_login_status_", null));
        assertFalse(activity.isFinishing());
        // Once the sync status reads completed, the same button signs out.
        prefs.edit().putString("pref_sync_status_", "sync_status_completed").commit();
        activity.findViewById(R.id.button_login).performClick();
        // the library signs out on its own thread
        TestPhotos.waitFor(() -> "login_status_out".equals(prefs.getString("pref_login_status_", null)));
    }
}
