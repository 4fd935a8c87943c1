/*
 * Shows a music screen in one of three styles taken from the launching intent: a home view with a
 * horizontal hot row and a paged list, a search view whose list is filtered by the search box
 * text, and a collected-music view that loads everything in one page and offers play-all. onCreate
 * builds the views, binds MusicService and sends requests through c_2, whose replies are parsed
 * into MusicModel items for the adapters. Once bound, the service object is shared by the click
 * handlers, which read and write its list b and index c directly, call its methods, and then
 * redraw the bottom player bar through refreshMusicMenu. A listener registered on the service
 * keeps the progress bar and track info current until onDestroy removes it. Item menus and the
 * play-list dialog change tracks locally and send the affected ids to the server.
 */
package com.dornezo.yunyutong.user.ui.music;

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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import c.k.a.b.d.a.f_2;
import c.k.a.b.d.d.e_2;
import c.k.a.b.d.d.g;
import c.n.a.a.c.c_2;
import c.n.a.a.c.i;
import c.n.a.a.c.j;
import c.n.a.a.c.k;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.service.MusicService;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.CustomDialog;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.widget.NoScrollRecyclerView;
import com.dornezo.yunyutong.user.widget.TitleBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most handlers below use musicService without a null check, so they expect the binding started in
 * onCreate to have connected before the user taps a control.
 */
public class MusicActivity extends BaseActivity {

    /**
     * These three values decide which views initView shows, which list URL requestMusicList calls,
     * and whether the hot row is fetched; they pass between instances in the INTENT_MUSIC_STYLE
     * extra.
     */
    public static final int STYLE_NORMAL = 0;// 热门音乐样式
    public static final int STYLE_SEARCH = 1; // 搜索音乐列表样式
    public static final int STYLE_COLLECT = 2; // 收藏音乐样式

    public static String INTENT_MUSIC_STYLE = "intent_music_style";

    /**
     * Every child MusicActivity opened from here uses this code, so onActivityResult can tell when
     * one of them returns and redraw the player bar.
     */
    public static int REQUEST_CODE_MUSIC = 3601;

    public TitleBar titleBar;//头部
    public ImageView ivMusicEmpty;//空视图
    public TextView tvMusicList;//音乐列表
    public TextView tvMore;//更多
    public TextView tvPlayAll;//列表播放全部
    public EditText etSearch;//搜索框
    public TextView tvSearch;//搜索按钮
    public ProgressBar pgMusic;//播放进度
    public TextView tvMusicName;//播放音乐标题
    public SimpleDraweeView ivMusicCover;//播放音乐封面
    public TextView tvMusicCategory;//播放音乐类别
    public ImageView ivMusicList;//列表
    public ImageView ivNextMusic;//下一首按钮
    public ImageView ivPlayOrPause;//暂停播放按钮
    public ImageView ivLastMusic;//上一首按钮
    public ConstraintLayout layoutMusicMenu;
    /**
     * Receives the refresh and load-more listeners set at the end of initView; requestMusicList
     * calls its methods after each page reply.
     */
    public f_2 refreshLayout;
    public TextView tvHotMusic;//热门音乐
    public RecyclerView rvHotMusic;//热门音乐
    public NoScrollRecyclerView rvMusic;//音乐列表
    /**
     * Holds the main list: reset on refresh, appended on load-more, and read by position from
     * play-all and the per-item menus.
     */
    public MusicAdapter musicAdapter;

    /**
     * Kept as a field, unlike the per-item dialog, and replaced by a new dialog each time
     * showPlayList runs.
     */
    public CustomDialog musicListDialog;

    public HotMusicAdapter hotMusicAdapter;

    /**
     * Overwritten from the intent in onCreate before initView reads it.
     */
    public int mStyle = STYLE_NORMAL;

    /**
     * Null until onServiceConnected runs and set back to null in onDestroy.
     */
    public MusicService musicService;

    /**
     * Shared between the asynchronous check in showMusicMore and the collect button, which picks
     * unmark or mark from it. It is reset to false each time the menu opens, so a tap made before
     * the check replies takes the mark path.
     */
    public boolean isMark = false;

    /**
     * Puts the style in an intent extra and hands it to the launch overload that takes a class and
     * request code; every call from this class passes REQUEST_CODE_MUSIC.
     */
    public static void launch(Activity activity, int style, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_MUSIC_STYLE, style);
        launch(activity, intent, MusicActivity.class, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the home and search styles send this size; the collect style swaps in its own value
        // inside requestMusicList without touching this field.
        pageSize = 20;
        mStyle = getIntent().getIntExtra(INTENT_MUSIC_STYLE, STYLE_NORMAL);

        // Views are created before binding because the connection callback and the progress
        // listener write to them.
        initView();

        // BIND_AUTO_CREATE creates the service if needed; the service object arrives later through
        // serviceConnection.
        bindService(new Intent(getApplicationContext(), MusicService.class), serviceConnection, BIND_AUTO_CREATE);

        // Only the home style shows the hot row, so only it fetches that row, while every style
        // loads page 1 of the main list with a loading dialog.
        if (mStyle == STYLE_NORMAL) {
            requestHotMusic();
        }
        requestMusicList(true, false);
    }

    @Override
    public void onDestroy() {
        if (musicService != null) {
            // The listener is removed before unbinding so the service stops calling into this
            // activity; unbindService matches the bindService call in onCreate.
            musicService.d.remove(playStateChangeListener);
        }
        unbindService(serviceConnection);

        musicService = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        titleBar.requestFocus();//校正返回搜索事件
        // Children are started with REQUEST_CODE_MUSIC and set RESULT_OK in their onBackPressed
        // only when the service flag e is true, so the bar here is redrawn from c() only in that
        // case.
        if (requestCode == REQUEST_CODE_MUSIC && resultCode == RESULT_OK) {
            //更新菜单状态
            refreshMusicMenu(musicService.c());
        }
    }

    @Override
    public void onBackPressed() {
        // This result is what a parent MusicActivity checks in onActivityResult before redrawing
        // its bar.
        if (musicService.e) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    private void initView() {
        setContentView(R.layout.activity_music);

        titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Opens the collect style; that style hides this button, so collect screens do not stack
        // on each other.
        titleBar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch(MusicActivity.this, STYLE_COLLECT, REQUEST_CODE_MUSIC);
            }
        });

        ivMusicEmpty = findViewById(R.id.ivMusicEmpty);
        tvMusicList = findViewById(R.id.tvMusicList);
        tvMore = findViewById(R.id.tvMore);
        tvPlayAll = findViewById(R.id.tvPlayAll);
        etSearch = findViewById(R.id.etSearch);
        tvSearch = findViewById(R.id.tvSearch);
        pgMusic = findViewById(R.id.pgMusic);
        // Starting maximum only; onProgressChanged replaces it with d() on each update.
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

        //不同样式
        if (mStyle == STYLE_NORMAL) {
            // Home style: hot row, list header and more link shown, play-all hidden.
            titleBar.setTitleText(getString(R.string.prenatal_music));
            tvHotMusic.setVisibility(View.VISIBLE);
            rvHotMusic.setVisibility(View.VISIBLE);
            tvMusicList.setVisibility(View.VISIBLE);
            tvMore.setVisibility(View.VISIBLE);
            tvPlayAll.setVisibility(View.GONE);
        } else if (mStyle == STYLE_SEARCH) {
            // Search style hides all headers here, but the finally block in requestMusicList shows
            // play-all again whenever the list has items.
            titleBar.setTitleText(getString(R.string.music_list));
            tvHotMusic.setVisibility(View.GONE);
            rvHotMusic.setVisibility(View.GONE);
            tvMusicList.setVisibility(View.GONE);
            tvMore.setVisibility(View.GONE);
            tvPlayAll.setVisibility(View.GONE);
        } else if (mStyle == STYLE_COLLECT) {
            // Collect style shows play-all and hides the title bar's right button.
            titleBar.setTitleText(getString(R.string.collect));
            tvHotMusic.setVisibility(View.GONE);
            rvHotMusic.setVisibility(View.GONE);
            tvMusicList.setVisibility(View.GONE);
            tvMore.setVisibility(View.GONE);
            tvPlayAll.setVisibility(View.VISIBLE);
            titleBar.setRightVisibility(View.GONE);
        }

        // Bold is drawn through the paint, so the typeface set in the layout stays unchanged.
        tvMusicList.getPaint().setFakeBoldText(true);
        tvHotMusic.getPaint().setFakeBoldText(true);
        tvPlayAll.getPaint().setFakeBoldText(true);
        tvPlayAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击立即播放所有
                List<MusicModel> list = musicAdapter.getItems();
                // All ids go to the server in one request before any local change is made.
                addToMusicList(list);
                // Items are passed to a(item, false) from last to first; only on reaching index 0
                // does the loop set c to 0, call g() and redraw the bar with the first item. With
                // three items, a() receives indices 2, 1 and 0 in that order and g() runs once.
                for (int i = list.size() - 1; i >= 0; i--) {
                    musicService.a(list.get(i), false);
                    if (i == 0) {
                        musicService.c = 0;
                        musicService.g();
                        refreshMusicMenu(list.get(i));
                    }
                }
            }
        });

        etSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acting only on ACTION_UP opens one page per tap; the literal 1 equals
                // STYLE_SEARCH, and returning false leaves the touch for the EditText to handle.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    //直接点击搜索框，跳转到搜索列表页
                    if (mStyle == STYLE_NORMAL) {
                        launch(MusicActivity.this, 1, REQUEST_CODE_MUSIC);
                    }
                }
                return false;
            }
        });
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles the keyboard's search key in every style, including home, where the page
                // reloads filtered by the typed text without opening a new screen.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    //键盘搜索事件
                    requestMusicList(true, false);
                    return true;
                }
                return false;
            }
        });
        tvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击搜索请求搜索
                if (mStyle == STYLE_NORMAL) {//跳转
                    // In the home style the button only navigates; the search itself runs on the
                    // opened page.
                    launch(MusicActivity.this, STYLE_SEARCH, REQUEST_CODE_MUSIC);
                } else {//请求
                    requestMusicList(true, false);
                }
            }
        });
        // Opens the search style with an empty box, so its first load is unfiltered.
        tvMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击更多
                launch(MusicActivity.this, STYLE_SEARCH, REQUEST_CODE_MUSIC);
            }
        });
        // refreshMusicMenu makes this button non-clickable unless b has more than one item.
        ivMusicList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击播放列表
                showPlayList();
            }
        });
        ivNextMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击播放下一首
                musicService.e();
                refreshMusicMenu(musicService.c());
            }
        });
        ivLastMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击播放上一首，越过开头时回到最后一首
                musicService.c--;
                // With four entries in b and c at 0, c becomes -1 and wraps to 3; g() then runs
                // for the new index.
                if (musicService.c < 0) {
                    musicService.c = musicService.b.size() - 1;
                }
                musicService.g();
                refreshMusicMenu(musicService.c());
            }
        });
        ivPlayOrPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击播放/暂停
                if (musicService.e) {
                    musicService.f();
                    ivPlayOrPause.setImageResource(R.drawable.svg_music_play);
                } else {
                    if (musicService.f) {//播放已暂停，则继续播放
                        musicService.i();
                    } else {//否则，开始播放
                        musicService.g();
                    }
                    ivPlayOrPause.setImageResource(R.drawable.svg_music_pause);
                }
            }
        });

        // Items are fetched by requestMusicList; more-menu and play taps arrive through the
        // listener set below.
        musicAdapter = new MusicAdapter(this);
        rvMusic.setAdapter(musicAdapter);
        rvMusic.setLayoutManager(new LinearLayoutManager(RecyclerView.VERTICAL, false));
        // Every row gets a top offset from c.n.a.a.h.f_2.g for 10; only the last adapter position
        // also gets a bottom offset, so the list ends with the same spacing it starts with.
        rvMusic.addItemDecoration(new RecyclerView.n() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.a0 state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.top = c.n.a.a.h.f_2.g(
                        MusicActivity.this, 10);
                if (parent.getChildAdapterPosition(view) == musicAdapter.getItemCount() - 1) {
                    outRect.bottom = c.n.a.a.h.f_2.g(
                            MusicActivity.this, 10);
                }
            }
        });
        musicAdapter.setOnMoreItemClickListener(new MusicAdapter.OnMoreItemClickListener() {
            @Override
            public void onMore(int position) {
                showMusicMore(position);
            }

            // A single row plays by itself: only its id is sent to the server, it goes to a(model,
            // false), and c is set to 0 before g(), so the redrawn bar shows previous as disabled.
            @Override
            public void onPlay(int position) {
                MusicModel musicModel = musicAdapter.getItem(position);
                List<MusicModel> list = new ArrayList<>();
                list.add(musicModel);
                addToMusicList(list);
                musicService.a(musicModel, false);
                musicService.c = 0;
                musicService.g();
                refreshMusicMenu(musicModel);
            }
        });

        hotMusicAdapter = new HotMusicAdapter(this);
        // Same single-track flow as a row tap in the main list, using the hot row's item.
        hotMusicAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int pos) {
                MusicModel musicModel = hotMusicAdapter.getItem(pos);
                List<MusicModel> list = new ArrayList<>();
                list.add(musicModel);
                addToMusicList(list);
                musicService.a(musicModel, false);
                musicService.c = 0;
                musicService.g();
                refreshMusicMenu(musicModel);
            }
        });
        // The hot row scrolls horizontally; its spacing comes from the decoration below.
        rvHotMusic.setAdapter(hotMusicAdapter);
        c.b.a.a.a_2.s(
                RecyclerView.HORIZONTAL, false, rvHotMusic);
        // For three items: position 0 gets left 16, positions 1 and 2 get left 24, and position 2
        // also gets right 16, each passed through the same helper as the main list.
        rvHotMusic.addItemDecoration(new RecyclerView.n() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.a0 state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position = parent.getChildAdapterPosition(view);
                outRect.top = c.n.a.a.h.f_2.g(MusicActivity.this, 10);
                if (position == 0) {
                    outRect.left = c.n.a.a.h.f_2.g(
                            MusicActivity.this, 16);
                } else {
                    outRect.left = c.n.a.a.h.f_2.g(
                            MusicActivity.this, 24);
                }
                if (position == hotMusicAdapter.getItemCount() - 1) {
                    outRect.right = c.n.a.a.h.f_2.g(
                            MusicActivity.this, 16);
                }
            }
        });

        //刷新
        refreshLayout.f(new g() {
            // Pull refresh reloads page 1 without a loading dialog; the home style also reloads
            // the hot row.
            @Override
            public void onRefresh(f_2 refreshLayout) {
                if (mStyle == STYLE_NORMAL) {
                    requestHotMusic();
                }
                requestMusicList(false, false);
            }
        });
        //加载
        refreshLayout.o(new e_2() {
            // isMore true keeps curPage, so the request asks for the page after the last one
            // received.
            @Override
            public void onLoadMore(f_2 refreshLayout) {
                requestMusicList(false, true);
            }
        });
    }

    /**
     * Each element of data becomes a MusicModel with the same six fields used elsewhere, and the
     * hot row is replaced rather than appended. A false success shows the reply's msg, or time_out
     * when msg is empty; parse errors and network failure show time_out.
     */
    private void requestHotMusic() {
        c_2.d("https://music.example/app-web/wechat/pregnanttools/music/queryDaJiaTing.do", new c.n.a.a.c.f_2() {
            @Override
            public void onSuccess(String content) {
                try {
                    i j = new i(content);
                    if (j.optBoolean("success")) {
                        JSONArray dataArray = j.optJSONArray("data");
                        if (null != dataArray) {
                            List<MusicModel> list = new ArrayList<>();
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject object = dataArray.optJSONObject(i);
                                MusicModel musicModel = new MusicModel();
                                // Missing keys become 0 or an empty string through the org.json
                                // opt methods.
                                musicModel.setId(object.optInt("id"));
                                musicModel.setTitle(object.optString("title"));
                                musicModel.setImageUrl(object.optString("image_url"));
                                musicModel.setCategory(object.optString("category_name"));
                                musicModel.setBrowseCount(object.optInt("browse_count"));
                                musicModel.setUrl(object.optString("url"));
                                list.add(musicModel);
                            }
                            hotMusicAdapter.reset(list);
                        }
                    } else {
                        if (!TextUtils.isEmpty(j.optString("msg"))) {//自定义异常弹窗提示
                            DialogUtils.showToast(MusicActivity.this, j.optString("msg"), 0);
                        } else {
                            DialogUtils.showToast(MusicActivity.this, R.string.time_out, 0);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(MusicActivity.this, R.string.time_out, 0);
                }
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
                DialogUtils.showToast(MusicActivity.this, R.string.time_out, 0);
            }
        }, new j().toString(), true);
    }

    /**
     * needDialog shows a loading dialog while the request runs; isMore selects appending the next
     * page instead of replacing the list from page 1.
     */
    private void requestMusicList(boolean needDialog, boolean isMore) {
        if (needDialog) {
            DialogUtils.showLoadingDialog(MusicActivity.this, R.string.waiting);
        }
        if (!isMore) {//刷新请求，curPage重置
            curPage = 1;
        }

        String url;
        // Local copy, so the collect style's Integer.MAX_VALUE never changes the pageSize field.
        int pageSize = this.pageSize;
        if (mStyle == STYLE_COLLECT) {//我的收藏音乐：无分页
            url = "https://music.example/app-web/wechat/pregnanttools/music/queryMarkPage.do";
            pageSize = Integer.MAX_VALUE;
        } else {
            url = "https://music.example/app-web/wechat/pregnanttools/music/queryPage.do";
        }
        // The body is built when this call runs, so it carries the curPage value from that moment
        // and always includes the search box text as title, in every style.
        c_2.d(url, new c.n.a.a.c.f_2() {
            @Override
            public void onSuccess(String content) {
                try {
                    i j = new i(content);
                    // The list reply nests records and a page count under data, unlike the hot and
                    // current-list replies, which carry an array directly.
                    if (j.optBoolean("success")) {
                        JSONObject dataObject = j.optJSONObject("data");
                        if (null != dataObject) {
                            JSONArray recordsArray = dataObject.optJSONArray("records");
                            if (null != recordsArray) {
                                List<MusicModel> list = new ArrayList<>();
                                for (int i = 0; i < recordsArray.length(); i++) {
                                    JSONObject object = recordsArray.optJSONObject(i);
                                    MusicModel musicModel = new MusicModel();
                                    musicModel.setId(object.optInt("id"));
                                    musicModel.setTitle(object.optString("title"));
                                    musicModel.setImageUrl(object.optString("image_url"));
                                    musicModel.setCategory(object.optString("category_name"));
                                    musicModel.setBrowseCount(object.optInt("browse_count"));
                                    musicModel.setUrl(object.optString("url"));
                                    list.add(musicModel);
                                }
                                if (isMore) {//增加数据
                                    musicAdapter.addAll(list);
                                } else {//刷新列表
                                    musicAdapter.reset(list);
                                }
                            }
                            //停止加载更多
                            if (curPage >= dataObject.optInt("pages")) {
                                // curPage is the page just received. With pages = 3, replies for
                                // pages 1 and 2 call a(false) and the reply for page 3 calls
                                // a(true); each success then raises curPage by one. When data is
                                // absent, curPage is not raised.
                                refreshLayout.a(true);
                            } else {
                                refreshLayout.a(false);
                            }
                            curPage++;
                        }
                        // These run for any reply whose success flag is true, even when data was
                        // absent.
                        refreshLayout.b();
                        refreshLayout.d();
                    } else {
                        if (!TextUtils.isEmpty(j.optString("msg"))) {//自定义异常弹窗提示
                            DialogUtils.showToast(MusicActivity.this, j.optString("msg"), 0);
                        } else {
                            DialogUtils.showToast(MusicActivity.this, R.string.time_out, 0);
                        }
                        // False success and parse errors call c(false) and e(false) instead, as
                        // onFailure does.
                        refreshLayout.c(false);
                        refreshLayout.e(false);
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(MusicActivity.this, R.string.time_out, 0);
                    refreshLayout.c(false);
                    refreshLayout.e(false);
                } finally {
                    // Runs after success, false success and parse errors, but not after onFailure.
                    // In the search and collect styles it swaps between the list and the empty
                    // image by item count; with zero items both play-all and the list are hidden.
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
            public void onFailure(Throwable t, String strMsg) {
                // A network failure leaves the list and empty image as they were.
                DialogUtils.showToast(MusicActivity.this, R.string.time_out, 0);
                DialogUtils.cancelLoadingDialog();
                refreshLayout.c(false);
                refreshLayout.e(false);
            }
        }, new j(
                new k("page", curPage),
                new k("pageSize", pageSize),
                new k("title", etSearch.getText().toString())
        ).toString(), true);
    }

    //显示每个音乐item的更多菜单
    private void showMusicMore(int position) {
        // Builds a bottom sheet for one row. Labels start from the layout's defaults and change
        // only when b(model) reports the track or the asynchronous check reports a mark.
        MusicModel musicModel = musicAdapter.getItem(position);
        // Reset before the check so a previous row's state does not carry over.
        isMark = false;
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_music_more, null, false);
        TextView tvCollect = view.findViewById(R.id.tvCollect);
        TextView tvAddToList = view.findViewById(R.id.tvAddToList);
        SimpleDraweeView ivMusicCover = view.findViewById(R.id.ivMusicCover);
        TextView tvMusicName = view.findViewById(R.id.tvMusicName);
        TextView tvMusicCategory = view.findViewById(R.id.tvMusicCategory);

        //播放列表状态更新
        if (musicService.b(musicModel)) {
            // Text and icon switch to the remove form; the click handler below rechecks b(model)
            // rather than reading these labels.
            tvAddToList.setText(getString(R.string.remove_from_list));
            tvAddToList.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_remove_from_list, 0, 0, 0);
        }

        //收藏状态更新
        DialogUtils.showLoadingDialog(MusicActivity.this, R.string.waiting);
        // Uses c_2.c with only the music id; a non-null data object counts as marked, and any
        // other reply leaves isMark false and the labels unchanged.
        c_2.c("https://music.example/app-web/wechat/pregnanttools/music/queryMusicIsMark.do", new c.n.a.a.c.f_2() {
            @Override
            public void onSuccess(String content) {
                try {
                    i j = new i(content);
                    if (j.optBoolean("success")) {
                        JSONObject dataObject = j.optJSONObject("data");
                        if (null != dataObject) {//检查成功且已收藏
                            isMark = true;
                            tvCollect.setText(getString(R.string.cancel_collect));
                            tvCollect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_collected, 0, 0, 0);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Sits outside the try, so the dialog is cancelled after parse errors as well.
                DialogUtils.cancelLoadingDialog();
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
                DialogUtils.cancelLoadingDialog();
            }
        }, new j(
                new k("music_id", musicModel.getId())
        ).toString());

        ivMusicCover.setImageURI(musicModel.getImageUrl());
        tvMusicName.setText(musicModel.getTitle());
        tvMusicCategory.setText(musicModel.getCategory());

        // Created before the click handlers so that each of them can close it.
        CustomDialog musicMoreDialog = new CustomDialog(this, view);
        tvAddToList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes only the first entry in b whose id matches, through h(index), then sends
                // the removal to the server. The bar is redrawn from c() when b still has items
                // and hidden when it is empty.
                if (musicService.b(musicModel)) {//已存在播放列表，移除
                    for (int index = 0; index < musicService.b.size(); index++) {
                        if (musicService.b.get(index).getId() == musicModel.getId()) {
                            musicService.h(index);
                            break;
                        }
                    }
                    List<MusicModel> list = new ArrayList<>();
                    list.add(musicModel);
                    deleteMusic(list);
                    if (musicService.b.size() > 0) {
                        refreshMusicMenu(musicService.c());
                    } else {
                        layoutMusicMenu.setVisibility(View.GONE);
                    }
                    // The icon is chosen from flag e after the removal.
                    if (musicService.e) {
                        ivPlayOrPause.setImageResource(R.drawable.svg_music_pause);
                    } else {
                        ivPlayOrPause.setImageResource(R.drawable.svg_music_play);
                    }

                    DialogUtils.showToast(MusicActivity.this, R.string.remove_success, 0);
                } else {//否则添加至播放列表
                    // Play paths pass false to a(); this path passes true. The bar is redrawn only
                    // when flag e or f is set; otherwise it is left untouched.
                    musicService.a(musicModel, true);
                    List<MusicModel> list = new ArrayList<>();
                    list.add(musicModel);
                    addToMusicList(list);
                    if (musicService.e || musicService.f) {
                        refreshMusicMenu(musicService.c());
                    }
                    DialogUtils.showToast(MusicActivity.this, R.string.add_success, 0);
                }
                // Closes after either branch, right after the local change; the server requests
                // complete on their own.
                musicMoreDialog.cancel();
            }
        });
        tvCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showLoadingDialog(MusicActivity.this, R.string.waiting);
                // A one-element id array, the same body format addToMusicList and collectMusic
                // send.
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(musicModel.getId());

                // The unmark request carries the same array; the dialog closes only on success, so
                // after a failure it stays open for another try.
                if (isMark) {//取消收藏
                    c_2.d("https://music.example/app-web/wechat/pregnanttools/music/unMarkMusic.do", new c.n.a.a.c.f_2() {
                        @Override
                        public void onSuccess(String content) {
                            try {
                                i j = new i(content);
                                if (j.optBoolean("success")) {
                                    DialogUtils.showToast(MusicActivity.this, R.string.cancel_collect_success, 0);
                                    // Removes the row at the position the menu was opened for and
                                    // shows the empty image when that was the last row.
                                    if (mStyle == STYLE_COLLECT) {//收藏音乐列表页移除
                                        musicAdapter.remove(position);
                                        if (musicAdapter.getItemCount() == 0) {
                                            tvPlayAll.setVisibility(View.GONE);
                                            rvMusic.setVisibility(View.GONE);
                                            ivMusicEmpty.setVisibility(View.VISIBLE);
                                        }
                                    }
                                    musicMoreDialog.cancel();
                                } else {
                                    DialogUtils.showToast(MusicActivity.this, R.string.time_out, 0);
                                }
                            } catch (JSONException e) {
                                DialogUtils.showToast(MusicActivity.this, R.string.time_out, 0);
                            } finally {
                                DialogUtils.cancelLoadingDialog();
                            }
                        }

                        @Override
                        public void onFailure(Throwable t, String strMsg) {
                            DialogUtils.showToast(MusicActivity.this, R.string.time_out, 0);
                            DialogUtils.cancelLoadingDialog();
                        }
                    }, new j(jsonArray, true).toString(), true);
                } else {//收藏
                    // A successful mark closes the dialog; no list changes here because the
                    // collect page is reloaded only by collectMusic.
                    c_2.d("https://music.example/app-web/wechat/pregnanttools/music/markMusic.do", new c.n.a.a.c.f_2() {
                        @Override
                        public void onSuccess(String content) {
                            try {
                                i j = new i(content);
                                if (j.optBoolean("success")) {
                                    DialogUtils.showToast(MusicActivity.this, R.string.collect_success, 0);
                                    musicMoreDialog.cancel();
                                } else {
                                    DialogUtils.showToast(MusicActivity.this, R.string.time_out, 0);
                                }
                            } catch (JSONException e) {
                                DialogUtils.showToast(MusicActivity.this, R.string.time_out, 0);
                            } finally {
                                DialogUtils.cancelLoadingDialog();
                            }
                        }

                        @Override
                        public void onFailure(Throwable t, String strMsg) {
                            DialogUtils.showToast(MusicActivity.this, R.string.time_out, 0);
                            DialogUtils.cancelLoadingDialog();
                        }
                    }, new j(jsonArray, true).toString(), true);
                }
            }
        });
        view.findViewById(R.id.tvClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                musicMoreDialog.cancel();
            }
        });
        // Bottom gravity and a width equal to the screen's widthPixels are applied after show().
        musicMoreDialog.show();
        musicMoreDialog.getWindow().setGravity(Gravity.BOTTOM);
        view.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels;
    }

    //显示播放列表
    private void showPlayList() {
        // A new dialog and adapter are built on every open, filled from b and told the current
        // index c.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_music_list, null, false);
        musicListDialog = new CustomDialog(this, view);
        RecyclerView rvMusicList = view.findViewById(R.id.rvMusicList);
        TextView tvCurPlayCount = view.findViewById(R.id.tvCurPlayCount);
        tvCurPlayCount.getPaint().setFakeBoldText(true);
        // The heading shows the size of b, and it is reset after each delete or clear.
        tvCurPlayCount.setText(getString(R.string.cur_play, musicService.b.size()));

        MusicPlayAdapter musicPlayAdapter = new MusicPlayAdapter(this);
        musicPlayAdapter.setCurIndex(musicService.c);
        musicPlayAdapter.reset(musicService.b);
        musicPlayAdapter.setOnMoreItemClickListener(new MusicPlayAdapter.OnMoreItemClickListener() {
            @Override
            public void onDelete(int position) {
                // h(position) returns the removed model, which is sent to deleteMusic. The
                // dialog's row is removed only after the service call, and its highlight is then
                // read back from c so the dialog follows the service's index.
                MusicModel musicModel = musicService.h(position);
                List<MusicModel> list = new ArrayList<>();
                list.add(musicModel);
                deleteMusic(list);
                if (musicService.b.size() > 0) {
                    refreshMusicMenu(musicService.c());
                } else {
                    layoutMusicMenu.setVisibility(View.GONE);
                }
                if (musicService.e) {
                    ivPlayOrPause.setImageResource(R.drawable.svg_music_pause);
                } else {
                    ivPlayOrPause.setImageResource(R.drawable.svg_music_play);
                }

                //移除列表
                musicPlayAdapter.remove(position);
                musicPlayAdapter.setCurIndex(musicService.c);
                tvCurPlayCount.setText(getString(R.string.cur_play, musicService.b.size()));
            }

            @Override
            public void onPlay(int position) {
                // Sets the highlight and c to the tapped row before g(), then redraws the bar from
                // c().
                musicPlayAdapter.setCurIndex(position);
                musicService.c = position;
                musicService.g();
                refreshMusicMenu(musicService.c());
            }
        });
        rvMusicList.setAdapter(musicPlayAdapter);
        rvMusicList.setLayoutManager(new LinearLayoutManager(RecyclerView.VERTICAL, false));

        view.findViewById(R.id.tvClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                musicListDialog.cancel();
            }
        });
        view.findViewById(R.id.ivDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//清空播放列表
                // Asks for confirmation first; cancelling only closes the prompt.
                DialogUtils.showBaseDialog(MusicActivity.this,
                        getString(R.string.tips),
                        getString(R.string.sure_to_delete),
                        getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // j() runs first. deleteMusic builds its id array before it
                                // returns, so it must come before b.clear(); in the reverse order
                                // it would send an empty array.
                                musicService.j();
                                deleteMusic(musicService.b);
                                musicService.b.clear();
                                layoutMusicMenu.setVisibility(View.GONE);
                                musicPlayAdapter.clear();
                                // The dialog's highlight goes back to 0 because the list is now
                                // empty.
                                musicPlayAdapter.setCurIndex(0);
                                tvCurPlayCount.setText(getString(R.string.cur_play, musicService.b.size()));
                                dialog.cancel();
                            }
                        }, getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
            }
        });
        // Marks every id currently in b in one request.
        view.findViewById(R.id.tvCollectAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //收藏整个播放列表
                collectMusic(musicService.b);
            }
        });
        musicListDialog.show();
        musicListDialog.getWindow().setGravity(Gravity.BOTTOM);
        view.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels;
    }

    //播放状态更新回调
    public MusicService.g playStateChangeListener = new MusicService.g() {
        // Registered in onServiceConnected and removed in onDestroy. onNext redraws the bar with
        // the model it is given.
        @Override
        public void onNext(MusicModel musicModel) {
            refreshMusicMenu(musicModel);
        }

        @Override
        public void onProgressChanged(int progress) {
            // Updates are ignored unless flag e or f is set; the maximum is reread from d() on
            // each call before progress is applied.
            if (musicService.e) {
                pgMusic.setMax(musicService.d());
                pgMusic.setProgress(progress);
            }
            if (musicService.f) {
                pgMusic.setMax(musicService.d());
                pgMusic.setProgress(progress);
            }
        }
    };

    //更新播放菜单状态
    private void refreshMusicMenu(MusicModel musicModel) {
        // Shows the bar and sets progress to 0 until the listener reports again. Previous is
        // disabled at c == 0, next at c == b.size() - 1, and the list button when b has one item
        // or none. With three items and c at 2, previous and list are enabled and next is
        // disabled; with one item all three are disabled.
        layoutMusicMenu.setVisibility(View.VISIBLE);
        pgMusic.setProgress(0);
        tvMusicName.setText(musicModel.getTitle());
        ivMusicCover.setImageURI(musicModel.getImageUrl());
        tvMusicCategory.setText(musicModel.getCategory());
        if (musicService.b.size() > 1) {
            ivMusicList.setImageResource(R.drawable.svg_music_list_n);
            ivMusicList.setClickable(true);
        } else {
            ivMusicList.setImageResource(R.drawable.svg_music_list_un);
            ivMusicList.setClickable(false);
        }
        if (musicService.c == 0) {
            ivLastMusic.setImageResource(R.drawable.svg_last_music_un);
            ivLastMusic.setClickable(false);
        } else {
            ivLastMusic.setImageResource(R.drawable.svg_last_music_n);
            ivLastMusic.setClickable(true);
        }
        if (musicService.c == musicService.b.size() - 1) {
            ivNextMusic.setImageResource(R.drawable.svg_next_music_un);
            ivNextMusic.setClickable(false);
        } else {
            ivNextMusic.setImageResource(R.drawable.svg_next_music_n);
            ivNextMusic.setClickable(true);
        }
        // The icon follows flag e alone.
        if (musicService.e) {
            ivPlayOrPause.setImageResource(R.drawable.svg_music_pause);
        } else {
            ivPlayOrPause.setImageResource(R.drawable.svg_music_play);
        }
    }

    //服务连接后，初始化音乐播放列表
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // getService on the binder gives the instance every handler here uses.
            MusicService.f_2 binder = (MusicService.f_2) service;
            musicService = binder.getService();
            // Added to the collection d; onDestroy removes the same object.
            musicService.d.add(playStateChangeListener);

            // An empty b is filled from the server; the bar is not redrawn when that reply
            // arrives.
            if(musicService.b.size() == 0){
                requestCurrentBroadcast();
            }

            //初始化页面
            if (musicService.e) {
                refreshMusicMenu(musicService.c());
            }
            if (musicService.f) {
                refreshMusicMenu(musicService.c());
                ivPlayOrPause.setImageResource(R.drawable.svg_music_play);
            }
        }

        // Nothing is reset here, so musicService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Replaces the contents of b with page 1 of the server list. Parse errors and failures are
     * ignored, and b is cleared only after a successful reply with data present, so a bad reply
     * leaves b unchanged.
     */
    private void requestCurrentBroadcast() {
        c_2.d("https://music.example/app-web/wechat/pregnanttools/music/queryCurrentBroadcast.do",
                new c.n.a.a.c.f_2() {
                    @Override
                    public void onSuccess(String content) {
                        try {
                            i j = new i(content);
                            if (j.optBoolean("success")) {
                                JSONArray dataArray = j.optJSONArray("data");
                                if (null != dataArray) {
                                    List<MusicModel> list = new ArrayList<>();
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        JSONObject object = dataArray.optJSONObject(i);
                                        MusicModel musicModel = new MusicModel();
                                        musicModel.setId(object.optInt("id"));
                                        musicModel.setTitle(object.optString("title"));
                                        musicModel.setImageUrl(object.optString("image_url"));
                                        musicModel.setCategory(object.optString("category_name"));
                                        musicModel.setBrowseCount(object.optInt("browse_count"));
                                        musicModel.setUrl(object.optString("url"));
                                        list.add(musicModel);
                                    }
                                    musicService.b.clear();
                                    musicService.b.addAll(list);
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }

                    @Override
                    public void onFailure(Throwable t, String strMsg) {
                    }
                },
                new j(
                        new k("page", 1),
                        new k("pageSize", 100)//先请求前100条数据
                ).toString(), true);
    }

    /**
     * Sends the ids in list order as one array. The reply is parsed and then ignored, so no local
     * state depends on it; the last argument is false here and true in most other calls.
     */
    private void addToMusicList(List<MusicModel> list) {
        JSONArray jsonArray = new JSONArray();
        for (MusicModel model : list) {
            jsonArray.put(model.getId());
        }
        c_2.d("https://music.example/app-web/wechat/pregnanttools/music/addToPlayList.do", new c.n.a.a.c.f_2() {
            @Override
            public void onSuccess(String content) {
                try {
                    new i(content).optBoolean("success");
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
            }
        }, new j(jsonArray, true).toString(), false);
    }

    /**
     * Sends every id in one array. A successful reply shows a toast and, in the collect style,
     * reloads page 1 with a loading dialog so the new items appear. An empty list still sends a
     * request with an empty array.
     */
    private void collectMusic(List<MusicModel> list) {
        JSONArray jsonArray = new JSONArray();
        for (MusicModel musicModel : list) {
            jsonArray.put(musicModel.getId());
        }
        c_2.d(
                "https://music.example/app-web/wechat/pregnanttools/music/markMusic.do", new c.n.a.a.c.f_2() {
                    @Override
                    public void onSuccess(String content) {
                        try {
                            i j = new i(content);
                            if (j.optBoolean("success")) {
                                DialogUtils.showToast(MusicActivity.this, R.string.collect_success, 0);
                                if (mStyle == STYLE_COLLECT) {
                                    requestMusicList(true, false);//刷新列表
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }

                    @Override
                    public void onFailure(Throwable t, String strMsg) {
                    }
                }, new j(jsonArray, true).toString(), true);
    }

    /**
     * Mirrors addToMusicList with a different URL: ids in list order, reply ignored. The id array
     * is complete before the request starts, which is what lets the clear-all handler empty b
     * right after this call.
     */
    private void deleteMusic(List<MusicModel> list) {
        JSONArray jsonArray = new JSONArray();
        for (MusicModel musicModel : list) {
            jsonArray.put(musicModel.getId());
        }
        c_2.d("https://music.example/app-web/wechat/pregnanttools/music/deletePlayListMusic.do",
                new c.n.a.a.c.f_2() {
                    @Override
                    public void onSuccess(String content) {
                        try {
                            new i(content).optBoolean("success");
                        } catch (JSONException e) {

                        }
                    }

                    @Override
                    public void onFailure(Throwable t, String strMsg) {
                    }
                }, new j(jsonArray, true).toString(), false);
    }
}
