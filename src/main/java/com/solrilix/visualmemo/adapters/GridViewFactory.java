package com.solrilix.visualmemo.adapters;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.collection.LruCache;

import com.solrilix.visualmemo.R;
import com.solrilix.visualmemo.util.ArrayBitmapRepository;
import com.solrilix.visualmemo.util.Constants;
import com.solrilix.visualmemo.util.GlideAppUtil;
import com.solrilix.visualmemo.util.SharedData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides the items and their fill-in intents to the widget's grid view
 */

public class GridViewFactory extends VisualMemoRemoteViewsBaseFactory {

    /**
     * File paths in display order. A position indexes both this list and viewsMap.
     */
    private List<String> dataFilenames = new ArrayList<>();

    private ArrayBitmapRepository bitmapRepository = new ArrayBitmapRepository();

    private Context context;

    /**
     * Static, so it is shared by every GridViewFactory instance. The last onDataSetChanged of any
     * widget sets it.
     */
    private static int childCount;

    /**
     * Static flag set through setDeleteMode, separate from isDeleteMode, which is read from
     * SharedData.
     */
    private static boolean deleteModeInfo;

    private int appwidgetId;

    private boolean isDeleteMode;

    /**
     * Built views keyed by position. It is cleared on every data change, so new images and
     * delete-mode overlays are rebuilt.
     */
    private Map<Integer, RemoteViews> viewsMap = new LinkedHashMap<>();

    private final LruCache<String, Bitmap> mMemoryCache;


    /**
     * Returns the number of the items in the grid view
     */
    public static int getChildCount() {
        return childCount;
    }


    /**
     * Sets or unsets the editing state
     * @param deleteModeInfo if true set the edit status, false unset else
     */
    public static void setDeleteMode(boolean deleteModeInfo) {
        GridViewFactory.deleteModeInfo = deleteModeInfo;
    }


    /**
     * @return returns whether is the current state of the layout set to edit mode or not
     */
    public static boolean getDeleteMode() { return deleteModeInfo; }


    GridViewFactory(Context context, Intent intent) {

        this.context = context;
        appwidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        // A quarter of the heap limit in bytes. For example, a 268435456 limit gives 67108864.
        // sizeOf also counts bytes, so the units match.
        final int cacheSize = (int) Runtime.getRuntime().maxMemory() / 4;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }


    /**
     * Called when the adapter is first connected to the associated service
     */
    @Override
    public void onCreate() {

        Log.d("BitmapCreator", "Grid onCreate");
    }


    /**
     * Called when dataset of the adapter changes
     */
    @Override
    public void onDataSetChanged() {

        Log.d("Factory", "Grid DataChanged");

        // The cache is cleared and the repository refreshed before the paths and count are read
        // from it.
        viewsMap.clear();
        bitmapRepository.update();
        dataFilenames = bitmapRepository.getFilePaths(); // update filenames
        childCount = dataFilenames.size();

        // Delete mode is read once per data change, so a toggle only shows after the widget's data
        // is notified as changed.
        isDeleteMode = SharedData.getInstance().getDeleteMode(context);
    }


    /**
     * Called when associated service is being destroyed.
     * This allows the factory to tear down anything it needs to
     */
    @Override
    public void onDestroy() {

    }


    /**
     * Provides a {@link RemoteViews} that represents the data at the specific position
     *
     * @param position position of the item in the list
     * @return a RemoteViews that contains the data which was set in the RemoteView
     */
    @Override
    public RemoteViews getViewAt(int position) {

        RemoteViews rView = viewsMap.get(position); // search the Views in the cache

        if (rView == null) {

            // An out-of-range position returns null, which tells the host to use its default
            // loading view.
            if (position >= dataFilenames.size()) {

                return getLoadingView(); // return loading view if no more items
            }

            rView = new RemoteViews(context.getPackageName(), R.layout.gridview_item);

            // The bitmap loads synchronously, which getViewAt is allowed to do.
            rView.setImageViewBitmap(R.id.imageview, GlideAppUtil.loadBitmap(dataFilenames.get(position), context));

            // if deleting mode is active
            if (isDeleteMode) {
                rView.setViewVisibility(R.id.gridView_background, View.VISIBLE);
                rView.setViewVisibility(R.id.gridView_cancel, View.VISIBLE);
            } else {
                rView.setViewVisibility(R.id.gridView_background, View.GONE);
                rView.setViewVisibility(R.id.gridView_cancel, View.GONE);
            }

            // Must come after the bounds check, because createFillInIntent reads dataFilenames at
            // this position.
            setFillIntent(rView, position);

            viewsMap.put(position, rView);

            Log.d("GridView", "CreateItem");

        } else Log.d("GridView", "LoadItem");

        return rView;
    }


    /**
     * Sets the fill-intent which is used to fill in the PendingIntent template of the RemoteView
     * @param action the type of the action triggered by pressed button
     * @param position position of the item in the list
     * @return {@link Intent} that can be send it to the RemoteView to handle the event which is set in the method
     */
    private Intent createFillInIntent(String action, int position) {

        Intent fillInIntent = new Intent();
        // These extras are merged into the grid's PendingIntent template. The action value
        // distinguishes an image tap from a cross tap.
        fillInIntent.putExtra(Constants.ACTION_ON_GRID_CLICK, action);
        fillInIntent.putExtra(Constants.ITEM_NAME, dataFilenames.get(position));
        fillInIntent.putExtra(Constants.ITEM_POSITION, position);
        fillInIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appwidgetId);

        return fillInIntent;
    }

    private void setFillIntent(RemoteViews rView, int position) {

        // On click intent is handled by the item view
        rView.setOnClickFillInIntent(R.id.imageview, createFillInIntent(Constants.RECEIVE_IMAGE, position));

        // On click intent is handled by the item cancel button
        rView.setOnClickFillInIntent(R.id.gridView_cancel, createFillInIntent(Constants.ACTION_ON_CROSS_CLICK, position));
    }


    /**
     * Provides a loading view, or null to use the default system view
     */
    @Override
    public RemoteViews getLoadingView() {
        return null; // No loading view
    }



    /**
     * Returns the number of types of views that will be returned by {@link #getViewAt(int)}
     */
    @Override
    public int getViewTypeCount() {
        return 1; // One type of view
    }


    /**
     * The total number of elements in the list of {@link android.widget.RemoteViewsService.RemoteViewsFactory} instance
     */
    @Override
    public int getCount() {
        return dataFilenames.size();
    }


    /**
     * Returns the row id that associated with the given position in the list
     *
     * @param position position of the element in the list
     */
    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Whether the ids are provided through {@link RemoteViewsFactory#getItemId(int)} are stable across all views
     */
    @Override
    public boolean hasStableIds() {
        // The ids are positions, which shift when a photo is added or deleted.
        return false;
    }


}
