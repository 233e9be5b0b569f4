/*
 * Tests the Drive sync against InMemoryDrive. Before each test the preferences mark the user as
 * logged in, the in-memory Drive is installed behind DriveClient and widget id 5 is bound to the
 * provider; afterwards the Drive is removed again. Background work is awaited by polling with
 * TestPhotos.waitFor, which idles the main looper while other threads run, on a Task or on the
 * Drive's files and the device's Pictures folder. The tests cover DriveService's own requests, a
 * client that does nothing while sync is off, upkeep of the config and deleted-list files, the
 * two-way sync started from the settings screen, a failing Drive, and downloads started by a
 * widget update.
 */
package com.solrilix.visualmemo.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.Pair;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.Task;
import com.google.api.services.drive.model.File;
import com.solrilix.visualmemo.R;
import com.solrilix.visualmemo.TestPhotos;
import com.solrilix.visualmemo.preference.SettingsPreferences;
import com.solrilix.visualmemo.provider.VisualMemoProvider;
import com.solrilix.visualmemo.util.BitmapCreator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {

    /**
     * Three photo names one day apart, so sorting by name sorts them by date, A oldest.
     */
    private static final String A = "DSC_20240101-100000.jpg";
    private static final String B = "DSC_20240102-100000.jpg";
    private static final String C = "DSC_20240103-100000.jpg";
    private Application context;
    private SharedPreferences prefs;
    private InMemoryDrive drive;

    @Before
    public void signInToTheDrive() throws Exception {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("pref_login_status_", "login_status_in").commit();
        // install also puts its DriveService into DriveClient's static field, so
        // DriveClient.getInstance talks to the in-memory Drive.
        drive = InMemoryDrive.install(context);
        shadowOf(AppWidgetManager.getInstance(context))
                .bindAppWidgetId(5, new ComponentName(context, VisualMemoProvider.class));
    }

    @After
    public void signOut() throws Exception {
        // Clears DriveClient's static fields and signs out, so no later test reuses this Drive.
        InMemoryDrive.uninstall(context);
    }

    private static <T> T await(Task<T> task) throws InterruptedException {
        // Polls until the task is complete; getResult then throws if the task failed, which fails
        // the test.
        TestPhotos.waitFor(task::isComplete);
        return task.getResult();
    }

    private static List<String> onDevice() {
        // File.list gives names in no set order; sorting makes comparisons with ordered lists
        // stable.
        String[] names = TestPhotos.folder().list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    @Test
    public void driveServiceKeepsItsFilesInTheAppDataFolder() throws Exception {
        // DriveService is called directly here, without DriveClient, to check what each call
        // leaves on the Drive.
        DriveService service = drive.service;
        File config = await(service.createConfigFile());
        await(service.createDeletedListFile());
        // Not awaited: the readFile after it expects the new contents already in place.
        service.updateFile(config.getId(), "first\nsecond");
        Pair<String, String> read = await(service.readFile(config.getId()));
        assertEquals(Pair.create(DriveService.CONFIG_FILE_NAME, "first\nsecond"), read);

        java.io.File photo = TestPhotos.write(A, 8, 6);
        byte[] bytes = Files.readAllBytes(photo.toPath());
        service.uploadFile(photo.getPath());
        List<File> images = await(service.queryImages()).getFiles();
        assertEquals(1, images.size());
        assertEquals(A, images.get(0).getName());
        assertArrayEquals(bytes, drive.contents.get(images.get(0).getId()));
        // The config file, the deleted list and the photo make three files in the app data folder.
        assertEquals(3, await(service.queryAppFiles()).getFiles().size());

        assertTrue(photo.delete());
        // The download writes the photo back to its own path, so its bytes must match the uploaded
        // ones; closing releases the stream the task returned.
        await(service.downloadFile(images.get(0))).close();
        assertArrayEquals(bytes, Files.readAllBytes(photo.toPath()));
        service.deleteFile(images.get(0).getId());
        // After the delete, no image is listed any more.
        assertTrue(await(service.queryImages()).getFiles().isEmpty());
    }

    @Test
    public void withSyncOffTheClientCallsNoDrive() throws Exception {
        // pref_sync_ was never set, so sync is off while every client entry point, and a deletion
        // through BitmapCreator, is tried.
        DriveClient client = DriveClient.getInstance(context);
        java.io.File photo = TestPhotos.write(A, 8, 6);
        client.saveConfigFile(context, "{}");
        client.readConfigFile(context, "{}", task -> { });
        client.syncFiles(context, stream -> { }, 5);
        client.uploadImage(context, photo.getPath());
        BitmapCreator.getInstance().deleteBitmapByFilename(context, photo.getPath(), true);
        // A fixed wait gives any background request time to reach the Drive before the count is
        // checked; requests counts every request, even failing ones.
        Thread.sleep(100);
        shadowOf(context.getMainLooper()).idle();
        assertEquals(0, drive.requests);
    }

    @Test
    public void configIsCreatedOnceThenUpdatedAndDeletedPhotosAreListed() throws Exception {
        prefs.edit().putBoolean("pref_sync_", true).commit();
        DriveClient client = DriveClient.getInstance(context);
        client.saveConfigFile(context, "{\"one\":1}");
        // The first save creates the config file.
        TestPhotos.waitFor(() -> drive.named(DriveService.CONFIG_FILE_NAME).equals(Collections.singletonList("{\"one\":1}")));
        client.saveConfigFile(context, "{\"two\":2}");
        // Waiting for a single-element list proves the second save updated that file instead of
        // creating another.
        TestPhotos.waitFor(() -> drive.named(DriveService.CONFIG_FILE_NAME).equals(Collections.singletonList("{\"two\":2}")));

        // a cross click on the widget deletes the photo here and on the Drive, and lists its name
        for (String name : new String[]{A, B}) {
            java.io.File photo = TestPhotos.write(name, 8, 6);
            // The photo is also on the Drive, so the deletion has a Drive copy to remove.
            drive.put(name, "image/jpeg", Files.readAllBytes(photo.toPath()));
            // The broadcast a cross click on a stack item sends, naming the photo's full path.
            context.sendBroadcast(new Intent(context, VisualMemoProvider.class).setAction("on_stack_item_click_")
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5).putExtra("stack_view_click", "on_cross_click_")
                    .putExtra("item_name_", photo.getPath()));
            TestPhotos.waitFor(() -> drive.named(name).isEmpty() && !photo.exists());
            // The deleted list must remain one file whose contents end with the latest name.
            TestPhotos.waitFor(() -> drive.named(DriveService.DELETED_LIST_FILE_NAME).size() == 1
                    && drive.named(DriveService.DELETED_LIST_FILE_NAME).get(0).endsWith(name));
        }
        // Names are joined by newlines in order of deletion.
        assertEquals(A + "\n" + B, drive.named(DriveService.DELETED_LIST_FILE_NAME).get(0));
    }

    @Test
    public void turningSyncOnAppliesTheDriveConfigAndDeletedListAndSyncsBothWays() throws Exception {
        // Sync reads the Pictures folder, which needs this permission.
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        TestPhotos.write(A, 8, 6);
        TestPhotos.write(C, 8, 6);
        TestPhotos.write("0.jpg", 8, 6);   // a part of C's name, not deleted
        // A 10x6 JPEG is written only for its bytes and then deleted, so this photo exists only on
        // the Drive, under B.
        byte[] drivePhoto = Files.readAllBytes(TestPhotos.write("made.jpg", 10, 6).toPath());
        new java.io.File(TestPhotos.folder(), "made.jpg").delete();
        drive.put(B, "image/jpeg", drivePhoto);
        // The deleted list names C, so C must be removed from the device.
        drive.put(DriveService.DELETED_LIST_FILE_NAME, "text/plain", C.getBytes());
        drive.put(DriveService.CONFIG_FILE_NAME, "text/plain",
                "{\"pref_theme_\":false,\"pref_transparency_\":\"55\",\"pref_sound_mode_\":\"true\"}".getBytes());
        SettingsPreferences settings = Robolectric.buildActivity(SettingsPreferences.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5)).setup().get();

        ((SwitchPreference) ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container))
                .findPreference("pref_sync_")).setChecked(true);
        // After sync the device holds 0.jpg, A and B: C is removed by the deleted list, B is
        // downloaded, and A is uploaded exactly once.
        TestPhotos.waitFor(() -> onDevice().equals(Arrays.asList("0.jpg", A, B)) && drive.named(A).size() == 1);
        assertArrayEquals(drivePhoto, Files.readAllBytes(new java.io.File(TestPhotos.folder(), B).toPath()));
        // Applying the Drive's config asks for confirmation in a dialog; its positive button
        // accepts it.
        TestPhotos.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(context.getMainLooper()).idle();
        // The config's "55" and "true" strings end up stored as an int and a boolean.
        assertEquals(55, prefs.getInt("pref_transparency_", 0));
        assertTrue(prefs.getBoolean("pref_sound_mode_", false));
        assertEquals("sync_status_completed", prefs.getString("pref_sync_status_", null));
        // The sync ends with a "receive_update_" broadcast.
        assertTrue(shadowOf(context).getBroadcastIntents().stream()
                .anyMatch(intent -> "receive_update_".equals(intent.getAction())));
    }

    @Test
    public void aSyncWithoutTheDriveDoesNotStayInProgress() throws Exception {
        prefs.edit().putBoolean("pref_sync_", true).commit();
        // Uninstalling drops the Drive and signs out, so this sync has no Drive to reach.
        InMemoryDrive.uninstall(context);
        SettingsPreferences settings = Robolectric.buildActivity(SettingsPreferences.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5)).setup().get();
        settings.onSyncModeTurnOn();
        // The default is "completed", so an absent status and a completed one both pass; it must
        // not be left in progress.
        assertEquals("sync_status_completed", prefs.getString("pref_sync_status_", "sync_status_completed"));

        // signed in, but the Drive's listing fails
        drive = InMemoryDrive.install(context);
        // Every request is now answered with a 500 error.
        drive.failing = true;
        settings.onSyncModeTurnOn();
        // Right after the call the status is in progress; once the failed listing is handled it
        // goes back to completed.
        assertEquals("sync_status_in_progress", prefs.getString("pref_sync_status_", null));
        TestPhotos.waitFor(() -> "sync_status_completed".equals(prefs.getString("pref_sync_status_", null)));
    }

    @Test
    public void widgetUpdateDownloadsWhatTheDeviceLacks() throws Exception {
        prefs.edit().putBoolean("pref_sync_", true).commit();
        // B is written only so its bytes can be put on the Drive, then removed from the device.
        drive.put(B, "image/jpeg", Files.readAllBytes(TestPhotos.write(B, 8, 6).toPath()));
        new java.io.File(TestPhotos.folder(), B).delete();
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(context, VisualMemoProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{5}));
        // With sync on, the update downloads B, the only photo the device lacks.
        TestPhotos.waitFor(() -> onDevice().equals(Collections.singletonList(B)));
        TestPhotos.waitFor(() -> shadowOf(context).getBroadcastIntents().stream()
                .anyMatch(intent -> "receive_update_all_".equals(intent.getAction())
                        && intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) == 5));
        // Downloading keeps the Drive's copy.
        assertFalse(drive.named(B).isEmpty());
        // the widget keeps the stack that it shows
        shadowOf(context.getMainLooper()).idle();
        // Idling lets the provider redraw; it must still show the stack layout.
        assertEquals(R.layout.stack_view_screen, shadowOf(AppWidgetManager.getInstance(context))
                .getViewFor(5).getSourceLayoutResId());
    }
}
