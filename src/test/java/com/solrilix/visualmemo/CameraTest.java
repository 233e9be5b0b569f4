/*
 * Drives the instant camera screen under Robolectric the way the widget's camera button starts it,
 * and checks how it handles a taken picture, the camera permission, the camera's lifecycle, its
 * flash and facing buttons, the shutter sound and the turning of its buttons. Every test builds
 * the activity through start(), after setUpDevice has registered the shutter sound and two cameras
 * with the shadows. There is no real camera, so deliverPicture plays the device's part by calling
 * the activity's registered listeners with a JPEG. TestPhotos.waitFor polls for work that finishes
 * off the test thread.
 */
package com.solrilix.visualmemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.view.OrientationEventListener;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.solrilix.visualmemo.camera.cameraview.InstantGoogleCameraActivity;
import com.solrilix.visualmemo.provider.VisualMemoProvider;
import com.solrilix.visualmemo.sync.InMemoryDrive;
import com.solrilix.visualmemo.util.ArrayBitmapRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    /**
     * Widget id put in every start intent; the picture test binds it to VisualMemoProvider so that
     * the widget can be redrawn for it.
     */
    private static final int ID = 5;
    private Application context;

    @Before
    public void setUpDevice() {
        context = RuntimeEnvironment.getApplication();
        // ShadowMediaPlayer needs info for each data source it is given, so the shutter sound
        // resource is registered as 100 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + context.getPackageName() + "/" + R.raw.camera_gate_sound), new ShadowMediaPlayer.MediaInfo(100, 0));
        // Registers a back and a front camera, each with its info and a low-quality camcorder
        // profile, so the camera view has both facings to open and switch between.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
            ShadowCamcorderProfile.addProfile(facing, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile
                    .createProfile(30, 1, 2, 3, 15, 640, 480, 2, 1, 96000, 1, 44100));
        }
    }

    /** Started as the widget's camera button starts it. */
    private ActivityController<InstantGoogleCameraActivity> start() {
        // The action, layout and widget id are extras the activity reads; the picture test expects
        // the same layout and id to come back in the update broadcast.
        Intent intent = new Intent(context, InstantGoogleCameraActivity.class).setAction("camera")
                .putExtra("layout_resource_", R.layout.stack_view_screen)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID);
        // setup() runs the activity through create, start and resume, so the camera view is
        // attached and its listeners are registered before any test step.
        return Robolectric.buildActivity(InstantGoogleCameraActivity.class, intent).setup();
    }

    /** The device's part: hands the picture's JPEG bytes to the listener the activity registered. */
    @SuppressWarnings("unchecked")
    private static void deliverPicture(CameraView cameraView, byte[] jpeg) throws Exception {
        // CameraView keeps its listeners in the non-public mListeners, and a PictureResult can
        // only be built from its nested Stub, so both are reached by reflection.
        Field listeners = CameraView.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        Class<?> stubClass = Class.forName("com.otaliastudios.cameraview.PictureResult$Stub");
        Constructor<?> stubConstructor = stubClass.getDeclaredConstructor();
        stubConstructor.setAccessible(true);
        Object stub = stubConstructor.newInstance();
        stubClass.getField("data").set(stub, jpeg);
        Constructor<PictureResult> result = PictureResult.class.getDeclaredConstructor(stubClass);
        result.setAccessible(true);
        // Each registered listener gets its own PictureResult, built from the same stub, in list
        // order.
        for (CameraListener listener : (List<CameraListener>) listeners.get(cameraView)) {
            listener.onPictureTaken(result.newInstance(stub));
        }
    }

    @Test
    public void pictureIsWrittenTheWidgetToldAndTheScreenClosed() throws Exception {
        // Binding the id gives the provider a widget to draw, which the view check after the
        // broadcast depends on.
        shadowOf(AppWidgetManager.getInstance(context))
                .bindAppWidgetId(ID, new ComponentName(context, VisualMemoProvider.class));
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        // Sync is switched on and InMemoryDrive is installed, so the upload at the end can be read
        // back from drive.contents.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_sync_", true).commit();
        InMemoryDrive drive = InMemoryDrive.install(context);
        InstantGoogleCameraActivity activity = start().get();
        // An 8 by 6 test JPEG supplies real image bytes. The file is deleted at once, so the photo
        // folder is empty and the only file afterwards is the one the activity writes.
        byte[] jpeg = Files.readAllBytes(TestPhotos.write("made.jpg", 8, 6).toPath());
        new File(TestPhotos.folder(), "made.jpg").delete();

        deliverPicture(activity.findViewById(R.id.camera), jpeg);
        // Saving runs off the test thread, so the test waits for the activity to finish before
        // checking the folder.
        TestPhotos.waitFor(activity::isFinishing);

        File[] photos = TestPhotos.folder().listFiles();
        assertEquals(1, photos.length);
        // The name must be DSC_, eight digits, a dash, six digits, then .jpg, and the file's bytes
        // must equal the delivered JPEG exactly.
        assertTrue(photos[0].getName().matches("DSC_\\d{8}-\\d{6}\\.jpg"));
        assertArrayEquals(jpeg, Files.readAllBytes(photos[0].toPath()));
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        // Only the last broadcast is checked, since others may have been sent before it. It must
        // target the provider with the update action, set the new-photo and scroll-to-top flags,
        // and carry the start intent's layout and id.
        Intent told = sent.get(sent.size() - 1);
        assertEquals("receive_update_", told.getAction());
        assertEquals(VisualMemoProvider.class.getName(), told.getComponent().getClassName());
        assertTrue(told.getBooleanExtra("new_photo", false));
        assertTrue(told.getBooleanExtra("scroll_to_top", false));
        assertEquals(R.layout.stack_view_screen, told.getIntExtra("layout_resource_", 0));
        assertEquals(ID, told.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The main looper is idled first so that the provider's handling of the broadcast has run
        // before the widget's view is looked up.
        shadowOf(context.getMainLooper()).idle();
        assertNotNull(shadowOf(AppWidgetManager.getInstance(context)).getViewFor(ID));
        // A fresh repository scan must list the new photo first.
        ArrayBitmapRepository listed = new ArrayBitmapRepository();
        listed.update();
        assertEquals(photos[0].getPath(), listed.getFilePaths().get(0));
        // with sync on, the picture is uploaded
        TestPhotos.waitFor(() -> drive.named(photos[0].getName()).size() == 1);
        // Exactly one file with the photo's name must be on the drive, and the first stored
        // contents are compared byte for byte with the JPEG.
        assertArrayEquals(jpeg, drive.contents.values().iterator().next());
        InMemoryDrive.uninstall(context);
    }

    @Test
    public void cameraPermissionIsAskedADenialWarnsAndTheRationaleAsksAgain() {
        InstantGoogleCameraActivity activity = start().get();
        // Without a granted camera permission, the first start asks for it under request code 200,
        // the same code the results below are sent under.
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial while the system offers no rationale raises the warning toast.
        assertEquals(context.getString(R.string.camera_permission_warning), ShadowToast.getTextOfLatestToast());
        // denied for good: the screen closes instead of asking again at once
        assertTrue(activity.isFinishing());

        // With the rationale flag on, a new start asks nothing at once and instead shows a dialog
        // under the tag "dialog"; its positive button makes the request.
        shadowOf(context.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity = start().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        DialogFragment rationale = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) rationale.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the work the click posts run before the request is checked.
        shadowOf(context.getMainLooper()).idle();
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
        // an interrupted request is a cancellation, and a denial with the rationale keeps the screen
        activity.onRequestPermissionsResult(200, new String[0], new int[0]);
        // The empty result sent just before must leave the screen open as a cancellation, and this
        // denial, with the rationale still allowed, must also leave it open.
        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(activity.isFinishing());
    }

    @Test
    public void grantedCameraOpensOnResumeAndClosesOnPause() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<InstantGoogleCameraActivity> controller = start();
        CameraView cameraView = controller.get().findViewById(R.id.camera);
        // Opening completes off the test thread, so the test polls for the open state; pausing
        // must close the camera again.
        TestPhotos.waitFor(cameraView::isOpened);
        controller.pause();
        TestPhotos.waitFor(() -> !cameraView.isOpened());
    }

    @Test
    public void flashCyclesWithItsIconAndFacingSwitches() {
        InstantGoogleCameraActivity activity = start().get();
        CameraView cameraView = activity.findViewById(R.id.camera);
        View flash = activity.findViewById(R.id.switch_flash);
        // Flash starts on AUTO. Each click moves one step through OFF, ON and back to AUTO, and
        // the button shows the matching drawable; for example, the first click gives OFF with
        // ic_flash_off.
        assertEquals(Flash.AUTO, cameraView.getFlash());
        Flash[] expected = {Flash.OFF, Flash.ON, Flash.AUTO};
        int[] icons = {R.drawable.ic_flash_off, R.drawable.ic_flash_on, R.drawable.ic_flash_auto};
        for (int i = 0; i < 3; i++) {
            flash.performClick();
            assertEquals(expected[i], cameraView.getFlash());
            assertEquals(icons[i], shadowOf(((android.widget.ImageButton) flash).getDrawable()).getCreatedFromResId());
        }
        // Facing starts as BACK, and each click on the switch button toggles it: BACK to FRONT,
        // then back to BACK.
        assertEquals(Facing.BACK, cameraView.getFacing());
        activity.findViewById(R.id.switch_camera).performClick();
        assertEquals(Facing.FRONT, cameraView.getFacing());
        activity.findViewById(R.id.switch_camera).performClick();
        assertEquals(Facing.BACK, cameraView.getFacing());
    }

    @Test
    public void shutterSoundOnlyWhenEnabledAndTheRingerIsNormal() throws Exception {
        // With the sound preference on, only the ringer mode decides: in silent mode the click
        // leaves the player PREPARED, and in normal mode it starts it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_sound_mode_", true).commit();
        InstantGoogleCameraActivity activity = start().get();
        // The player is read from the activity's cameraGateSound field by name, so renaming that
        // field breaks the test.
        MediaPlayer sound = (MediaPlayer) TestPhotos.field(activity, "cameraGateSound");
        ((AudioManager) context.getSystemService(AudioManager.class)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        activity.findViewById(R.id.take_picture).performClick();
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(sound).getState());
        ((AudioManager) context.getSystemService(AudioManager.class)).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        activity.findViewById(R.id.take_picture).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sound).getState());

        // With the preference off, a new activity's own player stays PREPARED after a click, even
        // though the ringer is still normal.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_sound_mode_", false).commit();
        activity = start().get();
        activity.findViewById(R.id.take_picture).performClick();
        assertEquals(ShadowMediaPlayer.State.PREPARED,
                shadowOf((MediaPlayer) TestPhotos.field(activity, "cameraGateSound")).getState());
    }

    @Test
    public void buttonsTurnWithTheDevice() throws Exception {
        InstantGoogleCameraActivity activity = start().get();
        // The listener is reached through the activity's cameraOrientationListener field and its
        // orientationEventListener field, and it is fed angles directly in place of the sensor.
        OrientationEventListener sensor = (OrientationEventListener) TestPhotos.field(
                TestPhotos.field(activity, "cameraOrientationListener"), "orientationEventListener");
        View shutter = activity.findViewById(R.id.take_picture);
        // Each pair is a device angle and the rotation expected on the shutter, flash and progress
        // views. The angle snaps to a quarter turn and the views turn the opposite way, so 90 and
        // 45 both give 270, 180 gives 180, 270 gives 90 and 10 gives 0.
        int[][] degreesToRotation = {{90, 270}, {45, 270}, {180, 180}, {270, 90}, {10, 0}};
        for (int[] pair : degreesToRotation) {
            sensor.onOrientationChanged(pair[0]);
            assertEquals(pair[1], shutter.getRotation(), 0f);
            assertEquals(pair[1], activity.findViewById(R.id.switch_flash).getRotation(), 0f);
            assertEquals(pair[1], activity.findViewById(R.id.progress_layout).getRotation(), 0f);
        }
    }
}
