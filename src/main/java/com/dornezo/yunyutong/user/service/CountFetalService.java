package com.dornezo.yunyutong.user.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.RequestParams;

import java.util.ArrayList;

/**
 * Runs the one-hour fetal-movement counting session while screens come and go. Message 2001 starts
 * it, 2002 ends it early; the counts are kept here and posted as a record when it ends.
 */
public class CountFetalService extends Service {
   public static final long COUNT_DURATION = 3600000L;
   public boolean isRunning = false;
   public int actualCount = 0;
   public int validCount = 0;
   public long lastValidClickTime = 0L;
   public long startTime = 0L;
   public ArrayList<CountDownListener> countDownListeners = new ArrayList();
   // 2001 start, 2002 stop, 2003 one-second tick
   @SuppressLint("HandlerLeak")
   public Handler handler = new Handler() {
      @Override
      public final void handleMessage(Message msg) {
         if (msg.what == 2001) {
            CountFetalService.this.start();
         } else if (msg.what == 2002) {
            CountFetalService.this.finish();
         } else if (msg.what == 2003) {
            long leftTime = COUNT_DURATION - (System.currentTimeMillis() - CountFetalService.this.startTime);
            if (leftTime <= 0L) {
               CountFetalService.this.finish();
            } else {
               CountFetalService.this.notifyCountDown(leftTime);
               this.sendEmptyMessageDelayed(2003, 1000L);
            }
         }
      }
   };

   public final void start() {
      if (this.isRunning) {
         return;
      }
      this.isRunning = true;
      this.startTime = System.currentTimeMillis();
      this.handler.sendEmptyMessage(2003);
   }

   /**
    * Listeners get a zero tick at once; onFinish follows when the record has been posted. The
    * counts are cleared for the next session.
    */
   public final void finish() {
      if (!this.isRunning) {
         return;
      }
      this.isRunning = false;
      this.handler.removeMessages(2003);
      long endTime = System.currentTimeMillis();
      String data = new RequestParams(
         new HttpParam("click_count", this.actualCount),
         new HttpParam("valid_count", this.validCount),
         new HttpParam("duration", endTime - this.startTime),
         new HttpParam("start_time", this.startTime),
         new HttpParam("end_time", endTime)).toString();
      this.actualCount = 0;
      this.validCount = 0;
      this.lastValidClickTime = 0L;
      this.notifyCountDown(0L);
      ApiClient.send(ApiUrls.fetalMoveRecordCreateUrl, new CountFetalCallback(this), data, true);
   }

   public final void notifyCountDown(long leftTime) {
      for (CountDownListener listener : new ArrayList<>(this.countDownListeners)) {
         listener.onCountDown(leftTime);
      }
   }

   @Override
   public final void onDestroy() {
      super.onDestroy();
      this.handler.removeCallbacksAndMessages((Object)null);
   }

   @Override
   public final IBinder onBind(Intent intent) {
      return new CountFetalService.CountFetalBinder();
   }

   /**
    * onCountDown gets the milliseconds left, 0 when the session is over.
    */
   public interface CountDownListener {
      void onCountDown(long leftTime);

      void onFinish();
   }

   public final class CountFetalBinder extends Binder {
      public final CountFetalService getService() {
         return CountFetalService.this;
      }
   }
}
