package com.solrilix.visualmemo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

import java.io.File;
import java.util.concurrent.ExecutionException;

/**
 * Loads photos through Glide for the widget's list items.
 */
public final class GlideAppUtil {

    /**
     * Target size, in pixels, that a widget item's photo is scaled down to; a full photo would not
     * fit through the widget host's binder.
     */
    private static final int ITEM_SIZE = 512;

    /**
     * Loads the photo synchronously, EXIF-rotated and scaled down, so it must be called off the
     * main thread, as a RemoteViewsFactory's getViewAt is. Returns null when it can't be decoded.
     */
    public static Bitmap loadBitmap(String path, Context context) {
        try {
            return Glide.with(context).asBitmap().load(new File(path))
                    .downsample(DownsampleStrategy.CENTER_INSIDE)
                    .submit(ITEM_SIZE, ITEM_SIZE).get();
        } catch (ExecutionException | InterruptedException e) {
            Log.w(Constants.LOG_TAG, "Cannot load " + path, e);
            return null;
        }
    }
}
