/*
 * Composes and publishes a post to a circle the user chooses, in picture mode or video mode,
 * picked from the launch title. The circle comes from a bottom dialog built on first use: its
 * category list drives requestMoment, and the more-click on a circle fills curMomentId. Picture
 * mode keeps local paths in selectMediaAdapter ahead of a trailing add tile and uploads them only
 * when send is tapped; uploadFile counts the responses in dealCount and listUrl before calling
 * sendDynamic. Video mode reads the file's metadata and starts the cover and video uploads right
 * after the pick, and sendVideo submits only once videoUrl is set. Cancelling the loading dialog
 * sets isCloseSubmit, so callbacks that arrive late do not publish.
 */
package com.dornezo.yunyutong.user.ui.moment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.ImageActivity;
import com.dornezo.yunyutong.user.ui.VideoActivity;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.CustomDialog;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.moment.category.MomentAdapter;
import com.dornezo.yunyutong.user.ui.moment.category.MomentCategoryAdapter;
import com.dornezo.yunyutong.user.ui.moment.dynamic.MomentModel;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import com.dornezo.yunyutong.user.imagepicker.AlbumConfig;
import com.dornezo.yunyutong.user.imagepicker.ImagePickerBuilder;
import com.dornezo.yunyutong.user.imagepicker.ImageItem;
import util.DateUtils;
import util.ThreadHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发表动态
 */
public class SendPostActivity extends BaseActivity {
    /**
     * Intent extra key for the title text; initView compares that text with the send_dynamic
     * string to choose between picture mode and video mode.
     */
    private static String INTENT_TITLE_NAME = "intent_title_name";
    /*操作标题栏*/
    private TitleBar titleBar;
    /**
     * tvSendStatus and tvReUpload belong to the video preview: the first shows uploading, success
     * or failure text, and the second appears only after a failed video upload and restarts it.
     */
    private TextView tvSend, tvDuration, tvSendStatus, tvReUpload;
    private ImageView ivDelete;
    private TextView tvWordLimit;
    /*内容文本框*/
    private EditText etContent;
    /*已选图片的展示视图*/
    private RecyclerView rvImage;
    /**
     * Holds local image paths followed by one trailing add tile (the 0 added in initView), so
     * getItemCount() minus one is the number of chosen images wherever this class uses it.
     */
    private SelectMediaAdapter selectMediaAdapter;
    private ConstraintLayout layoutVideo;
    private SimpleDraweeView ivVideo;
    /*发表到哪个广场*/
    private TextView tvSelectMoment;
    /*对话窗*/
    private View dialogView;
    /**
     * Built on the first tap on tvSelectMoment and reused afterwards, so the category request runs
     * once per activity instance.
     */
    private CustomDialog customDialog;
    /*圈子分类及内容列表适配器*/
    private MomentCategoryAdapter momentCategoryAdapter;
    private MomentAdapter momentAdapter;
    /*是否是发表图片动态*/
    private boolean isImage;
    //定义获取的常量key
    private final int REQUEST_CODE_ADD_IMAGE = 3301;
    /**
     * Request code for the permission prompt raised by the add tile; onRequestPermissionsResult
     * matches it to reopen the picker.
     */
    private final int PERMISSION_CODE_WRITE = 3310;
    /**
     * Message codes posted by uploadFile's video callbacks and consumed by handler to update the
     * preview status.
     */
    private final int MSG_UPLOAD_VIDEO_SUCCESS = 3320;
    private final int MSG_UPLOAD_VIDEO_FAIL = 3321;
    private String title;
    private int curCategoryId;
    /**
     * -1 means no circle is chosen yet, and the send button refuses to submit while it holds that
     * value; only the circle list's more-click sets it.
     */
    private int curMomentId = -1;
    /**
     * Counts image-upload responses in the current send, successful or not; uploadFile compares it
     * with the image count to tell when every upload has answered.
     */
    private int dealCount = 0;
    private boolean isCloseSubmit = false;//点击取消后，网络返回不处理。
    /**
     * Remote URLs of the uploaded images, appended in the order their responses arrive, which need
     * not match the grid order.
     */
    private List<String> listUrl = new ArrayList<>();
    /**
     * videoPath and coverPath are local files; videoUrl and coverUrl are the server results of
     * uploading them, and sendVideo waits for videoUrl to be non-empty.
     */
    private String videoPath, coverPath, videoUrl, coverUrl;
    private long videoDuration;
    /**
     * Kept as the strings MediaMetadataRetriever returns, already swapped for 90-degree rotation;
     * the preview click parses them with Integer.parseInt.
     */
    private String videoWidth, videoHeight;
    /**
     * True while the video file itself, not its cover, is uploading; sendVideo rejects a send
     * during that time.
     */
    private boolean isSendingVideo = false;
    /**
     * Applies video-upload results to the status views: success changes only the text, while
     * failure also recolors it and shows the re-upload button.
     */
    private Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message message) {
            super.dispatchMessage(message);
            switch (message.what) {
                case MSG_UPLOAD_VIDEO_SUCCESS:
                    tvSendStatus.setText(R.string.upload_success);
                    break;
                case MSG_UPLOAD_VIDEO_FAIL:
                    tvSendStatus.setText(R.string.upload_fail);
                    tvSendStatus.setTextColor(getResources().getColor(R.color.color_exception));
                    tvReUpload.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };


    /**
     * @param activity Activity实例
     * @param title   动态用 发表动态，视频用 发表视频
     */
    public static void launch(Activity activity, String title, int requestCode) {
        // The title also acts as the mode switch that initView reads back; the caller learns of a
        // successful post through RESULT_OK on requestCode.
        Intent intent = new Intent();
        intent.putExtra(INTENT_TITLE_NAME, title);
        launch(activity, intent, SendPostActivity.class, requestCode);
    }

    /**
     * 动态进去到相册列表，视频直接到视频文件
     *
     * @param isImg true 图片动态，false 视频
     */
    private void goAlbum(boolean isImg) {
        // In picture mode the limit is 10 minus the adapter size, e.g. 1 item (only the add tile)
        // allows 9 picks and 5 items (4 images plus the tile) allows 5; video mode allows one
        // file. Results return to onActivityResult under REQUEST_CODE_ADD_IMAGE.
        ImagePickerBuilder.getInstance().setTitle(isImg ? "" : "")
                .setShowCamera(true, !isImg)
                .setShowImage(isImg)
                .setShowVideo(!isImg)
                .filterGif()
                .setMaxCount(isImg ? 10 - selectMediaAdapter.getItemCount() : 1)
                .enableMultiSelect()
                .setAlbumConfig(new AlbumConfig())
                .start(this, REQUEST_CODE_ADD_IMAGE);
    }

    /**
     * 初始化动态圈子广场弹窗
     *
     * @param view 弹窗视图
     */
    private void initMomentView(View view) {
        // Wires the circle-picker dialog: the left list holds categories, the right list holds the
        // circles of the selected category, and choosing a circle records its id and name and
        // closes the dialog.
        RecyclerView rvCategory = view.findViewById(R.id.rvCategory);
        momentCategoryAdapter = new MomentCategoryAdapter(SendPostActivity.this);
        RecyclerView rvMoment = view.findViewById(R.id.rvMoment);
        momentAdapter = new MomentAdapter(SendPostActivity.this);
        momentAdapter.showFollow(false);
        //条目点击不做处理
        momentAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int pos) {

            }
        });
        // The more-click is the only way a circle gets picked; it restyles tvSelectMoment from its
        // placeholder look and stores curMomentId for the send check.
        momentAdapter.setOnMoreClickListener(new MomentAdapter.OnMoreItemClickListener() {
            @Override
            public void onClick(int curId, String circleName) {
                curMomentId = curId;
                tvSelectMoment.setText(circleName);
                tvSelectMoment.setTextColor(getResources().getColor(R.color.colorFirstTitle));
                tvSelectMoment.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_select_circle_dark, 0, 0, 0);
                customDialog.cancel();
            }
        });

        momentCategoryAdapter = new MomentCategoryAdapter(SendPostActivity.this);
        momentCategoryAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int pos) {
                // Position 0 is the placeholder that requestCategory inserts before the real
                // categories, so it loads the recommended circles; position n maps to the category
                // parsed at index n-1.
                momentCategoryAdapter.setCurIndex(pos);
                if (pos == 0) {
                    requestMoment(true, 0);
                } else {
                    curCategoryId = ((MomentModel) momentCategoryAdapter.getItem(pos)).getId();
                    requestMoment(false, curCategoryId);
                }
            }
        });

        rvCategory.setAdapter(momentCategoryAdapter);
        rvCategory.setLayoutManager(new LinearLayoutManager(SendPostActivity.this, 1, false));//设置布局管理器为纵向

        rvMoment.setAdapter(momentAdapter);
        rvMoment.setLayoutManager(new LinearLayoutManager(SendPostActivity.this, 1, false));//设置布局管理器为纵向
        // Spacing for the circle list: the first circle gets 19.5dp above it and every circle gets
        // 25dp below.
        rvMoment.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.top = AppUtils.dpToPx(SendPostActivity.this, 19.5f);
                }
                outRect.bottom = AppUtils.dpToPx(SendPostActivity.this, 25);
            }
        });
    }

    /**
     * Builds the screen and wires every listener; onCreate calls it once, so the views found here
     * are set before any handler or upload callback can run.
     */
    private void initView() {
        setContentView(R.layout.activity_send_post);

        tvSend = findViewById(R.id.tvSend);
        titleBar = findViewById(R.id.title_bar);
        tvWordLimit = findViewById(R.id.tvWordLimit);
        etContent = findViewById(R.id.etContent);
        rvImage = findViewById(R.id.rvImage);
        tvSelectMoment = findViewById(R.id.tvSelectMoment);
        layoutVideo = findViewById(R.id.layoutVideo);
        ivVideo = findViewById(R.id.ivVideo);
        ivDelete = findViewById(R.id.ivDelete);
        tvDuration = findViewById(R.id.tvDuration);
        tvSendStatus = findViewById(R.id.tvSendStatus);
        tvReUpload = findViewById(R.id.tvReUpload);
        ivVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Width and height are the strings captured in onActivityResult; the preview is
                // visible only after a video has been picked.
                VideoActivity.launch(SendPostActivity.this, videoPath, Integer.parseInt(videoWidth), Integer.parseInt(videoHeight));
            }
        });
        tvReUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts the status back into the uploading look before retrying the upload of the
                // same local video file.
                tvSendStatus.setText(R.string.uploading);
                tvSendStatus.setTextColor(getResources().getColor(R.color.colorFirstTitle));
                tvReUpload.setVisibility(View.GONE);
                uploadFile(new File(videoPath));
            }
        });

        selectMediaAdapter = new SelectMediaAdapter(SendPostActivity.this);
        selectMediaAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int pos) {
                // The last position is the add tile: it opens the picker if permission is already
                // in place; otherwise onRequestPermissionsResult opens it once the user answers.
                if (pos == selectMediaAdapter.getItemCount() - 1) {
                    if (AppUtils.checkOrRequestPermissions(SendPostActivity.this, new String[]{
                    }, PERMISSION_CODE_WRITE)) {
                        goAlbum(isImage);
                    }
                } else {
                    // Any other position opens the full-screen viewer over all chosen images,
                    // leaving out the add tile, starting at the tapped one.
                    ArrayList<ImageItem> listItem = new ArrayList<>();
                    for (int i = 0; i < selectMediaAdapter.getItemCount() - 1; i++) {
                        ImageItem item = new ImageItem();
                        item.path = (String) selectMediaAdapter.getItem(i);
                        listItem.add(item);
                    }
                    ImageActivity.launch(SendPostActivity.this, listItem, pos);
                }
            }
        });
        selectMediaAdapter.setOnMoreItemClickListener(new SelectMediaAdapter.OnMoreItemClickListener() {
            @Override
            public void onDelete(int pos) {
                // Removing an image also raises the picker limit computed in goAlbum by one.
                selectMediaAdapter.remove(pos);
            }
        });
        rvImage.setAdapter(selectMediaAdapter);
        rvImage.setLayoutManager(new GridLayoutManager(SendPostActivity.this, 3, GridLayoutManager.VERTICAL, false));//设置布局管理器为3列，纵向
        rvImage.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // pos / 3 is the grid row index, so items from position 3 onward (row 1 and below)
                // get 10dp above them while the first row stays flush.
                int pos = rvImage.getChildAdapterPosition(view);
                if (pos / 3 > 0) {
                    outRect.top = AppUtils.dpToPx(SendPostActivity.this, 10);
                }
            }
        });
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing videoUrl makes sendVideo refuse until a new video has uploaded; uploads
                // still running are cancelled by the local paths they were started with, before
                // those paths are cleared.
                videoUrl = "";
                coverUrl = "";
                layoutVideo.setVisibility(View.GONE);
                rvImage.setVisibility(View.VISIBLE);
                ApiClient.cancelByUrl(videoPath);
                ApiClient.cancelByUrl(coverPath);
                videoPath = "";
                coverPath = "";
            }
        });
        // The tile must exist before any pick, because onActivityResult inserts images in front of
        // it with addAll(0, ...) and the index checks in this class treat the last position as the
        // tile.
        selectMediaAdapter.add(0);//先添加一个空格子，规定只能选择十个图片；
        title = getIntent().getStringExtra(INTENT_TITLE_NAME);
        // Only a title equal to send_dynamic selects picture mode; a null title or any other text
        // selects video mode.
        if (title != null && title.equals(getString(R.string.send_dynamic))) {
            etContent.setHint(R.string.send_post_hint);
            isImage = true;
        } else {
            etContent.setHint(R.string.send_video_hint);
            isImage = false;
        }
        titleBar.setTitleText(title);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A circle must be chosen before anything is uploaded or posted.
                if (curMomentId == -1) {
                    DialogUtils.showToast(SendPostActivity.this, R.string.please_select_moment, Toast.LENGTH_SHORT);
                    return;
                }
                // Cancelling the loading dialog marks the submit as abandoned and cancels every
                // request, so any callback that still reaches sendDynamic or sendVideo returns
                // early.
                isCloseSubmit = false;
                DialogUtils.showLoadingDialog(SendPostActivity.this, R.string.waiting, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface anInterface) {
                        isCloseSubmit = true;
                        ApiClient.cancelAll();
                    }
                });
                ThreadHelper.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // More than one item means at least one image: each image is compressed
                        // and uploaded, and uploadFile calls sendDynamic once all URLs arrive. In
                        // video mode the grid holds only the add tile, so this goes straight to
                        // sendVideo; a picture post without images is sent with a null list.
                        if (selectMediaAdapter.getItemCount() > 1) {
                            // Reset before the batch so that results from an earlier attempt do
                            // not count toward this one.
                            dealCount = 0;
                            listUrl.clear();
                            for (int i = 0; i < selectMediaAdapter.getItemCount() - 1; i++) {
                                uploadFile(AppUtils.getCompressedImageFile((String) selectMediaAdapter.getItem(i)));
                            }
                        } else {
                            if (isImage) {
                                sendDynamic(etContent.getText().toString(), null);
                            } else {
                                sendVideo(etContent.getText().toString());
                            }

                        }
                    }
                });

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
                // Shows the count first, then trims anything past 500; the delete fires this
                // watcher again, so pasting to 520 characters shows 520/500 briefly and settles at
                // 500/500.
                String text = s.toString();
                tvWordLimit.setText(text.length() + "/500");
                if (text.length() > 500) {
                    s.delete(500, text.length());
                }
            }
        });

        tvSelectMoment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap inflates the bottom dialog, wires its lists and loads the
                // categories; later taps only show it again, keeping the earlier lists and
                // selection.
                if (customDialog == null) {
                    dialogView = LayoutInflater.from(SendPostActivity.this).inflate(R.layout.dialog_select_moment, null, false);
                    customDialog = new CustomDialog(SendPostActivity.this, dialogView);
                    initMomentView(dialogView);
                    requestCategory();
                    customDialog.getWindow().setGravity(Gravity.BOTTOM);// 设置显示的方位
                    // Stretches the dialog content to the full screen width.
                    dialogView.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels;
                    TextView tv = dialogView.findViewById(R.id.tvSelectMoment);
                    tv.getPaint().setFakeBoldText(true);
                }
                customDialog.show();
            }
        });
    }

    /**
     * Loads the circle categories for the dialog and, on success, also loads the recommended
     * circles through requestMoment(true, 0) as the default list.
     */
    private void requestCategory() {
        DialogUtils.showLoadingDialog(SendPostActivity.this, R.string.waiting);
        RequestParams params = new RequestParams();
        ApiClient.send(ApiUrls.dynamicFollowCircleCategoryListUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    // Error handling matches the other requests: success false shows the server
                    // msg, or time_out if msg is empty; unparsable JSON shows time_out; the
                    // loading dialog closes in finally either way.
                    JSONObject dataJson = new LenientJsonObject(content);
                    if (dataJson.optBoolean("success")) {
                        JSONArray array = dataJson.optJSONArray("data");
                        if (array != null) {
                            List<MomentModel> categoryList = new ArrayList<>();
                            requestMoment(true, 0);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.optJSONObject(i);
                                MomentModel model = new MomentModel();
                                model.setName(obj.optString("name"));
                                model.setId(obj.optInt("circle_category_id"));
                                if (i == 0) {
                                    // curCategoryId starts as the id of the first real category
                                    // from the response.
                                    curCategoryId = model.getId();
                                }
                                categoryList.add(model);
                            }
                            // The adapter is rebuilt as a placeholder 0 at position 0 followed by
                            // the parsed categories, which the category click handler relies on
                            // when it maps position n to index n-1.
                            momentCategoryAdapter.clear();
                            momentCategoryAdapter.add(0);
                            momentCategoryAdapter.addAll(categoryList);
                        }
                    } else {
                        if (!TextUtils.isEmpty(dataJson.optString("msg"))) {
                            DialogUtils.showToast(SendPostActivity.this, dataJson.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(SendPostActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(SendPostActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.showToast(SendPostActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }
        }, params.toString(), true);
    }

    /**
     * 根据选择的广场类型（圈子类型），索要该圈子下的相关广场列表
     *
     * @param recommended 是否是推荐选项的默认列表
     * @param categoryId  圈子类型
     */
    private void requestMoment(boolean recommended, int categoryId) {
        // Sends either is_recommend=1 or circle_category_id, never both, and replaces the circle
        // list with whatever comes back.
        DialogUtils.showLoadingDialog(SendPostActivity.this, R.string.waiting);
        List<HttpParam> listParam = new ArrayList<>();
        if (recommended) {
            listParam.add(new HttpParam("is_recommend", 1));
        } else {
            listParam.add(new HttpParam("circle_category_id", categoryId));
        }
        RequestParams params = new RequestParams(listParam);
        ApiClient.send(ApiUrls.pregnantCirclePostFollowCircleListUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject dataJson = new LenientJsonObject(content);
                    if (dataJson.optBoolean("success")) {
                        JSONArray array = dataJson.optJSONArray("data");
                        if (array != null) {
                            List<MomentModel> momentList = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.optJSONObject(i);
                                MomentModel model = new MomentModel();
                                model.setId(obj.optInt("circle_id"));
                                model.setName(obj.optString("circle_name"));
                                model.setImage(obj.optString(""));
                                // A circle counts as followed when the response carries
                                // user_circle_follow_id; a missing key falls back to -1 and gives
                                // false.
                                model.setFollow(obj.optInt("user_circle_follow_id", -1) != -1);
                                model.setBrowseCount(obj.optInt("browse_count"));
                                model.setPostCount(obj.optInt("post_count"));
                                momentList.add(model);
                            }
                            // reset replaces the whole list, so switching categories does not
                            // append to the previous circles.
                            momentAdapter.reset(momentList);
                        }
                    } else {
                        if (!TextUtils.isEmpty(dataJson.optString("msg"))) {
                            DialogUtils.showToast(SendPostActivity.this, dataJson.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(SendPostActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }


                } catch (JSONException e) {
                    DialogUtils.showToast(SendPostActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.showToast(SendPostActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }
        }, params.toString(), true);
    }

    /**
     * 发表图文类动态
     *
     * @param picList 图片的网络路径
     */
    private void sendDynamic(String content, List<String> picList) {
        // Returns without a request when the loading dialog was cancelled, so an image upload that
        // finishes late cannot still publish the post.
        if (isCloseSubmit) {
            return;
        }
        List<HttpParam> listParam = new ArrayList<>();
        listParam.add(new HttpParam("circle_id", curMomentId));
        listParam.add(new HttpParam("content", content));
        if (picList != null) {
            // pic_url_list is sent only when there are image URLs, and text-only posts omit it;
            // post_type 0 marks this kind of post, while sendVideo sends 2.
            listParam.add(new HttpParam("pic_url_list", picList));
        }
        listParam.add(new HttpParam("post_type", 0));
        RequestParams params = new RequestParams(listParam);
        ApiClient.send(ApiUrls.pregnantCirclePostDynamicCreateUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject json = new LenientJsonObject(content);
                    if (json.optBoolean("success")) {
                        DialogUtils.showToast(SendPostActivity.this, R.string.release_success, Toast.LENGTH_SHORT);
                        // RESULT_OK reaches the launcher under its requestCode, then onBackPressed
                        // leaves the screen.
                        setResult(RESULT_OK);
                        onBackPressed();
                    } else {
                        if (AppUtils.isEmptyOrNull(json.optString("msg"))) {
                            DialogUtils.showToast(SendPostActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(SendPostActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed response here is only logged, though finally still closes the
                    // loading dialog.
                    e.printStackTrace();
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(SendPostActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, params.toString(), true);
    }

    /**
     * Checks, in order, that the title is at least 10 characters, that the video file is not still
     * uploading and that its URL has arrived; each rejection closes the loading dialog the send
     * button opened, since no request will close it.
     */
    private void sendVideo(String title) {
        if (isCloseSubmit) {
            return;
        }
        if (title.length() < 10) {
            DialogUtils.showToast(SendPostActivity.this, R.string.video_title_less_than_10, Toast.LENGTH_SHORT);
            DialogUtils.cancelLoadingDialog();
            return;
        }
        if (isSendingVideo) {
            DialogUtils.showToast(SendPostActivity.this, R.string.video_sending, Toast.LENGTH_SHORT);
            DialogUtils.cancelLoadingDialog();
            return;
        }
        if (AppUtils.isEmptyOrNull(videoUrl)) {
            DialogUtils.showToast(SendPostActivity.this, R.string.please_wait_upload, Toast.LENGTH_SHORT);
            DialogUtils.cancelLoadingDialog();
            return;
        }

        List<HttpParam> listParam = new ArrayList<>();
        listParam.add(new HttpParam("circle_id", curMomentId));
        listParam.add(new HttpParam("title", title));
        // post_type 2 marks a video post; width, height and duration come from the metadata read
        // in onActivityResult, and coverUrl comes from the cover upload.
        listParam.add(new HttpParam("post_type", 2));
        listParam.add(new HttpParam("video_cover_image", coverUrl));
        listParam.add(new HttpParam("video_duration", videoDuration));
        listParam.add(new HttpParam("video_url", videoUrl));
        listParam.add(new HttpParam("video_height", videoHeight));
        listParam.add(new HttpParam("video_width", videoWidth));
        RequestParams params = new RequestParams(listParam);
        ApiClient.send(ApiUrls.pregnantCirclePostVideoCreateUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject json = new LenientJsonObject(content);
                    if (json.optBoolean("success")) {
                        DialogUtils.showToast(SendPostActivity.this, R.string.release_success, Toast.LENGTH_SHORT);
                        setResult(RESULT_OK);
                        onBackPressed();
                    } else {
                        if (AppUtils.isEmptyOrNull(json.optString("msg"))) {
                            DialogUtils.showToast(SendPostActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(SendPostActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(SendPostActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(SendPostActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }
        }, params.toString(), true);

    }

    /**
     * Uploads a non-cover file: a picture in picture mode or the video in video mode.
     */
    private void uploadFile(File file) {
        uploadFile(file, false);
    }

    /**
     * Handles picker results: picture picks go to the front of the grid, while a video pick is
     * measured, gets a cover frame and starts its cover and video uploads at once rather than at
     * send time.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_ADD_IMAGE:
                if (resultCode == RESULT_OK) {
                    // selectItems carries the picker's list of local paths.
                    List<String> selectedPath = data.getStringArrayListExtra("selectItems");
                    if (isImage) {
                        selectMediaAdapter.addAll(0, selectedPath);
                    } else {
                        // Only the first path is used, since goAlbum limits video picks to one.
                        videoPath = selectedPath.get(0);
                        if (AppUtils.isEmptyOrNull(videoPath)) {
                            DialogUtils.showToast(this, R.string.invalid_video, Toast.LENGTH_SHORT);
                            return;
                        }
                        MediaMetadataRetriever media = new MediaMetadataRetriever();
                        try {
                            media.setDataSource(videoPath);
                            String duration = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            // With rotation "90" the width and height are swapped, e.g. a
                            // 1920x1080 stream rotated 90 is stored as width 1080 and height 1920,
                            // matching how it plays.
                            if ("90".equals(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION))) {
                                videoHeight = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                videoWidth = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                            } else {
                                videoWidth = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                videoHeight = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                            }
                            // The frame at 1 microsecond becomes the cover; if it saves, its
                            // upload starts with isCover true. The duration is in milliseconds, as
                            // MediaMetadataRetriever reports it, and is formatted for the preview
                            // badge.
                            Bitmap bmp = media.getFrameAtTime(1);
                            videoDuration = Long.parseLong(duration);
                            tvDuration.setText(DateUtils.formatDuration(videoDuration, ""));
                            File f = AppUtils.saveBitmap(bmp);
                            if (f != null) {
                                coverPath = f.getAbsolutePath();
                                uploadFile(f, true);
                            }
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            DialogUtils.showToast(this, R.string.invalid_video, Toast.LENGTH_SHORT);
                            return;
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            DialogUtils.showToast(this, R.string.invalid_video, Toast.LENGTH_SHORT);
                            return;
                        }

                        // Swaps the grid for the preview and resets the status to uploading before
                        // the video upload starts; the cover upload was started just above.
                        ivVideo.setImageURI("file://" + videoPath);
                        rvImage.setVisibility(View.GONE);
                        layoutVideo.setVisibility(View.VISIBLE);
                        tvSendStatus.setText(R.string.uploading);
                        tvSendStatus.setTextColor(getResources().getColor(R.color.colorFirstTitle));
                        tvReUpload.setVisibility(View.GONE);
                        uploadFile(new File(videoPath));
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty grantResults leave authorized true, so the picker opens; a single denial blocks
        // it.
        boolean authorized = true;
        switch (requestCode) {
            case PERMISSION_CODE_WRITE:
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        authorized = false;
                    }
                }
                if (authorized) {
                    goAlbum(isImage);
                }
                break;
        }
    }

    /**
     * In picture mode each response is counted against the image count: a full set of URLs
     * triggers sendDynamic, and otherwise the last response to arrive closes the dialog with an
     * error. In video mode the cover result only sets coverUrl, while the video result drives the
     * status views, isSendingVideo and the loading dialog.
     */
    private void uploadFile(File path, boolean isCover) {
        if (!isImage && !isCover) {//视频文件上传中
            isSendingVideo = true;
        }
        // Each upload clears videoUrl at its start, the cover's included, so sendVideo keeps
        // waiting until the video upload started last reports success.
        videoUrl = "";
        ApiClient.uploadFile(ApiUrls.fileUploadUrl, new MainLooperHandler() {
            @Override
            public void onSuccess(String content) {
                if (isImage) {
                    // The uploaded file, which in picture mode comes from
                    // AppUtils.getCompressedImageFile, is deleted whether or not the server
                    // accepted it.
                    path.delete();
                    dealCount++;
                    try {
                        JSONObject json = new LenientJsonObject(content);
                        if (json.optBoolean("success")) {
                            listUrl.add(json.optString("data"));
                            // Example with 3 images: three successes bring listUrl to 3 and the
                            // post is sent; two successes and one failure leave listUrl at 2 when
                            // dealCount reaches 3, so the dialog closes with time_out and nothing
                            // is posted.
                            if (listUrl.size() == selectMediaAdapter.getItemCount() - 1) {
                                sendDynamic(etContent.getText().toString(), listUrl);
                            } else if (dealCount == selectMediaAdapter.getItemCount() - 1) {
                                DialogUtils.cancelLoadingDialog();
                                DialogUtils.showToast(SendPostActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                            }
                        } else {
                            // Failure messages wait for the last response, so a batch produces at
                            // most one toast here.
                            if (dealCount == selectMediaAdapter.getItemCount() - 1) {
                                DialogUtils.cancelLoadingDialog();
                                if (!TextUtils.isEmpty(json.optString("msg"))) {
                                    DialogUtils.showToast(SendPostActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                                } else {
                                    DialogUtils.showToast(SendPostActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        if (dealCount == selectMediaAdapter.getItemCount() - 1) {
                            DialogUtils.cancelLoadingDialog();
                            DialogUtils.showToast(SendPostActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }

                } else {
                    try {
                        JSONObject json = new LenientJsonObject(content);
                        if (json.optBoolean("success")) {
                            // A cover result only sets coverUrl; cover failures are silent and
                            // leave the status views alone.
                            if (isCover) {
                                coverUrl = json.optString("data");
                            } else {
                                videoUrl = json.optString("data");
                                handler.sendEmptyMessage(MSG_UPLOAD_VIDEO_SUCCESS);
                            }
                        } else {
                            if (!isCover) {
                                handler.sendEmptyMessage(MSG_UPLOAD_VIDEO_FAIL);
                            }
                        }
                    } catch (JSONException e) {
                        if (!isCover) {
                            handler.sendEmptyMessage(MSG_UPLOAD_VIDEO_FAIL);
                        }
                    } finally {
                        // Only the end of the video upload clears isSendingVideo and closes the
                        // loading dialog; a cover upload finishing changes neither.
                        if (!isCover) {
                            isSendingVideo = false;
                            DialogUtils.cancelLoadingDialog();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // A network failure still counts as a response, so dealCount can reach the image
                // count and the batch can end.
                if (isImage) {
                    path.delete();
                    dealCount++;
                    if (dealCount == selectMediaAdapter.getItemCount() - 1) {
                        DialogUtils.cancelLoadingDialog();
                        DialogUtils.showToast(SendPostActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    }
                } else if (!isCover) {
                    isSendingVideo = false;
                    handler.sendEmptyMessage(MSG_UPLOAD_VIDEO_FAIL);
                }

            }
        }, path.getAbsolutePath());
    }
}
