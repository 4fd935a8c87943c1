package util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 应用文件目录（外部存储不可用时退回内部目录）；Application 启动时 init
 */
public class StoragePaths {
    // camera shots, chat voice and other temporary files
    public static String cacheDir;
    // downloaded update packages (DownloadManager writes to the external files dir)
    public static String downloadDir;
    // photos taken for upload
    public static String imageDir;
    // fetal monitor recordings, played back and uploaded by report title
    public static String recordDir;

    public static void init(Context context) {
        cacheDir = dir(context.getExternalCacheDir(), context.getCacheDir());
        downloadDir = dir(context.getExternalFilesDir(null), context.getFilesDir());
        imageDir = dir(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), new File(context.getFilesDir(), "images"));
        recordDir = dir(context.getExternalFilesDir("record"), new File(context.getFilesDir(), "record"));
    }

    private static String dir(File external, File internal) {
        File dir = external != null ? external : internal;
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
