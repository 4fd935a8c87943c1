package com.dornezo.yunyutong.user.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;

import com.luckcome.lmtpdecorder.data.FhrData;

/**
 * One link to the fetal monitor, classic (SPPBluetoothService) or BLE (BLEBluetoothService).
 * setDevice must precede connect; status texts and decoded data go to the StatusListener.
 */
public abstract class BluetoothBaseService extends Service {

   public abstract boolean isConnected();

   public abstract boolean isRecording();

   public abstract void setDevice(BluetoothDevice device);

   public abstract void connect();

   public abstract void disconnect();

   public abstract void cancelConnect();

   public abstract void prepareConnection();

   public abstract void setFmMode();

   public abstract void resetToco(int tocoMode);

   /**
    * Writes a ready-made toco reset frame (see MonitorActivity.tocoReset) to the device.
    */
   public abstract void sendTocoReset(byte[] data);

   public abstract void startRecording(String fileName);

   public abstract void stopRecording();

   public abstract void setStatusListener(StatusListener statusListener);

   public interface StatusListener {
      void dispInfor(String displayInfor);

      /**
       * MonitorActivity acts on "0" (link up) and "1" (link lost); other texts describe progress.
       */
      void dispServiceStatus(String status);

      void dispData(FhrData data);
   }
}
