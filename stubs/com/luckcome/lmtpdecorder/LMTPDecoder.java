/*
 * Stand-in for the fetal doppler vendor's decoder SDK (com.luckcome.lmtpdecorder). Its frame format is its own:
 * every frame is 0x55 0xAA, type, payload, sum; sum = low 8 bits of the sum of the bytes from type to the end
 * of the payload (header and sum excluded).
 *   data    (device to app, 10 bytes): 55 AA 01 fhr1 fhr2 toco afm status power sum
 *           fhr1/fhr2 bpm (0 = none), toco 0..100, afm, power = battery level; status bits: 0-1 fhrSignal,
 *           2 afmFlag, 3 fmFlag, 4 tocoFlag, 5 isHaveFhr1, 6 isHaveToco, 7 isHaveAfm
 *   audio   (device to app, n + 5 bytes): 55 AA 02 n <n bytes of the device's MP3 audio stream> sum
 *   command (app to device, 5 bytes): 55 AA cmd value sum; cmd 0x81 value 1 = fetal movement mark (setFM),
 *           cmd 0x82 value mode = toco reset (sendTocoReset)
 * putData buffers partial frames across calls and skips bytes until a header; while started (startWork) each
 * data frame goes to fhrDataChanged and a frame with a wrong sum to fhrDataError(1), on putData's thread.
 * Audio is written to dir/fileName.mp3 between beginRecordWave and finishRecordWave.
 */
package com.luckcome.lmtpdecorder;

import android.util.Log;

import com.luckcome.lmtpdecorder.data.FhrData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class LMTPDecoder {
    private static final String TAG = "LMTPDecoder";
    private static final int TYPE_DATA = 0x01;
    private static final int TYPE_AUDIO = 0x02;
    private static final int ERROR_CHECKSUM = 1;
    private LMTPDecoderListener listener;
    private volatile boolean working;
    private byte[] buffer = new byte[0];
    private int length;
    private OutputStream wave;

    public void setLMTPDecoderListener(LMTPDecoderListener listener) {
        this.listener = listener;
    }

    public synchronized void prepare() {
        buffer = new byte[256];
        length = 0;
    }

    public void startWork() {
        working = true;
    }

    public synchronized void stopWork() {
        working = false;
        length = 0;
    }

    public void release() {
        stopWork();
        finishRecordWave();
        listener = null;
    }

    public synchronized void putData(byte[] data, int offset, int count) {
        if (!working || count <= 0) {
            return;
        }
        if (length + count > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, length + count));
        }
        System.arraycopy(data, offset, buffer, length, count);
        length += count;
        int pos = 0;
        while (length - pos >= 4) {
            int type = buffer[pos + 2] & 0xFF;
            int size = type == TYPE_DATA ? 10 : type == TYPE_AUDIO ? 5 + (buffer[pos + 3] & 0xFF) : 0;
            if ((buffer[pos] & 0xFF) != 0x55 || (buffer[pos + 1] & 0xFF) != 0xAA || size == 0) {
                pos++;
                continue;
            }
            if (length - pos < size) {
                break;
            }
            if (sum(buffer, pos + 2, pos + size - 1) != buffer[pos + size - 1]) {
                if (listener != null) {
                    listener.fhrDataError(ERROR_CHECKSUM);
                }
                pos++;
                continue;
            }
            if (type == TYPE_DATA) {
                if (listener != null) {
                    listener.fhrDataChanged(toFhrData(pos + 3));
                }
            } else {
                writeWave(pos + 4, size - 5);
            }
            pos += size;
        }
        System.arraycopy(buffer, pos, buffer, 0, length - pos);
        length -= pos;
    }

    private FhrData toFhrData(int p) {
        FhrData data = new FhrData();
        data.fhr1 = buffer[p] & 0xFF;
        data.fhr2 = buffer[p + 1] & 0xFF;
        data.toco = buffer[p + 2] & 0xFF;
        data.afm = buffer[p + 3] & 0xFF;
        int status = buffer[p + 4] & 0xFF;
        data.fhrSignal = status & 0x03;
        data.afmFlag = status >> 2 & 1;
        data.fmFlag = status >> 3 & 1;
        data.tocoFlag = status >> 4 & 1;
        data.isHaveFhr1 = status >> 5 & 1;
        data.isHaveToco = status >> 6 & 1;
        data.isHaveAfm = status >> 7 & 1;
        data.devicePower = buffer[p + 5] & 0xFF;
        return data;
    }

    public void setFM() {
        sendCommand(0x81, 1);
    }

    public void sendTocoReset(int tocoMode) {
        sendCommand(0x82, tocoMode);
    }

    private void sendCommand(int cmd, int value) {
        byte[] frame = {0x55, (byte) 0xAA, (byte) cmd, (byte) value, 0};
        frame[4] = sum(frame, 2, 4);
        if (listener != null) {
            listener.sendCommand(frame);
        }
    }

    private static byte sum(byte[] bytes, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += bytes[i];
        }
        return (byte) sum;
    }

    public synchronized void beginRecordWave(File dir, String fileName) {
        finishRecordWave();
        try {
            dir.mkdirs();
            wave = new FileOutputStream(new File(dir, fileName + ".mp3"));
        } catch (IOException e) {
            Log.e(TAG, "cannot record wave", e);
        }
    }

    private void writeWave(int offset, int count) {
        if (wave != null) {
            try {
                wave.write(buffer, offset, count);
            } catch (IOException e) {
                Log.e(TAG, "cannot write wave", e);
            }
        }
    }

    public synchronized void finishRecordWave() {
        if (wave != null) {
            try {
                wave.close();
            } catch (IOException e) {
                Log.e(TAG, "cannot close wave", e);
            }
            wave = null;
        }
    }
}
