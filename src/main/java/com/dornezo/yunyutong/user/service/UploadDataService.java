/*
 * Uploads reports that ReportDao holds offline once the network is back. uploadPending loads the
 * stored record strings and starts uploadRecord for each. uploadRecord sends up to 120 dataList
 * entries per request, drops the sent entries after a successful reply, saves the shortened record
 * back to the report row and calls itself until the list is empty, then postReport sends the
 * closing request. The uploading flag stops a second uploadPending from starting duplicate chains
 * while the first is running.
 */
package com.dornezo.yunyutong.user.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IBinder;

import api.ApiUrls;
import app.db.ReportDao;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import util.NetworkUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadDataService extends Service {
   /**
    * Holds the stored report strings from the last uploadPending batch and is returned again while
    * that batch is running.
    */
   public ArrayList<String> pendingData = new ArrayList();
   public static final int DEFAULT_STATUS = 0;
   /**
    * True while upload chains are running; cleared here when a request fails or the server answers
    * without success.
    */
   public boolean uploading = false;
   public UploadCallback listener;
   public UploadHandler handler = new UploadHandler();

   @Override
   public final void onCreate() {
      super.onCreate();
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
      // Connectivity changes trigger uploadPending through ConnectivityReceiver.
      this.registerReceiver(new ConnectivityReceiver(), intentFilter);
   }

   @Override
   public final int onStartCommand(Intent intent, int flags, int startId) {
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public final void onDestroy() {
      super.onDestroy();
      // Drops any messages still queued on the handler.
      this.handler.removeCallbacksAndMessages((Object)null);
   }

   @Override
   public final IBinder onBind(Intent intent) {
      return new UploadDataService.UploadBinder();
   }

   // Uploads at most 120 entries of the record's data list per request and continues with the rest
   public final void uploadRecord(JSONObject record) {
      // Example: with 250 entries, the requests carry 120, 120 and then 10 entries, after which
      // postReport closes the report.
      final JSONArray dataList = record.optJSONArray("dataList");
      Object subList;
      if (dataList.length() > 120) {
         subList = new JSONArray();
         for(int i = 0; i < 120; ++i) {
            ((JSONArray) subList).put(dataList.optJSONObject(i));
         }
      } else {
         subList = dataList;
      }

      try {
         // During the request the record itself carries only the chunk, while dataList still holds
         // the full list.
         record.put("dataList", subList);
      } catch (JSONException e) {
         e.printStackTrace();
      }

      // count is the number of entries this request sent, and they are removed from the front of
      // the full list on success.
      final int count = ((JSONArray) subList).length();
      final JSONObject finalRecord = record;
      ApiClient.send(ApiUrls.reportPer30SecondUploadUrl, new MainLooperHandler() {
         @Override
         public final void onSuccess(String content) {
            try {
               JSONObject object = new LenientJsonObject(content);
               if (object.optBoolean("success")) {
                  for(int i = 0; i < count; ++i) {
                     dataList.remove(0);
                  }

                  // Puts the shortened full list back in place of the chunk.
                  finalRecord.put("dataList", dataList);
                  if (dataList.length() > 0) {
                     ReportDao reportDao = ReportDao.getInstance();
                     String uuid = finalRecord.optString("uuid");
                     String offlineData = finalRecord.toString();
                     SQLiteDatabase writableDatabase = reportDao.dbHelper.getWritableDatabase();
                     ContentValues values = new ContentValues();
                     values.put("offline_data", offlineData);
                     // Stores the remaining entries in the row with this uuid, so a later run
                     // resumes with only the unsent data.
                     writableDatabase.update("report", values, "uuid = ?", new String[]{uuid});
                     // Sends the next chunk from this callback, one request at a time per record.
                     UploadDataService.this.uploadRecord(finalRecord);
                  } else {
                     UploadDataService.postReport(UploadDataService.this, finalRecord);
                  }
               } else {
                  // An unsuccessful answer or an unreadable response ends the chain and lets
                  // uploadPending start again.
                  UploadDataService.this.uploading = false;
               }
            } catch (JSONException e) {
               UploadDataService.this.uploading = false;
            }
         }

         @Override
         public final void onFailure(Throwable error, String content) {
            UploadDataService.this.uploading = false;
         }
      }, (new RequestParams(record, true)).toString(), true);
   }

   public static void postReport(UploadDataService uploadDataService, final JSONObject record) {
      // The closing request carries only duration, end_time and uuid; UploadDataCallback receives
      // the response together with the record.
      RequestParams params = new RequestParams(new HttpParam("duration", record.optLong("duration")), new HttpParam("end_time", record.optLong("end_time")), new HttpParam("uuid", record.optString("uuid")));
      ApiClient.send(ApiUrls.reportStopRecordUrl, new UploadDataCallback(uploadDataService, record), params.toString(), true);
   }

   /**
    * Starts one upload chain per stored record, all at once, unless chains are still running.
    */
   public final List<String> uploadPending() {
      if (this.uploading) {
         return this.pendingData;
      }
      this.pendingData = (ArrayList<String>) ReportDao.getInstance().getOfflineReports();
      // uploading is set only when there is something to send.
      this.uploading = !this.pendingData.isEmpty();
      Iterator iterator = this.pendingData.iterator();

      while(iterator.hasNext()) {
         String content = (String)iterator.next();

         try {
            JSONObject object = new JSONObject(content);
            this.uploadRecord(object);
         } catch (JSONException e) {
            // A stored string that is not valid JSON is skipped, and the others are still sent.
            e.printStackTrace();
         }
      }

      return this.pendingData;
   }

   public interface UploadCallback {
      void forwardResult(String uuid);
   }

   public final class UploadBinder extends Binder {
      /**
       * Bound clients read this field to reach the service.
       */
      public final UploadDataService service = UploadDataService.this;
   }

   // Retries the pending uploads whenever the network becomes available
   public final class ConnectivityReceiver extends BroadcastReceiver {
      @Override
      public final void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // The action check and NetworkUtils.isNetworkAvailable together make a broadcast for lost
         // connectivity do nothing.
         if (action.equals("android.net.conn.CONNECTIVITY_CHANGE") && NetworkUtils.isNetworkAvailable(UploadDataService.this)) {
            UploadDataService.this.uploadPending();
         }

      }
   }
}
