/*
 * Checks the full-screen photo viewer as the widget opens it: the caption date, EXIF rotation,
 * sharing through a content URI, swiping between photos and closing on a tap. Before each test two
 * 40 by 30 JPEGs are written. The one with the later name gets an EXIF date and orientation, is
 * shown at position 0, and must appear turned to 30 by 40; the older one is at position 1. The
 * touch helper builds gestures from raw motion events, and the displayed bitmap's width tells
 * which photo is on screen.
 */
package com.solrilix.visualmemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.github.chrisbanes.photoview.PhotoView;
import com.solrilix.visualmemo.fullscreen.FullScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FullScreenTest {

    private File older;
    private File turned;

    @Before
    public void writePhotos() throws Exception {
        older = TestPhotos.write("DSC_20240101-100000.jpg", 40, 30);
        turned = TestPhotos.write("DSC_20240102-100000.jpg", 40, 30);
        ExifInterface exif = new ExifInterface(turned.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2023:12:24 18:30:00");
        // Orientation 6 calls for a quarter turn, so the viewer must show this 40 by 30 picture 30
        // wide and 40 high.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
    }

    /** Started as VisualMemoProvider.startFullscreenActivity starts it. */
    private ActivityController<FullScreenActivity> open(int position) {
        // The position picks the photo by its place in the list, where the later-named photo comes
        // first.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreenActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5)
                .putExtra("item_position_", position);
        return Robolectric.buildActivity(FullScreenActivity.class, intent).setup();
    }

    private static String caption(Activity activity) {
        return ((TextView) activity.findViewById(R.id.title_text)).getText().toString();
    }

    private static Bitmap shown(Activity activity) {
        return ((BitmapDrawable) ((PhotoView) activity.findViewById(R.id.photo_view)).getDrawable()).getBitmap();
    }

    /** A swipe from fromX to toX in 40 ms, or a tap where the two are equal. */
    private static void touch(View view, float fromX, float toX, float y) {
        // All events share the down time t. Moves follow in 10 ms steps at a quarter, a half and
        // three quarters of the way, so a swipe from 300 to 50 passes 237.5, 175 and 112.5 before
        // lifting at 50 after 40 ms.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 3; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 4, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void showsThePhotoWithItsDateSharesItAndKeepsThePosition() {
        ActivityController<FullScreenActivity> controller = open(0);
        FullScreenActivity activity = controller.get();
        // The caption comes from the EXIF date rather than the file time, shown as day name, day,
        // month, year and hour:minute.
        assertEquals("Sun, 24 Dec 2023 18:30", caption(activity));
        assertEquals(30, shown(activity).getWidth());
        assertEquals(40, shown(activity).getHeight());

        // on a device the public Pictures folder lies in the external storage
        ShadowEnvironment.setExternalStorageDirectory(TestPhotos.folder().getParentFile().getParentFile().toPath());
        activity.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // a content URI that the receiver may read, not the file's path
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying the shared URI must resolve to the same file, with a display name and size that
        // match the turned photo.
        try (Cursor file = activity.getContentResolver().query(shared, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(turned.getName(), file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(turned.length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }

        // A leftward swipe moves to position 1, the older photo, which has no EXIF turn and so is
        // 40 wide. After recreate the same photo is still shown, and its caption falls back to the
        // file's last-modified time.
        touch(activity.findViewById(R.id.photo_view), 300, 50, 300);
        assertEquals(40, shown(activity).getWidth());
        controller.recreate();
        assertEquals(40, shown(controller.get()).getWidth());
        assertEquals(caption(controller.get()), new java.text.SimpleDateFormat("EEE, d MMM yyyy HH:mm")
                .format(new java.util.Date(older.lastModified())));
    }

    @Test
    public void flingsStopAtTheEndsAndTapsClose() {
        // Starting at position 1, the last photo, a leftward swipe has nowhere to go. A rightward
        // swipe returns to position 0 (30 wide), a second one stays there, and the screen stays
        // open through all the swipes.
        FullScreenActivity activity = open(1).get();
        View photo = activity.findViewById(R.id.photo_view);
        touch(photo, 300, 50, 300);
        assertEquals(40, shown(activity).getWidth());
        touch(photo, 50, 300, 300);
        assertEquals(30, shown(activity).getWidth());
        touch(photo, 50, 300, 300);
        assertEquals(30, shown(activity).getWidth());
        assertFalse(activity.isFinishing());

        // A tap, with down and up at one point, closes the viewer whether it lands in the middle
        // or near the corner at (5, 5).
        touch(photo, photo.getWidth() / 2f, photo.getWidth() / 2f, photo.getHeight() / 2f);
        assertTrue(activity.isFinishing());
        FullScreenActivity other = open(1).get();
        touch(other.findViewById(R.id.photo_view), 5, 5, 5);
        assertTrue(other.isFinishing());
    }
}
