/*
 * Exercises the home-screen widget under Robolectric. Before each test a widget id is bound to
 * VisualMemoProvider. Broadcasts are sent straight to the provider with that id, and the main
 * looper is idled so the provider's work is done before the shadow AppWidgetManager is asked for
 * the views it last received. Item views come from the stack and grid RemoteViewsFactory services,
 * driven through the same calls a host makes, and their click wiring is read back as fill-in
 * intents through TestPhotos. Photos are real JPEGs written to the public Pictures folder, so the
 * same files decide both the empty-gallery state and the item lists.
 */
package com.solrilix.visualmemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.preference.PreferenceManager;

import com.solrilix.visualmemo.adapters.GridViewService;
import com.solrilix.visualmemo.adapters.StackViewService;
import com.solrilix.visualmemo.camera.cameraview.InstantGoogleCameraActivity;
import com.solrilix.visualmemo.fullscreen.FullScreenActivity;
import com.solrilix.visualmemo.preference.SettingsPreferences;
import com.solrilix.visualmemo.provider.VisualMemoProvider;
import com.solrilix.visualmemo.util.SharedData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * The one widget id that every broadcast, factory and assertion in this class uses.
     */
    private static final int ID = 5;
    private Application context;
    /**
     * Shadow of the AppWidgetManager; it keeps the RemoteViews the provider last pushed for each
     * id, and getViewFor inflates them into real views.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void bindWidget() {
        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Binding ID to the provider lets getViewFor(ID) return whatever layout the provider
        // pushes for it later.
        widgets.bindAppWidgetId(ID, new ComponentName(context, VisualMemoProvider.class));
    }

    /**
     * Targets the provider by component, so the broadcast reaches its receiver without any intent
     * filter match, and always adds ID.
     */
    private void send(Intent intent) {
        context.sendBroadcast(intent.setComponent(new ComponentName(context, VisualMemoProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID));
        // Idling runs onReceive and anything it posts to the main thread, so callers can assert as
        // soon as send returns.
        shadowOf(context.getMainLooper()).idle();
    }

    /**
     * Mimics the system's update broadcast, which names the ids to redraw in EXTRA_APPWIDGET_IDS,
     * on top of the single id that send adds.
     */
    private void update() {
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{ID}));
    }

    private Intent itemClick(String list, String what, String itemName, int position) {
        // Stack clicks carry the choice under "stack_view_click", grid clicks under the action
        // name itself: itemClick("on_grid_item_click_", "on_cross_click_", path, 0) puts
        // "on_cross_click_" under the key "on_grid_item_click_".
        String key = list.equals("on_stack_item_click_") ? "stack_view_click" : list;
        return new Intent(list).putExtra(key, what).putExtra("item_name_", itemName)
                .putExtra("item_position_", position);
    }

    /**
     * Mirrors a host binding the service: the factory is requested for ID, then onCreate and
     * onDataSetChanged run once.
     */
    private RemoteViewsService.RemoteViewsFactory factory(Class<? extends RemoteViewsService> service) {
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(service)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID));
        factory.onCreate();
        // The factory lists the photos on disk at this moment; photos written later are only seen
        // after another onDataSetChanged or a new factory.
        factory.onDataSetChanged();
        return factory;
    }

    /** Android calls getViewAt on a binder thread; Glide's synchronous load refuses the main one. */
    private static RemoteViews itemAt(RemoteViewsService.RemoteViewsFactory factory, int position)
            throws Exception {
        // A fresh background thread runs getViewAt while get() blocks, so the test stays
        // sequential; an exception thrown in the factory comes back wrapped in an
        // ExecutionException.
        return Executors.newSingleThreadExecutor().submit(() -> factory.getViewAt(position)).get();
    }

    /** The id of the view that a finger down at (x, y) on a 300 px square stack item reaches. */
    private int touched(RemoteViews item, int x, int y) throws Exception {
        // Inflating with no parent gives real views that can be measured and touched.
        View shown = item.apply(context, null);
        // A one-element array, because the lambda may only capture effectively final locals; it
        // stays NO_ID when no listening view takes the touch.
        int[] hit = {View.NO_ID};
        for (int id : new int[]{R.id.stack_view, R.id.imageview, R.id.mainView_cancel}) {
            // the host makes each view with a fill-in intent take the touch
            if (TestPhotos.fillInIntent(item, id) != null) {
                shown.findViewById(id).setOnTouchListener((v, event) -> {
                    hit[0] = v.getId();
                    // Returning true consumes the down event, so no ancestor sees it.
                    return true;
                });
            }
        }
        // Measuring and laying out at exactly 300 by 300 gives every view bounds; without it all
        // views stay zero-sized and the touch reaches none of them.
        int size = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        shown.measure(size, size);
        shown.layout(0, 0, 300, 300);
        // One ACTION_DOWN is enough because each listener consumes it; a parent offers it to
        // children under the point first, so the root only gets it when no listening child covers
        // (x, y).
        shown.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        return hit[0];
    }

    private Intent clickAndGetStarted(View widget, int buttonId) {
        // performClick fires the button's pending intent, and idling lets the started activity be
        // recorded.
        widget.findViewById(buttonId).performClick();
        shadowOf(context.getMainLooper()).idle();
        // getNextStartedActivity removes what it returns, so each call sees only the start caused
        // by this click, or null.
        return shadowOf(context).getNextStartedActivity();
    }

    @Test
    public void updateDrawsStackWithButtonsAndEmptyMessage() throws Exception {
        // No photo is written yet, so this first update must show the empty-gallery message.
        update();
        View widget = widgets.getViewFor(ID);
        assertEquals(R.layout.stack_view_screen, widget.getSourceLayoutResId());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.empty_galery_message_layout).getVisibility());
        // no stored opacity: the settings' 20 %, on the dark theme colour
        assertEquals(204, ((ImageView) widget.findViewById(R.id.background)).getImageAlpha());
        // (204 << 24) | 0x263238 puts alpha 204 in the top byte over that RGB colour, so the grid
        // background has the same opacity as the image alpha checked above.
        assertEquals((204 << 24) | 0x263238, ((ColorDrawable) widget.findViewById(R.id.background_gridview)
                .getBackground()).getColor());

        Intent settings = clickAndGetStarted(widget, R.id.image_settings);
        assertEquals(SettingsPreferences.class.getName(), settings.getComponent().getClassName());
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, settings.getAction());
        assertEquals(ID, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        Intent camera = clickAndGetStarted(widget, R.id.image_camera);
        assertEquals(InstantGoogleCameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("camera", camera.getAction());
        // The empty-state camera button starts the same "camera" action as the toolbar one.
        assertEquals("camera", clickAndGetStarted(widget, R.id.empty_galery_image_camera).getAction());
        int[] buttons = {R.id.image_delete, R.id.image_gallery, R.id.image_main};
        String[] actions = {"set_delete_mode", "gallery", "main"};
        for (int b = 0; b < buttons.length; b++) {
            // Counting the broadcasts before the click lets get(before) pick exactly the one this
            // click sent, since earlier updates and clicks stay in the list.
            int before = shadowOf(context).getBroadcastIntents().size();
            widget.findViewById(buttons[b]).performClick();
            Intent sent = shadowOf(context).getBroadcastIntents().get(before);
            assertEquals(actions[b], sent.getAction());
            assertEquals(VisualMemoProvider.class.getName(), sent.getComponent().getClassName());
            // Lets the provider handle each broadcast before the next button is clicked.
            shadowOf(context.getMainLooper()).idle();
        }

        TestPhotos.writeThree();
        update();
        widget = widgets.getViewFor(ID);
        // With three photos on disk a new update hides the message, as INVISIBLE rather than GONE,
        // and gives the stack an adapter.
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.empty_galery_message_layout).getVisibility());
        assertNotNull(((AdapterView<?>) widget.findViewById(R.id.stack_view)).getAdapter());
    }

    @Test
    public void factoriesListPhotosNewestFirstWithThumbnailsAndClicks() throws Exception {
        // The names sort oldest first by date; both factories must list all three and put the
        // newest, DSC_20240103, at position 0.
        TestPhotos.writeThree();
        for (Class<? extends RemoteViewsService> service
                : new Class[]{StackViewService.class, GridViewService.class}) {
            RemoteViewsService.RemoteViewsFactory factory = factory(service);
            assertEquals(3, factory.getCount());
            RemoteViews item = itemAt(factory, 0);
            View shown = item.apply(context, null);
            assertNotNull(((BitmapDrawable) ((ImageView) shown.findViewById(R.id.imageview))
                    .getDrawable()).getBitmap());
            Intent tap = TestPhotos.fillInIntent(item, R.id.imageview);
            assertTrue(tap.getStringExtra("item_name_").endsWith("DSC_20240103-100000.jpg"));
            assertEquals(0, tap.getIntExtra("item_position_", -1));
            assertEquals(ID, tap.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
            // Each layout has its own cross view; outside delete mode it is GONE but still wired
            // with a fill-in intent.
            int cross = service == StackViewService.class ? R.id.mainView_cancel : R.id.gridView_cancel;
            assertEquals(View.GONE, shown.findViewById(cross).getVisibility());
            assertNotNull(TestPhotos.fillInIntent(item, cross));
        }
        // Position 3 is one past the last of three photos, so the stack factory returns null.
        assertNull(itemAt(factory(StackViewService.class), 3));

        // thumbnails fit in 512 px, and a small photo is not enlarged
        TestPhotos.write("DSC_20240104-100000.jpg", 300, 900);
        // A new factory is needed so its onDataSetChanged sees the fourth photo.
        RemoteViewsService.RemoteViewsFactory stack = factory(StackViewService.class);
        // The 300x900 photo is now newest and comes first: its long side of 900 becomes 512, and
        // 300 × 512 / 900 = 170.7 rounds to 171. Position 1 is the 40x30 photo, kept at its own
        // size.
        int[][] sizes = {{171, 512}, {40, 30}};
        for (int position = 0; position < sizes.length; position++) {
            Bitmap thumbnail = ((BitmapDrawable) ((ImageView) itemAt(stack, position).apply(context, null)
                    .findViewById(R.id.imageview)).getDrawable()).getBitmap();
            assertEquals(sizes[position][0] + "x" + sizes[position][1],
                    thumbnail.getWidth() + "x" + thumbnail.getHeight());
        }
    }

    @Test
    public void galleryAndMainSwitchTheLayout() {
        update();
        // The extra names the layout being shown: "gallery" sent from the stack stores and draws
        // the grid.
        send(new Intent("gallery").putExtra("layout_resource_", R.layout.stack_view_screen));
        assertEquals(R.layout.grid_view_screen, PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("layout_resource_", 0));
        View widget = widgets.getViewFor(ID);
        assertEquals(R.layout.grid_view_screen, widget.getSourceLayoutResId());
        assertNotNull(((AdapterView<?>) widget.findViewById(R.id.grid_view)).getAdapter());

        // "main" sent from the grid goes back to the stack.
        send(new Intent("main").putExtra("layout_resource_", R.layout.grid_view_screen));
        assertEquals(R.layout.stack_view_screen, widgets.getViewFor(ID).getSourceLayoutResId());
    }

    @Test
    public void deleteModeAndCrossClicksDeletePhotos() throws Exception {
        // With no photos, set_delete_mode leaves delete mode off.
        send(new Intent("set_delete_mode"));
        assertFalse(SharedData.getInstance().getDeleteMode(context));

        TestPhotos.writeThree();
        // With photos on disk the same broadcast turns it on, and stack items then show their
        // cross.
        send(new Intent("set_delete_mode"));
        assertTrue(SharedData.getInstance().getDeleteMode(context));
        RemoteViews item = itemAt(factory(StackViewService.class), 0);
        assertEquals(View.VISIBLE, item.apply(context, null).findViewById(R.id.mainView_cancel).getVisibility());

        // listFiles gives no set order, so photos are taken by index; the test needs only three
        // distinct files.
        File[] photos = TestPhotos.folder().listFiles();
        // Cross clicks are sent from both the stack and the grid, and each deletes the file whose
        // path it names.
        send(itemClick("on_stack_item_click_", "on_cross_click_", photos[0].getPath(), 0));
        assertFalse(photos[0].exists());
        send(itemClick("on_grid_item_click_", "on_cross_click_", photos[1].getPath(), 0));
        assertFalse(photos[1].exists());
        // One photo is left, so delete mode stays on.
        assertTrue(SharedData.getInstance().getDeleteMode(context));
        send(itemClick("on_stack_item_click_", "receive_image_", photos[2].getPath(), 0));
        // In delete mode a tap on a photo opens no viewer.
        assertNull(shadowOf(context).getNextStartedActivity());

        send(itemClick("on_stack_item_click_", "on_cross_click_", photos[2].getPath(), 0));
        // Deleting the last photo empties the folder and turns delete mode off by itself.
        assertEquals(0, TestPhotos.folder().listFiles().length);
        assertFalse(SharedData.getInstance().getDeleteMode(context));
    }

    @Test
    public void imageTapOpensViewerAndInfoTapTogglesTheTitle() throws Exception {
        TestPhotos.writeThree();
        // A grid tap carrying only a position, here 2, starts the viewer with that same position.
        send(itemClick("on_grid_item_click_", "receive_image_", "", 2));
        Intent viewer = shadowOf(context).getNextStartedActivity();
        assertEquals(FullScreenActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(2, viewer.getIntExtra("item_position_", -1));

        RemoteViewsService.RemoteViewsFactory stack = factory(StackViewService.class);
        // a finger on the photo opens it; one on the item's border reaches the root, which toggles the info
        RemoteViews item = itemAt(stack, 1);
        // The centre of the 300 px item lands on the photo.
        assertEquals(R.id.imageview, touched(item, 150, 150));
        // The info click is taken from whichever view the layout actually puts at (6, 10), so the
        // test follows the layout rather than a fixed id.
        Intent info = TestPhotos.fillInIntent(item, touched(item, 6, 10));
        assertEquals("receive_info_", info.getStringExtra("stack_view_click"));
        // putExtras merges the fill-in extras into the stack click, as the host does.
        send(new Intent("on_stack_item_click_").putExtras(info));
        // The stored info position becomes the clicked item's position, 1.
        assertEquals(1, SharedData.getInstance().getInfoPosition(context));
        // The factory only rereads the info position in onDataSetChanged, so the title shows only
        // after this call.
        stack.onDataSetChanged();
        assertEquals(View.VISIBLE, itemAt(stack, 1).apply(context, null)
                .findViewById(R.id.title_text).getVisibility());
        // A second info click on the same item clears the position back to -1.
        send(new Intent("on_stack_item_click_").putExtras(info));
        assertEquals(-1, SharedData.getInstance().getInfoPosition(context));
    }
}
