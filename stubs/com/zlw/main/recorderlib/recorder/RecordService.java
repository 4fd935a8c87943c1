// Stand-in for ZlwAudioRecorder's RecordService: holds the current config and runs RecordHelper on start/stop intents.
package com.zlw.main.recorderlib.recorder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class RecordService extends Service {
    private static final String ACTION_NAME = "action_type";
    private static final String PARAM_PATH = "path";
    private static final int ACTION_START_RECORD = 1;
    private static final int ACTION_STOP_RECORD = 2;
    private static final RecordConfig currentConfig = new RecordConfig();

    public static RecordConfig getCurrentConfig() {
        return currentConfig;
    }

    public static void startRecording(Context context, String path) {
        context.startService(new Intent(context, RecordService.class)
                .putExtra(ACTION_NAME, ACTION_START_RECORD).putExtra(PARAM_PATH, path));
    }

    public static void stopRecording(Context context) {
        context.startService(new Intent(context, RecordService.class).putExtra(ACTION_NAME, ACTION_STOP_RECORD));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Only start and stop intents do anything here, while the library's service also handles pause
     * and resume actions.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int action = intent == null ? 0 : intent.getIntExtra(ACTION_NAME, 0);
        if (action == ACTION_START_RECORD) {
            RecordHelper.getInstance().start(intent.getStringExtra(PARAM_PATH));
        } else if (action == ACTION_STOP_RECORD) {
            RecordHelper.getInstance().stop();
            stopSelf();
        }
        return START_NOT_STICKY;
    }
}
