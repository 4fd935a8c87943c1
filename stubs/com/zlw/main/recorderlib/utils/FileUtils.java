// Stand-in for ZlwAudioRecorder's FileUtils.
package com.zlw.main.recorderlib.utils;

import java.io.File;

public class FileUtils {
    public static File getFile(String path) {
        return path == null || path.trim().isEmpty() ? null : new File(path);
    }

    public static boolean createOrExistsDir(String path) {
        File dir = getFile(path);
        return dir != null && (dir.isDirectory() || dir.mkdirs());
    }
}
