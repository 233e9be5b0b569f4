package com.solrilix.visualmemo;

import android.os.Environment;
import android.widget.RemoteViews;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import javax.imageio.ImageIO;

/** Test helpers: photos in Pictures/VisualMemo, and what a RemoteViews hands to its host. */
public final class TestPhotos {

    public static File folder() {
        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "VisualMemo");
    }

    /** Writes a small real JPEG of the given size under the given name. */
    public static File write(String name, int width, int height) throws Exception {
        File file = new File(folder(), name);
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Writes the three photos the widget tests use, oldest first. */
    public static void writeThree() throws Exception {
        for (String day : new String[]{"01", "02", "03"}) {
            write("DSC_202401" + day + "-100000.jpg", 40, 30);
        }
    }

    /** The fill-in intent that the views give the host for a click on viewId, or null. */
    public static android.content.Intent fillInIntent(RemoteViews views, int viewId) throws Exception {
        for (Object action : (List<?>) field(views, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse")
                    && (int) field(action, "mViewId") == viewId) {
                return (android.content.Intent) field(field(action, "mResponse"), "mFillIntent");
            }
        }
        return null;
    }

    /** A field of the owner or of its superclasses, read by reflection. */
    public static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
