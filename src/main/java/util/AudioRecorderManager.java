/*
 * Holds shared recording state for callers that create and run the MediaRecorder themselves. It
 * also polls the recorder's amplitude on the main thread. startVolumeUpdates posts a runnable that
 * reports volume and the time elapsed since startTime. The runnable reposts itself every 100ms
 * while isRecording is true and recorder is set.
 */
package util;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

/**
 * 录音状态（MediaRecorder 由调用方创建和启动）；录音中每 100ms 回报音量和时长
 */
public class AudioRecorderManager {
    public static AudioRecorderManager instance;
    public final String dirPath;
    public String filePath;
    public MediaRecorder recorder;
    public boolean isRecording;
    public long startTime;
    public WellPreparedListener wellPreparedListener;
    public UpdateListener updateListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable volumeUpdate = new Runnable() {
        @Override
        public void run() {
            if (!isRecording || recorder == null) {
                return;
            }
            // getMaxAmplitude gives the peak since its previous call, so each report covers about
            // the last 100ms. For example, 1000 becomes 20·log10(1000) = 60.
            int amplitude = recorder.getMaxAmplitude();
            // decibels relative to the smallest amplitude; 0 when silent
            double volume = amplitude > 1 ? 20 * Math.log10(amplitude) : 0;
            if (updateListener != null) {
                updateListener.onUpdate(volume, System.currentTimeMillis() - startTime);
            }
            // The loop ends on the first run where the check above returns early without
            // reposting.
            handler.postDelayed(this, 100);
        }
    };

    public AudioRecorderManager(String dirPath) {
        this.dirPath = dirPath;
    }

    /**
     * Starts the volume reports; they stop by themselves once isRecording is false.
     */
    public void startVolumeUpdates() {
        // Removing any pending run first stops a second call from starting a second, parallel
        // loop.
        handler.removeCallbacks(volumeUpdate);
        handler.post(volumeUpdate);
    }

    public interface WellPreparedListener {
        void wellPrepared();
    }

    public interface UpdateListener {
        void onUpdate(double volume, long time);
    }
}
