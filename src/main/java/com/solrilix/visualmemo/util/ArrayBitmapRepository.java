/*
 * Keeps an in-memory list of absolute paths to the files in the public Pictures/VisualMemo folder.
 * update() rescans the folder and swaps in a new, reverse-sorted list when the contents differ.
 * The getters and getPathFromFileName read the list left by the last update, and delete() empties
 * it without touching the files.
 */
package com.solrilix.visualmemo.util;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ArrayBitmapRepository implements BitmapRepository {

    private List<String> filePaths = new ArrayList<>();


    @Override
    public List<String> getFilePaths() {
        // Returns the live internal list: delete() clears what callers hold, while a later
        // update() swaps in a new list they will not see.
        return this.filePaths;
    }


    @Override
    public List<String> getFileNames() {
        List<String> fileNames = new ArrayList<>();
        for (String filePath : filePaths) {
            fileNames.add(getFileNameFromPath(filePath));
        }
        return fileNames;
    }


    @Override
    public void update() {
        List<String> updatedPaths = new ArrayList<>();
        File bitmapFolder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "VisualMemo");

        // A missing or unreadable folder yields an empty scan, which replaces a non-empty list.
        if (bitmapFolder.isDirectory() && bitmapFolder.canRead()) {
            File[] folderFiles = bitmapFolder.listFiles();
            if (folderFiles != null) {
                for (File filePathName : folderFiles) {
                    // Subfolders are skipped; the scan is not recursive.
                    if (filePathName.isFile()) {
                        updatedPaths.add(filePathName.getAbsolutePath());
                    }
                }
            }
        }

        // The list is replaced only when the files changed: their count, or any of their paths.
        if (updatedPaths.size() != filePaths.size() || !updatedPaths.containsAll(filePaths)) {
            // When nothing changed, the old list object and its order are kept.
            this.filePaths = updatedPaths;
            Collections.sort(this.filePaths, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    // Descending string order; for the DSC_yyyyMMdd-HHmmss names from FileUtil,
                    // newer files come first.
                    return o2.compareTo(o1);
                }
            });
        }
    }


    @Override
    public void delete() {
        // Only the cached paths are cleared; the files on disk stay.
        filePaths.clear();
    }


    private String getFileNameFromPath(String path) {
        // A path without "/" gives lastIndexOf -1, so the whole string is returned.
        return path.substring(path.lastIndexOf("/") + 1);
    }


    public String getPathFromFileName(String fileName) {
        for (String filePath : filePaths) {
            // The whole name must match. Returns null when nothing matches.
            if (getFileNameFromPath(filePath).equals(fileName)) {
                return filePath;
            }
        }
        return null;
    }
}
