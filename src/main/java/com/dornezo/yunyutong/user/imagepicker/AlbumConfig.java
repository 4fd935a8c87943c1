package com.dornezo.yunyutong.user.imagepicker;

import android.content.Context;

import java.io.File;
import java.io.Serializable;

/**
 * Where the picker puts what it hands back: picked images are copied and camera shots saved into
 * this folder of the app's cache, which ImagePickerProvider shares with the camera app.
 */
public class AlbumConfig implements Serializable {

    public File getDir(Context context) {
        File dir = new File(context.getCacheDir(), "album");
        dir.mkdirs();
        return dir;
    }
}
