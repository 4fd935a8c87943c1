/*
 * Drives a fetal-movement counting screen that binds to a count-down service and a music service.
 * The count-down service holds the session state, and the music service plays a background
 * playlist. On create it lays out the views, asks the server for the most recent counting record,
 * and binds both services. The count-down connection sets the progress range, matches the layout
 * to whether a session is running, and registers a listener for ticks and the finish event. Taps
 * on the count area raise counters kept on the service, and when a session finishes the record is
 * fetched again for the summary card.
 */
package com.dornezo.yunyutong.user.ui.countfetal;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.service.CountFetalService;
import com.dornezo.yunyutong.user.service.MusicService;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.BottomCustomDialog;
import com.dornezo.yunyutong.user.ui.dialog.CustomDialog;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.pregnanttools.music.MusicActivity;
import com.dornezo.yunyutong.user.ui.pregnanttools.music.MusicModel;
import com.dornezo.yunyutong.user.ui.pregnanttools.music.MusicPlayAdapter;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.CustomCircleProgressBar;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpCallback;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.RequestParams;
import util.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountFetalActivity extends BaseActivity {

    private TitleBar     titleBar;
    private TextView     tvPopTips;
    private TextView     tvStartFetal;
    private TextView     tvActualCount;
    private TextView     tvValidCount;
    private TextView     tvCountDown;
    private TextView     tvFinish;
    private LinearLayout layoutOperateInst;
    private TextView     tvAllRecord;
    private TextView     tvDuration;
    private TextView     tvTimePeriod;
    private TextView     tvRecordActualCount;
    private TextView     tvRecordValidCount;
    private CustomCircleProgressBar customCircleProgressBar;
    private RelativeLayout layoutClickFetal;
    private TextView tvGoMusic;
    private ConstraintLayout layoutRecord;
    private ConstraintLayout layoutMusic;
    private ImageView ivQuestion;
    private SimpleDraweeView ivMusicCover;
    private TextView         tvMusicName;
    private TextView         tvMusicCategory;
    private TextView         tvMusicBrowse;
    private ImageView        ivLastMusic;
    private ImageView        ivMusicPlay;
    private ImageView        ivNextMusic;
    private ImageView        ivMoreMusic;
    private TextView         tvTitle;

    /**
     * Copied from the service's running flag when the count-down service connects.
     */
    private boolean isStart = false;
    /**
     * Most recent counting record from the server; null until requestRecord gets one, and kept as
     * it is when a later reply has no records. refreshView uses it to choose between the record
     * card and the instructions.
     */
    private FetalModel mModel;
    private CustomDialog musicListDialog;
    /**
     * Tracks fetched by requestMusic; never cleared, so each fetch appends to it. It is handed to
     * the music service as its playlist.
     */
    private List<MusicModel> listMusic = new ArrayList<>();
    /**
     * True until the first play/pause tap, which marks the music service ready and hands it
     * listMusic.
     */
    private boolean firstStartMusic=true;
    private MusicService    musicService;

    /**
     * Null until onServiceConnected runs; it holds the session state (running flag, counts, last
     * valid click time) that the buttons read and change.
     */
    private CountFetalService mService;
    /**
     * Receives the service's ticks with the remaining milliseconds, and its finish event. It is
     * registered on connect and removed in onDestroy.
     */
    private CountFetalService.CountDownListener listener = new CountFetalService.CountDownListener() {
        @Override public void onCountDown(long millis) {
            // A zero tick resets the layout to idle and returns before the progress bar or
            // countdown text is touched.
            if (millis==0){
                refreshView(false);
                return;
            }
            tvCountDown.setText(
                DateUtils.formatDateTime(millis,"mm:ss"));
            // Progress is elapsed time out of one hour: with 2700000 ms left, progress is 3600000
            // - 2700000 = 900000. COUNT_DURATION is also the max set on connect.
            customCircleProgressBar.setProgress(
                (int) (CountFetalService.COUNT_DURATION-millis));
        }

        // Refetches the first record from the server, which shows the loading dialog and refreshes
        // the summary card.
        @Override public void onFinish() {
            requestRecord();
        }
    };

    private ServiceConnection mCountDownConnect = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            CountFetalService.CountFetalBinder binder = (CountFetalService.CountFetalBinder) service;
            mService = binder.getService();
            // The max progress is set before the listener starts receiving ticks, and the layout
            // is matched to the running flag first, so a session already running when the screen
            // reopens shows its counts at once.
            isStart = mService.isRunning;
            customCircleProgressBar.setMaxProgress((int) CountFetalService.COUNT_DURATION);
            refreshView(mService.isRunning);
            mService.countDownListeners.add(listener);
        }

        @Override public void onServiceDisconnected(ComponentName name) {

        }
    };
    private ServiceConnection musicConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.MusicBinder musicBinder = (MusicService.MusicBinder) service;
            musicService = musicBinder.getService();
            musicService.addListener(onPlayStateChangeListener);
            // If the service is already playing a prepared track, the card shows that track with
            // the pause icon. Otherwise a random list is fetched and its first entry is displayed.
            if (musicService.ready && musicService.playing) {
                ivMusicPlay.setImageResource(R.drawable.svg_fetal_pause_music);
                refreshMusicMenu(musicService.getCurrentMusic());
            } else {
                requestMusic();
            }
        }

        @Override public void onServiceDisconnected(ComponentName name) {

        }
    };
    /**
     * Keeps the music card in step when the service moves to the previous or next track; progress
     * updates are ignored.
     */
    private MusicService.PlaybackListener onPlayStateChangeListener = new MusicService.PlaybackListener() {
        @Override public void onLast(MusicModel newMusic) {
            refreshMusicMenu(newMusic);
        }

        @Override public void onNext(MusicModel newMusic) {
            refreshMusicMenu(newMusic);
        }

        @Override public void onProgressChanged(int size) {

        }
    };

    /**
     * Runs before the services are bound, since both connection callbacks write to views found
     * here.
     */
    private void initView() {
        setContentView(R.layout.activity_count_fetal);
        tvTitle = findViewById(R.id.tvTitle);
        layoutMusic = findViewById(R.id.layoutMusic);
        ivQuestion = findViewById(R.id.ivQuestion);
        titleBar = findViewById(R.id.title_bar);
        tvPopTips = findViewById(R.id.tvPopTips);
        tvStartFetal = findViewById(R.id.tvStartFetal);
        tvActualCount = findViewById(R.id.tvActualCount);
        tvValidCount = findViewById(R.id.tvValidCount);
        tvCountDown = findViewById(R.id.tvCountDown);
        tvFinish = findViewById(R.id.tvFinish);
        layoutOperateInst = findViewById(R.id.layoutOperateInst);
        tvAllRecord = findViewById(R.id.tvAllRecord);
        tvDuration = findViewById(R.id.tvDuration);
        tvTimePeriod = findViewById(R.id.tvTimePeriod);
        tvRecordActualCount = findViewById(R.id.tvRecordActualCount);
        tvRecordValidCount = findViewById(R.id.tvRecordValidCount);
        customCircleProgressBar = findViewById(R.id.customCircleProgressBar);
        layoutClickFetal = findViewById(R.id.layoutClickFetal);
        tvGoMusic = findViewById(R.id.tvGoMusic);
        layoutRecord = findViewById(R.id.layoutRecord);

        ivMusicCover = findViewById(R.id.ivMusicCover);
        ivLastMusic = findViewById(R.id.ivLastMusic);
        ivMusicPlay = findViewById(R.id.ivMusicPlay);
        ivNextMusic = findViewById(R.id.ivNextMusic);
        ivMoreMusic = findViewById(R.id.ivMoreMusic);
        tvMusicBrowse = findViewById(R.id.tvMusicBrowse);
        tvMusicCategory = findViewById(R.id.tvMusicCategory);
        tvMusicName = findViewById(R.id.tvMusicName);

        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onBackPressed();
            }
        });
        titleBar.setRightClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                launch(CountFetalActivity.this,FetalAlarmActivity.class);
            }
        });
        tvAllRecord.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                launch(CountFetalActivity.this,FetalRecordActivity.class);
            }
        });
        ivMusicPlay.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The first tap marks the service ready and gives it the fetched list if any
                // tracks arrived; later taps only toggle.
                if (firstStartMusic){
                    firstStartMusic=false;
                    musicService.ready = true;
                    if (listMusic!=null&&listMusic.size()>0){
                        musicService.setPlaylist(listMusic);
                    }
                }
                // The icon is switched before the call and shows the action the next tap will
                // take: the play icon while paused, the pause icon while playing.
                if (musicService.playing) {
                    ivMusicPlay.setImageResource(R.drawable.svg_fetal_play_music);
                    musicService.pause();
                } else {
                    ivMusicPlay.setImageResource(R.drawable.svg_fetal_pause_music);
                    musicService.playCurrent();
                }
            }
        });
        ivLastMusic.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                musicService.playPrevious();
            }
        });
        ivNextMusic.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                musicService.playNext();
            }
        });
        ivMoreMusic.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showPlayList();
            }
        });
        tvGoMusic.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                launch(CountFetalActivity.this, MusicActivity.class);
            }
        });
        tvStartFetal.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Posts message 2001 to the service's handler and switches to the running layout
                // at once, without waiting for a tick.
                mService.handler.sendEmptyMessage(2001);
                refreshView(true);
            }
        });
        tvFinish.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                DialogUtils.showBaseDialog(CountFetalActivity.this,
                    getString(R.string.tips),
                    getString(R.string.stop_count_fetal_tips),
                    getString(R.string.hold_on), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }, getString(R.string.finish), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // Only the confirming button posts 2002 to the service and resets the
                            // layout; the other button just closes the dialog.
                            mService.handler.sendEmptyMessage(2002);
                            refreshView(false);
                            dialog.cancel();
                        }
                    });
            }
        });
        layoutClickFetal.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Every tap raises actualCount, but validCount rises only when more than 300000 ms
                // have passed since the last valid tap. With a valid tap at time T, a tap at
                // T+240000 raises only actualCount. A tap at T+300001 raises both and becomes the
                // new reference.
                mService.actualCount++;
                // a click only counts as valid once every 5 minutes
                if (System.currentTimeMillis() - mService.lastValidClickTime > 300000L) {
                    mService.lastValidClickTime = System.currentTimeMillis();
                    mService.validCount++;
                }
                // The tip is shown fully opaque, faded to transparent over 2000 ms, then set
                // invisible when the fade ends.
                tvPopTips.setVisibility(View.VISIBLE);
                AlphaAnimation alphaAnimation = new AlphaAnimation(1f,0f);
                alphaAnimation.setDuration(2000);
                tvPopTips.startAnimation(alphaAnimation);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {

                    }

                    @Override public void onAnimationEnd(Animation animation) {
                        tvPopTips.setVisibility(View.INVISIBLE);
                    }

                    @Override public void onAnimationRepeat(Animation animation) {

                    }
                });
                // Counts are read back from the service, where they live between visits to this
                // screen.
                tvActualCount.setText("" + mService.actualCount);
                tvValidCount.setText("" + mService.validCount);
            }
        });
        ivQuestion.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Opens a bottom sheet with the operating instructions, closed by its own close
                // icon.
                View itemView = LayoutInflater.from(CountFetalActivity.this).inflate(
                    R.layout.layout_fetal_operate,null,false);
                BottomCustomDialog dialog = new BottomCustomDialog(CountFetalActivity.this,itemView);
                itemView.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                ((TextView) itemView.findViewById(R.id.tvTitle)).getPaint().setFakeBoldText(true);
                dialog.show();
            }
        });
    }

    /**
     * Shows the music card and fills it from one track. The cover is loaded through Fresco with a
     * 65 dp square resize request, so the image is decoded near the size shown rather than at full
     * size.
     */
    private void refreshMusicMenu(MusicModel music) {
        layoutMusic.setVisibility(View.VISIBLE);
        ImageRequestBuilder imageRequestBuilder= ImageRequestBuilder
            .newBuilderWithSource(Uri.parse(music.getImageUrl()));
        imageRequestBuilder.setResizeOptions(new ResizeOptions(AppUtils.dpToPx(this,65.0f),AppUtils.dpToPx(this,65.0f)));
        ImageRequest request = imageRequestBuilder.build();
        PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder();
        controller.setImageRequest(request);
        DraweeController draweeController=controller.build();
        ivMusicCover.setController(draweeController);
        tvMusicName.setText(music.getTitle());
        tvMusicCategory.setText(music.getCategory());
        tvMusicBrowse.setText(AppUtils.formatCount(music.getBrowseCount()));
    }

    /**
     * Switches between the running layout (counter visible, counts in pink from the service) and
     * the idle layout (start button, dashes). The running layout reads mService and shows the
     * record card when mModel is set, or the instructions otherwise. The idle layout leaves the
     * record card and instructions as they were.
     */
    private void refreshView(boolean islaunch) {
        if (islaunch){
            tvStartFetal.setVisibility(View.INVISIBLE);
            tvCountDown.setVisibility(View.VISIBLE);
            tvFinish.setVisibility(View.VISIBLE);
            tvActualCount.setTextColor(getResources().getColor(R.color.pink));
            tvValidCount.setTextColor(getResources().getColor(R.color.pink));
            tvActualCount.setText("" + mService.actualCount);
            tvValidCount.setText("" + mService.validCount);
            layoutClickFetal.setVisibility(View.VISIBLE);
            if (mModel!=null){
                layoutRecord.setVisibility(View.VISIBLE);
                layoutOperateInst.setVisibility(View.GONE);
                ivQuestion.setVisibility(View.VISIBLE);
            }else {
                layoutOperateInst.setVisibility(View.VISIBLE);
                ivQuestion.setVisibility(View.GONE);
            }
        } else {
            tvStartFetal.setVisibility(View.VISIBLE);
            tvCountDown.setVisibility(View.GONE);
            tvFinish.setVisibility(View.GONE);
            tvActualCount.setTextColor(getResources().getColor(R.color.color_dialog_content));
            tvValidCount.setTextColor(getResources().getColor(R.color.color_dialog_content));
            tvActualCount.setText("-");
            tvValidCount.setText("-");
            ivQuestion.setVisibility(View.GONE);
            layoutClickFetal.setVisibility(View.GONE);

        }
    }

    /**
     * Fetches a random music list and maps each item to a MusicModel, appended to listMusic. The
     * whole list is handed to the service again after each item. A parse error is swallowed, and a
     * network failure does nothing.
     */
    private void requestMusic(){
        ApiClient.send(
            ApiUrls.fetalMoveRandomMusicUrl,
            new HttpCallback() {
                @Override
                public void onSuccess(String body) {
                    try {
                        JSONObject json = new LenientJsonObject(body);
                        if (json.optBoolean("success")) {
                            JSONArray jsonArray = json.optJSONArray("data");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (int i=0;i<jsonArray.length();i++){
                                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                                    MusicModel musicModel = new MusicModel();
                                    musicModel.setTitle(jsonObject.optString("title"));
                                    musicModel.setUrl(jsonObject.optString("url"));
                                    musicModel.setImageUrl(jsonObject.optString("image_url"));
                                    musicModel.setBrowseCount(jsonObject.optInt("browse_count"));
                                    musicModel.setId(jsonObject.optInt("id"));
                                    musicModel.setCategory(jsonObject.optString("category_name"));
                                    listMusic.add(musicModel);
                                    musicService.setPlaylist(listMusic);
                                }
                            }
                        }
                    } catch (JSONException e) {
                    }
                    // Runs after the try block, so the card shows listMusic's first entry even if
                    // parsing stopped partway. With an empty list the card is left alone.
                    if (listMusic.size()>0) {
                        refreshMusicMenu(listMusic.get(0));
                    }
                }

                @Override
                public void onFailure(Throwable t, String strMsg) {

                }
            },new RequestParams().toString(),true);
    }

    /**
     * Asks for page 1 with page size 1, so only the most recent record, behind a loading dialog.
     * On success the first record replaces mModel, while a reply without success shows the
     * server's msg or a time-out toast.
     */
    private void requestRecord() {
        DialogUtils.showLoadingDialog(this,R.string.waiting);
        ApiClient.send(
            ApiUrls.fetalMoveRecordQueryUrl,
            new HttpCallback() {
                @Override
                public void onSuccess(String body) {
                    try {
                        JSONObject json = new LenientJsonObject(body);
                        if (json.optBoolean("success")) {
                            JSONObject jsonData = json.optJSONObject("data");
                            if (jsonData != null) {
                                JSONArray jsonArray = jsonData.optJSONArray("records");
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    JSONObject jsonObject = jsonArray.optJSONObject(0);
                                    mModel = new FetalModel();
                                    mModel.setActualCount(jsonObject.optInt("click_count"));
                                    mModel.setDuration(jsonObject.optLong("duration"));
                                    mModel.setValidCount(jsonObject.optInt("valid_count"));
                                    mModel.setStartTime(jsonObject.optLong("start_time"));
                                    mModel.setEndTime(jsonObject.optLong("end_time"));
                                }
                            }
                        } else if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(CountFetalActivity.this,
                                json.optString("msg"),Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(CountFetalActivity.this,R.string.time_out,Toast.LENGTH_SHORT);
                        }
                    } catch (JSONException e) {
                        DialogUtils.showToast(CountFetalActivity.this,R.string.time_out,Toast.LENGTH_SHORT);
                    } finally {
                        // The finally block closes the loading dialog on every onSuccess path,
                        // including a JSON error. It fills the summary card whenever mModel is
                        // set, even from an earlier load.
                        DialogUtils.cancelLoadingDialog();
                        if (mModel!=null) {
                            layoutOperateInst.setVisibility(View.GONE);
                            ivQuestion.setVisibility(View.VISIBLE);
                            layoutRecord.setVisibility(View.VISIBLE);
                            // Duration is in milliseconds and integer-divided into whole minutes:
                            // 2700000 gives 45, and 119999 gives 1.
                            tvDuration.setText((mModel.getDuration()/60000)+"分钟");
                            // Start and end times are each formatted as HH:mm and joined with a
                            // dash, e.g. 09:15-10:15.
                            tvTimePeriod.setText(
                                DateUtils.formatDateTime(mModel.getStartTime(),"HH:mm")
                                    +"-"+ DateUtils.formatDateTime(mModel.getEndTime(),"HH:mm"));
                            tvRecordActualCount.setText(""+mModel.getActualCount());
                            tvRecordValidCount.setText(mModel.getValidCount()+"");
                        }
                    }
                }

                @Override
                public void onFailure(Throwable t, String strMsg) {
                    // A failed request closes the dialog and shows the time-out toast, leaving
                    // mModel unchanged.
                    DialogUtils.cancelLoadingDialog();
                    DialogUtils.showToast(CountFetalActivity.this,R.string.time_out, Toast.LENGTH_SHORT);
                }
            },new RequestParams(
                new HttpParam("page",1),
                new HttpParam("pageSize",1)
            ).toString(),true);
    }

    /**
     * Builds a fresh bottom dialog on each call, listing the service's playlist with its size in
     * the header and its current index passed to the adapter. The delete action is hidden. Picking
     * a row sets that index on both the adapter and the service, plays it, and refreshes the music
     * card.
     */
    private void showPlayList() {
        View itemView = LayoutInflater.from(this).inflate(
            R.layout.dialog_fetal_music_more, null, false);
        musicListDialog = new CustomDialog(this,itemView);
        RecyclerView rvMusicList = itemView.findViewById(R.id.rvMusicList);
        TextView tvCurPlayCount = itemView.findViewById(R.id.tvCurPlayCount);
        tvCurPlayCount.getPaint().setFakeBoldText(true);
        tvCurPlayCount.setText(getString(R.string.cur_play,musicService.playlist.size()));
        MusicPlayAdapter musicPlayAdapter = new MusicPlayAdapter(this);
        musicPlayAdapter.setCurIndex(musicService.currentIndex);
        musicPlayAdapter.reset(musicService.playlist);
        musicPlayAdapter.hideDelete(true);
        musicPlayAdapter.setOnMoreItemClickListener(new MusicPlayAdapter.OnMoreItemClickListener() {
            @Override
            public void onPlay(int index) {
                musicPlayAdapter.setCurIndex(index);
                musicService.currentIndex = index;
                musicService.playCurrent();
                refreshMusicMenu(musicService.getCurrentMusic());
            }

            @Override public void onDelete(int index) {

            }
        });
        rvMusicList.setAdapter(musicPlayAdapter);
        rvMusicList.setLayoutManager(new LinearLayoutManager(this,RecyclerView.VERTICAL,false));
        itemView.findViewById(R.id.tvClose).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                musicListDialog.cancel();
            }
        });
        // Gravity and full screen width are applied after show(), once the dialog window and its
        // content view are in place.
        musicListDialog.show();
        musicListDialog.getWindow().setGravity(Gravity.BOTTOM);
        itemView.getLayoutParams().width=getResources().getDisplayMetrics().widthPixels;
    }


    /**
     * Record loading starts before the services are bound. BIND_AUTO_CREATE creates each service
     * if it is not already running, and the connection callbacks fill in the count and music
     * sections when they arrive.
     */
    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        requestRecord();
        bindService(new Intent(getApplicationContext(),CountFetalService.class), mCountDownConnect, Context.BIND_AUTO_CREATE);
        bindService(new Intent(getApplicationContext(), MusicService.class), musicConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds both services and removes this screen's listeners, so the services stop calling back
     * into views of a destroyed activity. The null checks cover a destroy that happens before
     * either connection was made.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        unbindService(mCountDownConnect);
        unbindService(musicConnection);
        if (mService!=null){
            mService.countDownListeners.remove(listener);
        }
        if (musicService!=null){
            musicService.listeners.remove(onPlayStateChangeListener);
        }
    }

}
