// Stand-in for ZlwAudioRecorder's RecordConfig: the output format and folder of the next recording.
package com.zlw.main.recorderlib.recorder;

public class RecordConfig {
    private RecordFormat format = RecordFormat.MP3;
    private String recordDir;

    public RecordFormat getFormat() {
        return format;
    }

    public RecordConfig setFormat(RecordFormat format) {
        this.format = format;
        return this;
    }

    public String getRecordDir() {
        return recordDir;
    }

    public void setRecordDir(String recordDir) {
        this.recordDir = recordDir;
    }

    /** MediaRecorder has no MP3 encoder: MP3 files hold AAC in an MPEG-4 container (players detect it by content). */
    public enum RecordFormat {
        MP3(".mp3");

        private final String extension;

        RecordFormat(String extension) {
            this.extension = extension;
        }

        public String getExtension() {
            return extension;
        }
    }
}
