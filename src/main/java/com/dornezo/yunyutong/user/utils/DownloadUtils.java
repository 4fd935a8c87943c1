/*
 * Downloads a URL through the system DownloadManager into the app's external files directory and
 * reports progress through a DownloadListener. The file name is the uppercase MD5 hex of the
 * space-stripped URL followed by "_." and the extension, so the same URL always maps to the same
 * name. A copy already under StoragePaths.downloadDir is reported through onExist and not fetched
 * again. The constructor registers the completion receiver, and startDownload enqueues the request
 * and records enqueuedId. The receiver ignores other ids, then queries the status and calls
 * Finished or Canceled.
 */
package com.dornezo.yunyutong.user.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.dornezo.yunyutong.user.R;

import java.io.File;
import java.security.MessageDigest;

import util.StoragePaths;

/**
 * Each instance registers its own completion receiver when constructed. The receiver unregisters
 * itself after the completion broadcast for its own download when the query returns a cursor, or
 * when startDownload finds the file already present.
 */
public final class DownloadUtils {

    public Context          context;
    /**
     * Caller-chosen id, passed back unchanged to onStart and onExist.
     */
    public long             downloadId;
    public DownloadListener listener;
    public String           url, fileExtension;
    private DownloadCompleteReceiver downComReceiver;
    /**
     * DownloadManager id of this instance's request; it is -1 until startDownload enqueues.
     */
    private long            enqueuedId = -1L;

    public DownloadUtils(Context context, long downloadId, String url, String fileExtension) {
        this.downloadId = downloadId;
        this.url = url;
        // Spaces are removed, so both the hashed file name and the enqueued request use the
        // stripped URL.
        this.url = url.replace(" ", "");
        this.fileExtension = fileExtension;
        downComReceiver = new DownloadCompleteReceiver();
        this.context = context;
        context.registerReceiver(downComReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));//注册广播
    }

    public final void startDownload(final DownloadListener listener) {
        String source = this.url;
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        String fileName = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(source.getBytes());
            byte[] digest = md5.digest();
            char[] hexChars = new char[32];
            int index = 0;
            // Each digest byte becomes two hex characters, high nibble first. Masking with 0xf
            // drops the byte's sign extension, so 0xA3 (-93) gives 'a' then '3', and 16 bytes fill
            // the 32 slots.
            for (int i = 0; i < 16; i++) {
                byte value = digest[i];
                hexChars[index++] = hexDigits[value >>> 4 & 0xf];
                hexChars[index++] = hexDigits[value & 0xf];
            }
            fileName = new String(hexChars).toUpperCase();
        } catch (Exception e) {
            // the file name falls back to "null" when MD5 is unavailable
        }
        // This gives a name of 32 hex characters, then "_.", then the extension. A null extension
        // becomes the text "null".
        File fileTemp = new File(String.format("%s_.%s", fileName, fileExtension));
        String fileNameFinish = fileTemp.toString();

        File fileFinish = new File(StoragePaths.downloadDir, fileNameFinish);
        this.listener = listener;
        if (fileFinish.exists()) {
            // Nothing is enqueued on this path, so no completion broadcast will arrive and the
            // receiver is released here. Setting it to null stops a second unregister call on this
            // path.
            if (downComReceiver != null) {
                context.unregisterReceiver(downComReceiver);
                downComReceiver = null;
            }
            this.listener.onExist(downloadId, fileFinish.getAbsolutePath());
            return;
        }
        this.listener.onStart(downloadId);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(context.getString(R.string.app_name));
        request.setDescription("正在下载...");
        request.setAllowedOverRoaming(true);
        // A null type puts the file at the root of the app-specific external files directory.
        request.setDestinationInExternalFilesDir(context, null, fileNameFinish);

        DownloadManager downManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        enqueuedId = downManager.enqueue(request);
    }

    public class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                // Completions for other ids return before the finally block, so the receiver stays
                // registered and waits for its own id.
                if (downId != enqueuedId) {
                    return;
                }
                DownloadManager.Query query = new DownloadManager.Query();
                DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
                query.setFilterById(downId);
                Cursor c = downloadManager.query(query);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            String filePath = null;
                            // Above API 23 the path comes from the local URI column; older
                            // releases read COLUMN_LOCAL_FILENAME directly.
                            if (Build.VERSION.SDK_INT > 23) {
                                if (uriString != null) {
                                    Uri fileUri = Uri.parse(uriString);
                                    filePath = fileUri.getPath();
                                }
                            } else {
                                uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                                filePath = uriString;
                            }
                            int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                            // Any status other than successful or failed calls no listener. The
                            // finally block still unregisters, so no later broadcast is handled.
                            switch (status) {
                                case DownloadManager.STATUS_SUCCESSFUL:
                                    listener.Finished(downId, filePath);
                                    break;
                                case DownloadManager.STATUS_FAILED:
                                    listener.Canceled(downId);
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        c.close();
                        // It uses the outer context that registered the receiver, not the one
                        // passed to onReceive.
                        DownloadUtils.this.context.unregisterReceiver(this);//解注册
                    }
                }

            }
        }
    }

    /**
     * Finished and Canceled receive the DownloadManager id, while onStart and onExist receive the
     * constructor's downloadId.
     */
    public interface DownloadListener {
        void Finished(long downloadId, String filePath);
        void Canceled(long downloadId);
        void onStart(long downloadId);
        void onExist(long downloadId, String filePath);
    }
}
