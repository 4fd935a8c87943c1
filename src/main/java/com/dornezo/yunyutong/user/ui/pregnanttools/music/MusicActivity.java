/*
 * Runs a music screen in one of three modes, chosen by an intent extra: a home view with a
 * horizontal popular list above a paged catalogue, a title search, and the user's favourites. The
 * activity binds to MusicService and drives it directly by setting currentIndex, calling
 * playCurrent, and adding or removing playlist entries. A bottom bar mirrors the current track and
 * follows the service's progress and next-track callbacks. Server calls mirror local changes:
 * played or added tracks go to a play-list endpoint, removals to a delete endpoint, and favourites
 * to mark or unmark endpoints. The class launches itself for search and favourites with
 * REQUEST_CODE_MUSIC, and a child closed during playback makes its parent refresh the bar.
 */
package com.dornezo.yunyutong.user.ui.pregnanttools.music;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.service.MusicService;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.CustomDialog;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.NoScrollRecyclerView;
import com.dornezo.yunyutong.user.widget.TitleBar;

import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import api.ApiUrls;

import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

/**
 * Paging uses pageSize and curPage, which are inherited from BaseActivity rather than declared
 * here. curPage is set back to 1 on every load that does not append, and it is advanced after each
 * successful page.
 */
public class MusicActivity extends BaseActivity {

    private TitleBar titleBar;
    private TextView tvMusicList;   //音乐列表
    private TextView tvMore;    //更多
    private EditText etSearch;  //搜索
    private TextView tvSearch;  //搜索按钮
    private NoScrollRecyclerView rvMusic;   //音乐列表
    private ProgressBar pgMusic;    //进度条
    private TextView tvMusicName;   //音乐名称
    private SimpleDraweeView ivMusicCover;  //封面
    private TextView tvMusicCategory;   //分类
    private ImageView ivMusicList;  //播放单列表
    private ImageView ivNextMusic;  //下一首音乐
    private ImageView ivPlayOrPause;  //播放或暂停
    private ImageView ivLastMusic;  //上一首音乐
    private ImageView ivMusicEmpty; //音乐列表是否为空
    private RefreshLayout refreshLayout;    //刷新
    private TextView tvHotMusic;    //热门音乐
    private RecyclerView rvHotMusic;    //热门音乐
    private ConstraintLayout layoutMusicMenu;   //音乐播放菜单
    private TextView tvPlayAll; //播放全部按钮

    /**
     * Read once in onCreate, then checked by initView, the touch and click handlers, and the
     * request callbacks. A value other than 0, 1 or 2 matches no branch in initView, so the
     * layout's default visibilities stay in place.
     */
    private int mStyle; //2 进入收藏列表 1 搜索 0 胎教音乐
    private static final int STYLE_COLLECT = 2;
    private static final int STYLE_SEARCH = 1;
    private static final int STYLE_NORMAL = 0;
    private static String INTENT_MUSIC_STYLE = "intent_music_style";    //入参Key
    /**
     * Used for every self-launch in this class. onActivityResult refreshes the bar only for this
     * code combined with RESULT_OK.
     */
    public static int REQUEST_CODE_MUSIC = 3601;    //页面请求码

    //热门音乐适配器
    private HotMusicAdapter hotMusicAdapter;

    //音乐Adapter
    private MusicAdapter musicAdapter;

    //是否收藏
    private boolean isMark = false;

    //音频播放服务
    private MusicService musicService;

    //对话框
    private CustomDialog musicListDialog;

    /**
     * 启动Activity
     *
     * @param activity
     */
    public static void launch(Activity activity, int style, int requestCode) {
        // The style extra picks the mode when the new instance runs onCreate. Passing requestCode
        // through BaseActivity.launch is what lets the caller receive onActivityResult when the
        // child finishes.
        Intent intent = new Intent();
        intent.putExtra(INTENT_MUSIC_STYLE, style);
        BaseActivity.launch(activity, intent, MusicActivity.class, requestCode);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Overrides the inherited page size for the catalogue and search. Favourites ignore it and
        // ask for Integer.MAX_VALUE rows, so that whole list arrives as a single page.
        pageSize = 20;

        // A missing extra falls back to 0, which is the home mode.
        mStyle = getIntent().getIntExtra(INTENT_MUSIC_STYLE, 0);

        // Views, adapters and listeners must exist before the requests below, because those
        // requests' callbacks fill the adapters and finish the refresh layout.
        initView();

        //绑定服务
        Intent intent = new Intent(getApplicationContext(), MusicService.class);
        // Binding is asynchronous. musicService stays null until onServiceConnected runs, and the
        // bottom bar is first filled there, not here.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);

        // Only the home mode shows the popular strip, so only it fetches that list.
        if (mStyle == STYLE_NORMAL) {
            //请求大家听
            requestHotMusic();
        }

        //请求音乐列表
        requestMusicList(true, false);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On return from a child screen, focus is given to the title bar rather than left wherever
        // it was.
        titleBar.requestFocus();

        //音乐播放页面回调启动，刷新音乐条
        if (requestCode == REQUEST_CODE_MUSIC && resultCode == RESULT_OK) {
            // The child is another MusicActivity. It returns RESULT_OK only when the service is
            // playing at the moment back is pressed, so the bar here is rebuilt to show whatever
            // track the child started.
            refreshMusicMenu(musicService.getCurrentMusic());
        }
    }

    /**
     * 点击返回
     */
    @Override
    public void onBackPressed() {
        // The null check covers a back press before the service has connected; in that case no
        // result is set and the parent leaves its bar as it is.
        if (musicService != null && musicService.playing) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    /**
     * 初始化布局
     */
    private void initView() {

        setContentView(R.layout.activity_music);
        titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleBar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right title button opens the favourites screen. In favourites mode that
                // button is hidden below, so favourites never opens another favourites screen.
                MusicActivity.launch(MusicActivity.this, STYLE_COLLECT, REQUEST_CODE_MUSIC);
            }
        });
        ivMusicEmpty = findViewById(R.id.ivMusicEmpty);
        tvMusicList = findViewById(R.id.tvMusicList);
        tvMore = findViewById(R.id.tvMore);
        tvPlayAll = findViewById(R.id.tvPlayAll);
        etSearch = findViewById(R.id.etSearch);
        tvSearch = findViewById(R.id.tvSearch);
        pgMusic = findViewById(R.id.pgMusic);
        // This is only a starting scale; onProgressChanged replaces the max with the track
        // duration on every update.
        pgMusic.setMax(100);
        tvMusicName = findViewById(R.id.tvMusicName);
        ivMusicCover = findViewById(R.id.ivMusicCover);
        tvMusicCategory = findViewById(R.id.tvMusicCategory);
        ivMusicList = findViewById(R.id.ivMusicList);
        ivNextMusic = findViewById(R.id.ivNextMusic);
        ivPlayOrPause = findViewById(R.id.ivPlayOrPause);
        ivLastMusic = findViewById(R.id.ivLastMusic);
        layoutMusicMenu = findViewById(R.id.layoutMusicMenu);
        refreshLayout = findViewById(R.id.refreshLayout);
        tvHotMusic = findViewById(R.id.tvHotMusic);
        rvHotMusic = findViewById(R.id.rvHotMusic);
        rvMusic = findViewById(R.id.rvMusic);
        // Each mode shows its own title and picks which headers and buttons are visible. Play-all
        // starts hidden in home and search, and starts visible in favourites.
        if (mStyle == STYLE_NORMAL) {
            titleBar.setTitleText(getString(R.string.prenatal_music));
            tvHotMusic.setVisibility(View.VISIBLE);
            rvHotMusic.setVisibility(View.VISIBLE);
            tvMusicList.setVisibility(View.VISIBLE);
            tvMore.setVisibility(View.VISIBLE);
            tvPlayAll.setVisibility(View.GONE);
        } else if (mStyle == STYLE_SEARCH) {
            titleBar.setTitleText(getString(R.string.music_list));
            tvHotMusic.setVisibility(View.GONE);
            rvHotMusic.setVisibility(View.GONE);
            tvMusicList.setVisibility(View.GONE);
            tvMore.setVisibility(View.GONE);
            tvPlayAll.setVisibility(View.GONE);
        } else if (mStyle == STYLE_COLLECT) {
            titleBar.setTitleText(getString(R.string.collect));
            tvHotMusic.setVisibility(View.GONE);
            rvHotMusic.setVisibility(View.GONE);
            tvMusicList.setVisibility(View.GONE);
            tvMore.setVisibility(View.GONE);
            tvPlayAll.setVisibility(View.VISIBLE);
            titleBar.setRightVisibility(View.GONE);
        }
        tvMusicList.getPaint().setFakeBoldText(true);
        tvHotMusic.getPaint().setFakeBoldText(true);

        tvPlayAll.getPaint().setFakeBoldText(true);
        tvPlayAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends every listed id to the server play list, then adds the items to the
                // service from last to first. On the final pass (i == 0), index 0 is played and
                // the bar shows that item. With three items, the adds go 2, 1, 0 and playback then
                // starts. An empty list adds and plays nothing, but an empty id array is still
                // sent.
                List<MusicModel> list = musicAdapter.getItems();
                addToMusicList(list);
                for (int i = list.size() - 1; i >= 0; i--) {
                    musicService.addToPlaylist(list.get(i), false);
                    //第一首音乐开始播放
                    if (i == 0) {
                        // currentIndex is written directly before playCurrent, which plays
                        // whatever the service holds at that index. Every start in this class
                        // clears the service's ready flag right after playCurrent.
                        musicService.currentIndex = 0;
                        musicService.playCurrent();
                        musicService.ready = false;
                        refreshMusicMenu(list.get(i));
                    }
                }
            }
        });

        etSearch.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // In home mode the search box behaves like a button: lifting the finger opens the
                // search screen. Returning false leaves the touch to the EditText's own handling
                // as well.
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (mStyle == STYLE_NORMAL) {
                        //跳转搜索
                        MusicActivity.launch(MusicActivity.this, STYLE_SEARCH, REQUEST_CODE_MUSIC);
                    } else if (mStyle == STYLE_SEARCH) {
                    } else if (mStyle == STYLE_COLLECT) {
                    }
                }
                return false;
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action reloads page 1 with the loading dialog, using the
                // box text as the title filter. Returning true consumes the action; any other
                // action falls through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    requestMusicList(true, false);
                    return true;
                }
                return false;
            }
        });
        tvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In home mode this opens a separate search screen. Search and favourites query in
                // place with the current box text.
                if (mStyle == STYLE_NORMAL) {
                    //跳转搜索
                    MusicActivity.launch(MusicActivity.this, STYLE_SEARCH, REQUEST_CODE_MUSIC);
                } else {
                    //直接搜索
                    requestMusicList(true, false);
                }
            }
        });
        tvMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The home mode's "more" link opens the same search screen with an empty query.
                MusicActivity.launch(MusicActivity.this, STYLE_SEARCH, REQUEST_CODE_MUSIC);
            }
        });

        //显示播放列表
        ivMusicList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // refreshMusicMenu makes this button unclickable whenever the playlist holds one
                // item or none.
                showPlayList();
            }
        });

        //下一首
        ivNextMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar is rebuilt from the service's current track after the move. This also
                // re-enables or disables the previous and next buttons for the new index.
                musicService.playNext();
                refreshMusicMenu(musicService.getCurrentMusic());
            }
        });

        //上一首
        ivLastMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as next, in the other direction. The button is unclickable at index 0,
                // because refreshMusicMenu disables it there.
                musicService.playPrevious();
                refreshMusicMenu(musicService.getCurrentMusic());
            }
        });

        //播放或暂停
        ivPlayOrPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Covers three states. While playing, it pauses. While paused, it resumes from the
                // kept position. When neither, it starts the current index with playCurrent. The
                // icon then shows pause whenever playback is running, and play otherwise.
                if (musicService.playing) {
                    musicService.pause();
                    ivPlayOrPause.setImageResource(R.drawable.svg_music_play);
                } else {
                    if (musicService.paused) {
                        musicService.resume();
                    } else {
                        musicService.playCurrent();
                        musicService.ready = false;
                    }
                    ivPlayOrPause.setImageResource(R.drawable.svg_music_pause);
                }
            }
        });

        // The catalogue list is vertical; rows get a menu callback through
        // OnMoreItemClickListener, and the list is filled only by requestMusicList.
        musicAdapter = new MusicAdapter(this);
        rvMusic.setAdapter(musicAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        rvMusic.setLayoutManager(layoutManager);
        rvMusic.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Every row gets 10dp above it, and only the last adapter position also gets 10dp
                // below, so the list ends with the same gap it starts with.
                outRect.top = AppUtils.dpToPx(MusicActivity.this, 10.0F);
                int position = parent.getChildAdapterPosition(view);
                if (position == musicAdapter.getItemCount() - 1) {
                    outRect.bottom = AppUtils.dpToPx(MusicActivity.this, 10.0F);
                }
            }
        });
        musicAdapter.setOnMoreItemClickListener(new MusicAdapter.OnMoreItemClickListener() {
            @Override
            public void onPlay(int position) {
                // Plays one catalogue row right away. Its id is sent to the server play list, the
                // item is added to the service, and index 0 is played. The track that starts is
                // whatever the service holds at index 0 after the add, and the bar is drawn from
                // the tapped model.
                MusicModel musicModel = (MusicModel) musicAdapter.getItem(position);
                List<MusicModel> targetList = new ArrayList<>();
                targetList.add(musicModel);
                addToMusicList(targetList);
                musicService.addToPlaylist(musicModel, false);
                musicService.currentIndex = 0;
                musicService.playCurrent();
                musicService.ready = false;
                refreshMusicMenu(musicModel);
            }

            @Override
            public void onMore(int position) {
                // Opens the per-track sheet for this adapter position; that position is reused
                // later if the track is unmarked in favourites mode.
                showMusicMore(position);
            }
        });

        //热门音乐
        hotMusicAdapter = new HotMusicAdapter(this);
        hotMusicAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position) {
                // A popular-strip tap follows the same steps as the catalogue's play action.
                MusicModel musicModel = (MusicModel) hotMusicAdapter.getItem(position);
                List<MusicModel> targetList = new ArrayList<>();
                targetList.add(musicModel);
                addToMusicList(targetList);
                musicService.addToPlaylist(musicModel, false);
                musicService.currentIndex = 0;
                musicService.playCurrent();
                musicService.ready = false;
                refreshMusicMenu(musicModel);
            }
        });
        rvHotMusic.setAdapter(hotMusicAdapter);
        rvHotMusic.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rvHotMusic.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.top = AppUtils.dpToPx(MusicActivity.this, 10.0F);
                int position = parent.getChildAdapterPosition(view);
                // The first card gets 16dp on its left, every later card gets 24dp as the gap from
                // the one before it, and the last card also gets 16dp on its right. Three cards,
                // for example, get left margins of 16, 24 and 24, plus a right margin of 16 on the
                // third.
                if (position == 0) {
                    outRect.left = AppUtils.dpToPx(MusicActivity.this, 16.0F);
                } else {
                    outRect.left = AppUtils.dpToPx(MusicActivity.this, 24.0F);
                }
                if (position == hotMusicAdapter.getItemCount() - 1) {
                    outRect.right = AppUtils.dpToPx(MusicActivity.this, 16.0F);
                }
            }
        });

        //刷新列表
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Pull-to-refresh reloads the popular strip in home mode, then reloads page 1
                // without the blocking dialog, since the refresh header already shows progress.
                if (mStyle == STYLE_NORMAL) {
                    requestHotMusic();
                }
                requestMusicList(false, false);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Load-more appends the page held in curPage, which the previous successful load
                // already advanced.
                requestMusicList(false, true);
            }
        });
    }

    /**
     * Registered with the service in onServiceConnected and removed in onDestroy. Every callback
     * writes to this activity's views, so it must not stay registered after the activity is gone.
     */
    private MusicService.PlaybackListener playStateChangeListener = new MusicService.PlaybackListener() {
        @Override
        public void onProgressChanged(int progress) {
            //播放中更新进度条
            if (musicService.playing) {
                // Progress is drawn only while playing or paused. The max is reset to getDuration
                // on every tick, so the bar's scale follows whichever track is currently loaded.
                pgMusic.setMax(musicService.getDuration());
                pgMusic.setProgress(progress);
            }
            if (musicService.paused) {
                pgMusic.setMax(musicService.getDuration());
                pgMusic.setProgress(progress);
            }
        }

        @Override
        public void onLast(MusicModel current) {

        }

        @Override
        public void onNext(MusicModel current) {
            // When the service moves to another track through this callback, the bar follows that
            // track.
            refreshMusicMenu(current);
        }
    };


    /**
     * 连接服务
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //刷新播放条
            musicService = ((MusicService.MusicBinder) service).getService();
            // From this point the service reports progress and track changes back to this screen.
            musicService.addListener(playStateChangeListener);
            // If the service's playlist is empty, the server's saved play list is loaded into it.
            // The bar is not shown by that load; it appears once something plays.
            if (musicService.playlist.size() == 0) {
                requestCurrentBroadcast();
            }
            // If a track is already running from an earlier screen, the bar shows it at once.
            if (musicService.playing) {
                refreshMusicMenu(musicService.getCurrentMusic());
            }
            // When paused, the bar is shown with the play icon, so a tap will resume.
            if (musicService.paused) {
                refreshMusicMenu(musicService.getCurrentMusic());
                ivPlayOrPause.setImageResource(R.drawable.svg_music_play);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * 刷新音乐播放条
     *
     * @param musicModel
     */
    private void refreshMusicMenu(MusicModel musicModel) {
        // Needs a connected service and a non-null model, because both are read without checks.
        // Progress is reset to 0 for the new track. Examples: with 3 items at index 0, the list
        // button is on, previous is off and next is on; at index 2, previous is on and next is
        // off; with 1 item, all three are off.
        layoutMusicMenu.setVisibility(View.VISIBLE);
        pgMusic.setProgress(0);
        tvMusicName.setText(musicModel.getTitle());
        ivMusicCover.setImageURI(musicModel.getImageUrl());
        tvMusicCategory.setText(musicModel.getCategory());
        if (musicService.playlist.size() > 1) {
            ivMusicList.setImageResource(R.drawable.svg_music_list_n);
            ivMusicList.setClickable(true);
        } else {
            ivMusicList.setImageResource(R.drawable.svg_music_list_un);
            ivMusicList.setClickable(false);
        }
        if (musicService.currentIndex == 0) {
            ivLastMusic.setImageResource(R.drawable.svg_last_music_un);
            ivLastMusic.setClickable(false);
        } else {
            ivLastMusic.setImageResource(R.drawable.svg_last_music_n);
            ivLastMusic.setClickable(true);
        }
        if (musicService.currentIndex == musicService.playlist.size() - 1) {
            ivNextMusic.setImageResource(R.drawable.svg_next_music_un);
            ivNextMusic.setClickable(false);
        } else {
            ivNextMusic.setImageResource(R.drawable.svg_next_music_n);
            ivNextMusic.setClickable(true);
        }
        // The icon shows the opposite action: pause while playing, play otherwise.
        if (musicService.playing) {
            ivPlayOrPause.setImageResource(R.drawable.svg_music_pause);
        } else {
            ivPlayOrPause.setImageResource(R.drawable.svg_music_play);
        }
    }

    private void requestCurrentBroadcast() {
        // Fetches page 1 with up to 100 entries. A failure, a non-success reply or a parse error
        // changes nothing.
        ApiClient.send(ApiUrls.musicCurrentBroadcastUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    // Rows map id, title, image_url, category_name, browse_count and url onto
                    // MusicModel. The popular and catalogue loaders use the same mapping.
                    JSONObject jsonObject = new LenientJsonObject(content);
                    if (jsonObject.optBoolean("success")) {
                        JSONArray data = jsonObject.optJSONArray("data");
                        if (data != null) {
                            List<MusicModel> list = new ArrayList<>();
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject obj = data.optJSONObject(i);
                                MusicModel item = new MusicModel();
                                item.setId(obj.optInt("id"));
                                item.setTitle(obj.optString("title"));
                                item.setImageUrl(obj.optString("image_url"));
                                item.setCategory(obj.optString("category_name"));
                                item.setBrowseCount(obj.optInt("browse_count"));
                                item.setUrl(obj.optString("url"));
                                list.add(item);
                            }
                            // Replaces the service's whole playlist but does not touch the bar.
                            musicService.setPlaylist(list);
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(Throwable error, String reason) {

            }
        }, new RequestParams(new HttpParam[]{new HttpParam("page", 1), new HttpParam("pageSize", 100)}).toString(), true);
    }

    /**
     * 请求大家听音乐
     */
    private void requestHotMusic() {
        // Fills the home popular strip. On failure or a parse error, a timeout toast is shown and
        // the strip keeps its old items.
        ApiClient.send(ApiUrls.musicDaJiaTingUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject jsonObject = new LenientJsonObject(content);
                    if (jsonObject.optBoolean("success")) {
                        JSONArray data = jsonObject.optJSONArray("data");
                        if (data != null) {
                            List<MusicModel> list = new ArrayList<>();
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject obj = data.optJSONObject(i);
                                MusicModel item = new MusicModel();
                                item.setId(obj.optInt("id"));
                                item.setTitle(obj.optString("title"));
                                item.setImageUrl(obj.optString("image_url"));
                                item.setCategory(obj.optString("category_name"));
                                item.setBrowseCount(obj.optInt("browse_count"));
                                item.setUrl(obj.optString("url"));
                                list.add(item);
                            }
                            // reset replaces the strip's items, so a pull-to-refresh does not
                            // duplicate cards.
                            hotMusicAdapter.reset(list);
                        }
                    } else {
                        // A server message is shown when there is one; otherwise the generic
                        // timeout text is shown.
                        if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
                            DialogUtils.showToast(MusicActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(MusicActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(MusicActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(Throwable error, String reason) {
                DialogUtils.showToast(MusicActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams().toString(), true);
    }

    /**
     * 请求音乐列表
     *
     * @param isLoading 是否有Loading动画
     */
    private void requestMusicList(boolean isLoading, boolean isAdd) {
        // isLoading shows the blocking dialog. isAdd true appends the page in curPage; isAdd false
        // restarts at page 1 and replaces the list.
        if (isLoading) {
            DialogUtils.showLoadingDialog(this, R.string.waiting);
        }
        if (!isAdd) {
            curPage = 1;
        }
        // Favourites ask for Integer.MAX_VALUE rows, so one request returns them all and load-more
        // has nothing further to fetch.
        int size = mStyle == STYLE_COLLECT ? Integer.MAX_VALUE : pageSize;
        // Favourites use the marked-music page, and the other modes use the catalogue. The title
        // parameter always carries the search box text, even when that text is empty.
        ApiClient.send(mStyle == STYLE_COLLECT ? ApiUrls.musicMarkPageUrl : ApiUrls.musicPageUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject jsonObject = new LenientJsonObject(content);
                    if (jsonObject.optBoolean("success")) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            JSONArray records = data.optJSONArray("records");
                            if (records != null) {
                                List<MusicModel> list = new ArrayList<>();
                                for (int i = 0; i < records.length(); i++) {
                                    JSONObject obj = records.optJSONObject(i);
                                    MusicModel item = new MusicModel();
                                    item.setId(obj.optInt("id"));
                                    item.setTitle(obj.optString("title"));
                                    item.setImageUrl(obj.optString("image_url"));
                                    item.setCategory(obj.optString("category_name"));
                                    item.setBrowseCount(obj.optInt("browse_count"));
                                    item.setUrl(obj.optString("url"));
                                    list.add(item);
                                }

                                // Appending keeps the rows already loaded; a fresh load discards
                                // them.
                                if (isAdd) {
                                    musicAdapter.addAll(list);
                                } else {
                                    musicAdapter.reset(list);
                                }
                            }
                            // Example: with pages = 3, after page 1 curPage becomes 2 and
                            // load-more stays on; after page 3, 3 >= 3 turns load-more off and
                            // curPage becomes 4. A missing pages value reads as 0, so the first
                            // page already ends load-more.
                            if (curPage >= data.optInt("pages")) {
                                refreshLayout.setNoMoreData(true);
                            } else {
                                refreshLayout.setNoMoreData(false);
                            }
                            curPage++;
                        }
                        // Both finish calls are made because the same callback serves
                        // pull-to-refresh and load-more, and only one of them is active.
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadMore();
                    } else {
                        if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
                            DialogUtils.showToast(MusicActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(MusicActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                        // Passing false marks the refresh or load as failed, so the layout resets
                        // its header and footer without treating the data as new.
                        refreshLayout.finishRefresh(false);
                        refreshLayout.finishLoadMore(false);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(MusicActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                } finally {
                    // Runs after a success, a rejection or a parse error, but not after onFailure.
                    // The empty image is handled only in search and favourites, and in search a
                    // non-empty result also shows the play-all button.
                    DialogUtils.cancelLoadingDialog();
                    if (mStyle == STYLE_COLLECT || mStyle == STYLE_SEARCH) {
                        if (musicAdapter.getItemCount() == 0) {
                            tvPlayAll.setVisibility(View.GONE);
                            rvMusic.setVisibility(View.GONE);
                            ivMusicEmpty.setVisibility(View.VISIBLE);
                        } else {
                            tvPlayAll.setVisibility(View.VISIBLE);
                            rvMusic.setVisibility(View.VISIBLE);
                            ivMusicEmpty.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable e, String reason) {
                // A network failure leaves the list and curPage unchanged, so the same page is
                // requested again next time.
                DialogUtils.showToast(MusicActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
                refreshLayout.finishRefresh(false);
                refreshLayout.finishLoadMore(false);
            }
        }, new RequestParams(new HttpParam("page", curPage), new HttpParam("pageSize", size), new HttpParam("title", etSearch.getText().toString())).toString(), true);
    }

    /**
     * 查看更多
     */
    private void showMusicMore(int position) {
        // Builds a bottom sheet for one catalogue row, with a play-list toggle and a favourite
        // toggle. The adapter position is captured now and used by the callbacks below.
        MusicModel musicModel = (MusicModel) musicAdapter.getItem(position);
        // isMark is reset for each sheet. It becomes true only when the status request returns
        // success with a data object. Until that reply arrives, the favourite button sends a mark
        // request.
        isMark = false;
        View layout = LayoutInflater.from(MusicActivity.this).inflate(R.layout.dialog_music_more, null, false);
        TextView tvCollect = layout.findViewById(R.id.tvCollect);
        TextView tvAddToList = layout.findViewById(R.id.tvAddToList);
        SimpleDraweeView ivMusicCover = layout.findViewById(R.id.ivMusicCover);
        TextView tvMusicName = layout.findViewById(R.id.tvMusicName);
        TextView tvMusicCategory = layout.findViewById(R.id.tvMusicCategory);
        // The add button's label reflects the playlist as it is when the sheet opens.
        if (musicService.containsMusic(musicModel)) {
            tvAddToList.setText(getString(R.string.remove_from_list));
            tvAddToList.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_remove_from_list, 0, 0, 0);
        }

        //请求是否已经收藏
        DialogUtils.showLoadingDialog(MusicActivity.this, R.string.waiting);
        // The loading dialog stays until this status reply or its failure; a parse error also
        // reaches the cancel call below.
        ApiClient.send(ApiUrls.musicMarkStatusUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject jsonObject = new LenientJsonObject(content);
                    if (jsonObject.optBoolean("success")) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            // A data object in the reply means the track is already a favourite,
                            // so the button switches to "cancel".
                            isMark = true;
                            tvCollect.setText(getString(R.string.cancel_collect));
                            tvCollect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_collected, 0, 0, 0);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                DialogUtils.cancelLoadingDialog();
            }

            @Override
            public void onFailure(Throwable error, String reason) {
                DialogUtils.cancelLoadingDialog();
            }
        }, new RequestParams(new HttpParam("music_id", musicModel.getId())).toString(), true);

        ivMusicCover.setImageURI(musicModel.getImageUrl());
        tvMusicName.setText(musicModel.getTitle());
        tvMusicCategory.setText(musicModel.getCategory());
        CustomDialog musicMoreDialog = new CustomDialog(MusicActivity.this, layout);
        //添加到播放列表或者删除播放列表
        tvAddToList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // containsMusic is checked again on tap, so the action follows the playlist at
                // that moment. Removal matches by id and stops at the first match.
                if (musicService.containsMusic(musicModel)) {
                    //按id找到并移除该音乐
                    for (int i = 0; i < musicService.playlist.size(); i++) {
                        if (musicService.playlist.get(i).getId() == musicModel.getId()) {
                            musicService.removeMusic(i);
                            break;
                        }
                    }
                    List<MusicModel> targetList = new ArrayList<>();
                    targetList.add(musicModel);
                    // The server play list is told about the removal right after the local list
                    // changes.
                    deleteMusic(targetList);
                    // If the list is now empty, the bar is hidden, because there is no current
                    // track to draw.
                    if (musicService.playlist.size() > 0) {
                        refreshMusicMenu(musicService.getCurrentMusic());
                    } else {
                        layoutMusicMenu.setVisibility(View.GONE);
                    }
                    if (musicService.playing) {
                        ivPlayOrPause.setImageResource(R.drawable.svg_music_pause);
                    } else {
                        ivPlayOrPause.setImageResource(R.drawable.svg_music_play);
                    }
                    DialogUtils.showToast(MusicActivity.this, R.string.remove_success, Toast.LENGTH_SHORT);
                } else {
                    // Adding through this button does not start playback, and only the new id is
                    // sent to the server.
                    musicService.addToPlaylist(musicModel, true);
                    List<MusicModel> targetList = new ArrayList<>();
                    targetList.add(musicModel);
                    addToMusicList(targetList);
                    // The bar is refreshed only if something is playing or paused, so an add on an
                    // idle screen does not make the bar appear.
                    if (musicService.playing || musicService.paused) {
                        refreshMusicMenu(musicService.getCurrentMusic());
                    }
                    DialogUtils.showToast(MusicActivity.this, R.string.add_success, Toast.LENGTH_SHORT);
                }
                // The sheet closes after either branch, whether the track was added or removed.
                musicMoreDialog.cancel();
            }
        });

        //收藏
        tvCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showLoadingDialog(MusicActivity.this, R.string.waiting);

                // The body is a JSON array even for one id, the same shape the bulk favourite call
                // uses.
                JSONArray array = new JSONArray();
                array.put(musicModel.getId());

                // The choice between unmark and mark relies on isMark, which the status reply
                // above may have set.
                if (isMark) {
                    ApiClient.send(ApiUrls.musicUnMarkUrl, new MainLooperHandler() {
                        @Override
                        public void onSuccess(String content) {
                            try {
                                JSONObject jsonObject = new LenientJsonObject(content);
                                if (jsonObject.optBoolean("success")) {
                                    DialogUtils.showToast(MusicActivity.this, R.string.cancel_collect_success, Toast.LENGTH_SHORT);
                                    //更新UI
                                    if (mStyle == STYLE_COLLECT) {
                                        // In favourites mode, the row at the captured position is
                                        // removed without reloading. An emptied list switches to
                                        // the empty image.
                                        musicAdapter.remove(position);
                                        if (musicAdapter.getItemCount() == 0) {
                                            tvPlayAll.setVisibility(View.GONE);
                                            rvMusic.setVisibility(View.GONE);
                                            ivMusicEmpty.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    // The sheet closes only on success, so after a failure the
                                    // user can tap again.
                                    musicMoreDialog.cancel();
                                } else {
                                    DialogUtils.showToast(MusicActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                                }
                            } catch (JSONException e) {
                                DialogUtils.showToast(MusicActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                            } finally {
                                DialogUtils.cancelLoadingDialog();
                            }
                        }

                        @Override
                        public void onFailure(Throwable error, String reason) {
                            DialogUtils.showToast(MusicActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                            DialogUtils.cancelLoadingDialog();
                        }
                    }, new RequestParams(array, true).toString(), true);
                } else {
                    ApiClient.send(ApiUrls.musicMarkUrl, new MainLooperHandler() {
                        @Override
                        public void onSuccess(String content) {
                            try {
                                JSONObject jsonObject = new LenientJsonObject(content);
                                if (jsonObject.optBoolean("success")) {
                                    DialogUtils.showToast(MusicActivity.this, R.string.collect_success, Toast.LENGTH_SHORT);
                                    // Marking changes no list here; the sheet just closes.
                                    musicMoreDialog.cancel();
                                } else {
                                    DialogUtils.showToast(MusicActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                                }
                            } catch (JSONException e) {
                                DialogUtils.showToast(MusicActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                            } finally {
                                DialogUtils.cancelLoadingDialog();
                            }
                        }

                        @Override
                        public void onFailure(Throwable error, String reason) {
                            DialogUtils.showToast(MusicActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                            DialogUtils.cancelLoadingDialog();
                        }
                    }, new RequestParams(array, true).toString(), true);


                }
            }
        });
        layout.findViewById(R.id.tvClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                musicMoreDialog.cancel();
            }
        });
        musicMoreDialog.show();
        // After show(), the sheet is docked at the bottom and then stretched to the display width.
        musicMoreDialog.getWindow().setGravity(Gravity.BOTTOM);
        //设置弹出框的宽度
        layout.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 显示播放列表
     */
    private void showPlayList() {
        // Shows the service's playlist in a bottom sheet with per-row delete and play, clear-all,
        // and favourite-all actions.
        View layout = LayoutInflater.from(MusicActivity.this).inflate(R.layout.dialog_music_list, null, false);
        // Kept in a field so the close button's handler can cancel it.
        musicListDialog = new CustomDialog(MusicActivity.this, layout);

        RecyclerView rvMusicList = layout.findViewById(R.id.rvMusicList);
        TextView tvCurPlayCount = layout.findViewById(R.id.tvCurPlayCount);
        tvCurPlayCount.getPaint().setFakeBoldText(true);
        // The header count is rewritten after each delete or clear so it matches the service list.
        tvCurPlayCount.setText(getString(R.string.cur_play, musicService.playlist.size()));
        MusicPlayAdapter musicPlayAdapter = new MusicPlayAdapter(this);
        // The adapter starts from the service's current index and playlist.
        musicPlayAdapter.setCurIndex(musicService.currentIndex);
        musicPlayAdapter.reset(musicService.playlist);
        musicPlayAdapter.setOnMoreItemClickListener(new MusicPlayAdapter.OnMoreItemClickListener() {

            @Override
            public void onDelete(int position) {
                // removeMusic returns the removed item, and that item's id is sent to the server
                // delete endpoint.
                MusicModel musicModel = musicService.removeMusic(position);
                List<MusicModel> targetList = new ArrayList<>();
                targetList.add(musicModel);
                deleteMusic(targetList);
                // If items remain, the bar is redrawn for whatever the service now treats as
                // current; otherwise it is hidden.
                if (musicService.playlist.size() > 0) {
                    refreshMusicMenu(musicService.getCurrentMusic());
                } else {
                    layoutMusicMenu.setVisibility(View.GONE);
                }
                if (musicService.playing) {
                    ivPlayOrPause.setImageResource(R.drawable.svg_music_pause);
                } else {
                    ivPlayOrPause.setImageResource(R.drawable.svg_music_play);
                }
                musicPlayAdapter.remove(position);
                // The highlight is re-synced from the service, because the removal may have
                // shifted currentIndex.
                musicPlayAdapter.setCurIndex(musicService.currentIndex);
                tvCurPlayCount.setText(getString(R.string.cur_play, musicService.playlist.size()));
            }

            @Override
            public void onPlay(int position) {
                // The row's position is both the adapter highlight and the service index, because
                // both lists come from the same playlist.
                musicPlayAdapter.setCurIndex(position);
                musicService.currentIndex = position;
                musicService.playCurrent();
                musicService.ready = false;
                refreshMusicMenu(musicService.getCurrentMusic());
            }
        });
        rvMusicList.setAdapter(musicPlayAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        rvMusicList.setLayoutManager(layoutManager);
        layout.findViewById(R.id.tvClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                musicListDialog.cancel();
            }
        });

        //清空播放列表
        layout.findViewById(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing asks for confirmation first. Cancel only dismisses the confirmation.
                DialogUtils.showBaseDialog(MusicActivity.this, getString(R.string.tips),
                        getString(R.string.sure_to_delete),
                        getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //清空播放列表,并停止播放
                                musicService.stop();
                                // deleteMusic builds its id array when it is called, so clearing
                                // the list right after still sends every id.
                                deleteMusic(musicService.playlist);
                                musicService.playlist.clear();
                                layoutMusicMenu.setVisibility(View.GONE);
                                musicPlayAdapter.clear();
                                // With the list empty, the highlight goes back to 0.
                                musicPlayAdapter.setCurIndex(0);
                                tvCurPlayCount.setText(getString(R.string.cur_play, musicService.playlist.size()));
                                dialog.cancel();
                            }
                        }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
            }
        });

        //一键收藏
        layout.findViewById(R.id.tvCollectAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the whole current playlist to the favourites endpoint in one call.
                collectMusic(musicService.playlist);
            }
        });

        musicListDialog.show();
        musicListDialog.getWindow().setGravity(Gravity.BOTTOM);
        //设置弹出框的宽度
        layout.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels;

    }

    /**
     * 收藏音乐
     *
     * @param musicModels
     */
    private void collectMusic(List<MusicModel> musicModels) {
        // Collects every id into one array; an empty playlist sends an empty array.
        JSONArray array = new JSONArray();
        for (MusicModel musicModel : musicModels) {
            array.put(musicModel.getId());
        }
        ApiClient.send(ApiUrls.musicMarkUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject jsonObject = new LenientJsonObject(content);
                    if (jsonObject.optBoolean("success")) {
                        DialogUtils.showToast(MusicActivity.this, R.string.collect_success, Toast.LENGTH_SHORT);
                        // In favourites mode, the list is reloaded so the newly marked tracks
                        // appear.
                        if (mStyle == STYLE_COLLECT) {
                            requestMusicList(true, false);
                        }
                    } else {
                        DialogUtils.showToast(MusicActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(MusicActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(Throwable error, String reason) {
                DialogUtils.showToast(MusicActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, new RequestParams(array, true).toString(), true);
    }

    /**
     * 添加到音乐播放列表
     *
     * @param musicModels
     */
    private void addToMusicList(List<MusicModel> musicModels) {
        // Sends the ids as a JSON array body. Callers change the service's playlist themselves, so
        // nothing here waits on the reply, and failures are ignored.
        JSONArray array = new JSONArray();
        for (MusicModel musicModel : musicModels) {
            array.put(musicModel.getId());
        }
        ApiClient.send(ApiUrls.musicAddToPlayListUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject jsonObject = new LenientJsonObject(content);
                    boolean success = jsonObject.optBoolean("success");
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(Throwable error, String reason) {

            }
        }, new RequestParams(array, true).toString(), false);
    }

    /**
     * 删除音乐播放列表
     *
     * @param musicModels
     */
    private void deleteMusic(List<MusicModel> musicModels) {
        // Mirrors addToMusicList for the delete endpoint. Callers remove items locally before or
        // after calling it, and the result does not affect the UI.
        JSONArray array = new JSONArray();
        for (MusicModel musicModel : musicModels) {
            array.put(musicModel.getId());
        }
        ApiClient.send(ApiUrls.musicDeletePlayListUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject jsonObject = new LenientJsonObject(content);
                    boolean success = jsonObject.optBoolean("success");
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(Throwable error, String reason) {

            }
        }, new RequestParams(array, true).toString(), false);
    }

    /**
     * 退出Activity
     */
    @Override
    public void onDestroy() {
        // The listener is removed first so the service stops calling into this activity's views.
        // The null check covers a service that never connected.
        if (musicService != null) {
            musicService.listeners.remove(playStateChangeListener);
        }
        // Unbinding is unconditional, because bindService was always called in onCreate.
        unbindService(serviceConnection);
        musicService = null;
        super.onDestroy();
    }

}
