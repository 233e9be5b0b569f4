/*
 * Builds and refreshes a home-screen widget that shows saved images as either a stack or a grid,
 * and handles the broadcasts its buttons and list items send. initView reads the saved layout,
 * transparency and theme, wires each button to an activity or to a broadcast back to this
 * provider, and binds the list to a RemoteViews service. onReceive routes click, delete-mode,
 * layout-switch and update actions, and most branches end by broadcasting RECEIVE_UPDATE or
 * RECEIVE_UPDATE_ALL back to this provider, which rebuilds the views. Delete mode is persisted in
 * SharedData and mirrored into the two factories' static flags, while UpdateHelper keeps one
 * static flag that decides whether a list refresh happens at once or after a delay.
 */
package com.solrilix.visualmemo.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.preference.PreferenceManager;

import com.solrilix.visualmemo.R;
import com.solrilix.visualmemo.adapters.GridViewFactory;
import com.solrilix.visualmemo.adapters.GridViewService;
import com.solrilix.visualmemo.adapters.StackViewFactory;
import com.solrilix.visualmemo.adapters.StackViewService;
import com.solrilix.visualmemo.camera.cameraview.InstantGoogleCameraActivity;
import com.solrilix.visualmemo.fullscreen.FullScreenActivity;
import com.solrilix.visualmemo.preference.SettingsPreferences;
import com.solrilix.visualmemo.sync.DriveClient;
import com.solrilix.visualmemo.util.ArrayBitmapRepository;
import com.solrilix.visualmemo.util.BitmapCreator;
import com.solrilix.visualmemo.util.ColorChecker;
import com.solrilix.visualmemo.util.Constants;
import com.solrilix.visualmemo.util.SharedData;

public class VisualMemoProvider extends AppWidgetProvider {
    /**
     * Shared by all widget instances and replaced by a fresh, updated repository whenever a branch
     * needs to know whether any file paths remain.
     */
    private static ArrayBitmapRepository bitmapRepository;

    /**
     * The stack layout is only the fallback, because initView prefers the layout saved under
     * LAYOUT_RESOURCE; no scroll reset is forced.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        initView(context, appWidgetManager, appWidgetId, R.layout.stack_view_screen, false);
    }

    /**
     * Builds one complete RemoteViews for one widget id and pushes it at the end; defaultLayoutId
     * applies only when no layout is saved in default preferences.
     */
    private static void initView(Context context, AppWidgetManager appWidgetManager,
                          int appWidgetId, int defaultLayoutId, boolean isForceUpdate) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int layoutId = sharedPreferences.getInt(Constants.LAYOUT_RESOURCE, defaultLayoutId);
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        // The preference is a percentage, default 20, turned into an alpha where 0 gives 255
        // (opaque) and 100 gives 0; for 20 the result is 255 - 51.0 = 204.
        int transparency_int = sharedPreferences.getInt(Constants.PREFERENCE_TRANSPARENCY, 20);
        int transparency = (int) (255 - transparency_int * 2.55);
        int color = ColorChecker.getTheme(context);
        // The alpha goes into the top byte and the theme color keeps only its RGB, so with alpha
        // 204 the background becomes 0xCC followed by the theme's RGB.
        views.setInt(R.id.background_gridview, "setBackgroundColor",
                ((int) (transparency / 255f * 255f) << 24) | (color & 0x00FFFFFF));
        views.setImageViewResource(R.id.background, R.drawable.widget_background);
        views.setInt(R.id.background, "setColorFilter", color);
        views.setInt(R.id.background, "setAlpha", transparency);
        views.setImageViewResource(R.id.circle, R.drawable.shape_circle);
        views.setInt(R.id.circle, "setColorFilter", color);
        // The circle's alpha stays at 50 whatever the transparency preference says.
        views.setInt(R.id.circle, "setAlpha", 50);
        // The delete icon follows the persisted delete mode, so the toggle state survives every
        // rebuild.
        if (SharedData.getInstance().getDeleteMode(context)) {
            views.setImageViewResource(R.id.image_delete, R.drawable.ic_delete_activated);
        } else {
            views.setImageViewResource(R.id.image_delete, R.drawable.ic_delete);
        }

        // Buttons and empty-gallery text use the reverse theme color so they contrast with the
        // background tinted above.
        setContentTheme(context, views);

        // These defaults target the stack view and are switched to the grid below when the grid
        // layout is chosen.
        int itemId = R.id.stack_view;
        String action = Constants.ACTION_ON_STACK_CLICK;
        Class listViewService = StackViewService.class;
        // On a forced update both lists are sent back to their first item, whichever layout was
        // inflated.
        if(isForceUpdate) {
            views.setInt(R.id.grid_view, "smoothScrollToPosition", 0);
            views.setDisplayedChild(R.id.stack_view, 0);
        }
        createIntent(context, new Intent(context, SettingsPreferences.class),
                AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, appWidgetId, views, R.id.image_settings, layoutId, true);
        // One Intent object serves two buttons; createIntent sets the same action and extras on it
        // each time, so both buttons get matching pending intents.
        Intent intentOnClickCamera = new Intent(context, InstantGoogleCameraActivity.class);
        createIntent(context, intentOnClickCamera, Constants.ACTION_CAMERA, appWidgetId,
                views, R.id.image_camera, layoutId, true);
        createIntent(context, intentOnClickCamera, Constants.ACTION_CAMERA, appWidgetId,
                views, R.id.empty_galery_image_camera, layoutId, true);
        // Gallery, main and delete buttons broadcast back to this provider instead of opening
        // activities, and onReceive handles them by action.
        createIntent(context, new Intent(context, VisualMemoProvider.class),
                Constants.ACTION_GALLERY, appWidgetId, views, R.id.image_gallery, layoutId, false);
        createIntent(context, new Intent(context, VisualMemoProvider.class),
                Constants.ACTION_MAIN, appWidgetId, views, R.id.image_main, layoutId, false);
        createIntent(context, new Intent(context, VisualMemoProvider.class),
                Constants.SET_DELETE_MODE, appWidgetId, views, R.id.image_delete, layoutId, false);
        // Only the grid layout switches the click action, the adapter service and the list view
        // id.
        if (layoutId != R.layout.grid_view_screen) {
            listViewService = StackViewService.class;
        } else {
            action = Constants.ACTION_ON_GRID_CLICK;
            listViewService = GridViewService.class;
            itemId = R.id.grid_view;
        }

        // Only the repository's emptiness is used here, to show or hide the empty-gallery message.
        bitmapRepository = new ArrayBitmapRepository();
        bitmapRepository.update();

        views.setViewVisibility(R.id.empty_galery_message_layout, bitmapRepository.getFilePaths()
                .isEmpty() ? View.VISIBLE : View.INVISIBLE);

        setList(views, context, itemId, listViewService, appWidgetId);
        setListClick(views, context, appWidgetId, itemId, action);

        // Nothing appears on screen until this call; every setter above only recorded operations
        // into views.
        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

    private static void setContentTheme(Context context, RemoteViews views) {
        int color = ColorChecker.getReverseTheme(context);
        views.setInt(R.id.image_delete, "setColorFilter", color);
        views.setInt(R.id.image_settings, "setColorFilter", color);
        views.setInt(R.id.image_camera, "setColorFilter", color);
        views.setInt(R.id.image_gallery, "setColorFilter", color);
        views.setInt(R.id.image_main, "setColorFilter", color);
        views.setInt(R.id.empty_galery_message_first_part, "setTextColor", color);
        views.setInt(R.id.empty_galery_image_camera, "setColorFilter", color);
        views.setInt(R.id.empty_galery_message_second_part, "setTextColor", color);
    }

    /**
     * Wires one view's click: activity true gives getActivity, otherwise getBroadcast. The request
     * code is the widget id, and FLAG_UPDATE_CURRENT makes a rebuild with the same action and
     * target reuse the existing PendingIntent and refresh its extras, while different actions stay
     * separate.
     */
    private static void createIntent(Context context, Intent intent, String action, int appWidgetId,
                              RemoteViews views, int imageId, int layoutId, boolean activity) {
        PendingIntent pendingIntent;
        intent.setAction(action);
        intent.putExtra(Constants.LAYOUT_RESOURCE, layoutId);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        if (!activity) {
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        views.setOnClickPendingIntent(imageId, pendingIntent);
    }

    /**
     * Binds a list view to the given RemoteViewsService for one widget id.
     */
    private static void setList(RemoteViews views, Context context, int listId, Class<?> serviceId,
                         int appWidgetId) {
        Intent intent = new Intent(context, serviceId);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Extras are ignored by Intent.filterEquals, so putting the intent's own URI into its data
        // makes intents for different widget ids differ and keeps the system from sharing one
        // adapter across widgets.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(listId, intent);
    }

    /**
     * The template holds action and widget id; the extras onReceive reads for list clicks (the
     * sub-action, ITEM_POSITION, ITEM_NAME) must come from the fill-in intents of the list items.
     */
    private static void setListClick(RemoteViews views, Context context, int appWidgetId, int listId, String action) {
        Intent intent = new Intent(context, VisualMemoProvider.class);
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        views.setPendingIntentTemplate(listId, PendingIntent.getBroadcast(context,
                appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Rebuilds every widget id the system names, each through updateAppWidget.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Log.d("BitmapCreator", "OnUpdate");
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Instance wrapper that lets onReceive branches pass an explicit fallback layout and the force
     * flag to initView.
     */
    void updateLayout(Context context, AppWidgetManager manager,
                             int appWidgetId, int layoutId, boolean isForceUpdate) {
        initView(context, manager, appWidgetId, layoutId, isForceUpdate);
    }

    /**
     * Only logs, then returns whatever the superclass returns.
     */
    @Override
    public IBinder peekService(Context myContext, Intent service) {
        Log.d("GetIntent", "getIntent");
        return super.peekService(myContext, service);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches standard widget actions such as ACTION_APPWIDGET_UPDATE to
        // onUpdate first; the switch below still runs afterwards for those actions too.
        super.onReceive(context, intent);

        // An intent without a widget id falls back to id 0.
        final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // A switch on a null String would throw, so intents without an action stop here.
        if (intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case Constants.ACTION_ON_STACK_CLICK:
                // Stack clicks carry their sub-action under STACK_VIEW_CLICK, while grid clicks
                // carry it under a key equal to ACTION_ON_GRID_CLICK.
                String layoutIdentifier = intent.getStringExtra(Constants.STACK_VIEW_CLICK);
                switch (layoutIdentifier) {
                    case Constants.RECEIVE_IMAGE:
                        // While delete mode is on, tapping an image opens nothing; only the cross
                        // acts.
                        if (!SharedData.getInstance().getDeleteMode(context)) {
                            startFullscreenActivity(intent.getIntExtra(Constants.ITEM_POSITION, 0), context, appWidgetId);
                        }
                        break;
                    case Constants.ACTION_ON_CROSS_CLICK:
                        String path = intent.getStringExtra(Constants.ITEM_NAME);
                        BitmapCreator.getInstance().deleteBitmapByFilename(context, path, true);
                        // Both lists are notified because the deleted file may appear in either
                        // layout.
                        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.stack_view);
                        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.grid_view);
                        bitmapRepository = new ArrayBitmapRepository();
                        bitmapRepository.update();
                        // After the last image is deleted, setDeleteMode toggles the persisted
                        // delete mode and broadcasts a rebuild.
                        if (bitmapRepository.getFilePaths().isEmpty()) {
                            setDeleteMode(context, intent, appWidgetId);
                        }
                        break;
                    case Constants.RECEIVE_INFO:
                        // The info flag flips on every tap, whichever item is tapped; the stored
                        // position is handled separately below, so with info open at 3, tapping 3
                        // stores -1 and tapping 5 stores 5.
                        boolean infoMode = SharedData.getInstance().getInfoMod(context);
                        SharedData.getInstance().putInfoMod(context, !infoMode);
                        Log.d("BitmapCreator", "Delete mode: " + SharedData.getInstance().getDeleteMode(context));
                        int pos = intent.getIntExtra(Constants.ITEM_POSITION, -1);
                        // Tapping the already opened item closes its info
                        if (SharedData.getInstance().getInfoPosition(context) == pos) {
                            pos = -1;
                        }
                        SharedData.getInstance().putInfoPosition(context, pos);
                        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.stack_view);
                        break;

                }
                break;
            case Constants.ACTION_ON_GRID_CLICK:
                layoutIdentifier = intent.getStringExtra(Constants.ACTION_ON_GRID_CLICK);
                switch (layoutIdentifier) {
                    case Constants.RECEIVE_IMAGE:
                        if (!SharedData.getInstance().getDeleteMode(context)) {
                            startFullscreenActivity(intent.getIntExtra(Constants.ITEM_POSITION, 0), context, appWidgetId);
                        }
                        break;
                    // Unlike the stack branch, this deletes, toggles through forceSwitchDeleteMode
                    // when nothing remains, and only then notifies both lists.
                    case Constants.ACTION_ON_CROSS_CLICK:
                        String path = intent.getStringExtra(Constants.ITEM_NAME);
                        BitmapCreator.getInstance().deleteBitmapByFilename(context, path, true);
                        bitmapRepository = new ArrayBitmapRepository();
                        bitmapRepository.update();
                        if (bitmapRepository.getFilePaths().isEmpty()) {
                            forceSwitchDeleteMode(context, intent, appWidgetId);
                        }
                        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.grid_view);
                        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.stack_view);
                        break;
                }
                break;
            // The delete toggle is ignored while there are no images.
            case Constants.SET_DELETE_MODE:
                bitmapRepository = new ArrayBitmapRepository();
                bitmapRepository.update();
                if (!bitmapRepository.getFilePaths().isEmpty()) {
                    setDeleteMode(context, intent, appWidgetId);
                }
                break;

                case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
                    Log.e(Constants.LOG_TAG,
                            "ACTION_APPWIDGET_UPDATE");
                    // The system names the widgets to update in EXTRA_APPWIDGET_IDS.
                    int[] updatedIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                    DriveClient driveClient = DriveClient.getInstance(context);
                    // Syncing needs a client and at least one id, since updatedIds[0] is passed as
                    // the last argument.
                    if (driveClient != null && updatedIds != null && updatedIds.length > 0) {
                        driveClient.syncFiles(context,
                                stream->{
                            // The callback handed to syncFiles reads the layout from the incoming
                            // intent, defaulting to stack, and sends each updated id a
                            // RECEIVE_UPDATE_ALL broadcast with the scroll-to-top and new-photo
                            // flags set.
                            int layoutId = intent.getIntExtra(Constants.LAYOUT_RESOURCE, R.layout.stack_view_screen);
                            for (int updatedId : updatedIds) {
                                Intent i = new Intent(context, VisualMemoProvider.class);
                                i.setAction(Constants.RECEIVE_UPDATE_ALL);
                                i.putExtra(Constants.SCROLL_TO_TOP, true);
                                i.putExtra(Constants.LAYOUT_RESOURCE, layoutId);
                                i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, updatedId);
                                i.putExtra(Constants.NEW_PHOTO, true);
                                context.sendBroadcast(i);
                            }
                        },
                                updatedIds[0]);
                    }
                    break;

                case Constants.RECEIVE_UPDATE_ALL:
                Log.d("BitmapCreator", "Receive_update");
                // Both updateLayout calls go through initView, which prefers the saved layout
                // preference, so with a saved layout both build the same views and the second push
                // wins.
                boolean isForceUpdate = intent.getBooleanExtra(Constants.SCROLL_TO_TOP, false);
                if (intent.getBooleanExtra(Constants.NEW_PHOTO, false)) {
                    UpdateHelper.newPhoto();
                }
                updateLayout(context, appWidgetManager, appWidgetId, R.layout.grid_view_screen, isForceUpdate);
                updateLayout(context, appWidgetManager, appWidgetId, R.layout.stack_view_screen, isForceUpdate);
                // If newPhoto set the flag, the stack update consumes it with an immediate notify
                // and the grid update then takes the requestUpdate path.
                UpdateHelper.update(appWidgetManager, appWidgetId, R.layout.stack_view_screen);
                UpdateHelper.update(appWidgetManager, appWidgetId, R.layout.grid_view_screen);
                break;


            case Constants.RECEIVE_UPDATE:
                Log.d("BitmapCreator", "Receive_update");
                // Rebuilds and refreshes only the layout named in the intent, defaulting to stack.
                int layoutId = intent.getIntExtra(Constants.LAYOUT_RESOURCE, R.layout.stack_view_screen);
                isForceUpdate = intent.getBooleanExtra(Constants.SCROLL_TO_TOP, false);
                if (intent.getBooleanExtra(Constants.NEW_PHOTO, false)) {
                    UpdateHelper.newPhoto();
                }
                updateLayout(context, appWidgetManager, appWidgetId, layoutId, isForceUpdate);
                UpdateHelper.update(appWidgetManager, appWidgetId, layoutId);
                break;

            case Constants.ACTION_MAIN:
                // The broadcast is handled after this onReceive returns, by which time the stack
                // layout saved below is already in preferences, so initView inflates the stack
                // layout.
                context.sendBroadcast(new Intent(context, VisualMemoProvider.class)
                        .setAction(Constants.RECEIVE_UPDATE)
                        .putExtra(Constants.LAYOUT_RESOURCE, R.layout.stack_view_screen)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
                // checkDeleteMode uses the layout carried by the button's intent, meaning the
                // layout shown when it was tapped.
                checkDeleteMode(context, intent);
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putInt(Constants.LAYOUT_RESOURCE, R.layout.stack_view_screen).apply();
                break;

            case Constants.ACTION_GALLERY:
                // Mirrors the main branch with the grid layout.
                context.sendBroadcast(new Intent(context, VisualMemoProvider.class)
                        .setAction(Constants.RECEIVE_UPDATE)
                        .putExtra(Constants.LAYOUT_RESOURCE, R.layout.grid_view_screen)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
                checkDeleteMode(context, intent);
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putInt(Constants.LAYOUT_RESOURCE, R.layout.grid_view_screen).apply();
                break;
        }
    }

    /**
     * Pushes the negation of the persisted delete mode into the factory of the intent's layout,
     * defaulting to stack.
     */
    private static void checkDeleteMode(Context context, Intent intent) {
        boolean mod = SharedData.getInstance().getDeleteMode(context);
        UpdateHelper.updateDeleteModeInfo(intent.getIntExtra(Constants.LAYOUT_RESOURCE,
                R.layout.stack_view_screen), !mod);
    }

    /**
     * Flips the persisted delete mode, raises UpdateHelper's flag so the next update notifies at
     * once, updates the current layout's factory flag, and broadcasts RECEIVE_UPDATE for that
     * layout.
     */
    private void setDeleteMode(Context context, Intent intent, int appWidgetId) {
        boolean isDeleteModeOn = SharedData.getInstance().getDeleteMode(context);
        SharedData.getInstance().putDeleteMode(context, !isDeleteModeOn);
        int layoutId = intent.getIntExtra(Constants.LAYOUT_RESOURCE, R.layout.stack_view_screen);
        Intent intent_setDeleteMode = new Intent(context, VisualMemoProvider.class)
                .setAction(Constants.RECEIVE_UPDATE)
                .putExtra(Constants.LAYOUT_RESOURCE, layoutId)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .putExtra(Constants.FORCE_UPDATE, true);
        UpdateHelper.switchDeleteMode();
        UpdateHelper.updateDeleteModeInfo(layoutId, !isDeleteModeOn);
        context.sendBroadcast(intent_setDeleteMode);
    }

    /**
     * Flips the persisted delete mode and broadcasts RECEIVE_UPDATE_ALL, without touching
     * UpdateHelper or either factory's flag.
     */
    private void forceSwitchDeleteMode(Context context, Intent intent, int appWidgetId) {
        boolean isDeleteModeOn = SharedData.getInstance().getDeleteMode(context);
        SharedData.getInstance().putDeleteMode(context, !isDeleteModeOn);
        Intent intent_forceUpdate = new Intent(context, VisualMemoProvider.class)
                .setAction(Constants.RECEIVE_UPDATE_ALL)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .putExtra(Constants.FORCE_UPDATE, true);
        context.sendBroadcast(intent_forceUpdate);
    }

    private void startFullscreenActivity(int pos, Context context, int appWidgetId) {
        Intent intent = new Intent(context, FullScreenActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra(Constants.ITEM_POSITION, pos);
        // NEW_TASK is required to start an activity from a receiver's non-activity context;
        // CLEAR_TASK removes any existing activities in that task first.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    /**
     * All state here is static, so its flag is shared by every widget instance.
     */
    public static class UpdateHelper {
        /**
         * Raised by newPhoto and switchDeleteMode and cleared by the first update call that sees
         * it.
         */
        private static boolean isNeedToUpdate = false;

        static void newPhoto() {
            isNeedToUpdate = true;
        }

        static void switchDeleteMode() {
            isNeedToUpdate = true;
        }

        /**
         * Nothing happens while both factories report the same child count and delete mode; with 4
         * grid children and 3 stack children a delayed notify is posted for the list of the given
         * layout.
         */
        static void requestUpdate(AppWidgetManager appWidgetManager, int appWidgetId, int layoutId) {
            boolean mod1 = GridViewFactory.getDeleteMode();
            boolean mod2 = StackViewFactory.getDeleteMode();
            if (!(GridViewFactory.getChildCount() == StackViewFactory.getChildCount() && mod1 == mod2)) {
                final int itemId = layoutId == R.layout.grid_view_screen ? R.id.grid_view : R.id.stack_view;
                UpdateHelper.postDelayedUpdate(appWidgetManager, appWidgetId, itemId);
            }
        }

        private static void postDelayedUpdate(AppWidgetManager appWidgetManager, int appWidgetId, int listId) {
            // The no-argument Handler binds to the calling thread's looper, which here is the main
            // thread that runs onReceive.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, listId);
                }
            }, Constants.AUTO_LIST_UPDATE_DELAY);
        }

        /**
         * Layout ids other than the two known ones notify nothing.
         */
        private static void updateNow(AppWidgetManager appWidgetManager, int appWidgetId, int layoutId) {
            if (layoutId == R.layout.grid_view_screen) {
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.grid_view);
            } else if (layoutId == R.layout.stack_view_screen) {
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.stack_view);
            }
        }

        /**
         * Private, yet reachable from the enclosing provider because Java lets an outer class use
         * a nested class's private members.
         */
        private static void update(AppWidgetManager appWidgetManager, int appWidgetId, int layoutId) {
            if (isNeedToUpdate) {
                updateNow(appWidgetManager, appWidgetId, layoutId);
                isNeedToUpdate = false;
            } else {
                requestUpdate(appWidgetManager, appWidgetId, layoutId);
            }
        }

        /**
         * Only the factory matching the layout receives the mode; any other layout id changes
         * nothing.
         */
        static void updateDeleteModeInfo(int layoutId, boolean mode) {
            if (layoutId == R.layout.grid_view_screen) {
                GridViewFactory.setDeleteMode(mode);
            } else if (layoutId == R.layout.stack_view_screen) {
                StackViewFactory.setDeleteMode(mode);
            }
        }


    }

}
