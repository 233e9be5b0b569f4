package com.solrilix.visualmemo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.RemoteViews;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Test helpers: photos in Pictures/VisualMemo, waiting for background work, and reflection. */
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

    /** Runs the main looper until the condition holds, while background threads work. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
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
