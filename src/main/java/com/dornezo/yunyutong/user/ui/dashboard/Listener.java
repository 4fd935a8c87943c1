package com.dornezo.yunyutong.user.ui.dashboard;

import java.io.Serializable;
import java.util.Arrays;

import util.DateUtils;

/**
 * Counters of one monitoring record. beatTimes counts the manual beats and conList the
 * contractions. addBeat runs on every timer tick while recording, with the record time in
 * milliseconds: it keeps secTime (seconds recorded), keeps in tempBeatTimes the beatTimes of each of
 * the last ten minutes (oldest first) and sets fmTimes to the beats within that window.
 */
public class Listener {
    public int beatTimes;
    public int fmTimes;
    public int conList;
    public int secTime;
    public int startRecordTime;
    public int[] tempBeatTimes = new int[600];

    public void addBeat(int timestamp) {
        int sec = (timestamp - startRecordTime) / 1000;
        if (sec < secTime) {
            // a new record started: its window starts empty
            Arrays.fill(tempBeatTimes, beatTimes);
        }
        for (int i = Math.max(secTime, sec - tempBeatTimes.length); i < sec; i++) {
            System.arraycopy(tempBeatTimes, 1, tempBeatTimes, 0, tempBeatTimes.length - 1);
            tempBeatTimes[tempBeatTimes.length - 1] = beatTimes;
        }
        secTime = sec;
        fmTimes = beatTimes - tempBeatTimes[0];
    }

    /**
     * Seconds as "mm:ss", e.g. 75 gives "01:15".
     */
    public static String formatTime(int seconds) {
        return DateUtils.formatDuration(seconds * 1000L, "");
    }

    /**
     * One 250 ms sample: heart rate, contraction (toco) and fetal movement (afm) wave values, the
     * device status bits, and markers for a manual beat (beatZd) and a toco reset.
     */
    public static class TimeData implements Serializable {
        public int heartRate;
        public int tocoWave;
        public int afmWave;
        public int status1;
        public int status2;
        public int beatZd;
        public int tocoReset;

        public TimeData() {
        }

        public TimeData(int heartRate, int tocoWave, int afmWave, int status1, int status2, int beatZd) {
            this.heartRate = heartRate;
            this.tocoWave = tocoWave;
            this.afmWave = afmWave;
            this.status1 = status1;
            this.status2 = status2;
            this.beatZd = beatZd;
        }
    }
}
