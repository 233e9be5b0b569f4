package com.solrilix.visualmemo.util;

import java.util.List;

/**
 * File listing that callers refresh with update() and empty with delete().
 */
public interface BitmapRepository {

    List<String> getFilePaths();

    List<String> getFileNames();

    void update();

    void delete();
}
