// Stand-in for ZlwAudioRecorder's RecordManager (com.github.zhaolewei:ZlwAudioRecorder): starts and stops RecordService.
package com.zlw.main.recorderlib;

import android.app.Application;

import com.zlw.main.recorderlib.recorder.RecordConfig;
import com.zlw.main.recorderlib.recorder.RecordHelper;
import com.zlw.main.recorderlib.recorder.RecordService;
import com.zlw.main.recorderlib.utils.FileUtils;
import com.zlw.main.recorderlib.utils.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This stub offers only start, stop and getState, unlike ZlwAudioRecorder's RecordManager, which
 * also has pause and resume.
 */
public class RecordManager {
    private static final String TAG = "RecordManager";
    private static final RecordManager instance = new RecordManager();
    private Application context;

    public static RecordManager getInstance() {
        return instance;
    }

    public void init(Application application, boolean showLog) {
        context = application;
        Logger.debug = showLog;
    }

    /** Records into RecordService.getCurrentConfig()'s folder, as record_<time><extension>. */
    public void start() {
        if (context == null) {
            Logger.e(null, TAG, "not initialised");
            return;
        }
        Logger.i(TAG, "start...");
        RecordConfig config = RecordService.getCurrentConfig();
        String dir = config.getRecordDir();
        if (!FileUtils.createOrExistsDir(dir)) {
            Logger.e(null, TAG, "cannot create folder: %s", dir);
            return;
        }
        String name = "record_" + new SimpleDateFormat("yyyyMMdd_HH_mm_ss", Locale.US).format(new Date());
        RecordService.startRecording(context, new File(dir, name + config.getFormat().getExtension()).getPath());
    }

    public void stop() {
        if (context != null) {
            RecordService.stopRecording(context);
        }
    }

    public RecordHelper.RecordState getState() {
        return RecordHelper.getInstance().getState();
    }
}
