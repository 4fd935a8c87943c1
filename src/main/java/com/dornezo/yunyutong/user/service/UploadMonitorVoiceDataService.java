/*
 * Uploads voice clips stored through ReportVoiceDao to the report voice endpoint. onCreate
 * registers a receiver for connectivity changes and for the app's own upload action. When the
 * network is available, the receiver reads the rows from queryAll and schedules one background
 * UploadTask per row. Each task calls uploadVoiceFile with the row's stored retry count. A reply
 * with success marks the row uploaded, a reply without it changes nothing, and a transport failure
 * or an unparsable reply saves a higher count and sends again until the count passes 5.
 */
package com.dornezo.yunyutong.user.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import api.ApiUrls;
import app.db.ReportVoiceDao;
import app.net.ApiClient;
import app.net.HttpCallback;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.RequestParams;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import util.NetworkUtils;
import util.ThreadHelper;

/**
 * 监测过程中语音片段上传服务
 */
public class UploadMonitorVoiceDataService extends Service {

    public static final String TAG = UploadMonitorVoiceDataService.class.getName();

    public ArrayList<ReportVoiceDao.VoiceReport> uploadQueue = new ArrayList<>();


    /**
     * check others to synchronize
     */
    public volatile boolean SYNCHRONIZED = false;

    public final class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Either broadcast starts the same sync, so other code can ask for an upload by
            // sending the custom action.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)
             || intent.getAction().equals("yyt.user.voice.file.UPLOAD")) {
                Log.i(TAG, "onReceive: upload voice broadcast ");
                // 上传文件 检测本地是否有未上传的数据
                if (NetworkUtils.isNetworkAvailable(UploadMonitorVoiceDataService.this)) {
                    // 本地有数据则进行上传逻辑
                    synchronizedVoiceFile();
                } else {
                    Log.i(TAG, "upload voice file is exec fail . because net is not available");
                }
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("yyt.user.voice.file.UPLOAD");
        ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
        registerReceiver(connectivityReceiver, filter);

        Log.i(TAG, "onCreate: upload voice data service");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // LocalBinder has no members, so a bound client gets no handle on this service; a new
        // binder is made for each bind.
        return new LocalBinder();
    }

    public final class LocalBinder extends Binder {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 检查本地未上传的语音数据并逐条上传
     */
    private void synchronizedVoiceFile () {
        Log.i(TAG, "check local data for upload");
        // The flag is set while a pass queues the stored rows. A call that finds it set only
        // clears it and uploads nothing.
        if (SYNCHRONIZED){
            SYNCHRONIZED = false;
        } else {
            // The flag is cleared as soon as the loop has handed every row to a background thread,
            // so it does not stay set while the uploads are still running.
            SYNCHRONIZED = true;
            ReportVoiceDao sqliteDB = ReportVoiceDao.getInstance();
            // The queue field is replaced with each sync's result and is read only by the loop
            // below.
            uploadQueue = sqliteDB.queryAll();
            for (ReportVoiceDao.VoiceReport value : uploadQueue) {
                ThreadHelper.runInBackground(new UploadTask(this, value));
            }
            SYNCHRONIZED = false;
        }
    }

    /**
     * Sends one clip's uuid and file path; cnt is the retry count carried over from earlier
     * attempts. Example: a row stored with retryCount 3 is sent at 3, and on failure at 4 and at
     * 5. The call with 6 returns without sending, and 6 has already been saved, so every later
     * sync skips that row.
     */
    public final void uploadVoiceFile(String uuid, String filePath, Integer cnt) {
        Log.i(TAG, "exec upload file logic uuid is:" + uuid);
        if (cnt > 5) {
            return;
        }
        ApiClient.send(ApiUrls.reportSaveVoiceUrl, new HttpCallback() {

            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject jsonObject = new LenientJsonObject(data);
                    Log.i(TAG, "response data is " + data);
                    // A parsed reply without success true neither marks the row nor retries.
                    if (jsonObject.optBoolean("success")) {
                        // 上传成功后标记为已上传
                        Log.i(TAG, "mp3 upload success");
                        ReportVoiceDao.getInstance()
                                .updateUploadFlag(uuid, ReportVoiceDao.UploadState.UPLOAD_SUCCESS);
                    }
                } catch (JSONException e) {
                    // Only an unparsable reply is retried from here, and the retry is issued
                    // before the new count is saved, the reverse of the order in onFailure.
                    Log.e(TAG, "upload voice file is fail ", e);
                    uploadVoiceFile(uuid, filePath, cnt + 1);
                    ReportVoiceDao.getInstance().updateRetryCount(uuid, cnt + 1);
                }
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
                Log.e(TAG, "mp3 upload fail ");
                // 上传失败 在本地记录重试次数后重新上传
                ReportVoiceDao.getInstance().updateRetryCount(uuid, cnt + 1);
                uploadVoiceFile(uuid, filePath, cnt + 1);
            }
        }, new RequestParams(new HttpParam[] {
        		new HttpParam("uuid", uuid),
        		new HttpParam("voice", filePath)
        }).toString(), true);
    }

    /**
     * Wraps one stored row so that its upload runs on the thread ThreadHelper supplies.
     */
    class UploadTask implements Runnable {

        private ReportVoiceDao.VoiceReport report;

        private UploadMonitorVoiceDataService service;

        public UploadTask(UploadMonitorVoiceDataService service, ReportVoiceDao.VoiceReport voiceReport) {
            this.report = voiceReport;
            this.service = service;
        }

        @Override
        public void run() {
            // Passing the stored retryCount makes retries continue from the count that earlier
            // attempts saved, not from zero.
            service.uploadVoiceFile(report.uuid, report.filePath, report.retryCount);
        }

    }
}
