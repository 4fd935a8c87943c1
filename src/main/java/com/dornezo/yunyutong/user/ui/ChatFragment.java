/*
 * Runs a chat screen whose message list, newest first, comes from a paged history endpoint, the
 * user's own sends, and messages pushed over an MQTT topic. The host must call setSendUrl,
 * setReadUrl, setAvatar and setTopic, then setHistoryUrl, which starts the first page load; the
 * history request needs historyUrl, and marking messages read needs readUrl. Text goes straight to
 * the send endpoint. Images and recorded voice clips are first uploaded as files, and the returned
 * URL is then sent as the message content. Each outgoing item is inserted at position 0 before any
 * network call, and its status is updated when the request finishes. The fields sendCount, curPage
 * and lastModel are shared by history paging, sending and MQTT arrivals.
 */
package com.dornezo.yunyutong.user.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.imagepicker.provider.ImagePickerProvider;
import com.dornezo.yunyutong.user.ui.base.BaseFragment;
import com.dornezo.yunyutong.user.ui.bloodsugar.service.ConsultAdapter;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.zlw.main.recorderlib.RecordManager;
import com.zlw.main.recorderlib.recorder.RecordConfig;
import com.zlw.main.recorderlib.recorder.RecordHelper;
import com.zlw.main.recorderlib.recorder.RecordService;
import com.zlw.main.recorderlib.recorder.listener.RecordResultListener;
import com.zlw.main.recorderlib.recorder.listener.RecordSoundSizeListener;
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener;
import com.zlw.main.recorderlib.utils.FileUtils;
import com.zlw.main.recorderlib.utils.Logger;

import api.ApiUrls;
import api.ChatMqttService;
import api.SubscribeActionListener;
import app.db.UserDao;
import app.model.Article;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import util.StoragePaths;
import app.user.UserInfo;
import util.KeyboardHelper;
import util.ThreadHelper;
import util.UriUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends BaseFragment {
    /**
     * Set when a recording should be thrown away: an upward swipe, release under one second, or
     * the fragment pausing mid-recording. The record result listener reads it to either delete the
     * file or send it.
     */
    private boolean cancelRecording;

    private View viewDivider;

    private ConsultAdapter consultAdapter;

    /**
     * Request codes that tell the album and camera results apart in onActivityResult.
     */
    private final int REQUEST_CODE_ALBUM = 2502;
    private final int REQUEST_CODE_CAMERA = 2503;

    /**
     * Permission request codes; onRequestPermissionsResult uses the camera and storage codes to
     * resume the action that asked for them.
     */
    private final int PERMISSION_CODE_CAMERA = 2510;
    private final int PERMISSION_CODE_STORAGE = 2511;
    private final int PERMISSION_CODE_RECORD_AUDIO = 2512;

    /**
     * Handler message codes: one refreshes the whole list and scrolls to the newest item, the
     * other uploads an already compressed image on the handler's thread.
     */
    private final int MSG_REFRESH_DIALOG = 2521;
    private final int MSG_UPLOAD_FILE = 2522;

    private RecyclerView rvHistory;

    private ViewGroup rootView;

    /**
     * Pointer position at ACTION_DOWN on the talk button; only the Y value is compared later to
     * detect a cancelling upward swipe.
     */
    private int touchDownX, touchDownY;


    private ImageView ivVoiceLevel, ivPhoto, ivAdd, ivAlbum, ivSaveTemp, ivInputSwitch;

    private RefreshLayout refreshLayout;

    /**
     * Target file for the camera app's output, created fresh for each capture in cacheDir and read
     * back in onActivityResult.
     */
    private File tempImage;

    private LinearLayout layoutConsultMenu, layoutBottomMenu, layoutMicroPhone;

    private TextView tvSend, tvTouchToTalk;

    private EditText etContent;

    /**
     * Holds the wall-clock start time in milliseconds, not a length; ACTION_UP subtracts it from
     * the current time to get the press duration.
     */
    private long voiceDuration;
    private MediaPlayer voicePlayer;

    /**
     * Endpoints supplied by the host; avatar falls back to the user's phone field when empty, for
     * the icon on outgoing items.
     */
    private String historyUrl, sendUrl, readUrl, avatar;
    /**
     * Number of messages added at the head since the last history load, from successful sends and
     * MQTT arrivals. The next history page starts reading records at this index, so records pushed
     * down by those new messages are not shown twice. It resets after each load, or after a full
     * page of sends.
     */
    private int sendCount = 0;

    /**
     * Oldest item parsed so far, kept across page loads so the time-gap flag can be set between
     * the last record of one page and the first of the next.
     */
    private Article lastModel = null;
    private Handler mHandler;
    /**
     * While true, keyboard show and hide events leave the list scroll position alone.
     */
    private boolean isShowTempDialog = false;

    /**
     * Extra request parameters from the setters, added to every history, send or read request.
     * Calling a setter again appends to these lists rather than replacing them.
     */
    private List<HttpParam> historyListValue = new ArrayList<>();
    private List<HttpParam> sendListValue = new ArrayList<>();
    private List<HttpParam> readListValue = new ArrayList<>();
    /**
     * Optional item appended after the oldest history record once the last page has been reached;
     * isTop records that this point was reached, so a later setTopMessage can append it at once.
     */
    private Article topModel;
    private boolean isTop = false;

    private ChatMqttService chatService;
    private String mId;
    /**
     * 0 shows the text field, 1 shows the hold-to-talk button; it is loaded from and saved back to
     * UserInfo.index.
     */
    private int inputMethod;
    private OnItemClickListener onItemClickListener;

    public ChatFragment() {
        // The no-arg Handler binds to the Looper of the thread that constructs the fragment.
        // Background work and network callbacks post here to touch the adapter and the list.
        mHandler = new Handler() {
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                switch (msg.what) {
                    case MSG_REFRESH_DIALOG:
                        // Used after a send or upload finishes, because the item's rating field
                        // changed in place and the adapter is not told which row changed.
                        consultAdapter.notifyDataSetChanged();
                        rvHistory.scrollToPosition(0);
                        break;
                    case MSG_UPLOAD_FILE:
                        Article model = (Article) msg.obj;
                        // The image was compressed on a background thread; the upload itself
                        // starts from here with type 1, so imagePath must already be set on the
                        // model.
                        uploadFile(model, 1);
                        break;
                }
            }
        };
    }

    private void addImageToDialog(String path) {

        final String filePath = path;
        final Article model = new Article();
        // Message types used across the fragment: 0 text, 1 image, 2 voice, 3 the nutrition-guide
        // content string.
        model.messageType = 1;
        model.userIcon = AppUtils.isEmptyOrNull(avatar) ? UserInfo.getInstance().phone : avatar;
        List<String> list = new ArrayList<>();
        list.add("file://" + filePath);
        List<String> listThumb = new ArrayList<>();
        listThumb.add("file://" + filePath);
        model.imageUrls = list;
        model.thumbUrls = listThumb;
        // Outgoing items have pinned true and history items from others false (user_type not 0).
        // rating is 1 while pending, 0 once sent, 2 after a failure.
        model.pinned = true;
        model.rating = 1;

        model.timestamp = System.currentTimeMillis();
        // Compares with the item at position 0, which is the newest. read is set when more than
        // ten minutes (600000 ms) have passed; for example, a previous message 12 minutes older
        // gives d = 720000 and sets the flag. With an empty list lastTime stays 0, so the flag is
        // always set.
        long lastTime = 0;
        if (consultAdapter.getItemCount() > 0) {
            Article a = (Article) consultAdapter.getItem(0);
            lastTime = a.timestamp;
        }
        long d = model.timestamp - lastTime;
        if (d > 10 * 60 * 1000) {
            model.read = true;
        }
        int size = consultAdapter.getItemCount();
        consultAdapter.add(0, model);
        // The scroll is delayed by 500 ms, presumably so the list has laid out the new image row
        // before it scrolls.
        rvHistory.postDelayed(new Runnable() {
            @Override
            public void run() {
                rvHistory.scrollToPosition(0);
            }
        }, 500);
        ThreadHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = MSG_UPLOAD_FILE;
                // The compressed file's path is stored on the model before posting, because
                // uploadFile reads imagePath for type 1 and a retry reuses it.
                model.imagePath = AppUtils.getCompressedImageFile(filePath).getAbsolutePath();
                msg.obj = model;
                mHandler.sendMessage(msg);
            }
        });


    }

    /**
     * Opens the system picker for images; the chosen URI arrives in onActivityResult under
     * REQUEST_CODE_ALBUM.
     */
    private void goAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, REQUEST_CODE_ALBUM);
    }

    private void goCamera() {
        // The timestamp makes each capture file name unique within cacheDir.
        tempImage = new File(StoragePaths.cacheDir, System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(getContext(), ImagePickerProvider.getAuthority(getContext()), tempImage);
        } else {
            uri = Uri.fromFile(tempImage);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    /**
     * Closing the extra menu shrinks the list's bottom padding from 100 dp to 50 dp to match the
     * smaller bottom bar.
     */
    private void hideBottomMenu() {
        layoutConsultMenu.setVisibility(View.GONE);
        viewDivider.setVisibility(View.GONE);
        rvHistory.setPadding(0, 0, 0, AppUtils.dpToPx(getContext(), 50));
        rvHistory.scrollToPosition(0);
    }

    /**
     * Configures the shared recorder singleton once per fragment creation: MP3 output into
     * cacheDir, and listeners for state, the finished file and the live sound level. Because the
     * listeners are set on a singleton, the last fragment to call this owns the callbacks.
     */
    private void initAudioManager() {
        // 设置录音格式（仅空闲时生效）和录音文件存储的文件夹
        if (RecordHelper.getInstance().getState() == RecordHelper.RecordState.IDLE) {
            RecordService.getCurrentConfig().setFormat(RecordConfig.RecordFormat.MP3);
        }
        // The directory is set regardless of state, unlike the format, which only changes when
        // idle.
        RecordService.getCurrentConfig().setRecordDir(StoragePaths.cacheDir);

        // 设置自定义状态监听器
        RecordHelper.getInstance().setRecordStateListener(new RecordStateListener() {
            @Override
            public void onStateChange(RecordHelper.RecordState state) {
            }

            @Override
            public void onError(String error) {
                //录音错误回调
            }
        });

        // 设置录音结果回调
        RecordHelper.getInstance().setRecordResultListener(new RecordResultListener() {
            @Override
            public void onResult(File result) {
                // cancelRecording is read when the result arrives, so it must be set before the
                // recording is stopped for the file to be deleted rather than sent.
                if (cancelRecording) {
                    result.delete();
                } else {
                    sendVoice(result.getPath());
                }

            }
        });

        // 设置录音分贝回调
        RecordHelper.getInstance().setRecordSoundSizeListener(new RecordSoundSizeListener() {
            @Override
            public void onSoundSize(int size) {

                // Maps the reported sound level to five image levels: above 80 gives 5, above 70
                // gives 4, above 60 gives 3, above 50 gives 2, above 1 gives 1. For example, 65
                // gives level 3, and 1 or less hides the indicator.
                ivVoiceLevel.setVisibility(View.VISIBLE);
                if (size > 80) {
                    ivVoiceLevel.setImageLevel(5);
                } else if (size > 70) {
                    ivVoiceLevel.setImageLevel(4);
                } else if (size > 60) {
                    ivVoiceLevel.setImageLevel(3);
                } else if (size > 50) {
                    ivVoiceLevel.setImageLevel(2);
                } else if (size > 1) {
                    ivVoiceLevel.setImageLevel(1);
                } else {
                    ivVoiceLevel.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Loads one page of history in descending time order. isRefresh false restarts from page 1 and
     * replaces the list; isRefresh true loads the next older page and appends it at the end, which
     * is the top of the reversed list. isLoading only controls the blocking loading dialog.
     */
    private void requestHistory(boolean isLoading, final boolean isRefresh) {
        if (isLoading)
            DialogUtils.showLoadingDialog(getContext(), R.string.waiting);

        if (!isRefresh) {
            // curPage and pageSize are inherited fields; pageSize is set to 15 in onCreate.
            curPage = 1;
        }
        List<HttpParam> list = new ArrayList<>();
        list.add(new HttpParam("page", curPage));
        list.add(new HttpParam("pageSize", pageSize));
        list.add(new HttpParam("order_by", "desc"));
        list.addAll(historyListValue);

        ApiClient.send(historyUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject json = new LenientJsonObject(content);
                    if (!json.optBoolean("success")) {
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(getContext(),
                                    json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(getContext(),
                                    R.string.time_out, Toast.LENGTH_SHORT);
                        }
                        // Both refresh and load-more are finished with failure so the pull
                        // indicator stops whichever gesture started the request.
                        refreshLayout.finishRefresh(false);
                        refreshLayout.finishLoadMore(false);
                        return;
                    }

                    if (refreshLayout != null) {
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                        JSONObject dataJson = null;
                        if ((dataJson = json.optJSONObject("data")) != null) {
                            JSONArray array = dataJson.optJSONArray("records");
                            if (null != array) {
                                List<Article> articles = new ArrayList<>();
                                List<Integer> idIntegerList = new ArrayList<>();
                                // Starts at sendCount to skip records already shown. For example,
                                // with 3 messages added at the head since the last load, the first
                                // 3 records of this page duplicate items already in the list.
                                for (int i = sendCount; i < array.length(); i++) {
                                    JSONObject object = array.optJSONObject(i);
                                    Article model = new Article();
                                    model.messageId = object.optString("");
                                    model.userIcon = object.optString("user_icon");
                                    model.content = object.optString("content");
                                    model.timestamp = object.optLong("create_time");
                                    model.rating = 0;

                                    List<String> thumbs = new ArrayList<>();
                                    List<String> originals = new ArrayList<>();
                                    if (!AppUtils.isEmptyOrNull(object.optString("thumb_url"))) {
                                        thumbs.add(object.optString("thumb_url"));
                                        originals.add(object.optString("content"));
                                    }
                                    model.messageType = object.optInt("message_type");
                                    model.imageUrls = originals;
                                    model.thumbUrls = thumbs;
                                    // user_type 0 marks the current user's own messages. Only
                                    // other parties' messages are collected for the read receipt
                                    // below.
                                    model.pinned = object.optInt("user_type") == 0;
                                    if (!model.pinned)
                                        idIntegerList.add(Integer.parseInt(model.messageId));

                                    model.audioTime = object.optLong("audio_time");
                                    model.audioUrl = object.optString("audio_mp3_url");
                                    articles.add(model);
                                    // Records arrive newest first, so lastModel is the newer
                                    // neighbour of model. Its flag is set when the gap exceeds ten
                                    // minutes: 12:30 versus 12:15 gives 15 minutes and sets it,
                                    // 12:30 versus 12:25 clears it.
                                    if (lastModel != null) {
                                        long d = lastModel.timestamp - model.timestamp;
                                        if (d > 10 * 60 * 1000) {
                                            lastModel.read = true;
                                        } else {
                                            lastModel.read = false;
                                        }
                                    }

                                    lastModel = model;
                                }

                                Integer[] ids = new Integer[idIntegerList.size()];
                                for (int i = 0; i < idIntegerList.size(); i++) {
                                    ids[i] = idIntegerList.get(i);
                                }
                                // Read receipts are only sent when the page contained messages
                                // from others.
                                if (ids.length > 0)
                                    requestRead(ids);

                                // The oldest item loaded so far has no older neighbour yet, so it
                                // is flagged. The next page clears or keeps the flag when its
                                // first record is compared.
                                if (lastModel != null) {
                                    lastModel.read = true;
                                }
                                if (isRefresh) {
                                    consultAdapter.addAll(articles);

                                } else {
                                    consultAdapter.reset(articles);
                                    // A fresh first page jumps to position 0, the newest message
                                    // at the bottom.
                                    rvHistory.scrollToPosition(0);
                                }

                            }
                        }
                        if (consultAdapter.getItemCount() == 0) {
                            refreshLayout.setEnableRefresh(false);
                        } else {
                            refreshLayout.setEnableRefresh(true);
                        }
                        // Once the last page is reached, pull-to-refresh is disabled and the
                        // optional top message is appended after the oldest record.
                        if (curPage >= dataJson.optInt("pages")) {
                            isTop = true;
                            refreshLayout.setEnableRefresh(false);
                            if (topModel != null)
                                consultAdapter.add(topModel);
                        } else {
                            refreshLayout.setEnableRefresh(true);
                        }
                        // The skip offset only applies to the first page loaded after new messages
                        // arrived, so it resets here; curPage then points at the next page to
                        // request.
                        sendCount = 0;
                        curPage++;
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
                refreshLayout.finishRefresh(false);
                refreshLayout.finishLoadMore(false);

            }
        }, new RequestParams(list).toString(), true);
    }

    /**
     * Reports messages from others as read. With no extra read parameters the IDs go out as a bare
     * JSON array; otherwise they are added to the parameter list under message_id_list. The second
     * RequestParams argument is true exactly when the array form is used. The response is ignored
     * either way.
     */
    private void requestRead(Integer[] ids) {
        List<HttpParam> list = new ArrayList<>();
        list.addAll(readListValue);
        JSONArray jsonArray = new JSONArray();
        if (list.isEmpty()) {

            for (Integer messId : ids) {
                jsonArray.put(messId.intValue());
            }
        } else {
            list.add(new HttpParam("message_id_list", ids));
        }

        ApiClient.send(readUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {

            }

            @Override
            public void onFailure(Throwable error, String content) {

            }
        }, new RequestParams(list.isEmpty() ? jsonArray : list, list.isEmpty()).toString(), true);

    }

    /**
     * Posts one message and updates the model's rating in place: 0 on success, 2 on an error
     * response, a parse failure or a network failure. Every outcome posts MSG_REFRESH_DIALOG, so
     * the row redraws with the new state.
     */
    private void requestSend(List<HttpParam> list, final Article model) {
        ApiClient.send(sendUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject json = new LenientJsonObject(content);
                    if (json.optBoolean("success")) {
                        // Each successful send shifts server pages by one. After pageSize sends, a
                        // whole page has been pushed down, so the page counter moves on and the
                        // skip count restarts: with pageSize 15, the 15th send resets sendCount to
                        // 0 and increments curPage.
                        sendCount++;
                        if (sendCount == pageSize) {
                            sendCount = 0;
                            curPage++;
                        }
                        // The message ID is taken from a nested data object when one is present,
                        // otherwise from data.message_id.
                        JSONObject data = json.optJSONObject("data");
                        if (data != null) {
                            JSONObject data1 = data.optJSONObject("data");
                            if (data1 != null) {
                                model.messageId = data1.optString("");
                            } else {
                                model.messageId = data.optString("message_id");
                            }

                        }
                        if (onItemClickListener != null)
                            onItemClickListener.onSendSuccess();
                        model.rating = 0;
                    } else {
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(getContext(), json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                        }
                        model.rating = 2;
                    }
                } catch (JSONException e) {
                    model.rating = 2;

                    DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    mHandler.sendEmptyMessage(MSG_REFRESH_DIALOG);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                model.rating = 2;
                mHandler.sendEmptyMessage(MSG_REFRESH_DIALOG);
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(list).toString(), true);
    }

    /**
     * Sends a text or other plain-content message: inserts a pending item at position 0 with the
     * same ten-minute gap rule as the other insert paths, then calls requestSend with the send
     * parameters, type and content.
     */
    private void sendMessage(int type, String message) {
        final Article model = new Article();
        model.userIcon = AppUtils.isEmptyOrNull(avatar) ? UserInfo.getInstance().phone : avatar;
        model.content = message;
        model.messageType = type;
        model.pinned = true;
        model.rating = 1;
        model.timestamp = System.currentTimeMillis();
        long lastTime = 0;
        if (consultAdapter.getItemCount() > 0) {
            Article a = (Article) consultAdapter.getItem(0);
            lastTime = a.timestamp;
        }
        long d = model.timestamp - lastTime;
        if (d > 10 * 60 * 1000) {
            model.read = true;
        }

        int size = consultAdapter.getItemCount();
        consultAdapter.add(0, model);
        rvHistory.scrollToPosition(0);
        List<HttpParam> list = new ArrayList<>();
        list.addAll(sendListValue);
        list.add(new HttpParam("message_type", type));
        list.add(new HttpParam("content", message));

        requestSend(list, model);
    }

    /**
     * Builds a pending voice item from a finished recording, reads its length with MediaExtractor,
     * inserts it at position 0 and uploads the file as type 2.
     */
    private void sendVoice(String path) {

        try {
            final Article model = new Article();

            model.userIcon = AppUtils.isEmptyOrNull(avatar) ? UserInfo.getInstance().phone : avatar;
            model.timestamp = System.currentTimeMillis();
            model.pinned = true;
            model.rating = 1;
            long duration = 0;
            File f = FileUtils.getFile(path);
            if (f != null && f.exists() && path.endsWith("")) {
                MediaExtractor extractor = null;
                try {
                    extractor = new MediaExtractor();
                    extractor.setDataSource(path);
                    // KEY_DURATION is in microseconds; dividing by 1000 gives milliseconds. For
                    // example, 3500000 µs becomes 3500. If the file is missing or unreadable, the
                    // duration stays 0.
                    duration = extractor.getTrackFormat(0).getLong(MediaFormat.KEY_DURATION) / 1000;
                } catch (IOException e) {
                    Logger.e(e, "", e.getMessage());
                } finally {
                    // The extractor holds native resources, so it is released on every path,
                    // including when setDataSource throws.
                    if (extractor != null) extractor.release();
                }
            }
            model.audioTime = duration;

            model.audioPath = path;
            model.messageType = 2;

            long lastTime = 0;
            if (consultAdapter.getItemCount() > 0) {
                Article a = (Article) consultAdapter.getItem(0);
                lastTime = a.timestamp;
            }
            long d = model.timestamp - lastTime;
            if (d > 10 * 60 * 1000) {
                model.read = true;
            }
            int size = consultAdapter.getItemCount();
            consultAdapter.add(0, model);
            rvHistory.scrollToPosition(0);
            uploadFile(model, 2);

        } finally {
        }
    }

    /**
     * Opening the menu raises the list's bottom padding to 100 dp so the newest row is not covered
     * by the taller bottom area.
     */
    private void showBottomMenu() {
        rvHistory.setPadding(0, 0, 0, AppUtils.dpToPx(getContext(), 100));
        layoutConsultMenu.setVisibility(View.VISIBLE);
        viewDivider.setVisibility(View.VISIBLE);
        rvHistory.scrollToPosition(0);
    }

    /**
     * Uploads the local file (imagePath for type 1, audioPath otherwise) and, on success, sends a
     * message whose content is the URL returned in data. Voice messages also carry that URL as
     * audio_mp3_url, plus audio_time. Any failure marks the model with rating 2 and refreshes the
     * list; no send is made.
     */
    private void uploadFile(final Article model, final int type) {
        ApiClient.uploadFile(ApiUrls.fileUploadUrl, new MainLooperHandler() {

            @Override
            public void onSuccess(String content) {

                try {
                    JSONObject json = new LenientJsonObject(content);
                    if (json.optBoolean("success")) {
                        List<HttpParam> list = new ArrayList<>();

                        list.addAll(sendListValue);
                        if (type == 2) {
                            list.add(new HttpParam("audio_mp3_url", json.optString("data")));
                            list.add(new HttpParam("audio_time", model.audioTime));
                        }
                        list.add(new HttpParam("message_type", type));
                        list.add(new HttpParam("content", json.optString("data")));

                        requestSend(list, model);
                    } else {
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(getContext(), json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
                        }
                        model.rating = 2;
                        mHandler.sendEmptyMessage(MSG_REFRESH_DIALOG);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(getContext(), 0, R.string.time_out, Toast.LENGTH_SHORT);
                    model.rating = 2;
                    mHandler.sendEmptyMessage(MSG_REFRESH_DIALOG);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                model.rating = 2;
                mHandler.sendEmptyMessage(MSG_REFRESH_DIALOG);
                DialogUtils.showToast(getContext(), R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, type == 1 ? model.imagePath : model.audioPath);
    }

    /**
     * Hides the whole input bar and removes the list padding so messages use the full height.
     */
    public void hideEdit() {
        rvHistory.setPadding(0, 0, 0, 0);
        rvHistory.scrollToPosition(0);
        layoutBottomMenu.setVisibility(View.GONE);
    }

    /**
     * Without the voice/keyboard toggle, the text field gets a fixed left margin in its place.
     */
    public void hideSendVoice() {
        ivInputSwitch.setVisibility(View.GONE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) etContent.getLayoutParams();
        params.leftMargin = AppUtils.dpToPx(getContext(), 18.5f);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For the camera, the result intent is not read; the image is taken from tempImage, which
        // the camera app wrote through EXTRA_OUTPUT.
        if (requestCode == REQUEST_CODE_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                AppUtils.getCompressedImageFile(tempImage.getAbsolutePath());
                addImageToDialog(tempImage.getAbsolutePath());

            }
        } else if (requestCode == REQUEST_CODE_ALBUM) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                // The picker returns a content URI, which is turned into a file path because the
                // upload and compression work on paths.
                String path = UriUtils.getPathFromUri(getContext(), uri);
                addImageToDialog(path);
            }
        }
    }

    /**
     * Returns false when the only effect was closing the extra menu. Otherwise it persists the
     * current input mode to the stored user and returns true.
     */
    public boolean onBackPressed() {
        if (layoutConsultMenu.getVisibility() == View.VISIBLE) {
            hideBottomMenu();
            return false;
        } else {
            UserInfo.getInstance().index = inputMethod;
            UserDao.getInstance().saveUser(UserInfo.getInstance());
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page size is set before any history request, which happens later through
        // setHistoryUrl.
        pageSize = 15;


        // Recorder listeners are installed here rather than in onCreateView, so they are set once
        // per fragment instance.
        initAudioManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept and reused, so view setup and listeners run only once per
        // instance even if the view is requested again.
        if (rootView != null) {
            return rootView;
        }
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_chat, container, false);
        ivAlbum = rootView.findViewById(R.id.ivAlbum);
        ivPhoto = rootView.findViewById(R.id.ivPhoto);
        etContent = rootView.findViewById(R.id.etContent);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        rvHistory = rootView.findViewById(R.id.rvHistory);
        ivAdd = rootView.findViewById(R.id.ivAdd);
        tvSend = rootView.findViewById(R.id.tvSend);
        layoutConsultMenu = rootView.findViewById(R.id.layoutConsultMenu);
        viewDivider = rootView.findViewById(R.id.viewDivider);
        ivInputSwitch = rootView.findViewById(R.id.ivInputSwitch);
        tvTouchToTalk = rootView.findViewById(R.id.tvTouchToTalk);
        layoutMicroPhone = rootView.findViewById(R.id.layoutMicroPhone);
        ivVoiceLevel = rootView.findViewById(R.id.ivVoiceLevel);
        layoutBottomMenu = rootView.findViewById(R.id.layoutBottomMenu);


        // Restores the last input mode saved on back press: 0 shows the text field, anything else
        // the hold-to-talk button.
        if ((inputMethod = UserInfo.getInstance().index) == 0) {
            ivInputSwitch.setImageResource(R.drawable.svg_voice);
            etContent.setVisibility(View.VISIBLE);
            tvTouchToTalk.setVisibility(View.GONE);
        } else {
            ivInputSwitch.setImageResource(R.drawable.svg_keyboard);
            etContent.setVisibility(View.GONE);
            tvTouchToTalk.setVisibility(View.VISIBLE);
        }
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Pull-to-refresh loads the next older page rather than reloading, because the
                // list is reversed and pulling reveals older items.
                requestHistory(false, true);
            }
        });
        consultAdapter = new ConsultAdapter(getContext());
        // Change animations are off so in-place notifyDataSetChanged updates, such as a rating
        // change, do not flash the rows.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) rvHistory.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);
        rvHistory.setAdapter(consultAdapter);
        // reverseLayout puts adapter position 0 at the bottom, so the newest item, always inserted
        // at 0, sits next to the input bar.
        rvHistory.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true));
        rvHistory.setHasFixedSize(true);
        rvHistory.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                // The last adapter position is the oldest item, shown at the top, so only it gets
                // the 25 dp top margin; every row gets a 25 dp bottom margin.
                if (parent.getChildAdapterPosition(view) == consultAdapter.getItemCount() - 1) {
                    outRect.top = AppUtils.dpToPx(getContext(), 25);
                }
                outRect.bottom = AppUtils.dpToPx(getContext(), 25);
            }
        });
        rvHistory.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Any scroll removes the floating view that was attached to the window's decor
                // view, if one is showing.
                if (ivSaveTemp != null) {
                    ((ViewGroup) getActivity().getWindow().getDecorView()).removeView(ivSaveTemp);
                    ivSaveTemp = null;
                }
            }
        });
        consultAdapter.setOnMoreItemClickListener(new ConsultAdapter.OnMoreItemClickListener() {
            @Override
            public void onFailClick(Article model) {
                if (model.messageType == 0) {
                    List<HttpParam> list = new ArrayList<>();
                    list.addAll(sendListValue);
                    list.add(new HttpParam("message_type", model.messageType));
                    list.add(new HttpParam("content", model.content));
                    requestSend(list, model);
                } else if (model.messageType == 1) {
                    rvHistory.scrollToPosition(0);
                    ThreadHelper.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            Message msg = new Message();
                            msg.what = MSG_UPLOAD_FILE;
                            msg.obj = model;
                            mHandler.sendMessage(msg);
                        }
                    });
                } else if (model.messageType == 2) {
                    rvHistory.scrollToPosition(0);
                    uploadFile(model, 2);
                } else if (model.messageType == 3) {
                    List<HttpParam> list = new ArrayList<>();
                    list.addAll(sendListValue);
                    list.add(new HttpParam("message_type", model.messageType));
                    // Type 3 always sends the nutrition_guide_content string resource, not the
                    // model's stored content.
                    list.add(new HttpParam("content", getString(R.string.nutrition_guide_content)));
                    requestSend(list, model);
                }
            }

            @Override
            public void onAvatarClick() {
                if (onItemClickListener != null)
                    onItemClickListener.onAvatarClick();
            }

            @Override
            public void onGuideClick() {
                if (onItemClickListener != null)
                    onItemClickListener.onGuideClick();
            }

            @Override
            public void onStartPlay(String url) {
                try {
                    // One MediaPlayer is shared for all clips; starting a new clip stops the
                    // current one and resets the player before loading the new URL.
                    if (voicePlayer == null) {
                        voicePlayer = new MediaPlayer();
                        voicePlayer.setLooping(false);
                    }
                    if (voicePlayer.isPlaying()) {
                        voicePlayer.stop();
                    }
                    voicePlayer.reset();
                    voicePlayer.setDataSource(url);
                    // A remote clip loads off the main thread and plays once it is ready.
                    voicePlayer.setOnPreparedListener(MediaPlayer::start);
                    voicePlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStopPlay() {
                // Clearing the prepared listener keeps an in-flight prepareAsync from starting
                // playback after stop was requested.
                voicePlayer.setOnPreparedListener(null);
                if (voicePlayer.isPlaying()) {
                    voicePlayer.stop();
                }
            }

            @Override
            public void onTextLongClick(View itemView, String text) {
            }

            @Override
            public void onTextSend(View itemView) {
            }
        });
        ivAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button toggles the extra menu.
                if (layoutConsultMenu.getVisibility() == View.VISIBLE) {
                    hideBottomMenu();
                } else {
                    showBottomMenu();
                }
            }
        });
        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 文字发送
                sendMessage(0, etContent.getText().toString());
                etContent.getText().clear();

            }
        });
        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button replaces the add button only while the field has text.
                if (s.toString().length() > 0) {
                    ivAdd.setVisibility(View.GONE);
                    tvSend.setVisibility(View.VISIBLE);
                } else {
                    ivAdd.setVisibility(View.VISIBLE);
                    tvSend.setVisibility(View.GONE);
                }
            }
        });
        ivAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the album or camera waits for the permission grant when one is
                // requested; onRequestPermissionsResult then opens it.
                if (AppUtils.checkOrRequestPermissions(getContext(), new String[]{}, PERMISSION_CODE_STORAGE)) {
                    goAlbum();
                }
            }
        });
        ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppUtils.checkOrRequestPermissions(getContext(), new String[]{}, PERMISSION_CODE_CAMERA)) {
                    goCamera();
                }
            }
        });
        KeyboardHelper helper = new KeyboardHelper(getActivity());
        helper.listener = new KeyboardHelper.KeyboardListener() {
            @Override
            public void keyBoardShow(int height) {
                // When the keyboard appears or hides, the list is scrolled back to the newest
                // message unless isShowTempDialog is set.
                if (isShowTempDialog)
                    return;
                rvHistory.scrollToPosition(0);
            }

            @Override
            public void keyBoardHide(int height) {
                if (isShowTempDialog)
                    return;
                rvHistory.scrollToPosition(0);
            }
        };

        ivInputSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between text and voice input. The choice is only saved when the back
                // press in onBackPressed reaches the save branch.
                if (inputMethod == 0) {
                    inputMethod = 1;
                    ivInputSwitch.setImageResource(R.drawable.svg_keyboard);
                    tvTouchToTalk.setVisibility(View.VISIBLE);
                    etContent.setVisibility(View.GONE);
                } else {
                    inputMethod = 0;
                    ivInputSwitch.setImageResource(R.drawable.svg_voice);
                    tvTouchToTalk.setVisibility(View.GONE);
                    etContent.setVisibility(View.VISIBLE);
                }
            }
        });

        tvTouchToTalk.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // state is the RECORDING value that the move and up branches compare against.
                RecordHelper.RecordState state = RecordHelper.RecordState.RECORDING;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning false when permission is not yet granted means this touch
                        // gesture receives no further events; recording begins on the next press
                        // after the grant.
                        if (AppUtils.checkOrRequestPermissions(getContext(), new String[]{}, PERMISSION_CODE_RECORD_AUDIO)) {
                            cancelRecording = false;
                            touchDownX = (int) motionEvent.getX();
                            touchDownY = (int) motionEvent.getY();
                            tvTouchToTalk.setText(R.string.release_to_send);
                            layoutMicroPhone.setVisibility(View.VISIBLE);

                            voiceDuration = System.currentTimeMillis();

                            // 启动录音服务
                            RecordManager.getInstance().start();

                        } else {
                            return false;
                        }

                        break;
                    case MotionEvent.ACTION_MOVE:
                        float moveDistance = motionEvent.getY();
                        float differentY = touchDownY - moveDistance;
                        // A swipe more than 100 dp above the press point cancels an active
                        // recording. cancelRecording is set before stop, so the resulting file is
                        // deleted. Returning false ends handling of this gesture.
                        if (differentY > AppUtils.dpToPx(getContext(), 100)) {
                            if (RecordManager.getInstance().getState() == state) {
                                //上滑取消录音
                                cancelRecording = true;
                                tvTouchToTalk.setText(R.string.touch_to_talk);
                                layoutMicroPhone.setVisibility(View.GONE);
                                RecordManager.getInstance().stop();
                                return false;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (!cancelRecording) {
                            tvTouchToTalk.setText(R.string.touch_to_talk);
                            layoutMicroPhone.setVisibility(View.GONE);
                            RecordManager.getInstance().stop();
                            long duration = System.currentTimeMillis() - voiceDuration;
                            // A press shorter than 1000 ms marks the recording cancelled so its
                            // file is deleted instead of sent. For example, releasing after 600 ms
                            // shows the too-short toast.
                            if (duration < 1 * 1000) {
                                cancelRecording = true;
                                DialogUtils.showToast(getContext(), R.string.voice_too_short, Toast.LENGTH_SHORT);
                            } else if (RecordManager.getInstance().getState() == state) {

                                // The recording was already stopped above, so this second stop
                                // only runs if the recorder still reports RECORDING.
                                RecordManager.getInstance().stop();
                            }
                        }
                        break;
                }

                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the shared player and disconnects the MQTT client created in setTopic, then
        // unregisters the client's resources.
        if (voicePlayer != null) {
            voicePlayer.release();
        }
        if (chatService != null) {
            try {
                MqttAndroidClient client = chatService.client;
                if (client != null) {
                    client.disconnect();
                    chatService.client.unregisterResources();
                }
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //未录完，中断录音。
        if (RecordManager.getInstance().getState() == RecordHelper.RecordState.RECORDING) {
            cancelRecording = true;
            tvTouchToTalk.setText(R.string.touch_to_talk);
            layoutMicroPhone.setVisibility(View.GONE);
            RecordManager.getInstance().stop();
        }
        if (voicePlayer != null) {
            // The listener is cleared first so a clip still preparing does not start once the
            // fragment is paused.
            voicePlayer.setOnPreparedListener(null);
            voicePlayer.stop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Counts as granted only if every result is granted. The record-audio code has no branch
        // here; the user presses the talk button again after granting.
        boolean isGranted = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;
            }
        }
        if (isGranted) {
            if (requestCode == PERMISSION_CODE_CAMERA) {
                goCamera();
            } else if (requestCode == PERMISSION_CODE_STORAGE) {
                goAlbum();
            }
        }
    }


    /**
     * Stores the history endpoint and its extra parameters, then loads page 1 with the loading
     * dialog, replacing the list.
     */
    public void setHistoryUrl(String historyUrl, List<HttpParam> param) {
        this.historyUrl = historyUrl;
        historyListValue.addAll(param);
        requestHistory(true, false);
    }

    public void setReadUrl(String readUrl, List<HttpParam> param) {
        this.readUrl = readUrl;
        readListValue.addAll(param);
    }

    public void setSendUrl(String sendUrl, List<HttpParam> param) {
        this.sendUrl = sendUrl;
        sendListValue.addAll(param);
    }

    /**
     * If the oldest page has already been loaded, the top message is appended right away;
     * otherwise requestHistory appends it once the last page arrives.
     */
    public void setTopMessage(Article article) {
        this.topModel = article;
        if (isTop) {
            consultAdapter.add(topModel);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    public void setAvatar(String url) {
        this.avatar = url;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * Callbacks to the host for a successful send and for avatar and guide taps on list items.
     */
    public interface OnItemClickListener {
        void onSendSuccess();

        void onSendFailed();

        void onAvatarClick();

        void onGuideClick();
    }

    /**
     * Creates the MQTT service for the given topic. Incoming messages from other users are turned
     * into list items at position 0, and the topic is subscribed when the client connects.
     */
    public void setTopic(String topic) {
        chatService = new ChatMqttService(getContext(), topic, new MqttCallbackExtended() {
            @Override
            public void connectionLost(Throwable throwable) {

            }

            @Override
            public void messageArrived(String s, MqttMessage message) throws Exception {
                JSONObject content = new LenientJsonObject(new String(message.getPayload()));
                // Drops any message whose creator, current sender or user_id matches the current
                // user, since the user's own sends are already inserted locally by sendMessage,
                // sendVoice or addImageToDialog.
                if (!content.optString("create_user_id").equals(UserInfo.getInstance().userId)
                        && !content.optString("current_message_user_id").equals(UserInfo.getInstance().userId)
                        && !content.optString("user_id").equals(UserInfo.getInstance().userId)) {
                    // An arrival shifts server pages just like a send, so it counts toward the
                    // offset used by the next history load.
                    sendCount++;
                    Article model = new Article();
                    model.userIcon = content.optString("user_icon");
                    model.timestamp = content.optLong("create_time");
                    model.pinned = false;
                    model.rating = 0;
                    int msgType = content.optInt("message_type");
                    model.messageType = msgType;
                    // Content carries text for type 0, the full image URL for type 1 (with
                    // thumb_url as the thumbnail), and the audio URL for type 2.
                    if (msgType == 0) {
                        model.content = content.optString("content");
                    } else if (msgType == 1) {
                        List<String> originals = new ArrayList<>();
                        originals.add(content.optString("content"));
                        List<String> thumbs = new ArrayList<>();
                        thumbs.add(content.optString("thumb_url"));
                        model.imageUrls = originals;
                        model.thumbUrls = thumbs;
                    } else if (msgType == 2) {
                        model.audioTime = content.optLong("audio_time");
                        model.audioUrl = content.optString("content");
                    }
                    long lastTime = 0;
                    if (consultAdapter.getItemCount() > 0) {
                        Article a = (Article) consultAdapter.getItem(0);
                        lastTime = a.timestamp;
                    }
                    // Same ten-minute rule as the local insert paths, measured against the current
                    // newest item at position 0.
                    long d = model.timestamp - lastTime;
                    if (d > 10 * 60 * 1000) {
                        model.read = true;
                    }
                    int size = consultAdapter.getItemCount();
                    consultAdapter.add(0, model);
                    rvHistory.scrollToPosition(0);
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken deliveryToken) {

            }

            @Override
            public void connectComplete(boolean b, String s) {
                // The flag is the Paho reconnect indicator, so the subscribe, at QoS 1, only runs
                // on the first connection.
                if (!b) {
                    try {
                        chatService.client.subscribe(chatService.topic, 1, null, new SubscribeActionListener());
                    } catch (MqttException e) {
                        System.err.println("Exception whilst subscribing");
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Shows the input bar again after hideEdit; the list padding that hideEdit cleared is not
     * restored here.
     */
    public void showEdit() {
        layoutBottomMenu.setVisibility(View.VISIBLE);
    }


}
