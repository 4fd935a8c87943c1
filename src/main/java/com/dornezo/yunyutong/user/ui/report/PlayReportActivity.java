/*
 * Shows one fetal heart monitoring report: it builds a timeline of samples in 250 ms slots, feeds
 * it to the waveform view, and replays the recording while a Handler tick moves the shown heart
 * rate and contraction values along. onCreate fills the timeline from one of three sources: a JSON
 * row in the local "report" table, the server detail endpoint (requestReportDetail then
 * parseData), or nothing beyond the passed ScheduleItem. refreshView then turns the ScheduleItem
 * fields into the summary text and the bottom button layout. The request-interpretation button
 * checks the bound UploadDataService for unsynced uploads before asking the server whether an
 * interpretation may be requested. The datas, curTime, mediaPlayer and reportModel fields are
 * shared by the parsing, playback and dialog code.
 */
package com.dornezo.yunyutong.user.ui.report;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.service.MusicService;
import com.dornezo.yunyutong.user.service.UploadDataService;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dashboard.DashboardFragment;
import com.dornezo.yunyutong.user.ui.dashboard.Listener;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.dialog.ProgressDialog;
import com.dornezo.yunyutong.user.ui.guardservice.RenewActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.PlaydemoView;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.db.ReportDao;
import app.model.DetailRecord;
import app.model.ScheduleItem;
import app.net.ApiClient;
import app.net.HttpCallback;
import app.net.LenientJsonObject;
import app.net.RequestParams;
import app.user.UserInfo;

import util.TextBuilder;

import java.io.File;
import java.io.IOException;

import util.StoragePaths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.DateUtils;
import util.SpanUtils;

/**
 * Playback state is kept in the text of tvPlayReport rather than in a flag: the report_pause label
 * means audio and the tick are running, report_play means stopped, and report_restart means the
 * tick reached the end of the report.
 */
@SuppressLint("SetTextI18n")
public class PlayReportActivity extends BaseActivity implements View.OnClickListener, ReportResultHandler {
    /**
     * When set, onCreate reads the report JSON from the local database instead of the server, and
     * refreshView shows the in-sync notice instead of the report code.
     */
    public static final String INTENT_REPORT_LOCAL = "intent_report_local";
    /**
     * When set (and the local flag is not), onCreate fetches the report detail from the server
     * before anything is drawn.
     */
    public static final String INTENT_REPORT_NEED_REQUEST = "intent_report_need_request";
    /**
     * Request code for RequestReportActivity; onActivityResult refreshes the view only for this
     * code with RESULT_OK.
     */
    private final int REQUEST_CODE_REQUEST_REPORT = 701;
    /**
     * Request code passed to RenewActivity when interpretation uses have run out.
     */
    private final int REQUEST_CODE_RENEW = 702;
    private TitleBar titleBar;

    /**
     * 用于显示报告波形
     */
    private PlaydemoView playReportView;

    /**
     * 胎心率
     */
    private TextView tvBeatTimes;
    /**
     * 宫缩
     */
    private TextView tvContractionTimes;
    /**
     * 录音时长显示
     */
    private TextView tvDuration;
    /**
     * Summary text built by refreshView; onUploadResult overwrites it once the local report has
     * synced.
     */
    TextView tvReportData;
    /**
     * 手动次数显示
     */
    private TextView tvManualTimes;
    /**
     * 起始时间
     */
    private TextView tvStartTime;
    /**
     * toco重置值
     */
    private TextView tvTocoResetValue;
    private TextView tvPlayReport;
    private TextView tvRequestReport;
    /**
     * 联系客服
     */
    private TextView tvContactService;
    /**
     * 实时波形
     */
    private TextView tvViewPic;

    private MediaPlayer mediaPlayer;

    /**
     * Formatted total length of the report, derived from reportModel.startTime in the parse
     * methods and shown after the slash in tvDuration.
     */
    private String toatTimeStr = "00:00";

    private File mRecordPathMp3;
    /**
     * One entry per 250 ms slot of the report; index i covers i * 250 ms. It stays null until a
     * parse method runs, and the play button does nothing while it is null.
     */
    private Listener.TimeData[] datas;

    private String fName = null;
    // 计算部分参数
    private int beatTimes;
    /**
     * Playback position in milliseconds, moved forward by playR and set directly when the user
     * scrolls the waveform.
     */
    private int curTime = 0;
    /**
     * Heart rate of the slot last shown by setRate, including out-of-range values.
     */
    private int currRate;

    /**
     * Set to the newest instance in onCreate.
     */
    public static PlayReportActivity instance;
    /**
     * handleMessage takes no action for any message, so this handler serves only to post and
     * remove the playR tick on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:

                    break;
                default:
                    break;
            }
        }

    };
    /**
     * The single loading dialog; showLoadingDialog reuses it while non-null and
     * cancelLoadingDialog clears it.
     */
    private ProgressDialog progressDialog;
    ScheduleItem reportModel;
    /**
     * Set by onUploadResult once this report's upload finished, which lets the request button skip
     * the pending-upload check.
     */
    boolean isUploadSuccess;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be started from a non-Activity context; forceNew is handed
     * on to BaseActivity.launch unchanged.
     */
    public static void launch(Context context, ScheduleItem model, boolean needRequest, boolean forceNew) {
        Intent data = new Intent();
        data.putExtra("intent_report_model", model);
        data.putExtra(INTENT_REPORT_NEED_REQUEST, needRequest);
        data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseActivity.launch(context, data, PlayReportActivity.class, forceNew);
    }

    /**
     * Starts the screen for a result so the caller receives RESULT_OK from onBackPressed when the
     * report is flagged enabled.
     */
    public static void launch(Activity context, ScheduleItem model, boolean needRequest, int requestCode) {
        Intent data = new Intent();
        data.putExtra("intent_report_model", model);
        data.putExtra(INTENT_REPORT_NEED_REQUEST, needRequest);
        BaseActivity.launch(context, data, PlayReportActivity.class, requestCode);
    }

    /**
     * Opens the report in local mode, so its data comes from the database row keyed by
     * reportModel.key.
     */
    public static void launchLocal(Context context, ScheduleItem model) {
        Intent data = new Intent();
        data.putExtra(INTENT_REPORT_LOCAL, true);
        data.putExtra("intent_report_model", model);
        BaseActivity.launch(context, data, PlayReportActivity.class);
    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        instance = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Binding MusicService lets mServiceConnect pause any music that is playing, so it does
        // not overlap the report audio.
        bindService(new Intent(getApplicationContext(), MusicService.class),
                mServiceConnect, Context.BIND_AUTO_CREATE);
        // The upload service binding supplies the pending-upload list checked by the request
        // button and the callback that reaches onUploadResult.
        bindService(new Intent(getApplicationContext(), UploadDataService.class),
                uploadServiceConnect, Context.BIND_AUTO_CREATE);
        reportModel = getIntent().getParcelableExtra("intent_report_model");
        setContentView(R.layout.activity_play_report);

        initView();
        initPlay();
        if (getIntent().getBooleanExtra(INTENT_REPORT_LOCAL, false)) {
            ReportDao reportDao = ReportDao.getInstance();
            String str = null;
            // The scan holds the ReportDao lock so other users of the same instance do not touch
            // the database while the cursor is open.
            synchronized (reportDao) {
                Cursor cursor = reportDao.dbHelper.getWritableDatabase()
                        .query("report", null, null, null, null, null, null);

                if (cursor.moveToFirst()) {
                    do {
                        // A row matches only if it belongs to the logged-in user and its uuid
                        // equals reportModel.key; the loop stops at the first match.
                        if (UserInfo.getInstance().userId.equals(cursor.getString(cursor.getColumnIndex("user_id")))) {
                            if (cursor.getString(cursor.getColumnIndex("uuid")).equals(reportModel.key)) {
                                str = cursor.getString(cursor.getColumnIndex("data"));
                                break;
                            }
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            // No stored JSON for this report means it is fetched from the server instead, the same
            // path as the need-request case.
            if (TextUtils.isEmpty(str)) {
                requestReportDetail();
            } else {
                try {
                    JSONObject obj = new JSONObject(str);
                    parseLocalData(obj);
                    refreshView();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else if (getIntent().getBooleanExtra(INTENT_REPORT_NEED_REQUEST, false)) {
            requestReportDetail();
        } else {
            // Neither flag: the view is drawn from the passed model alone and datas stays null, so
            // the waveform gets no samples and play is inert.
            refreshView();
        }
    }

    /**
     * Prepares a player only if "<title>.mp3" exists in the record directory; a missing file or a
     * failure leaves mediaPlayer null, and play and pause then drive only the tick. parseData may
     * later replace it with a remote player.
     */
    private void initPlay() {
        try {
            mRecordPathMp3 = new File(StoragePaths.recordDir, reportModel.title + ".mp3");
            if (mRecordPathMp3.exists()) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(mRecordPathMp3.toString());
                mediaPlayer.prepare();
                playReportView.setMediaPlay(mediaPlayer);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the timeline from the locally stored JSON; its length is the number of entries in
     * dataList, not the duration. Example: 4 samples with timestamps 0, 250, 750 and 900 give 4
     * slots; 0, 250 and 750 land in slots 0, 1 and 3, and 900 fills slot 3 again, replacing the
     * 750 sample.
     */
    private void parseLocalData(final JSONObject jObta) {
        if (jObta == null) {
            return;
        }
        JSONArray dataList = jObta.optJSONArray("dataList");
        datas = new Listener.TimeData[dataList.length()];
        for (int i = 0; i < dataList.length(); ++i) {
            JSONObject jItem = dataList.optJSONObject(i);
            // Timestamps are in milliseconds, so dividing by 250 gives the slot, e.g. 1000 ms
            // gives slot 4; slots past the end are dropped.
            int itm = (int) (jItem.optLong("timestamp") / 250L);

            if (itm < datas.length) {
                datas[itm] = new Listener.TimeData();
                datas[itm].heartRate = jItem.optInt("fhr1");
                datas[itm].tocoWave = jItem.optInt("toco");
                datas[itm].status1 = jItem.optInt("fhrsign");

            }
        }
        // Empty slots get heart rate 0 and toco -1, which setRate shows as the no-data text and
        // "---".
        for (int i = 0; i < datas.length; ++i) {
            if (datas[i] == null) {
                datas[i] = new Listener.TimeData();
                datas[i].heartRate = 0;
                datas[i].tocoWave = -1;
                datas[i].status1 = 0;
            }
        }

        JSONArray jManualArray = jObta.optJSONArray("fetalHeartManualList");
        if (jManualArray != null) {
            for (int i = 0; i < jManualArray.length(); i++) {
                JSONObject jItem = jManualArray.optJSONObject(i);
                // Manual marks only flag slots that already exist; the displayed count is the full
                // list length, including marks that fell past the end.
                int itm = (int) (jItem.optLong("timestamp") / 250L);
                if (itm < datas.length)
                    datas[itm].beatZd = 1;
            }
            tvManualTimes.setText(Integer.toString(jManualArray.length()));
        }
        JSONArray jResetArray = jObta.optJSONArray("tocoResetList");
        // Each reset entry overwrites the shown reset value, so the last entry wins (default 10
        // when it has no value); an empty list keeps the 10 set in initView.
        for (int i = 0; i < jResetArray.length(); i++) {
            JSONObject jItem = jResetArray.optJSONObject(i);
            int itm = (int) (jItem.optLong("timestamp") / 250L);
            if (itm < datas.length)
                datas[itm].tocoReset = 1;
            tvTocoResetValue.setText(getString(R.string.contraction_reset_value,
                    jItem.optInt("value", 10)));
        }
        playReportView.setDatas(datas);

        // reportModel.startTime is used as the report length in milliseconds, so dividing by 1000
        // gives whole seconds for formatting.
        toatTimeStr = Listener.formatTime((int) (reportModel.startTime / 1000));

        tvDuration.setText(TextBuilder.newStringBuilder("00:00/").append(toatTimeStr).toString());
    }

    private void initView() {
        titleBar = findViewById(R.id.title_bar);
        // The left button behaves like the system back key, so onBackPressed still sets the
        // result.
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleBar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showShareDialog(PlayReportActivity.this);
            }
        });
        tvViewPic = findViewById(R.id.tvViewPic);

        tvRequestReport = findViewById(R.id.tvRequestReport);
        tvDuration = findViewById(R.id.tvRecordDuration);
        playReportView = findViewById(R.id.playReportView);
        tvPlayReport = findViewById(R.id.tvPlayReport);
        tvManualTimes = findViewById(R.id.tvManualTimes);
        tvBeatTimes = findViewById(R.id.tvBeatTimes);
        tvContractionTimes = findViewById(R.id.tvContractionTimes);
        tvStartTime = findViewById(R.id.tvStartTime);
        tvReportData = findViewById(R.id.tvReportData);
        tvContactService = findViewById(R.id.tvContactService);
        tvTocoResetValue = findViewById(R.id.tvTocoResetValue);


        // toatTimeStr still holds its "00:00" default here; the parse methods replace this text
        // once data arrives.
        tvDuration.setText(TextBuilder.newStringBuilder("00:00/").append(toatTimeStr).toString());
        tvManualTimes.setText(Integer.toString(beatTimes));

        tvTocoResetValue.setText(getString(R.string.contraction_reset_value,
                10));
        tvPlayReport.setOnClickListener(this);
        tvRequestReport.setOnClickListener(this);


        // Dragging the waveform reports a position in milliseconds; it becomes the new playback
        // position, so playR resumes from there.
        playReportView.setNotifycrolledListener(new PlaydemoView.ScrollListener() {
            @Override
            public void notifyScrolled(int rate) {
                curTime = rate;

                // Scrolling back before the end after playback finished turns the restart label
                // back into play, so the next tap plays from the new place rather than restarting.
                if (curTime < reportModel.startTime && tvPlayReport.getText().
                        equals(getString(R.string.report_restart))) {
                    tvPlayReport.setText(R.string.report_play);
                }
                setRate(curTime);

            }
        });

        // Opens the full-waveform dialog using the same timeline array.
        tvViewPic.setOnClickListener(view -> {
            showFhrDetailDialog();
        });

    }

    /**
     * 显示本地波形图
     */
    private void showFhrDetailDialog() {
        // The fragment receives this activity's datas array itself, which is null when no report
        // data was loaded.
        PlayReportPicDtFragment fastEndDetailDialogFragment = new PlayReportPicDtFragment();
        fastEndDetailDialogFragment.datas = datas;
        fastEndDetailDialogFragment.show(getSupportFragmentManager(), "1");
    }

    @Override
    public void onClick(View v) {
        // Tapping play while paused only starts when datas exists; tapping again while the label
        // reads pause stops both audio and the tick.
        int id = v.getId();
        if (id == R.id.tvPlayReport) {
            if (tvPlayReport.getText().equals(getString(R.string.report_pause))) {
                pause();
                tvPlayReport.setText(R.string.report_play);
            } else if (datas != null) {
                play();
                tvPlayReport.setText(R.string.report_pause);
            }
        } else if (id == R.id.tvRequestReport) {
            // While the upload service still has pending items and this report's sync has not been
            // confirmed, the request is refused with a toast.
            if (uploadDataService.uploadPending().size() != 0 && !isUploadSuccess) {
                DialogUtils.showToast(PlayReportActivity.this, "本地报告正在同步中，请保持网络畅通", Toast.LENGTH_SHORT);
            } else {
                // The server decides by data.code: 0 opens the request screen, 1 means
                // interpretation uses are used up, 2 shows the server's hospital_rest_tips text;
                // other codes do nothing.
                ApiClient.send(ApiUrls.interpretUserValidateUrl, new HttpCallback() {
                    @Override
                    public void onSuccess(String t) {
                        try {
                            JSONObject response = new LenientJsonObject(t);
                            if (response.optBoolean("success")) {
                                JSONObject data1 = response.optJSONObject("data");

                                if (data1 != null) {
                                    int code = data1.optInt("code");
                                    if (code == 0) {
                                        RequestReportActivity.launch(PlayReportActivity.this, reportModel, datas, REQUEST_CODE_REQUEST_REPORT);
                                    } else if (code == 1) {
                                        // With payMethod 0 the dialog offers renewing through
                                        // RenewActivity; any other value only tells the user and
                                        // offers cancel.
                                        if (DashboardFragment.payMethod == 0) {
                                            DialogUtils.showBaseDialog(PlayReportActivity.this, getString(R.string.tips),
                                                    getString(R.string.interpret_times_use_up), getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            RenewActivity.launch(PlayReportActivity.this,
                                                                    new DetailRecord(), true, REQUEST_CODE_RENEW);
                                                            dialog.cancel();
                                                        }
                                                    }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                        } else {
                                            DialogUtils.showBaseDialog(PlayReportActivity.this, getString(R.string.tips),
                                                    getString(R.string.interpret_times_use_up_offline), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                        }
                                    } else if (code == 2) {
                                        DialogUtils.showBaseDialog(PlayReportActivity.this, getString(R.string.tips),
                                                data1.optString("hospital_rest_tips"), getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                    }
                                                }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                    }
                                                });
                                    }
                                }

                            } else {
                                // An unsuccessful response shows its msg as a toast only when msg
                                // is non-empty; otherwise nothing is shown.
                                if (!TextUtils.isEmpty(response.optString("msg")))
                                    DialogUtils.showToast(PlayReportActivity.this, response.optString("msg"), Toast.LENGTH_SHORT);
                            }

                        } catch (JSONException ex) {
                            DialogUtils.showToast(PlayReportActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void onFailure(Throwable ou, String r) {
                        DialogUtils.showToast(PlayReportActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    }
                }, new RequestParams(reportModel.reportId, true).toString(), true);
            }
        }
    }

    /**
     * Runs every 250 ms while playing: it shows the current position, then moves 250 ms ahead.
     * Once past the report length it shows the final position, resets curTime to 0 and switches
     * the label to restart. Example: with a length of 1000 ms the ticks show 0, 250, 500, 750 and
     * 1000 ms, and the tick that brings curTime to 1250 shows the 1000 ms end.
     */
    public Runnable playR = new Runnable() {
        @Override
        public void run() {
            setRate(curTime);
            curTime += 250;
            if (curTime > reportModel.startTime) {
                setRate((int) reportModel.startTime);
                handler.removeCallbacks(this);
                tvPlayReport.setText(getString(R.string.report_restart));
                curTime = 0;
            } else {
                handler.postDelayed(playR, 250L);
            }
        }
    };

    /**
     * 设置播放到哪一个节点的数据
     */
    private void setRate(int rate, String timer) {
        // The time text is updated even when the slot index is out of range; only the values below
        // are skipped.
        tvDuration.setText(TextBuilder.newStringBuilder(timer, "/").append(toatTimeStr).toString());
        if (rate < datas.length && rate >= 0) {
            Listener.TimeData data = datas[rate];
            // Heart rates outside 50–210, including the 0 used for empty slots, show the no-data
            // text instead of a number.
            if (data.heartRate >= 50 && data.heartRate <= 210) {
                tvBeatTimes.setText(String.valueOf(data.heartRate));
            } else {
                tvBeatTimes.setText(getString(R.string.detect_data_null));
            }
            currRate = data.heartRate;
            if (data.tocoWave < 0) {
                tvContractionTimes.setText("---");
            } else {
                tvContractionTimes.setText(String.valueOf(data.tocoWave));
            }

        }
    }

    /**
     * @param i 拖动纠正后的play数字
     */
    private void setRate(int i) {
        // Converts a millisecond position into the view's time, whole seconds for the label and a
        // 250 ms slot index. Example: 61,500 ms formats 61 seconds and reads slot 246.
        playReportView.setTime(i);
        int deTime = i / 1000;
        String cur = Listener.formatTime(deTime);
        setRate(i / 250, cur);
    }


    /**************************** 音频播放相关的 *********************************************************************************************/
    private void pause() {
        // Pausing guards against a missing or stopped player, but the tick is removed in every
        // case so the display stops too.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        handler.removeCallbacks(playR);
    }

    private void play() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
        // The first tick comes after 100 ms; later ticks are spaced by 250 ms inside playR.
        handler.postDelayed(playR, 100);
    }

    @SuppressLint("SetTextI18n")
    private void refreshView() {
        // Returns early when the views have not been looked up yet, as the view fields are only
        // set by initView.
        if (tvContactService == null) {
            return;
        }

        tvStartTime.setText(DateUtils.formatDateTime(reportModel.updateTime, "yyyy-MM-dd HH:mm:ss"));
        // The title shows the pregnancy day derived from reportModel.priority; the start-time line
        // uses updateTime, which requestReportDetail fills from start_time.
        titleBar.setTitleText(DateUtils.formatPregnantDay(reportModel.priority));

        // A non-empty tag is treated as a phone number: the contact button appears and dials it.
        if (!AppUtils.isEmptyOrNull(reportModel.tag)) {
            tvContactService.setVisibility(View.VISIBLE);
            tvContactService.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.callPhone(PlayReportActivity.this, reportModel.tag);
                }
            });
        }

        tvReportData.setText("");
        SpannableString span = new SpannableString("");
        if (getIntent().getBooleanExtra(INTENT_REPORT_LOCAL, false)) {
            tvReportData.setText(R.string.report_in_sync);
        } else {
            tvReportData.append(getString(R.string.report_code));
            span = new SpannableString(reportModel.title);
            SpanUtils.setForegroundColor(span, getResources().getColor(R.color.uncheck_order_menu_text));
            tvReportData.append(span);
        }
        // An enabled report hides the request button and skips every interpretation line below.
        if (reportModel.enabled) {
            tvRequestReport.setVisibility(View.GONE);
        } else {
            if (reportModel.endTime != 0) {
                tvReportData.append(TextBuilder.newStringBuilder("\n").append(getString(R.string.request_time)).toString());
                span = new SpannableString(DateUtils.formatDateTime(reportModel.endTime, "yyyy-MM-dd HH:mm"));
                SpanUtils.setForegroundColor(span, getResources().getColor(R.color.uncheck_order_menu_text));
                tvReportData.append(span);
            }

            // The literal text "null" is treated like an empty note so it is not printed.
            if (!TextUtils.isEmpty(reportModel.note) && !reportModel.note.equals("null")) {
                tvReportData.append(TextBuilder.newStringBuilder("\n").append(getString(R.string.self_description_space)).toString());
                span = new SpannableString(TextBuilder.newStringBuilder("\n").append(reportModel.note).toString());
                SpanUtils.setForegroundColor(span, getResources().getColor(R.color.uncheck_order_menu_text));
                tvReportData.append(span);
            }

            // xPos -1 means no automatic score; 0 to 3 select the result label, and any other
            // value prints only a blank line before the gray tips.
            if (reportModel.xPos != -1) {
                tvReportData.append(TextBuilder.newStringBuilder("\n").append(getString(R.string.system_auto_score)).toString());
                String temp = "\n";
                int code = reportModel.xPos;
                if (code == 0) {
                    temp = TextBuilder.newStringBuilder("\n").append(getString(R.string.nst_normal)).toString();
                } else if (code == 1) {
                    temp = TextBuilder.newStringBuilder("\n").append(getString(R.string.nst_suspicious)).toString();
                } else if (code == 2) {
                    temp = TextBuilder.newStringBuilder("\n").append(getString(R.string.nst_abnormal)).toString();
                } else if (code == 3) {
                    temp = TextBuilder.newStringBuilder("\n").append(getString(R.string.nst_unable_interpret)).toString();
                }
                span = new SpannableString(temp);
                SpanUtils.setForegroundColor(span, getResources().getColor(R.color.uncheck_order_menu_text));
                tvReportData.append(span);
                span = new SpannableString(TextBuilder.newStringBuilder("\n").append(getString(R.string.auto_score_tips)).toString());
                SpanUtils.setTextStyle(span, getResources().getColor(R.color.uncheck_text_gray),
                        this, 12, false, null);
                tvReportData.append(span);

            }

            if (reportModel.rank != -1) {
                tvReportData.append(TextBuilder.newStringBuilder("\n").append(getString(R.string.doctor_interpret)).toString());
                // Effective status 0 marks the interpretation invalid; the request button is
                // relabeled for a new request but stays hidden.
                if (reportModel.rank == 0) {//无效
                    tvRequestReport.setVisibility(View.GONE);
                    tvRequestReport.setText(R.string.request_interpret_again);
                    span = new SpannableString(TextBuilder.newStringBuilder("\n")
                            .append(getString(R.string.report_interpret_invalid)).toString());
                    SpanUtils.setTextStyle(span, getResources().getColor(R.color.color_exception), this, 0, false, null);
                    tvReportData.append(span);
                    span = new SpannableString(TextBuilder.newStringBuilder("\n")
                            .append(getString(R.string.doctor_not_interpret)).toString());
                    SpanUtils.setTextStyle(span, getResources().getColor(R.color.uncheck_order_menu_text),
                            this, 12, false, null);
                    tvReportData.append(span);
                } else {
                    tvRequestReport.setVisibility(View.GONE);
                    // interpretStatus is interpret_status. 0 means the report is still waiting for a doctor.
                    if (reportModel.interpretStatus == 0) {
                        span = new SpannableString(TextBuilder.newStringBuilder("\n").append(getString(R.string.wait_interpret)).toString());
                        SpanUtils.setTextStyle(span, getResources().getColor(R.color.uncheck_order_menu_text), this, 0, false, null);
                        tvReportData.append(span);
                    } else {
                        if (reportModel.level == 0) {
                            span = new SpannableString(TextBuilder.newStringBuilder("\n").append(getString(R.string.normal)).toString());
                        } else if (reportModel.level == 1) {
                            span = new SpannableString(TextBuilder.newStringBuilder("\n").append(getString(R.string.suspect)).toString());
                        } else if (reportModel.level == 2) {
                            span = new SpannableString(TextBuilder.newStringBuilder("\n").append(getString(R.string.exception)).toString());
                        } else if (reportModel.level == 3) {
                            span = new SpannableString(TextBuilder.newStringBuilder("\n").append(getString(R.string.uninterpretable)).toString());
                        } else if (reportModel.level == 4) {
                            // Level 4 uses a fixed text rather than a string resource.
                            span = new SpannableString("\n" + "线下判读");
                        }
                        SpanUtils.setTextStyle(span, getResources().getColor(R.color.uncheck_order_menu_text), this, 0, false, null);
                        tvReportData.append(span);

                        // score is the score, -1 when absent. total picks the rating scheme name
                        // for values 1 through 5; any other total leaves the label empty.
                        if (reportModel.score != -1) {
                            String str = "";
                            if (reportModel.total == 1) {
                                str = getString(R.string.ACOG_rating) + "：";
                            } else if (reportModel.total == 2) {
                                str = getString(R.string.NST_rating) + "：";
                            } else if (reportModel.total == 3) {
                                str = getString(R.string.Fischer_rating) + "：";
                            } else if (reportModel.total == 4) {
                                str = getString(R.string.krebs_10_rating) + "：";
                            } else if (reportModel.total == 5) {
                                str = getString(R.string.krebs_12_rating) + "：";
                            }
                            // Produces a line such as "，<scheme>：8分" when score is 8; the scheme
                            // part is empty when total is not 1 to 5.
                            span = new SpannableString(TextBuilder.appendAndBuild(TextBuilder.newStringBuilder("，", str),
                                    reportModel.score, "分"));
                            SpanUtils.setTextStyle(span, getResources().getColor(R.color.uncheck_order_menu_text), this, 0, false, null);
                            tvReportData.append(span);
                        }
                        if (!TextUtils.isEmpty(reportModel.remark)) {
                            span = new SpannableString(TextBuilder.newStringBuilder("\n").append(reportModel.remark).toString());
                            SpanUtils.setTextStyle(span, getResources().getColor(R.color.uncheck_order_menu_text), this, 0, false, null);
                            tvReportData.append(span);
                        }
                        // An abnormal result (level 2) adds the exception tips in the exception
                        // color.
                        if (reportModel.level == 2) {
                            span = new SpannableString(TextBuilder.newStringBuilder("\n")
                                    .append(getString(R.string.fhr_exception_tips)).toString());
                            SpanUtils.setTextStyle(span, getResources().getColor(R.color.color_exception),
                                    this,
                                    12, false, null);
                            tvReportData.append(span);
                        }
                    }
                }

            } else {
                // With no doctor result, requesting is offered only for reports of at least 20
                // minutes (1,200,000 ms); a 19-minute report (1,140,000 ms) keeps the button
                // hidden.
                if (reportModel.startTime < 20 * 60 * 1000) {
                    tvRequestReport.setVisibility(View.GONE);
                } else {
                    tvRequestReport.setVisibility(View.VISIBLE);
                }
            }

        }
        // With the request button hidden, the play button becomes a filled 250 dp wide button
        // centered in bottomMenu; otherwise it is an outline button stretching from the left edge
        // to the request button.
        if (tvRequestReport.getVisibility() == View.GONE) {
            tvPlayReport.setBackgroundResource(R.drawable.shape_ripple_button);
            tvPlayReport.setTextColor(getResources().getColor(R.color.white));
            ConstraintLayout.LayoutParams param = new ConstraintLayout.LayoutParams(
                    AppUtils.dpToPx(this, 250), AppUtils.dpToPx(this, 44));
            param.leftToLeft = R.id.bottomMenu;
            param.rightToRight = R.id.bottomMenu;
            param.topToTop = R.id.bottomMenu;
            param.bottomToBottom = R.id.bottomMenu;
            param.leftMargin = 0;
            tvPlayReport.setLayoutParams(param);
        } else {
            tvPlayReport.setBackgroundResource(R.drawable.stroke_pink_corner);
            tvPlayReport.setTextColor(getResources().getColor(R.color.pink));

            ConstraintLayout.LayoutParams param = new ConstraintLayout.LayoutParams(
                    0, AppUtils.dpToPx(this, 44));
            param.leftToLeft = R.id.bottomMenu;
            param.rightToLeft = R.id.tvRequestReport;
            param.topToTop = R.id.bottomMenu;
            param.bottomToBottom = R.id.bottomMenu;
            param.leftMargin = AppUtils.dpToPx(this, 16.5f);
            tvPlayReport.setLayoutParams(param);
        }

    }


    /**
     * Dismiss errors are ignored, and the field is cleared so the next showLoadingDialog creates a
     * fresh dialog.
     */
    private synchronized void cancelLoadingDialog() {
        ProgressDialog d = progressDialog;
        if (d != null) {
            try {
                d.dismiss();
            } catch (Exception e) {
            }
            progressDialog = null;
        }
    }

    UploadDataService uploadDataService;
    private ServiceConnection uploadServiceConnect = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service gets a ReportUploadForwarder built around this activity as its listener.
            uploadDataService = ((UploadDataService.UploadBinder) service).service;
            uploadDataService.listener = new ReportUploadForwarder(PlayReportActivity.this);
        }
    };

    @Override
    public void onUploadResult(String uuid) {
        if (uuid.equals(reportModel.key)) {
            isUploadSuccess = true;
            tvReportData.setText("同步成功");
        }
    }

    /**
     * Cancelling the loading dialog cancels every ApiClient request, not only this one.
     */
    private void requestReportDetail() {
        showLoadingDialog(this, getString(R.string.waiting),
                true, dialog -> ApiClient.cancelAll());

        ApiClient.send(ApiUrls.reportUserInterpretDetailUrl, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    // Stops when the views were never looked up, since parsing writes to them.
                    if (tvManualTimes == null) return;

                    JSONObject jResp = new LenientJsonObject(result);
                    if (jResp.optBoolean("success")) {
                        JSONObject data = jResp.optJSONObject("data");
                        if (data != null) {
                            // The detail fields are copied into reportModel under its existing
                            // names: title gets report_code, endTime the apply time, startTime the
                            // duration, updateTime the start time and tag the contact phone.
                            // parseData and refreshView read these, so the copy must come first.
                            reportModel.title = data.optString("report_code");
                            reportModel.endTime = data.optLong("apply_time");
                            reportModel.note = data.optString("self_report");
                            reportModel.xPos = data.optInt("hp_auto_score_result", -1);
                            reportModel.zPos = data.optInt("hp_auto_score_score", -1);
                            reportModel.yPos = data.optInt("hp_auto_score_type", -1);

                            reportModel.interpretStatus = data.optInt("interpret_status");
                            reportModel.rank = data.optInt("effective_status", -1);
                            reportModel.level = data.optInt("interpret_result_type");
                            reportModel.remark = data.optString("interpret_result_content");
                            reportModel.score = data.optInt("score", -1);
                            reportModel.total = data.optInt("score_type");
                            reportModel.interpretTime = data.optLong("interpret_time");
                            // parseData sizes the timeline from this duration, so it has to be set
                            // before parseData runs.
                            reportModel.startTime = data.optLong("duration");
                            reportModel.tag = data.optString("principal_tel");
                            reportModel.updateTime = data.optLong("start_time");
                            reportModel.setPriority(data.optInt("pregnantDay"));
                            reportModel.enabled = data.optInt("is_monitor_in_hospital") == 1;
                            reportModel.setShowAutoScore(data.optBoolean("show_auto_score"));


                            JSONObject dataFhr = data.optJSONObject("reportData");
                            parseData(dataFhr);
                            refreshView();
                        }
                    } else {
                        if (!TextUtils.isEmpty(jResp.optString("msg"))) {
                            DialogUtils.showToast(PlayReportActivity.this, jResp.optString("msg"), Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogUtils.showToast(PlayReportActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    // The dialog is dismissed whatever the outcome of parsing, including early
                    // returns and JSON errors.
                    cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String s) {
                cancelLoadingDialog();
                DialogUtils.showToast(PlayReportActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(reportModel.reportId, true).toString(), true);
    }

    /**
     * Builds the timeline from the server detail. Unlike parseLocalData, its length comes from the
     * duration: a 1,200,000 ms report gives 4800 slots. The remaining steps match the local parser
     * but read the monitor_* list names.
     */
    private void parseData(final JSONObject jObta) {
        if (jObta == null) {
            return;
        }

        JSONArray jFhrArray = jObta.optJSONArray("monitor_report_list");
        datas = new Listener.TimeData[(int) (reportModel.startTime / 250L)];
        for (int i = 0; i < jFhrArray.length(); i++) {
            JSONObject jItem = jFhrArray.optJSONObject(i);

            int itm = (int) (jItem.optLong("timestamp") / 250L);
            if (itm < datas.length) {
                datas[itm] = new Listener.TimeData();
                datas[itm].heartRate = jItem.optInt("fhr1");
                datas[itm].tocoWave = jItem.optInt("toco");
                datas[itm].status1 = jItem.optInt("fhrsign");

            }
        }
        for (int i = 0; i < datas.length; i++) {
            if (datas[i] == null) {
                datas[i] = new Listener.TimeData();
                datas[i].heartRate = 0;
                datas[i].tocoWave = -1;
                datas[i].status1 = 0;
            }
        }

        JSONArray jManualArray = jObta.optJSONArray("monitor_manual_list");
        if (jManualArray != null) {
            for (int i = 0; i < jManualArray.length(); i++) {
                JSONObject jItem = jManualArray.optJSONObject(i);
                int itm = (int) (jItem.optLong("timestamp") / 250L);
                if (itm < datas.length)
                    datas[itm].beatZd = 1;
            }
            // Shows the full number of manual marks, including any whose timestamp fell past the
            // end.
            tvManualTimes.setText(Integer.toString(jManualArray.length()));
        }
        JSONArray jResetArray = jObta.optJSONArray("monitor_reset_list");
        for (int i = 0; i < jResetArray.length(); i++) {
            JSONObject jItem = jResetArray.optJSONObject(i);
            int itm = (int) (jItem.optLong("timestamp") / 250L);
            if (itm < datas.length)
                datas[itm].tocoReset = 1;
            tvTocoResetValue.setText(getString(R.string.contraction_reset_value,
                    jItem.optInt("value", 10)));
        }
        playReportView.setDatas(datas);
        String recordUrl = jObta.optString("voice_url");
        toatTimeStr = Listener.formatTime((int) (reportModel.startTime / 1000));
        tvDuration.setText(TextBuilder.newStringBuilder("00:00/").append(toatTimeStr).toString());

        // Remote audio comes from voice_url. It loads off the main thread and is used once it is
        // ready; if playback already runs, it starts at the timeline's place.
        if (!AppUtils.isEmptyOrNull(recordUrl)) {
            try {
                MediaPlayer remote = new MediaPlayer();
                remote.setDataSource(recordUrl);
                remote.setOnPreparedListener(player -> {
                    // A response that arrives after the screen is destroyed releases the new
                    // player instead of attaching it.
                    if (isDestroyed()) {
                        player.release();
                        return;
                    }
                    // It takes the place of the local recording's player, if there is one.
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    mediaPlayer = player;
                    playReportView.setMediaPlay(mediaPlayer);
                    // If playback is already running, the new audio seeks to the current
                    // millisecond position so it matches the waveform.
                    if (tvPlayReport.getText().equals(getString(R.string.report_pause))) {
                        player.seekTo(curTime);
                        player.start();
                    }
                });
                remote.prepareAsync();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An existing dialog is reused with a new title; its cancelable flag and cancel listener stay
     * as set when it was created.
     */
    private void showLoadingDialog(Context context, String loadingTxt, boolean isCanceled,
                                   DialogInterface.OnCancelListener onCancelListener) {

        if (context == null) return;

        ProgressDialog d = progressDialog;
        if (d == null) {
            d = progressDialog = new ProgressDialog(context, loadingTxt);
            d.setCancelable(isCanceled);
            d.setOnCancelListener(onCancelListener);
        } else {
            d.setTitle(loadingTxt);
        }

        try {
            d = progressDialog;
            if (d != null)
                d.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private ServiceConnection mServiceConnect = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only pauses music that is currently playing; nothing is resumed when this screen
            // closes.
            MusicService ds = ((MusicService.MusicBinder) service).getService();
            if (ds.playing) {
                ds.pause();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_REQUEST_REPORT && resultCode == RESULT_OK) {
            // The request screen returns the updated model, which replaces the current one before
            // the view is rebuilt.
            reportModel = data.getParcelableExtra("intent_report_model");
            refreshView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // pause() also removes the pending tick, but only when a player exists; the player is then
        // stopped and released before both services are unbound.
        if (mediaPlayer != null) {
            pause();
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        unbindService(mServiceConnect);
        unbindService(uploadServiceConnect);
    }

    @Override
    public void onBackPressed() {
        // Callers started for a result receive RESULT_OK only for reports flagged enabled.
        if (reportModel.enabled) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }
}
