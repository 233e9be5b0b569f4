package com.solrilix.visualmemo.sync;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.solrilix.visualmemo.R;
import com.solrilix.visualmemo.util.AppSettingsHelper;
import com.solrilix.visualmemo.util.ArrayBitmapRepository;
import com.solrilix.visualmemo.util.BitmapCreator;
import com.solrilix.visualmemo.util.Constants;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Class with encapsulated methods for work with Google drive app folder
 */
public class DriveClient {

    /**
     * Both are static and built once, from the account signed in at the first successful call.
     * Later calls reuse them even if the signed-in account changes.
     */
    private static DriveClient driveClient;
    private static DriveService driveService;

    private DriveClient(Context context, GoogleSignInAccount googleAccount) {
        initDriveService(context, googleAccount);
    }

    /** Factory method for {@code DriveClient} class.
     *
     * @param context context of app
     * @return instance of class{@code DriveClient}, or null if no account is signed in
     */
    @Nullable
    public static DriveClient getInstance(Context context) {
        AuthClient authClient = AuthClient.getInstance(context);
        GoogleSignInAccount googleAccount = authClient.getLastSignedInAccount(context);
        // Returns null until some account is signed in. Once built, the instance is returned even
        // if no account is signed in any more.
        if (driveClient == null && googleAccount!= null) {
            driveClient = new DriveClient(context, googleAccount);
        }
        return driveClient;
    }

    private void initDriveService(Context context, GoogleSignInAccount googleAccount) {
        if (driveService == null) {
            createDriveService(context, googleAccount);
        }
    }

    private void createDriveService(Context context, GoogleSignInAccount googleAccount) {
        // The credential asks only for DRIVE_FILE. That scope must have been granted when
        // AuthClient signed in.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                context,
                Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(googleAccount.getAccount());
        Drive googleDriveService = new Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                credential)
                .setApplicationName(context.getString(R.string.app_name))
                .build();
        driveService = new DriveService(googleDriveService);
    }

    private Task<FileList> getAppFiles() {
        return driveService.queryAppFiles();
    }

    private Task<FileList> getImages() {
        return driveService.queryImages();
    }

    /** Upload image file into app folder
     *
     * @param filePath path to image file
     */
    private void uploadImage(String filePath) {
        driveService.uploadFile(filePath);
    }

    /**
     * Read data from text file in app folder
     * @param fileId id of file
     * @return pair of file name and file content
     */
    private Task<Pair<String, String>> readFile(String fileId) {
        return driveService.readFile(fileId);
    }

    private void updateFile(String fileId, String content) {
        driveService.updateFile(fileId, content);
    }

    private Task<OutputStream> downloadFile(File file) {
        return driveService.downloadFile(file);
    }

    /** Delete file from app folder
     *
     * @param context context of app
     * @param fileName file name
     */
    public void deleteFile(Context context, String fileName){
        // Only JPEG images are searched. Every image with this name is deleted, and each name is
        // added to the deleted list, so other devices remove it in syncFiles. Nothing happens when
        // sync is off.
        if (isSyncEnabled(context)) {
            getImages().addOnSuccessListener(fileList -> {
                for (File file : fileList.getFiles()) {
                    if (file.getName().equals(fileName)) {
                        driveService.deleteFile(file.getId());
                        saveDeletedListFile(context, file.getName());
                    }
                }
            });
        }
    }

    /**
     * The listener reports the creation task. The content update started after it may still be
     * running or may have failed.
     */
    private void createConfigFile(String settings, OnCompleteListener<File> onCompleteListener) {
        Log.i(Constants.LOG_TAG, "Try to create app config file...");
        driveService.createConfigFile()
            .addOnSuccessListener(file -> {
                Log.w(Constants.LOG_TAG, "App config file was created");
                updateFile(file.getId(), settings);
            })
            .addOnCompleteListener(onCompleteListener);
    }

    /** Update config file with current settings
     *
     * @param context context of app
     * @param settings current settings of app
     */
    public void saveConfigFile(Context context, String settings){
        if (isSyncEnabled(context)) {
            // Only the first file named CONFIG_FILE_NAME is updated. If the listing has none, a
            // new config file is created with these settings.
            getAppFiles().addOnSuccessListener(fileList -> {
                for (File file : fileList.getFiles()) {
                    Log.i(Constants.LOG_TAG, "Searching for app config file...");
                    if (file.getName().equals(DriveService.CONFIG_FILE_NAME)) {
                        Log.w(Constants.LOG_TAG, "App config file founded");
                        updateFile(file.getId(), settings);
                        return;
                    }
                }
                createConfigFile(settings, null);
            });
        }
    }

    /** Read settings from config file and apply them; create config file with current settings if it is missing
     *
     * @param context context of app
     * @param settings current settings of app
     * @param onCompleteListener listener
     */
    public void readConfigFile(Context context, String settings, OnCompleteListener onCompleteListener) {
        // The listener fires after the config file is read or created, or with the failed listing.
        // It never fires when sync is off. AppSettingsHelper gets the pair of file name and content.
        if (isSyncEnabled(context)) {
            getAppFiles().addOnSuccessListener(fileList -> {
                for (File file : fileList.getFiles()) {
                    Log.i(Constants.LOG_TAG, "Searching for app config file...");
                    if (file.getName().equals(DriveService.CONFIG_FILE_NAME)) {
                        Log.w(Constants.LOG_TAG, "App config file founded");
                        readFile(file.getId())
                            .addOnSuccessListener(result -> AppSettingsHelper.setAppSettings(context, result))
                            .addOnCompleteListener(onCompleteListener);
                        return;
                    }
                }
                createConfigFile(settings, onCompleteListener);
            }).addOnFailureListener(e -> onCompleteListener.onComplete(Tasks.forException(e)));
        }
    }

    /**
     * A new list file holds only this one name.
     */
    private void createDeletedListFile(String fileName) {
        Log.i(Constants.LOG_TAG, "Try to create DeletedList file...");
        driveService.createDeletedListFile()
            .addOnSuccessListener(file -> {
                Log.w(Constants.LOG_TAG, "DeletedList file was created");
                updateFile(file.getId(), fileName);
            });
    }

    /** Add file to list of deleted files
     *
     * @param fileId id of list of deleted files
     * @param fileName file name to delete
     */
    private void saveDeletedListFile(String fileId, String fileName){
        readFile(fileId).addOnSuccessListener(result -> {
            // Names are joined with "\n", as readFile returns them. After adding b.jpg and c.jpg
            // to "a.jpg", the stored text is "a.jpg\nb.jpg\nc.jpg". syncFiles matches whole lines.
            String newFileListText = result.second + "\n" + fileName;
            updateFile(fileId, newFileListText);
        });
    }

    /** Add file to list of deleted files
     *
     * @param context context of app
     * @param fileName file name to delete
     */
    private void saveDeletedListFile(Context context, String fileName) {
        if (isSyncEnabled(context)) {
            getAppFiles().addOnSuccessListener(fileList -> {
                for (File file : fileList.getFiles()) {
                    Log.i(Constants.LOG_TAG, "Searching for list of deleted files...");
                    if (file.getName().equals(DriveService.DELETED_LIST_FILE_NAME)) {
                        Log.w(Constants.LOG_TAG, "List of deleted files founded");
                        saveDeletedListFile(file.getId(), fileName);
                        return;
                    }
                }
                createDeletedListFile(fileName);
            });
        }
    }

    /**
     * Each call creates a new Drive file, even if an image with the same name is already there.
     */
    public void uploadImage(Context context, String filePath) {
        if (isSyncEnabled(context)) {
            ArrayBitmapRepository bitmapRepository = new ArrayBitmapRepository();
            bitmapRepository.update();
            uploadImage(filePath);
        }
    }

    /** Sync local files and Google drive folder files. Files marked as deleted on drive are deleted on device first
     *
     * @param context context of app
     * @param onSuccessListener listener called for each downloaded file
     * @param appWidgetId id of widget to refresh
     */
    public void syncFiles(Context context, OnSuccessListener<OutputStream> onSuccessListener, int appWidgetId) {
        // The deleted list is applied before the two-way pass. Otherwise files deleted elsewhere
        // would be missing on Drive but still on the device, and would be uploaded again.
        if (isSyncEnabled(context)) {
            Log.i(Constants.LOG_TAG, "Sync started");
            ArrayBitmapRepository bitmapRepository = new ArrayBitmapRepository();
            bitmapRepository.update();
            getAppFiles()
                .addOnSuccessListener(
                fileList -> {
                    for (File file : fileList.getFiles()) {
                        Log.i(Constants.LOG_TAG, "Searching for DeletedList file...");
                        if (file.getName().equals(DriveService.DELETED_LIST_FILE_NAME)) {
                            Log.w(Constants.LOG_TAG, "DeletedList file founded");
                            readFile(file.getId())
                                .addOnSuccessListener(
                                    result -> {
                                        // A whole line of the list must be the name.
                                        List<String> deletedNames = Arrays.asList(result.second.split("\n"));
                                        for (String deviceFileName : bitmapRepository.getFileNames()) {
                                            if (deletedNames.contains(deviceFileName)) {
                                                Log.w(Constants.LOG_TAG, "File " + deviceFileName + " mark as deleted and will be delete on device");
                                                // The path is resolved from a fresh listing. The
                                                // listing is refreshed again after deletion so later
                                                // lookups skip the removed file.
                                                bitmapRepository.update();
                                                final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                                                BitmapCreator.getInstance().deleteBitmapByFilename(
                                                        context,
                                                        bitmapRepository.getPathFromFileName(deviceFileName),
                                                        false
                                                );
                                                // Both widget layouts are refreshed, because either
                                                // may be showing the deleted image.
                                                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.stack_view);
                                                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.grid_view);
                                                bitmapRepository.update();
                                            }
                                        }
                                        // The two-way pass starts only after the list has been
                                        // read. When no list file exists, it starts at once.
                                        syncFiles(context, onSuccessListener);
                                    }
                                );
                            return;
                        }
                    }
                    syncFiles(context, onSuccessListener);
                }
            );
        }
    }

    private void syncFiles(Context context, OnSuccessListener<OutputStream> onSuccessListener) {
        ArrayBitmapRepository bitmapRepository = new ArrayBitmapRepository();
        bitmapRepository.update();
        getImages()
            .addOnSuccessListener(
                fileList -> {
                    // Every Drive image missing on the device is downloaded. The listener gets the
                    // file stream still open after the download.
                    for (File driveFile : fileList.getFiles()) {
                        if (!bitmapRepository.getFileNames().contains(driveFile.getName())) {
                            downloadFile(driveFile).addOnSuccessListener(onSuccessListener);
                        }
                    }
                    // Example: device {a, b} and Drive {b, c} means c is downloaded and a is
                    // uploaded. With an empty Drive, every device file is uploaded.
                    if (fileList.getFiles().isEmpty()) {
                        for (String devicePath : bitmapRepository.getFilePaths()) {
                            // uploadImage checks the sync preference again for each file.
                            uploadImage(context, devicePath);
                        }
                    } else {
                        List<String> driveFileNames = new ArrayList<>();
                        for (File file : fileList.getFiles()) {
                            driveFileNames.add(file.getName());
                        }
                        for (String deviceFileName : bitmapRepository.getFileNames()) {
                            if (!driveFileNames.contains(deviceFileName)) {
                                uploadImage(context, bitmapRepository.getPathFromFileName(deviceFileName));
                            }
                        }
                    }
                }
        );

    }

    /**
     * The preference defaults to false, so no Drive call is made until the user turns sync on.
     */
    private boolean isSyncEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(Constants.PREFERENCE_SYNC,false);
    }

}
