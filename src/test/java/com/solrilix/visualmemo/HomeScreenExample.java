/*
 * Goes through the steps a launcher takes when a widget is added, and prints what comes out
 * instead of asserting it. It binds widget id 1 to the provider, starts the settings screen with
 * the configure action and that id, then presses back to end configuration. It then prints the
 * result code with the widget id from the result intent, the resource name of the layout the
 * widget was drawn from, and whether the empty-gallery message is visible.
 */
package com.solrilix.visualmemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.solrilix.visualmemo.preference.SettingsPreferences;
import com.solrilix.visualmemo.provider.VisualMemoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: does the home screen's part for a new widget, under Robolectric as the Android host.
 * Run it with: mvn -q test -Dtest=HomeScreenExample
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenExample {

    @Test
    public void addWidget() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int widgetId = 1;
        widgets.bindAppWidgetId(widgetId, new ComponentName(context, VisualMemoProvider.class));

        Intent configure = new Intent(context, SettingsPreferences.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        SettingsPreferences settings =
                Robolectric.buildActivity(SettingsPreferences.class, configure).setup().get();
        // Back is what confirms the widget: the settings screen sets its result and draws the
        // widget at this point.
        settings.onBackPressed();

        int result = shadowOf(settings).getResultCode();
        // A result other than RESULT_OK prints as its number, and -1 for the id means the result
        // intent carried no widget id.
        System.out.println("Configure result: " + (result == Activity.RESULT_OK ? "RESULT_OK" : result)
                + " for widget " + shadowOf(settings).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        View widget = widgets.getViewFor(widgetId);
        System.out.println("Widget layout: " + context.getResources().getResourceEntryName(
                widget.getSourceLayoutResId()));
        System.out.println("Empty-gallery message shown: "
                + (widget.findViewById(R.id.empty_galery_message_layout).getVisibility() == View.VISIBLE));
    }
}
