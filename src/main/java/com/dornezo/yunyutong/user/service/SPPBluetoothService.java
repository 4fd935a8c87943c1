/*
 * Connects to one Bluetooth device over an RFCOMM serial-port socket, streams the received bytes
 * into an LMTPDecoder and passes decoded FhrData and status text to a single StatusListener.
 * connect starts a ConnectThread that opens the socket and, once connected, posts message 10 to
 * connectionHandler, which sets connected and starts a ReadThread. The ConnectThread then fetches
 * the output stream that DecoderCallback.sendCommand writes commands to. The fields socket,
 * outputStream, connected and readThread are shared between the main thread and these worker
 * threads. setDevice must precede connect, and the decoder exists only from onCreate to onDestroy.
 */
package com.dornezo.yunyutong.user.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.luckcome.lmtpdecorder.LMTPDecoder;
import com.luckcome.lmtpdecorder.LMTPDecoderListener;
import com.luckcome.lmtpdecorder.data.FhrData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import bluetooth.SppConstants;
import util.StoragePaths;

public class SPPBluetoothService extends BluetoothBaseService {
   public BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
   /**
    * Published by ConnectThread and captured by each ReadThread at construction; closeSocket
    * closes whatever socket is held here.
    */
   public BluetoothSocket socket = null;
   /**
    * Set by ConnectThread after the connect attempt; sendCommand writes nothing while it is null.
    */
   public OutputStream outputStream = null;
   /**
    * Read by the ReadThread loop on another thread; clearing it makes the reader stop after its
    * current blocking read returns.
    */
   public boolean connected = false;
   public boolean recording = false;
   public BluetoothDevice device;
   public LMTPDecoder decoder = null;
   public StatusListener statusListener = null;
   public SPPBluetoothService.LocalBinder binder = new SPPBluetoothService.LocalBinder();
   public SPPBluetoothService.ConnectThread connectThread = null;
   /**
    * A reader keeps running only while this field still refers to it, so replacing or nulling it
    * retires the old reader.
    */
   public SPPBluetoothService.ReadThread readThread = null;
   // Message 10 is sent once the socket is connected; it starts the read thread
   public Handler connectionHandler = new Handler() {
      @Override
      public final void handleMessage(Message msg) {
         switch(msg.what) {
         case 10:
            if (SPPBluetoothService.this.statusListener != null) {
               SPPBluetoothService.this.statusListener.dispServiceStatus("连接完成，启动数据读取");
            }

            // connected must be true before the reader starts, since its loop exits at once
            // otherwise.
            SPPBluetoothService.this.connected = true;
            // The new reader captures the socket that ConnectThread just stored in the service.
            SPPBluetoothService.this.readThread = SPPBluetoothService.this.new ReadThread();
            SPPBluetoothService.this.readThread.start();
         default:
         }
      }
   };

   @Override
   public final boolean isConnected() {
      return this.connected;
   }

   @Override
   public final boolean isRecording() {
      return this.recording;
   }

   @Override
   public final void setDevice(BluetoothDevice device) {
      this.device = device;
   }

   @Override
   public final void disconnect() {
      // Clearing connected and readThread ends the reader's loop, and the reader then closes its
      // own socket.
      this.connected = false;
      if (this.readThread != null) {
         this.readThread = null;
      }

      if (this.connectThread != null) {
         if (this.connectThread.isAlive()) {
            // Only a still-running connect attempt has its socket closed here, which also makes a
            // blocking connect() fail.
            this.connectThread.closeSocket();
         }

         this.connectThread = null;
      }

      // Unlike cancelConnect, this also stops the decoder, so it needs the decoder created in
      // onCreate.
      this.decoder.stopWork();
   }

   @Override
   public final void setFmMode() {
      this.decoder.setFM();
   }

   @Override
   public final void cancelConnect() {
      // Same teardown as disconnect, but the decoder keeps working.
      this.connected = false;
      this.readThread = null;
      if (this.connectThread != null) {
         if (this.connectThread.isAlive()) {
            this.connectThread.closeSocket();
         }

         this.connectThread = null;
      }

   }

   @Override
   public final void connect() {
      if (this.connectThread != null) {
         if (this.connectThread.isAlive()) {
            this.connectThread.closeSocket();
         }

         this.connectThread = null;
      }

      this.connectThread = new SPPBluetoothService.ConnectThread();
      if (this.readThread != null) {
         if (this.readThread.isAlive()) {
            // The old reader also stops because readThread is then null and no longer refers to
            // it.
            this.readThread.interrupt();
         }

         this.readThread = null;
      }

      // The device must have been set through setDevice; the thread reads it when run starts.
      this.connectThread.device = this.device;
      this.connectThread.start();
      // The decoder is started as soon as the attempt begins, before the socket is connected.
      this.decoder.startWork();
   }

   @Override
   public final void prepareConnection() {
      // Only sets up an unstarted thread with the device; connect builds its own thread.
      if (this.connectThread == null) {
         this.connectThread = new SPPBluetoothService.ConnectThread();
      }

      this.connectThread.device = this.device;
   }

   @Override
   public final void stopRecording() {
      this.recording = false;
      // The decoder closes the wave file begun in startRecording.
      this.decoder.finishRecordWave();
      if (this.statusListener != null) {
         this.statusListener.dispServiceStatus("记录结束");
      }

   }

   @Override
   public final void resetToco(int tocoMode) {
      this.decoder.sendTocoReset(tocoMode);
   }

   @Override
   public final void sendTocoReset(byte[] data) {
      // Writes the caller's bytes unchanged to the output stream, bypassing the decoder; nothing
      // is sent while outputStream is null.
      new SPPBluetoothService.DecoderCallback().sendCommand(data);
   }

   @Override
   public final void startRecording(String fileName) {
      // The wave file goes under StoragePaths.recordDir with the given name; recording becomes
      // true only after beginRecordWave returns.
      this.decoder.beginRecordWave(new File(StoragePaths.recordDir), fileName);
      this.recording = true;
      if (this.statusListener != null) {
         this.statusListener.dispServiceStatus("记录中...");
      }

   }

   @Override
   public final void onCreate() {
      // The decoder's listener receives outgoing commands and decoded heart-rate data; prepare
      // runs here, before any connect can call startWork.
      this.decoder = new LMTPDecoder();
      this.decoder.setLMTPDecoderListener(new SPPBluetoothService.DecoderCallback());
      this.decoder.prepare();
   }

   @Override
   public final void onDestroy() {
      super.onDestroy();
      this.decoder.release();
      // After this, the methods that use the decoder can no longer be called.
      this.decoder = null;
   }

   @Override
   public final boolean onUnbind(Intent intent) {
      return super.onUnbind(intent);
   }

   @Override
   public final IBinder onBind(Intent intent) {
      return this.binder;
   }

   @Override
   public final void setStatusListener(StatusListener statusListener) {
      this.statusListener = statusListener;
   }

   public final class DecoderCallback implements LMTPDecoderListener {
      /**
       * A write failure is only printed, so callers are not told whether the bytes went out.
       */
      @Override
      public final void sendCommand(byte[] data) {
         if (SPPBluetoothService.this.outputStream != null) {
            try {
               SPPBluetoothService.this.outputStream.write(data);
               SPPBluetoothService.this.outputStream.flush();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

      }

      @Override
      public final void fhrDataChanged(FhrData newData) {
         if (SPPBluetoothService.this.statusListener != null) {
            SPPBluetoothService.this.statusListener.dispData(newData);
         }

      }

      @Override
      public final void fhrDataError(int errorCode) {
      }
   }

   public final class LocalBinder extends Binder {
      public final SPPBluetoothService getService() {
         return SPPBluetoothService.this;
      }
   }

   public final class ConnectThread extends Thread {
      public BluetoothDevice device;
      public BluetoothSocket socket = null;

      /**
       * Closes the service's shared socket, not this thread's own field, and drops the service's
       * reference to the connect thread whether or not close threw; with no socket stored, nothing
       * happens.
       */
      public final void closeSocket() {
         if (SPPBluetoothService.this.socket != null) {
            try {
               SPPBluetoothService.this.socket.close();
            } catch (IOException e) {
               e.printStackTrace();
            } finally {
               SPPBluetoothService.this.connectThread = null;
            }
         }

      }

      @Override
      public final void run() {
         try {
            // Builds an unauthenticated RFCOMM socket that finds its channel by looking up
            // SppConstants.SPP_UUID on the device; failure ends the thread after a status message.
            this.socket = this.device.createInsecureRfcommSocketToServiceRecord(SppConstants.SPP_UUID);
         } catch (IOException e) {
            if (SPPBluetoothService.this.statusListener != null) {
               SPPBluetoothService.this.statusListener.dispServiceStatus("获取Socket失败");
            }
            return;
         }

         SPPBluetoothService.this.socket = this.socket;
         // Discovery is cancelled first because an ongoing scan slows a connection attempt.
         SPPBluetoothService.this.bluetoothAdapter.cancelDiscovery();

         try {
            SPPBluetoothService.this.socket.connect();
            if (SPPBluetoothService.this.statusListener != null) {
               SPPBluetoothService.this.statusListener.dispServiceStatus("socket连接成功");
            }

            // Message 10 makes the main-thread handler mark the service connected and start the
            // reader.
            SPPBluetoothService.this.connectionHandler.sendEmptyMessage(10);
            if (SPPBluetoothService.this.statusListener != null) {
               SPPBluetoothService.this.statusListener.dispServiceStatus("0");
            }
         } catch (IOException e) {
            if (SPPBluetoothService.this.statusListener != null) {
               SPPBluetoothService.this.statusListener.dispServiceStatus("获取Socket失败");
            }
         }

         // Runs after the connect attempt whether it succeeded or not; until this assignment
         // sendCommand has no stream, even after message 10 was posted.
         try {
            SPPBluetoothService.this.outputStream = SPPBluetoothService.this.socket.getOutputStream();
         } catch (IOException e) {
            SPPBluetoothService.this.outputStream = null;
            e.printStackTrace();
         }

      }
   }

   /**
    * Reads up to 107 bytes at a time while connected is true and it is the service's current
    * reader, then closes the socket it was started on.
    */
   public final class ReadThread extends Thread {
      public InputStream inputSteam = null;
      // A later connect publishes its own socket in the service's field.
      public BluetoothSocket socket = SPPBluetoothService.this.socket;

      @Override
      public final void run() {
         try {
            // If the stream cannot be obtained, connected is cleared, so the loop below is skipped
            // and the socket is closed.
            this.inputSteam = this.socket.getInputStream();
            if (SPPBluetoothService.this.statusListener != null) {
               SPPBluetoothService.this.statusListener.dispServiceStatus("socket连接成功");
            }
         } catch (IOException e) {
            if (SPPBluetoothService.this.statusListener != null) {
               SPPBluetoothService.this.statusListener.dispServiceStatus("获取Socket失败");
            }

            SPPBluetoothService.this.connected = false;
         }

         // Each read fills at most 107 bytes; length tells the decoder how many of them are valid.
         byte[] data = new byte[107];

         for(int length = -1; SPPBluetoothService.this.connected && SPPBluetoothService.this.readThread == this; length = -1) {
            try {
               // Blocks until bytes arrive or the socket is closed.
               length = this.inputSteam.read(data);
               if (SPPBluetoothService.this.decoder != null) {
                  SPPBluetoothService.this.decoder.putData(data, 0, length);
               }

               try {
                  // Pauses 10 ms between reads.
                  sleep(10L);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
            } catch (IOException e) {
               if (SPPBluetoothService.this.statusListener != null) {
                  SPPBluetoothService.this.statusListener.dispServiceStatus("获取Socket失败");
               }

               // A reader that was already replaced does not clear connected, so it cannot mark a
               // newer connection as lost.
               if (SPPBluetoothService.this.readThread == this) {
                  SPPBluetoothService.this.connected = false;
               }
            }
         }

         // The socket is closed however the loop ended, whether by disconnect, a new connect or a
         // read error.
         if (this.socket != null) {
            try {
               this.socket.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

      }
   }
}
