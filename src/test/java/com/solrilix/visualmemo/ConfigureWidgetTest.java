package com.solrilix.visualmemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.solrilix.visualmemo.preference.SettingsPreferences;
import com.solrilix.visualmemo.provider.VisualMemoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConfigureWidgetTest {

    @Test
    public void backAtTopLevelConfirmsTheWidget() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        int widgetId = 7;
        shadowOf(AppWidgetManager.getInstance(context))
                .bindAppWidgetId(widgetId, new ComponentName(context, VisualMemoProvider.class));
        Intent intent = new Intent(context, SettingsPreferences.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ActivityController<SettingsPreferences> controller =
                Robolectric.buildActivity(SettingsPreferences.class, intent).setup();
        SettingsPreferences activity = controller.get();

        activity.onBackPressed();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }
}
