// Stand-in for ZlwAudioRecorder's RecordHelper: records with android.media.MediaRecorder and reports state,
// sound size (dB from getMaxAmplitude, every 100 ms) and the result file, all on the main thread.
package com.zlw.main.recorderlib.recorder;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.zlw.main.recorderlib.recorder.listener.RecordResultListener;
import com.zlw.main.recorderlib.recorder.listener.RecordSoundSizeListener;
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener;
import com.zlw.main.recorderlib.utils.Logger;

import java.io.File;
import java.io.IOException;

public class RecordHelper {
    private static final String TAG = "RecordHelper";
    private static final RecordHelper instance = new RecordHelper();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile RecordState state = RecordState.IDLE;
    private RecordStateListener recordStateListener;
    private RecordSoundSizeListener recordSoundSizeListener;
    private RecordResultListener recordResultListener;
    private MediaRecorder recorder;
    private File resultFile;

    private final Runnable soundSizeTask = new Runnable() {
        @Override
        public void run() {
            if (state != RecordState.RECORDING) {
                return;
            }
            int amplitude = recorder.getMaxAmplitude();
            if (recordSoundSizeListener != null) {
                recordSoundSizeListener.onSoundSize(amplitude > 1 ? (int) (20 * Math.log10(amplitude)) : 0);
            }
            handler.postDelayed(this, 100);
        }
    };

    public static RecordHelper getInstance() {
        return instance;
    }

    public RecordState getState() {
        return state;
    }

    public void setRecordStateListener(RecordStateListener recordStateListener) {
        this.recordStateListener = recordStateListener;
    }

    public void setRecordSoundSizeListener(RecordSoundSizeListener recordSoundSizeListener) {
        this.recordSoundSizeListener = recordSoundSizeListener;
    }

    public void setRecordResultListener(RecordResultListener recordResultListener) {
        this.recordResultListener = recordResultListener;
    }

    void start(String filePath) {
        if (state != RecordState.IDLE) {
            Logger.e(null, TAG, "state is %s, not IDLE", state);
            return;
        }
        if (filePath == null) {
            notifyError("no record path");
            return;
        }
        resultFile = new File(filePath);
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(filePath);
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            Logger.e(e, TAG, "start failed");
            recorder.release();
            recorder = null;
            notifyError("start failed: " + e.getMessage());
            return;
        }
        setState(RecordState.RECORDING);
        handler.post(soundSizeTask);
    }

    void stop() {
        if (state != RecordState.RECORDING) {
            return;
        }
        setState(RecordState.STOP);
        handler.removeCallbacks(soundSizeTask);
        boolean recorded = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // no audio was captured (e.g. stopped right after start)
            recorded = false;
            resultFile.delete();
            notifyError("stop failed: " + e.getMessage());
        }
        recorder.release();
        recorder = null;
        if (recorded && recordResultListener != null) {
            recordResultListener.onResult(resultFile);
        }
        setState(RecordState.FINISH);
        setState(RecordState.IDLE);
    }

    private void setState(RecordState state) {
        this.state = state;
        if (recordStateListener != null) {
            recordStateListener.onStateChange(state);
        }
    }

    private void notifyError(String error) {
        if (recordStateListener != null) {
            recordStateListener.onError(error);
        }
    }

    /**
     * PAUSE is never set in this stub because it cannot pause a recording, unlike
     * ZlwAudioRecorder, which can pause and resume one.
     */
    public enum RecordState {
        IDLE, RECORDING, PAUSE, STOP, FINISH
    }
}
