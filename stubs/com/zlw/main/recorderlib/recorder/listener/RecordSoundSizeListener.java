// Stand-in for ZlwAudioRecorder's RecordSoundSizeListener: soundSize in dB (0..90).
package com.zlw.main.recorderlib.recorder.listener;

public interface RecordSoundSizeListener {
    void onSoundSize(int soundSize);
}
