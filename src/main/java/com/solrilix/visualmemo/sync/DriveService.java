/*
 * Wraps a Drive client so the app can create, list, read, overwrite, upload, download and delete
 * files in the app data space. Each operation hands a blocking Drive request to one shared
 * executor. Where the operation returns anything, it returns a Play services Task that completes
 * with the result or fails with the thrown exception. Text files are created empty and filled
 * later by updateFile. Images are uploaded as JPEG under their local file name, and callers match
 * Drive files to local ones by that name.
 */
package com.solrilix.visualmemo.sync;

import android.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.solrilix.visualmemo.util.FileUtil;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Class with encapsulated methods for work with files in Google drive app folder
 */
class DriveService {

    static final String PHOTOS_FOLDER_NAME = "VisualMemoPhotos";
    /**
     * Created text files get these exact names, and callers pick them out of a listing by
     * comparing names for equality.
     */
    static final String CONFIG_FILE_NAME = "VisualMemoConfig";
    static final String DELETED_LIST_FILE_NAME = "VisualMemoDeletedList";

    private static final String DRIVE_NAME = "drive";
    /**
     * Serves both as the parent of new files and as the spaces filter for listings, so files are
     * written to and listed from the same app-private area.
     */
    private static final String APP_FOLDER_NAME = "appDataFolder";

    /**
     * With one thread, Drive requests run one at a time in the order they are submitted. A create
     * queued before an update therefore finishes before that update starts.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive driveService;
    DriveService(Drive driveService) {
        this.driveService = driveService;
    }

    /**
     * Sends only metadata with no media, so the new file has no content until updateFile writes
     * some.
     */
    private Task<File> createFile(String fileName) {
        return Tasks.call(mExecutor, () -> {
            File metadata = new File()
                    .setParents(Collections.singletonList(APP_FOLDER_NAME))
                    .setMimeType("text/plain")
                    .setName(fileName);
            File googleFile = driveService.files().create(metadata).execute();
            // Turns a null response into an IOException so the returned Task fails instead of
            // succeeding with null.
            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }
            return googleFile;
        });
    }

    Task<File> createConfigFile() {
        return createFile(CONFIG_FILE_NAME);
    }

    Task<File> createDeletedListFile() {
        return createFile(DELETED_LIST_FILE_NAME);
    }

    Task<Pair<String, String>> readFile(String fileId) {
        return Tasks.call(mExecutor, () -> {
            // Retrieve the metadata as a File object.
            String name = driveService.files().get(fileId).execute().getName();
            // Get input stream from opened file:
            try (InputStream inputStream = driveService.files().get(fileId).executeMediaAsInputStream();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line terminators, so lines are joined again with "\n", the
                    // separator of the deleted list.
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append('\n');
                    }
                    stringBuilder.append(line);
                }
                // A stored text of "a.jpg\r\nb.jpg\n" comes back as "a.jpg\nb.jpg", and an empty
                // file comes back as "". The pair holds the name from the first request and the
                // content from the second.
                return Pair.create(name, stringBuilder.toString());
            }
        });
    }

    void updateFile(String fileId, String fileContent) {
        // The Task is not returned, so the write runs on the executor after this method has
        // already returned.
        Tasks.call(mExecutor, () -> {
            // Create a File containing any metadata changes.
            File metadata = new File();
            // Convert content to an AbstractInputStreamContent instance.
            ByteArrayContent contentStream = ByteArrayContent.fromString("text/plain", fileContent);
            // Update the metadata and contents.
            driveService.files().update(fileId, metadata, contentStream).execute();
            return null;
        });
    }

    private Task<FileList> queryFiles(String query, String spaces) {
        return Tasks.call(mExecutor, () ->
                driveService.files()
                        .list()
                        .setQ(query)
                        .setSpaces(spaces)
                        .execute());
    }

    /**
     * Lists the files in the app data folder.
     */
    Task<FileList> queryAppFiles() {
        // Includes text files and images alike, and leaves out trashed ones.
        return queryFiles("trashed = false", APP_FOLDER_NAME);
    }

    /**
     * Lists the images in the app data folder.
     */
    Task<FileList> queryImages() {
        // Only files stored with the JPEG type match, which is the type uploadFile sets. The
        // config and deleted-list text files never appear here.
        return queryFiles("mimeType='image/jpeg' and trashed = false", APP_FOLDER_NAME);
    }

    void uploadFile(String filePath) {
        Tasks.call(mExecutor, () -> {
            java.io.File localFile = new java.io.File(filePath);
            File metadata = new File();
            // Only the last path segment is kept, so "/dir/a.jpg" is stored as "a.jpg".
            metadata.setName(localFile.getName());
            metadata.setParents(Collections.singletonList(APP_FOLDER_NAME));

            FileContent mediaContent = new FileContent("image/jpeg", localFile);
            return driveService.files().create(metadata, mediaContent).execute();
        });
    }

    Task<OutputStream> downloadFile(File file) {
        return Tasks.call(mExecutor, () -> {
            // Create a local file to download the image into.
            java.io.File localImage = FileUtil.generateNewFile(file.getName());
            OutputStream outputStream = new FileOutputStream(localImage);
            try {
                driveService.files().get(file.getId()).executeMediaAndDownloadTo(outputStream);
            } catch (IOException e) {
                // A failed download leaves no open stream and no partial file behind.
                outputStream.close();
                localImage.delete();
                throw e;
            }
            // The stream the image was written into reaches callers through the Task's success
            // listener.
            return outputStream;
        });
    }

    void deleteFile(String fileId) {
        Tasks.call(mExecutor, () -> driveService.files().delete(fileId).execute());
    }
}
