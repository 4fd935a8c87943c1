/*
 * Shows one community post with its author header, content, counters, recommended posts and paged
 * comments, and handles liking, following, reporting, visibility, deletion and commenting.
 * onCreate builds a model that holds only the post id from the intent and wires the views in
 * initView. It then sends a browse-count request and starts the detail and root-comment requests,
 * which share one loading dialog; requestCount and requestFinish close that dialog once both have
 * answered. requestDetail parses the response through parseJson into mModel and calls refreshView,
 * which picks the forwarded, image, article or video layout. Replies to a comment appear in a
 * bottom dialog whose views sit in the dialog fields and are filled by requestAllReply. When the
 * user goes back or deletes the post, mModel is handed back to the caller as the activity result.
 */
package com.dornezo.yunyutong.user.ui.moment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.ImageActivity;
import com.dornezo.yunyutong.user.ui.JSWebViewActivity;
import com.dornezo.yunyutong.user.ui.MainActivity;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.BottomCustomDialog;
import com.dornezo.yunyutong.user.ui.dialog.CustomDialog;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.moment.dynamic.MomentDetailModel;
import com.dornezo.yunyutong.user.ui.moment.usercenter.UserCenterActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.CustomWebView;
import com.dornezo.yunyutong.user.widget.FlickScrollView;
import com.dornezo.yunyutong.user.widget.NoScrollRecyclerView;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import app.user.UserInfo;

import util.TextBuilder;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.dornezo.yunyutong.user.imagepicker.ImageItem;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.facebook.drawee.backends.pipeline.Fresco;
import util.DateUtils;
import util.KeyboardHelper;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import util.ViewUtils;

/**
 * Holds all screen state for one post. mModel starts as a placeholder that holds only the id and
 * is replaced by the parsed detail, so any handler that runs before the detail response arrives
 * sees a model holding just the id.
 */
public class PostDetailActivity extends BaseActivity {

    /**
     * Intent extra key: launch stores the post id under it, and onCreate reads the id back from
     * it.
     */
    private static String INTENT_POST_ID = "intent_post_id";

    private TextView tvRelease, tvContent;

    private ImageView ivForward, ivLike;
    private TextView tvLike, tvBrowse, tvComment;
    private RefreshLayout refreshLayout;
    private ImageView ivEmpty;

    private SimpleDraweeView ivAvatar;
    private TextView tvUserName, tvTime, tvFollow, tvCircleName;


    /**
     * In the forwarded layout only one of these two is visible: the original author's name, or the
     * tip shown when the original post has status 0.
     */
    private TextView tvOriginalAuthor, tvDeleteTips;

    /**
     * Views of the reply dialog. showReplyDialog reassigns them each time it inflates a new
     * dialog, and requestAllReply reads them. The keyboard listener checks dialogLayoutBottomMenu
     * for null because no dialog may have been opened yet.
     */
    private NoScrollRecyclerView dialogRvComment;
    private ImageView dialogIvEmpty;
    private RefreshLayout dialogRefreshLayout;
    private PostCommentAdapter dialogPostCommentAdapter;
    private ConstraintLayout dialogLayoutBottomMenu;

    /**
     * Starts this screen for a result with the given request code. The caller gets the post model,
     * possibly changed, under MomentDetailModel.INTENT_MOMENT_DETAIL when the user goes back or
     * deletes the post.
     */
    public static void launch(Activity activity, String postId, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_POST_ID, postId);
        launch(activity, intent, PostDetailActivity.class, requestCode);
    }

    private RecyclerView rvRecommendArticle, rvImages;
    /**
     * Adapters for the recommended posts and the root comments; requestDetail and requestComment
     * reset or extend their lists.
     */
    private RecommendPostAdapter recommendPostAdapter;
    private PostCommentAdapter postCommentAdapter;

    /**
     * Content blocks that refreshView picks by post type. For a forwarded post they also get
     * bottom padding and the background colour.
     */
    private ConstraintLayout layoutDynamic, layoutVideo, layoutForwardArticle;
    private LinearLayout layoutArticle;

    private ConstraintLayout layoutMidMenu;

    private TextView tvArticleTitle, tvCategory;
    private CustomWebView wvArticleContent;

    private SimpleDraweeView ivArticleImage;

    private TextView tvVideoTitle, tvVideoDuration;
    private VideoView videoView;
    private ImageView ivPlay;

    private RecyclerView rvComment;
    private TextView tvArticleName, tvArticleTag;
    private TextView tvDynamicTitle;

    private ConstraintLayout layoutBottomMenu;
    private TextView tvUserComment;
    private EditText etContent;
    private FlickScrollView svRoot;

    private RelativeLayout rlComment;
    private TextView tvCommentCount;

    private ProgressBar pgMusic;

    private ConstraintLayout layoutForward;


    /**
     * Request codes passed when this screen opens a user's page or another post detail.
     */
    private final int REQUEST_CODE_USER_CENTER = 5901;

    private final int REQUEST_CODE_POST_DETAIL = 5902;

    private MomentDetailModel mModel;

    private PostCommentModel postCommentModel;

    /**
     * Number of list requests still pending. onCreate sets it to 2, for the detail and the
     * comments, and refresh, load-more and sending a root comment set it to 1. Each of those
     * callbacks decrements it before requestFinish checks it.
     */
    private int requestCount;

    /**
     * Last error text from loading the detail or the comments. When it is non-empty, requestFinish
     * shows it as a toast and ends the refresh as failed.
     */
    private String errMessage;

    /**
     * False only while the viewer's own article is still rendering in the WebView, so refreshView
     * holds back requestFinish until onPageFinished.
     */
    private boolean isFinishLoading;

    /**
     * Id of the reply being answered in the reply dialog; "-1" means the reply targets the root
     * comment itself. It goes back to "-1" when the root comment is tapped or the input loses
     * focus.
     */
    private String preCommentId = "-1";

    /**
     * Next page the reply dialog will request. It is reset to 1 on refresh and incremented after
     * each page that arrives.
     */
    private int curAllReplyPage = 1;

    // Updates the video progress bar every 500 ms
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Position and max use the same unit, because onPrepared sets the bar's max from the
            // player's duration; both are in milliseconds.
            int currentPosition = videoView.getCurrentPosition();
            pgMusic.setProgress(currentPosition);

            // The handler reposts itself, so the update repeats every 500 ms until onDestroy
            // clears all messages. It also keeps running while the video is paused.
            sendEmptyMessageDelayed(0, 500);
        }
    };

    /**
     * Binds the views and installs the listeners. It must run after onCreate has set mModel,
     * because the comment adapter is created here with mModel.getId(). Click listeners read mModel
     * only when tapped, so once requestDetail has replaced the model they see the parsed post.
     */
    private void initView() {
        setContentView(R.layout.activity_post_detail);

        ivLike = findViewById(R.id.ivLike);
        ivForward = findViewById(R.id.ivForward);

        tvRelease = findViewById(R.id.tvRelease);

        refreshLayout = findViewById(R.id.refreshLayout);
        ivAvatar = findViewById(R.id.ivAvatar);
        tvUserName = findViewById(R.id.tvUserName);
        tvTime = findViewById(R.id.tvTime);
        tvFollow = findViewById(R.id.tvFollow);

        layoutArticle = findViewById(R.id.layoutArticle);
        tvArticleTitle = findViewById(R.id.tvArticleTitle);
        tvCategory = findViewById(R.id.tvCategory);
        wvArticleContent = findViewById(R.id.wvArticleContent);


        rvRecommendArticle = findViewById(R.id.rvRecommendArticle);

        ivEmpty = findViewById(R.id.ivEmpty);

        layoutForward = findViewById(R.id.layoutForward);
        tvContent = findViewById(R.id.tvContent);
        tvOriginalAuthor = findViewById(R.id.tvOriginalAuthor);
        tvDeleteTips = findViewById(R.id.tvDeleteTips);


        layoutDynamic = findViewById(R.id.layoutDynamic);
        tvDynamicTitle = findViewById(R.id.tvDynamicTitle);
        rvImages = findViewById(R.id.rvImages);

        layoutVideo = findViewById(R.id.layoutVideo);
        tvVideoTitle = findViewById(R.id.tvVideoTitle);
        videoView = findViewById(R.id.videoView);
        tvVideoDuration = findViewById(R.id.tvVideoDuration);
        ivPlay = findViewById(R.id.ivPlay);

        layoutForwardArticle = findViewById(R.id.layoutForwardArticle);
        ivArticleImage = findViewById(R.id.ivArticleImage);
        tvArticleTag = findViewById(R.id.tvArticleTag);
        tvArticleName = findViewById(R.id.tvArticleName);

        layoutMidMenu = findViewById(R.id.layoutMidMenu);
        tvCircleName = findViewById(R.id.tvCircleName);
        tvComment = findViewById(R.id.tvComment);
        tvLike = findViewById(R.id.tvLike);
        tvBrowse = findViewById(R.id.tvBrowse);

        pgMusic = findViewById(R.id.pgMusic);

        etContent = findViewById(R.id.etContent);
        rlComment = findViewById(R.id.rlComment);
        tvCommentCount = findViewById(R.id.tvCommentCount);
        layoutBottomMenu = findViewById(R.id.layoutBottomMenu);
        tvUserComment = findViewById(R.id.tvUserComment);
        svRoot = findViewById(R.id.svRoot);

        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // When the keyboard hides, move focus away from the input fields
        KeyboardHelper.KeyboardListener listener = new KeyboardHelper.KeyboardListener() {
            @Override
            public void keyBoardShow(int height) {

            }

            @Override
            public void keyBoardHide(int height) {
                // When the bottom menu takes focus, etContent loses it. That runs the focus
                // listener below, which restores the collapsed bottom bar. The same is done for
                // the reply dialog's bar once a dialog has been opened.
                layoutBottomMenu.requestFocus();
                if (dialogLayoutBottomMenu != null)
                    dialogLayoutBottomMenu.requestFocus();
            }
        };

        KeyboardHelper keyboardHelper = new KeyboardHelper(this);
        // The listener is assigned as a field after the helper is built from this activity.
        keyboardHelper.listener = listener;

        etContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On gaining focus the input switches to compact mode: it drops its edit icon,
                // hides the like, comment and forward buttons, and shows the release button.
                if (hasFocus) {
                    etContent.setHint(R.string.enter_comment_hint);
                    etContent.setHintTextColor(getResources().getColor(R.color.colorSecondTitle));
                    etContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    ivLike.setVisibility(View.GONE);
                    rlComment.setVisibility(View.GONE);
                    ivForward.setVisibility(View.GONE);
                    tvRelease.setVisibility(View.VISIBLE);
                } else {
                    etContent.setHint(R.string.write_comment);
                    etContent.setHintTextColor(getResources().getColor(R.color.colorFirstTitle));
                    etContent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_edit_state, 0, 0, 0);
                    ivLike.setVisibility(View.VISIBLE);
                    rlComment.setVisibility(View.VISIBLE);
                    ivForward.setVisibility(View.VISIBLE);
                    tvRelease.setVisibility(View.GONE);
                    // On losing focus the bar is restored and the soft keyboard is closed
                    // explicitly.
                    InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
                    manager.hideSoftInputFromWindow(etContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        ivForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current model to the forward screen; before the detail has loaded
                // this is the model holding only the id.
                ForwardActivity.launch(PostDetailActivity.this, mModel);
            }
        });

        tvRelease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text is refused with a toast. Text of spaces only still passes, because
                // TextUtils.isEmpty checks only the length.
                if (TextUtils.isEmpty(etContent.getText().toString())) {
                    DialogUtils.showToast(PostDetailActivity.this, R.string.please_enter_comment_content, Toast.LENGTH_SHORT);
                    return;
                }
                // Passing "-1" for both the previous and the root comment id posts a new root
                // comment rather than a reply.
                requestSendComment(etContent, "-1", "-1");
            }
        });


        rlComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scrolls the page so the comments heading comes into view.
                svRoot.scrollTo(0, tvUserComment.getTop());
            }
        });

        tvUserComment.getPaint().setFakeBoldText(true);
        tvArticleTitle.getPaint().setFakeBoldText(true);

        rvComment = findViewById(R.id.rvComment);

        recommendPostAdapter = new RecommendPostAdapter(this);
        rvRecommendArticle.setAdapter(recommendPostAdapter);
        rvRecommendArticle.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // The adapter keeps the id given here, so mModel must already hold the id taken from the
        // intent.
        postCommentAdapter = new PostCommentAdapter(this, mModel.getId());
        rvComment.setAdapter(postCommentAdapter);
        ViewUtils.setupLinearLayoutManager(LinearLayoutManager.VERTICAL, false, rvComment);

        // Only reply taps are handled here, and they open the reply dialog; like and avatar taps
        // do nothing on this screen.
        postCommentAdapter.setOnMoreItemClickListener(new PostCommentAdapter.OnMoreItemClickListener() {

            @Override
            public void onReply(PostCommentModel m) {
                showReplyDialog(m);
            }

            @Override
            public void onLike(PostCommentModel m) {

            }

            @Override
            public void onAvatar(PostCommentModel m) {

            }
        });

        // Own posts get a settings menu, other posts a report menu
        titleBar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isSelf comes from parseJson, which compares the post's author id with UserInfo's
                // user id. The author gets a settings sheet; anyone else gets a report sheet.
                if (mModel.isSelf()) {
                    View dialogView = LayoutInflater.from(PostDetailActivity.this).inflate(R.layout.dialog_post_setting, null, false);
                    BottomCustomDialog customDialog = new BottomCustomDialog(PostDetailActivity.this, dialogView);
                    TextView tvSetSelf = dialogView.findViewById(R.id.tvSetSelfView);
                    TextView tvDelete = dialogView.findViewById(R.id.tvDelete);
                    TextView tvEdit = dialogView.findViewById(R.id.tvEdit);

                    View viewDivider = dialogView.findViewById(R.id.viewDivider);
                    // Editing is offered only for type 1 posts, which are articles; it opens the
                    // web editing page with this post's id.
                    if (mModel.getType() == 1) {
                        tvEdit.setVisibility(View.VISIBLE);
                        viewDivider.setVisibility(View.VISIBLE);
                    } else {
                        tvEdit.setVisibility(View.GONE);
                        viewDivider.setVisibility(View.GONE);
                    }

                    // The label names the state it switches to: a post that is currently self-only
                    // offers set-all-view, otherwise set-self-view.
                    if (mModel.isSelfView()) {
                        tvSetSelf.setText(R.string.set_all_view);
                    } else {
                        tvSetSelf.setText(R.string.set_self_view);
                    }

                    tvEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSWebViewActivity.launch(PostDetailActivity.this, MainActivity.H5_PAGE_URL + "/circle/post-artical?post_id=" + mModel.getId() + "&closeWindow=true");
                            customDialog.cancel();
                        }
                    });

                    tvSetSelf.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The local flag flips only after the server confirms, inside
                            // requestSelfView, and the sheet closes at once.
                            requestSelfView();
                            customDialog.cancel();
                        }
                    });
                    tvDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestDelete();
                            customDialog.cancel();
                        }
                    });
                    customDialog.show();
                } else {
                    // Report sheet for other users' posts. The four options all share one
                    // listener.
                    View dialogView = LayoutInflater.from(PostDetailActivity.this).inflate(R.layout.dialog_post_report, null, false);
                    BottomCustomDialog customDialog = new BottomCustomDialog(PostDetailActivity.this, dialogView);
                    TextView tvLowPorn = dialogView.findViewById(R.id.tvLowPron);
                    TextView tvIllegalInfo = dialogView.findViewById(R.id.tvIllegalInfo);
                    TextView tvAdArticle = dialogView.findViewById(R.id.tvAdArticle);
                    TextView tvMaliciousAttack = dialogView.findViewById(R.id.tvMaliciousAttack);
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The reason sent to the server is the visible text of the tapped
                            // option, which is why one listener can serve every option.
                            requestReport(((TextView) v).getText().toString());
                            customDialog.cancel();
                        }
                    };
                    tvLowPorn.setOnClickListener(listener);
                    tvIllegalInfo.setOnClickListener(listener);
                    tvAdArticle.setOnClickListener(listener);
                    tvMaliciousAttack.setOnClickListener(listener);
                    customDialog.show();
                }
            }
        });

        // Top spacing for every image row after the first
        rvImages.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Adapter positions 0 to 2 form the first row of the 3-column grid. From position
                // 3 on (3 / 3 = 1) each cell gets a top gap of 3.5 dp.
                if (parent.getChildAdapterPosition(view) / 3 > 0) {
                    outRect.top = AppUtils.dpToPx(PostDetailActivity.this, 3.5f);
                }
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Setting requestCount to 1 lets this single request's callback bring the count to
                // 0, so requestFinish ends the load-more animation.
                requestCount = 1;
                requestComment(true);
            }
        });

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Same as load-more, except that requestComment restarts at page 1 and replaces
                // the list.
                requestCount = 1;
                requestComment(false);
            }
        });

        tvFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for the opposite of the current follow state; the button changes only after
                // the server reports success.
                requestFollow(!mModel.isFollow());
            }
        });
        ivAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserCenterActivity.launch(PostDetailActivity.this, mModel.getUserId(), REQUEST_CODE_USER_CENTER);
            }
        });
        tvUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserCenterActivity.launch(PostDetailActivity.this, mModel.getUserId(), REQUEST_CODE_USER_CENTER);
            }
        });

        tvCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        recommendPostAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position) {
                // Each recommended entry opens another instance of this screen for that post.
                MomentDetailModel m = (MomentDetailModel) recommendPostAdapter.getItem(position);
                PostDetailActivity.launch(PostDetailActivity.this, m.getId(), REQUEST_CODE_POST_DETAIL);
            }
        });

        // A second setOnClickListener replaces the one set earlier, so avatar and name taps open
        // the user page with MainActivity's request code rather than REQUEST_CODE_USER_CENTER.
        ivAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserCenterActivity.launch(PostDetailActivity.this, mModel.getUserId(), MainActivity.REQUEST_CODE_USER_CENTER);
            }
        });

        tvUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserCenterActivity.launch(PostDetailActivity.this, mModel.getUserId(), MainActivity.REQUEST_CODE_USER_CENTER);
            }
        });

    }

    /**
     * Fills every view from mModel after a detail response. It first marks loading as done, then
     * fills the header and counters. A forward whose original has status 0 shows no content block;
     * otherwise the type of showModel (0, 1 or 2) selects the image post, the article or the
     * video. The viewer's own article clears isFinishLoading, so the final requestFinish waits for
     * the WebView.
     */
    private void refreshView() {
        isFinishLoading = true;

        ImageRequestBuilder iRB = ImageRequestBuilder.newBuilderWithSource(Uri.parse(mModel.getUserAvatar()));
        // ResizeOptions makes Fresco downsample the avatar to 35 dp square instead of decoding it
        // at full size.
        iRB.setResizeOptions(new ResizeOptions(AppUtils.dpToPx(this, 35), AppUtils.dpToPx(this, 35)));
        ImageRequest imageRequest = iRB.build();
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        controllerBuilder.setImageRequest(imageRequest);
        DraweeController controller = controllerBuilder.build();
        ivAvatar.setController(controller);

        tvUserName.setText(mModel.getUserName());
        tvTime.setText(mModel.getTimeText());

        // Original post when this post is a forward, otherwise null
        MomentDetailModel m = mModel.getOriginalModel();

        // The viewer's own post has no follow button. Other posts show a grey followed chip or a
        // pink "+ follow" outline.
        if (mModel.isSelf()) {
            tvFollow.setVisibility(View.GONE);
        } else {
            tvFollow.setVisibility(View.VISIBLE);
            if (mModel.isFollow()) {
                tvFollow.setText(getString(R.string.followed));
                tvFollow.setTextColor(getResources().getColor(R.color.colorSecondTitle));
                tvFollow.setBackgroundResource(R.drawable.shape_bg_corner);
            } else {
                tvFollow.setText(TextBuilder.newStringBuilder("+ ").append(getString(R.string.follow)).toString());
                tvFollow.setTextColor(getResources().getColor(R.color.pink));
                tvFollow.setBackgroundResource(R.drawable.stroke_pink_corner);
            }
        }

        // The circle tag opens the circle's web homepage, keyed by the circle id.
        tvCircleName.setText(TextBuilder.newStringBuilder("#").append(mModel.getCircleName()).toString());
        tvCircleName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSWebViewActivity.launch(PostDetailActivity.this, MainActivity.H5_PAGE_URL + "/circle/homepage-circle?userId=" + mModel.getCircleId() + "&type=2&closeWindow=true");
            }
        });

        // There are two comment counters: the one in the middle menu always shows the number, and
        // the badge on the bottom comment button is hidden at zero.
        tvComment.setText("" + mModel.getCommentCount());
        if (mModel.getCommentCount() == 0) {
            tvCommentCount.setVisibility(View.GONE);
        } else {
            tvCommentCount.setVisibility(View.VISIBLE);
            tvCommentCount.setText("" + mModel.getCommentCount());
        }

        tvLike.setText("" + mModel.getLikeCount());
        // The large like icon and the small counter icon both follow isLike; the counter text is
        // the same in either branch.
        if (mModel.isLike()) {
            ivLike.setImageResource(R.drawable.svg_liked_large);
            tvLike.setText(TextBuilder.newStringBuilder("").append(mModel.getLikeCount()).toString());
            tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_liked, 0, 0, 0);
        } else {
            ivLike.setImageResource(R.drawable.svg_like_large);
            tvLike.setText(TextBuilder.newStringBuilder("").append(mModel.getLikeCount()).toString());
            tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_like, 0, 0, 0);
        }
        // Both like views call requestLike, which toggles the state and redraws these same views.
        tvLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestLike();
            }
        });
        ivLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestLike();
            }
        });

        tvBrowse.setText("" + mModel.getBrowseCount());

        // The model whose content is shown below the header
        MomentDetailModel showModel;
        // For a forward, the original post (m) supplies the body, and the forwarding post's own
        // text goes in tvContent above it. The forward button is hidden, so a forwarded post
        // cannot be forwarded again from here.
        if (m != null) {
            showModel = m;
            ivForward.setVisibility(View.GONE);

            layoutForward.setVisibility(View.VISIBLE);
            tvContent.setText(mModel.getContent());

            // Status 0 marks the original as deleted; requestDelete sets the same value. The tip
            // then replaces the author name, and no tap-through to the original is installed.
            if (showModel.getStatus() == 0) {
                tvDeleteTips.setVisibility(View.VISIBLE);
                tvOriginalAuthor.setVisibility(View.GONE);
            } else {
                tvDeleteTips.setVisibility(View.GONE);
                tvOriginalAuthor.setVisibility(View.VISIBLE);
                tvOriginalAuthor.setText(showModel.getUserName());

                // Tapping any of the three content blocks opens the original post's own detail
                // screen.
                layoutForwardArticle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PostDetailActivity.launch(PostDetailActivity.this, showModel.getId(), REQUEST_CODE_POST_DETAIL);
                    }
                });
                layoutDynamic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PostDetailActivity.launch(PostDetailActivity.this, showModel.getId(), REQUEST_CODE_POST_DETAIL);
                    }
                });
                layoutVideo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PostDetailActivity.launch(PostDetailActivity.this, showModel.getId(), REQUEST_CODE_POST_DETAIL);
                    }
                });
            }

            // Forwarded content gets a 10 dp bottom padding and the background colour. The
            // non-forward branch sets zero padding and white.
            layoutForwardArticle.setPadding(0, 0, 0, AppUtils.dpToPx(this, 10));
            layoutDynamic.setPadding(0, 0, 0, AppUtils.dpToPx(this, 10));
            layoutVideo.setPadding(0, 0, 0, AppUtils.dpToPx(this, 10));
            layoutForwardArticle.setBackgroundColor(getResources().getColor(R.color.colorBackground));
            layoutDynamic.setBackgroundColor(getResources().getColor(R.color.colorBackground));
            layoutVideo.setBackgroundColor(getResources().getColor(R.color.colorBackground));
        } else {
            showModel = mModel;
            layoutForward.setVisibility(View.GONE);
            layoutForwardArticle.setPadding(0, 0, 0, 0);
            layoutDynamic.setPadding(0, 0, 0, 0);
            layoutVideo.setPadding(0, 0, 0, 0);
            layoutForwardArticle.setBackgroundColor(getResources().getColor(R.color.white));
            layoutDynamic.setBackgroundColor(getResources().getColor(R.color.white));
            layoutVideo.setBackgroundColor(getResources().getColor(R.color.white));
        }

        // The deleted-original check comes before the type checks, so a deleted original hides all
        // four content blocks whatever its type.
        if (m != null && m.getStatus() == 0) {
            layoutDynamic.setVisibility(View.GONE);
            layoutArticle.setVisibility(View.GONE);
            layoutVideo.setVisibility(View.GONE);
            layoutForwardArticle.setVisibility(View.GONE);
        } else if (showModel.getType() == 0) {
            layoutDynamic.setVisibility(View.VISIBLE);
            layoutArticle.setVisibility(View.GONE);
            layoutVideo.setVisibility(View.GONE);
            layoutForwardArticle.setVisibility(View.GONE);

            if (TextUtils.isEmpty(showModel.getContent())) {
                tvDynamicTitle.setVisibility(View.GONE);
            } else {
                tvDynamicTitle.setVisibility(View.VISIBLE);
                tvDynamicTitle.setText(showModel.getContent());
            }

            // A missing or empty image list hides the grid entirely.
            if (showModel.getImages() != null && showModel.getImages().size() > 0) {
                BaseAdapter baseAdapter = new BaseAdapter() {
                    @Override
                    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
                        // The "empty" placeholder cell stays blank and gets no click handler.
                        if (getItem(position).equals("empty")) {
                            return;
                        }

                        SimpleDraweeView ivImage = (SimpleDraweeView) holder.itemView.findViewById(R.id.ivImage);
                        ivImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null)
                                    listener.OnClick(position);
                            }
                        });
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        GenericDraweeHierarchy draweeHierarchy = ivImage.getHierarchy();
                        float radius = AppUtils.dpToPx(PostDetailActivity.this, 5);
                        // A single image is 170 dp wide with all corners rounded. Otherwise each
                        // cell is a third of the screen width minus 39 dp; at 1080 px and density
                        // 3 that is (1080 − 117) / 3 = 321 px. The height is then set equal to the
                        // width.
                        if (getItemCount() == 1) {
                            ivImage.getLayoutParams().width = AppUtils.dpToPx(PostDetailActivity.this, 170);
                            draweeHierarchy.setRoundingParams(RoundingParams.fromCornersRadius(radius));
                        } else if (getItemCount() == 2 || (getItemCount() == 5 && "empty".equals(getItem(2)))) {
                            ivImage.getLayoutParams().width = (metrics.widthPixels - AppUtils.dpToPx(PostDetailActivity.this, 39)) / 3;
                            if (position % 3 == 0) {
                                draweeHierarchy.setRoundingParams(RoundingParams.fromCornersRadii(radius, 0, 0, radius));
                            } else {
                                draweeHierarchy.setRoundingParams(RoundingParams.fromCornersRadii(0, radius, radius, 0));
                            }

                        } else {
                            ivImage.getLayoutParams().width = (metrics.widthPixels - AppUtils.dpToPx(PostDetailActivity.this, 39)) / 3;
                            // With three images in a row, column 0 rounds its left corners, column
                            // 2 its right corners, and the middle cell stays square.
                            // fromCornersRadii takes top-left, top-right, bottom-right,
                            // bottom-left.
                            if (position % 3 == 0) {
                                draweeHierarchy.setRoundingParams(RoundingParams.fromCornersRadii(radius, 0, 0, radius));
                            } else if (position % 3 == 2) {
                                draweeHierarchy.setRoundingParams(RoundingParams.fromCornersRadii(0, radius, radius, 0));
                            } else {
                                draweeHierarchy.setRoundingParams(RoundingParams.fromCornersRadii(0, 0, 0, 0));
                            }
                        }
                        ivImage.getLayoutParams().height = ivImage.getLayoutParams().width;

                        ImageRequestBuilder iRB = ImageRequestBuilder.newBuilderWithSource(Uri.parse((String) getItem(position)));
                        // Each image is decoded at the pixel size of its square cell.
                        iRB.setResizeOptions(new ResizeOptions(ivImage.getLayoutParams().height, ivImage.getLayoutParams().height));
                        ImageRequest imageRequest = iRB.build();
                        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
                        controllerBuilder.setImageRequest(imageRequest);
                        ivImage.setController(controllerBuilder.build());
                    }

                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                        return new RecyclerView.ViewHolder(LayoutInflater.from(PostDetailActivity.this).inflate(R.layout.item_moment_image, parent, false)) {
                        };
                    }
                };
                rvImages.setAdapter(baseAdapter);
                rvImages.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));

                baseAdapter.reset(showModel.getImages());
                // Four images are laid out as 2x2: a placeholder fills the third cell of the first row
                if (showModel.getImages().size() == 4) {
                    baseAdapter.add(2, "empty");
                }

                baseAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
                    @Override
                    public void OnClick(int position) {
                        // The viewer gets only the real image URLs, without the placeholder.
                        ArrayList<ImageItem> models = new ArrayList<>();
                        for (int i = 0; i < showModel.getImages().size(); i++) {
                            ImageItem imageItem = new ImageItem();
                            imageItem.path = showModel.getImages().get(i);
                            models.add(imageItem);
                        }
                        // Positions after the placeholder shift back by one. In the 2x2 layout,
                        // tapping position 3 opens image index 2 and position 4 opens index 3;
                        // positions 0 and 1 pass through unchanged.
                        ImageActivity.launch(PostDetailActivity.this, models, position > 2 && "empty".equals(baseAdapter.getItem(2)) ? position - 1 : position);
                    }
                });
            } else {
                rvImages.setVisibility(View.GONE);
            }
        } else if (showModel.getType() == 1) {
            layoutDynamic.setVisibility(View.GONE);
            layoutVideo.setVisibility(View.GONE);
            // A forwarded article shows as a compact card with its title and its first image as a
            // 115 x 80 dp thumbnail; the tag appears only when there is an image.
            if (m != null) {
                layoutForwardArticle.setVisibility(View.VISIBLE);
                layoutArticle.setVisibility(View.GONE);

                tvArticleName.setText(showModel.getTitle());
                if (showModel.getImages() != null && showModel.getImages().size() > 0) {
                    ivArticleImage.setVisibility(View.VISIBLE);
                    ImageRequestBuilder articleRB = ImageRequestBuilder.newBuilderWithSource(Uri.parse(showModel.getImages().get(0)));
                    articleRB.setResizeOptions(new ResizeOptions(AppUtils.dpToPx(this, 115), AppUtils.dpToPx(this, 80)));
                    ImageRequest articleRequest = articleRB.build();
                    PipelineDraweeControllerBuilder articleBuilder = Fresco.newDraweeControllerBuilder();
                    articleBuilder.setImageRequest(articleRequest);
                    DraweeController articleController = articleBuilder.build();
                    ivArticleImage.setController(articleController);

                    tvArticleTag.setVisibility(View.VISIBLE);
                } else {
                    ivArticleImage.setVisibility(View.GONE);
                    tvArticleTag.setVisibility(View.GONE);
                }
            } else {
                // Loading finishes once the article page has been rendered
                isFinishLoading = false;
                // The viewer's own article hides the middle menu and shows the full title, the
                // circle tag and the body rendered in the WebView.
                layoutMidMenu.setVisibility(View.GONE);
                layoutForwardArticle.setVisibility(View.GONE);
                layoutArticle.setVisibility(View.VISIBLE);

                tvArticleTitle.setText(mModel.getTitle());
                tvCategory.setText(TextBuilder.newStringBuilder("#").append(mModel.getCircleName()).toString());

                // Overview mode, no scrollbars, normal text size and no file access are set for
                // the HTML built from the post content.
                WebSettings webSettings = wvArticleContent.getSettings();
                webSettings.setLoadWithOverviewMode(true);
                wvArticleContent.setVerticalScrollBarEnabled(false);
                wvArticleContent.setHorizontalScrollBarEnabled(false);
                webSettings.setTextSize(WebSettings.TextSize.NORMAL);
                webSettings.setAllowUniversalAccessFromFileURLs(false);
                webSettings.setAllowFileAccess(false);
                webSettings.setAllowFileAccessFromFileURLs(false);

                wvArticleContent.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);

                        // Rendering is done, so loading is marked finished and requestFinish is
                        // tried; it still waits if the comment request has not answered.
                        isFinishLoading = true;
                        requestFinish();
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning true cancels every navigation, so tapping a link in the
                        // article does nothing and the article stays on screen.
                        return true;
                    }
                });
                // The body is first wrapped by getHtmlData, so images scale to the view width.
                wvArticleContent.loadHtmlData(getHtmlData(mModel.getContent()));
            }
        } else if (showModel.getType() == 2) {
            layoutVideo.setVisibility(View.VISIBLE);
            layoutDynamic.setVisibility(View.GONE);
            layoutArticle.setVisibility(View.GONE);

            if (TextUtils.isEmpty(showModel.getTitle())) {
                tvVideoTitle.setVisibility(View.GONE);
            } else {
                tvVideoTitle.setVisibility(View.VISIBLE);
                tvVideoTitle.setText(showModel.getTitle());
            }

            // Playback starts as soon as the video is prepared; onPrepared also sets the progress
            // max and starts the handler's update loop.
            videoView.setVideoURI(Uri.parse(showModel.getVideoUrl()));
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoView.start();
                    pgMusic.setMax(mp.getDuration());
                    mHandler.sendEmptyMessage(0);
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // At the end of playback the video rewinds to the start, pauses and shows the
                    // play icon again.
                    videoView.seekTo(0);
                    videoView.pause();
                    ivPlay.setVisibility(View.VISIBLE);
                }
            });
            videoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap toggles playback and the play overlay together.
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        ivPlay.setVisibility(View.VISIBLE);
                    } else {
                        videoView.start();
                        ivPlay.setVisibility(View.GONE);
                    }
                }
            });

            // Size the video view to the screen width, keeping the video's aspect ratio
            float wh = showModel.getWidth() / showModel.getHeight();
            DisplayMetrics metrics = PostDetailActivity.this.getResources().getDisplayMetrics();
            int width = metrics.widthPixels - AppUtils.dpToPx(this, 32);
            // With a 1920 x 1080 video, wh is about 1.78. On a 1080 px screen at density 3 the
            // width is 1080 − 96 = 984 px and the height is (int)(984 / 1.78) = 553 px.
            int height = (int) (width / wh);

            // A zero height gives infinity, and 0 / 0 or a missing size gives NaN. Both fail this
            // check, so the view keeps its layout size.
            if (wh > 0 && !Float.isInfinite(wh)) {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) videoView.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
            }

            // The duration is shown as minutes and seconds through DateUtils.
            tvVideoDuration.setText(DateUtils.formatDuration(showModel.getVideoDuration(), "mm:ss"));
        }

        // Reached for every layout except the viewer's own article, whose onPageFinished calls
        // requestFinish instead.
        if (isFinishLoading)
            requestFinish();
    }

    /**
     * Each callback returns early if the activity is finishing, and otherwise decrements
     * requestCount. On success the post is parsed into mModel along with the recommended list, and
     * refreshView finishes loading. A failure, an error message or bad JSON sets errMessage and
     * goes through requestFinish.
     */
    private void requestDetail() {
        ApiClient.send(ApiUrls.pregnantCirclePostDetailUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable e, String s) {
                if (isFinishing())
                    return;

                requestCount--;
                errMessage = getString(R.string.time_out);
                requestFinish();
            }

            @Override
            public void onSuccess(String s) {
                if (isFinishing())
                    return;

                requestCount--;
                try {
                    LenientJsonObject jsonObject = new LenientJsonObject(s);
                    if (jsonObject.optBoolean("success")) {
                        JSONObject dataObj = jsonObject.optJSONObject("data");
                        if (dataObj != null) {
                            // The parsed model replaces the placeholder and takes its id from the
                            // response's post_id.
                            mModel = parseJson(dataObj);

                            // Recommended entries carry only the id, the author name, the comment
                            // count, the title and the image list.
                            JSONArray recommendsArray = dataObj.optJSONArray("recommend_article_post_list");
                            if (recommendsArray != null) {
                                ArrayList<MomentDetailModel> models = new ArrayList<>();
                                for (int i = 0; i < recommendsArray.length(); i++) {
                                    MomentDetailModel m = new MomentDetailModel();
                                    JSONObject modelObj = recommendsArray.optJSONObject(i);

                                    m.setId(modelObj.optString("post_id"));
                                    m.setUserName(modelObj.optString("user_nick"));
                                    m.setCommentCount(modelObj.optInt("post_comment_count"));
                                    m.setTitle(modelObj.optString("post_title"));

                                    JSONArray imageArray = modelObj.optJSONArray("pic_url_list");
                                    if (imageArray != null) {
                                        ArrayList<String> photos = new ArrayList<>();
                                        for (int j = 0; j < imageArray.length(); j++) {
                                            photos.add(imageArray.optString(j));
                                        }
                                        m.setImages(photos);
                                    }

                                    models.add(m);
                                }
                                recommendPostAdapter.reset(models);
                            }
                        }
                        refreshView();
                    } else {
                        // A missing or empty msg falls back to the time-out text; the other
                        // requests repeat this pattern.
                        if (AppUtils.isEmptyOrNull(jsonObject.optString("msg"))) {
                            errMessage = getString(R.string.time_out);
                        } else {
                            errMessage = jsonObject.optString("msg");
                        }
                        requestFinish();
                    }
                } catch (JSONException e) {
                    errMessage = getString(R.string.time_out);
                    requestFinish();
                }
            }
        }, new RequestParams(mModel.getId(), true).toString(), true);
    }

    /**
     * Toggles whether the post is visible only to its author. The request sends only the post id,
     * and the local flag flips on success, so the settings sheet's label stays in step with the
     * server.
     */
    private void requestSelfView() {
        DialogUtils.showLoadingDialog(PostDetailActivity.this, R.string.waiting);
        ApiClient.send(ApiUrls.pregnantCirclePostSetMySelfUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable e, String s) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(PostDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String s) {
                try {
                    LenientJsonObject jsonObject = new LenientJsonObject(s);
                    if (jsonObject.optBoolean("success")) {
                        mModel.setSelfView(!mModel.isSelfView());
                        DialogUtils.showToast(PostDetailActivity.this, R.string.set_success, Toast.LENGTH_SHORT);
                    } else {
                        if (AppUtils.isEmptyOrNull(jsonObject.optString("msg"))) {
                            DialogUtils.showToast(PostDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(PostDetailActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(PostDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(mModel.getId(), true).toString(), true);
    }

    private void requestDelete() {
        // The delete endpoint takes a JSON array of post ids; here the array holds only this
        // post's id.
        JSONArray array = new JSONArray();
        array.put(mModel.getId());

        DialogUtils.showLoadingDialog(PostDetailActivity.this, R.string.waiting);
        ApiClient.send(ApiUrls.homepageDeleteMyPostUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable e, String s) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(PostDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String s) {
                try {
                    LenientJsonObject jsonObject = new LenientJsonObject(s);
                    if (!jsonObject.optBoolean("success")) {
                        if (AppUtils.isEmptyOrNull(jsonObject.optString("msg"))) {
                            DialogUtils.showToast(PostDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(PostDetailActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        }
                    } else {
                        // Status 0 marks the post as deleted for the caller.
                        mModel.setStatus(0);
                        // Hands the model, now with status 0, back to the caller and closes the
                        // screen.
                        Intent intent = new Intent();
                        intent.putExtra(MomentDetailModel.INTENT_MOMENT_DETAIL, mModel);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(PostDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(array, true).toString(), true);
    }


    /**
     * The report body pairs the post id with the reason text taken from the tapped sheet option.
     */
    private void requestReport(String reportType) {
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.pregnantCircleReportPostUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable e, String s) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(PostDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String s) {
                try {
                    LenientJsonObject jsonObject = new LenientJsonObject(s);
                    if (jsonObject.optBoolean("success")) {
                        DialogUtils.showToast(PostDetailActivity.this, R.string.report_success, Toast.LENGTH_SHORT);
                    } else {
                        if (AppUtils.isEmptyOrNull(jsonObject.optString("msg"))) {
                            DialogUtils.showToast(PostDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(PostDetailActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(PostDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(
                new HttpParam("post_id", mModel.getId()),
                new HttpParam("reason", reportType)).toString(), true);
    }

    // Shows a root comment with all its replies in a bottom dialog
    private void showReplyDialog(PostCommentModel m) {
        // The root comment is stored in a field because requestAllReply and the dialog's send
        // button read it later.
        postCommentModel = m;
        View view = LayoutInflater.from(PostDetailActivity.this).inflate(R.layout.dialog_comment, null, false);
        CustomDialog customDialog = new CustomDialog(PostDetailActivity.this, view);

        ConstraintLayout layoutRootComment = view.findViewById(R.id.layoutRootComment);

        TextView tvTitle = view.findViewById(R.id.tvTitle);
        ImageView ivClose = view.findViewById(R.id.ivClose);
        SimpleDraweeView ivAvatar = view.findViewById(R.id.ivAvatar);
        TextView tvUserName = view.findViewById(R.id.tvUserName);
        TextView tvLike = view.findViewById(R.id.tvLike);
        TextView tvContent = view.findViewById(R.id.tvContent);
        TextView tvTime = view.findViewById(R.id.tvTime);
        TextView tvRepay = view.findViewById(R.id.tvRepay);
        View viewDivider = view.findViewById(R.id.viewDivider);
        TextView tvAllReply = view.findViewById(R.id.tvAllRely);
        TextView tvRelease = view.findViewById(R.id.tvRelease);
        final EditText etContent = view.findViewById(R.id.etContent);

        dialogLayoutBottomMenu = view.findViewById(R.id.layoutBottomMenu);

        dialogRvComment = view.findViewById(R.id.rvComment);
        dialogRefreshLayout = view.findViewById(R.id.refreshLayout);
        dialogIvEmpty = view.findViewById(R.id.ivEmpty);

        // Each opening creates a fresh adapter and replaces the dialog fields, so requestAllReply
        // always fills the most recently opened dialog.
        dialogPostCommentAdapter = new PostCommentAdapter(this, mModel.getId());
        dialogRvComment.setAdapter(dialogPostCommentAdapter);
        dialogRvComment.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        dialogPostCommentAdapter.setOnMoreItemClickListener(new PostCommentAdapter.OnMoreItemClickListener() {
            @Override
            public void onReply(PostCommentModel m) {
                // Tapping a reply makes it the target: its id becomes the previous comment id, and
                // the hint names its author.
                preCommentId = m.getId();
                etContent.requestFocus();
                etContent.setHint(TextBuilder.newStringBuilder("\u56de\u590d @").append(m.getUserName()).toString());
            }

            @Override
            public void onLike(PostCommentModel m) {

            }

            @Override
            public void onAvatar(PostCommentModel m) {

            }
        });

        layoutRootComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the root comment makes the root the target again.
                preCommentId = "-1";
                etContent.requestFocus();
                etContent.setHint(TextBuilder.newStringBuilder("\u56de\u590d @").append(postCommentModel.getUserName()).toString());
            }
        });

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customDialog.cancel();
            }
        });

        etContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the input resets the target to the root comment; gaining focus opens the
                // soft keyboard.
                if (!hasFocus) {
                    preCommentId = "-1";
                    etContent.setHint(getString(R.string.enter_comment_hint));
                } else {
                    InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
                    manager.showSoftInput(etContent, 0);
                }
            }
        });

        // requestAllReply closes this loading dialog itself, in its failure path and in the
        // finally block of its success path.
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        requestAllReply(false);

        tvRelease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(etContent.getText().toString())) {
                    DialogUtils.showToast(PostDetailActivity.this, R.string.please_enter_comment_content, Toast.LENGTH_SHORT);
                    return;
                }
                // Replies always carry the root comment's id, so after success requestSendComment
                // reloads the reply list, not the root comments.
                requestSendComment(etContent, preCommentId, postCommentModel.getId());
            }
        });

        dialogRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                requestAllReply(false);
            }
        });

        dialogRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                requestAllReply(true);
            }
        });

        tvAllReply.getPaint().setFakeBoldText(true);

        // The title is formatted with the root comment's reply count.
        tvTitle.setText(getString(R.string.reply_, m.getReplyCount()));

        ImageRequestBuilder iRB = ImageRequestBuilder.newBuilderWithSource(Uri.parse(m.getUserAvatar()));
        iRB.setResizeOptions(new ResizeOptions(AppUtils.dpToPx(PostDetailActivity.this, 34), AppUtils.dpToPx(PostDetailActivity.this, 34)));

        ImageRequest imageRequest = iRB.build();
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        controllerBuilder.setImageRequest(imageRequest);
        ivAvatar.setController(controllerBuilder.build());

        tvUserName.setText(m.getUserName());
        if (m.isLike()) {
            tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_liked_small, 0, 0, 0);
        } else {
            tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_like_small, 0, 0, 0);
        }
        tvLike.setText(TextBuilder.newStringBuilder("").append(m.getLikeCount()).toString());
        tvContent.setText(m.getContent());
        tvTime.setText(m.getTimeText() + " \u00b7 ");

        // With replies, the count is shown in a rounded chip padded 8 dp by 2.5 dp; with none, a
        // plain reply label with no background or padding.
        if (m.getReplyCount() > 0) {
            tvRepay.setText(m.getReplyCount() + "\u6761\u56de\u590d");
            tvRepay.setBackgroundResource(R.drawable.shape_bg_corner);
            tvRepay.setPadding(AppUtils.dpToPx(this, 8), AppUtils.dpToPx(this, 2.5f), AppUtils.dpToPx(this, 8), AppUtils.dpToPx(this, 2.5f));
        } else {
            tvRepay.setBackgroundResource(0);
            tvRepay.setText(getString(R.string.reply));
            tvRepay.setPadding(0, 0, 0, 0);
        }


        // INVISIBLE hides the divider but keeps its space in the layout.
        viewDivider.setVisibility(View.INVISIBLE);

        tvLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The like request changes this comment model and this tvLike in place.
                requestLikeComment(m, tvLike);
            }
        });

        // The dialog is pinned to the bottom and, once shown, widened to the full screen width.
        customDialog.getWindow().setGravity(Gravity.BOTTOM);
        customDialog.show();
        view.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels;
    }


    /**
     * No target state is sent. On success the local like state flips and the count moves by one,
     * so 12 likes not liked becomes 13 liked. The views are redrawn here directly rather than
     * through refreshView.
     */
    private void requestLike() {
        DialogUtils.showLoadingDialog(PostDetailActivity.this, R.string.waiting);
        ApiClient.send(ApiUrls.pregnantCircleLikePostUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable e, String s) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(PostDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String s) {
                try {
                    LenientJsonObject jsonObject = new LenientJsonObject(s);
                    if (jsonObject.optBoolean("success")) {
                        if (mModel.isLike()) {
                            mModel.setLike(false);
                            mModel.setLikeCount(mModel.getLikeCount() - 1);
                        } else {
                            mModel.setLike(true);
                            mModel.setLikeCount(mModel.getLikeCount() + 1);
                        }

                        if (mModel.isLike()) {
                            ivLike.setImageResource(R.drawable.svg_liked_large);
                            tvLike.setText("" + mModel.getLikeCount());
                            tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_liked, 0, 0, 0);
                        } else {
                            ivLike.setImageResource(R.drawable.svg_like_large);
                            tvLike.setText("" + mModel.getLikeCount());
                            tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_like, 0, 0, 0);
                        }
                    } else {
                        if (!AppUtils.isEmptyOrNull(jsonObject.optString("msg"))) {
                            DialogUtils.showToast(PostDetailActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(PostDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(PostDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(mModel.getId(), true).toString(), true);
    }

    /**
     * Works like requestLike but for one comment: on success the passed model flips its like state
     * and count, for example 4 liked becomes 3 not liked, and the given TextView is redrawn.
     */
    private void requestLikeComment(final PostCommentModel m, final TextView textView) {
        DialogUtils.showLoadingDialog(PostDetailActivity.this, R.string.waiting);
        ApiClient.send(ApiUrls.pregnantCircleCommentLikeUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable e, String s) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(PostDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String s) {
                try {
                    LenientJsonObject jsonObject = new LenientJsonObject(s);
                    if (jsonObject.optBoolean("success")) {
                        m.setLike(!m.isLike());
                        if (m.isLike()) {
                            m.setLikeCount(m.getLikeCount() + 1);
                            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_liked_small, 0, 0, 0);
                        } else {
                            m.setLikeCount(m.getLikeCount() - 1);
                            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.svg_like_small, 0, 0, 0);
                        }
                        textView.setText("" + m.getLikeCount());
                    } else {
                        if (!AppUtils.isEmptyOrNull(jsonObject.optString("msg"))) {
                            DialogUtils.showToast(PostDetailActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(PostDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(PostDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(
                new HttpParam("post_id", mModel.getId()),
                new HttpParam("comment_id", m.getId())).toString(), true);
    }

    /**
     * isFollow is the state applied locally on success; the request itself carries only the
     * author's user type and user id.
     */
    private void requestFollow(boolean isFollow) {
        DialogUtils.showLoadingDialog(PostDetailActivity.this, R.string.waiting);
        ApiClient.send(ApiUrls.dynamicFollowUserUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable e, String s) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(PostDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String s) {
                if (isFinishing())
                    return;

                try {
                    LenientJsonObject jsonObject = new LenientJsonObject(s);
                    if (jsonObject.optBoolean("success")) {
                        mModel.setFollow(isFollow);
                        if (mModel.isFollow()) {
                            tvFollow.setText(getString(R.string.followed));
                            tvFollow.setTextColor(getResources().getColor(R.color.colorSecondTitle));
                            tvFollow.setBackgroundResource(R.drawable.shape_bg_corner);
                        } else {
                            tvFollow.setText("+ " + getString(R.string.follow));
                            tvFollow.setTextColor(getResources().getColor(R.color.pink));
                            tvFollow.setBackgroundResource(R.drawable.stroke_pink_corner);
                        }
                    } else {
                        if (!TextUtils.isEmpty(jsonObject.optString("msg"))) {
                            DialogUtils.showToast(PostDetailActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(PostDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(PostDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(
                new HttpParam("user_type", mModel.getUserType()),
                new HttpParam("follow_user_id", mModel.getUserId())).toString(), true);
    }

    // A root comment id of "-1" posts a new root comment, otherwise a reply
    private void requestSendComment(final EditText editText, final String previousCommentId, final String rootCommentId) {
        // On success this loading dialog stays open; it is closed by requestFinish after
        // requestComment or by requestAllReply. The post id and both comment ids must be numeric
        // strings ("-1" parses to −1), or Integer.parseInt throws NumberFormatException while the
        // parameters are built.
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.pregnantCircleCommentDoUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable throwable, String s) {
                if (isFinishing())
                    return;

                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(PostDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String s) {
                if (isFinishing())
                    return;

                try {
                    LenientJsonObject jsonObject = new LenientJsonObject(s);
                    if (jsonObject.optBoolean("success")) {
                        InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
                        // On success the keyboard closes and the input is cleared before the list
                        // reloads.
                        manager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        editText.getText().clear();

                        // A root comment reloads the root list from page 1 through the
                        // requestCount path; a reply reloads the reply dialog from page 1.
                        if (rootCommentId.equals("-1")) {
                            requestCount = 1;
                            requestComment(false);
                        } else {
                            requestAllReply(false);
                        }
                    } else {
                        if (!AppUtils.isEmptyOrNull(jsonObject.optString("msg"))) {
                            DialogUtils.showToast(PostDetailActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(PostDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                        DialogUtils.cancelLoadingDialog();
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(PostDetailActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(
                new HttpParam("content", editText.getText().toString()),
                new HttpParam("post_id", Integer.parseInt(mModel.getId())),
                new HttpParam("previous_comment_id", Integer.parseInt(previousCommentId)),
                new HttpParam("root_comment_id", Integer.parseInt(rootCommentId))).toString(), true);
    }

    // Loads the root comments of the post
    private void requestComment(final boolean isLoadMore) {
        // A refresh restarts at page 1. Load-more continues from curPage, which the previous
        // successful page already advanced.
        if (!isLoadMore) {
            curPage = 1;
        }
        ApiClient.send(ApiUrls.pregnantCircleCommentRootUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable e, String s) {
                if (isFinishing())
                    return;

                requestCount--;
                errMessage = getString(R.string.time_out);
                requestFinish();
            }

            @Override
            public void onSuccess(String s) {
                if (isFinishing())
                    return;

                requestCount--;
                try {
                    LenientJsonObject jsonObject = new LenientJsonObject(s);
                    if (jsonObject.optBoolean("success")) {
                        JSONObject dataObj = jsonObject.optJSONObject("data");
                        if (dataObj != null) {
                            JSONArray recordsArray = dataObj.optJSONArray("records");
                            if (recordsArray != null) {
                                ArrayList<PostCommentModel> models = new ArrayList<>();
                                for (int i = 0; i < recordsArray.length(); i++) {
                                    JSONObject commentObj = recordsArray.optJSONObject(i);
                                    PostCommentModel m = new PostCommentModel();

                                    // Root comments use the root_ keys. comment_like_id defaults
                                    // to −1 when absent, and any other value means the user liked
                                    // the comment.
                                    m.setId(commentObj.optString("root_comment_id"));
                                    m.setUserName(commentObj.optString("user_nick"));
                                    m.setUserAvatar(commentObj.optString("user_icon"));
                                    m.setContent(commentObj.optString("root_comment_content"));
                                    m.setLike(commentObj.optInt("comment_like_id", -1) != -1);
                                    m.setLikeCount(commentObj.optInt("root_like_count"));
                                    m.setTimeText(commentObj.optString("time_text"));
                                    m.setReplyCount(commentObj.optInt("count_reback"));

                                    models.add(m);
                                }

                                // Load-more appends the new page; a refresh replaces the whole
                                // list.
                                if (isLoadMore)
                                    postCommentAdapter.addAll(models);
                                else
                                    postCommentAdapter.reset(models);
                            }

                            // With pages = 3, pages 1 and 2 leave load-more open and page 3 sets
                            // no more data, after which curPage is 4. When pages is 0 or missing,
                            // the first page already reports no more data.
                            if (curPage >= dataObj.optInt("pages")) {
                                refreshLayout.setNoMoreData(true);
                            } else {
                                refreshLayout.setNoMoreData(false);
                            }
                            curPage++;
                        }

                        // An empty list swaps in the empty image and disables load-more; a
                        // non-empty list turns both back.
                        if (postCommentAdapter.getItemCount() == 0) {
                            rvComment.setVisibility(View.GONE);
                            ivEmpty.setVisibility(View.VISIBLE);
                            refreshLayout.setEnableLoadMore(false);
                        } else {
                            rvComment.setVisibility(View.VISIBLE);
                            ivEmpty.setVisibility(View.GONE);
                            refreshLayout.setEnableLoadMore(true);
                        }
                    } else {
                        if (AppUtils.isEmptyOrNull(jsonObject.optString("msg"))) {
                            errMessage = getString(R.string.time_out);
                        } else {
                            errMessage = jsonObject.optString("msg");
                        }
                    }
                } catch (JSONException e) {
                    errMessage = getString(R.string.time_out);
                } finally {
                    // The finally block runs requestFinish after every response that reaches
                    // parsing, whether it succeeded or failed.
                    requestFinish();
                }
            }
        }, new RequestParams(
                new HttpParam("page", curPage),
                new HttpParam("pageSize", pageSize),
                new HttpParam("post_id", mModel.getId())).toString(), true);
    }

    // Loads all replies to the root comment shown in the reply dialog
    private void requestAllReply(final boolean isLoadMore) {
        // Mirrors requestComment for the reply dialog, but the page sits under data.page and each
        // record may carry pre_vo. It leaves requestCount alone and closes the loading dialog
        // itself.
        if (!isLoadMore) {
            curAllReplyPage = 1;
        }
        ApiClient.send(ApiUrls.pregnantCircleCommentRootAllReplyUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable throwable, String s) {
                if (isFinishing())
                    return;

                DialogUtils.showToast(PostDetailActivity.this, getString(R.string.time_out), Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }

            @Override
            public void onSuccess(String s) {
                if (isFinishing())
                    return;

                try {
                    LenientJsonObject jsonObject = new LenientJsonObject(s);
                    if (jsonObject.optBoolean("success")) {
                        JSONObject dataObj = jsonObject.optJSONObject("data");
                        if (dataObj != null) {
                            JSONObject pageObj = dataObj.optJSONObject("page");
                            if (pageObj != null) {
                                JSONArray recordsArray = pageObj.optJSONArray("records");
                                if (recordsArray != null) {
                                    ArrayList<PostCommentModel> models = new ArrayList<>();
                                    for (int i = 0; i < recordsArray.length(); i++) {
                                        JSONObject commentObj = recordsArray.optJSONObject(i);
                                        // pre_vo is optional; when present it is parsed into the
                                        // answered comment and attached with setPreComment.
                                        JSONObject preVoObj = commentObj.optJSONObject("pre_vo");
                                        PostCommentModel m = new PostCommentModel();

                                        m.setId(commentObj.optString("comment_id"));
                                        m.setUserName(commentObj.optString("user_nick"));
                                        m.setUserAvatar(commentObj.optString("user_icon"));
                                        m.setContent(commentObj.optString("comment_content"));
                                        m.setLike(commentObj.optInt("comment_like_id", -1) != -1);
                                        m.setLikeCount(commentObj.optInt("like_count"));
                                        m.setTimeText(commentObj.optString("time_text"));
                                        m.setReplyCount(commentObj.optInt("count_reback"));

                                        if (preVoObj != null) {
                                            // The comment this reply answers
                                            PostCommentModel preM = new PostCommentModel();
                                            preM.setId(preVoObj.optString("comment_id"));
                                            preM.setUserName(preVoObj.optString("user_nick"));
                                            preM.setUserAvatar(preVoObj.optString("user_icon"));
                                            preM.setContent(preVoObj.optString("comment_content"));
                                            preM.setLike(preVoObj.optInt("comment_like_id", -1) != -1);
                                            preM.setLikeCount(preVoObj.optInt("like_count"));
                                            preM.setTimeText(preVoObj.optString("time_text"));
                                            preM.setReplyCount(preVoObj.optInt("count_reback"));

                                            m.setPreComment(preM);
                                        }
                                        models.add(m);
                                    }

                                    if (isLoadMore)
                                        dialogPostCommentAdapter.addAll(models);
                                    else
                                        dialogPostCommentAdapter.reset(models);
                                }

                                // Same paging rule as the root comments, counted with
                                // curAllReplyPage.
                                if (curAllReplyPage >= pageObj.optInt("pages")) {
                                    dialogRefreshLayout.setNoMoreData(true);
                                } else {
                                    dialogRefreshLayout.setNoMoreData(false);
                                }
                                curAllReplyPage++;
                            }
                        }

                        if (dialogPostCommentAdapter.getItemCount() == 0) {
                            dialogRvComment.setVisibility(View.GONE);
                            dialogIvEmpty.setVisibility(View.VISIBLE);
                            dialogRefreshLayout.setEnableLoadMore(false);
                        } else {
                            dialogRvComment.setVisibility(View.VISIBLE);
                            dialogIvEmpty.setVisibility(View.GONE);
                            dialogRefreshLayout.setEnableLoadMore(true);
                        }
                    } else {
                        if (AppUtils.isEmptyOrNull(jsonObject.optString("msg"))) {
                            DialogUtils.showToast(PostDetailActivity.this, getString(R.string.time_out), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(PostDetailActivity.this, jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(PostDetailActivity.this, getString(R.string.time_out), Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(
                new HttpParam("page", curAllReplyPage),
                new HttpParam("pageSize", pageSize),
                new HttpParam("post_id", mModel.getId()),
                new HttpParam("root_comment_id", postCommentModel.getId())).toString(), true);
    }

    // Increments the browse count on the server; the result is ignored
    private void requestIncrBrowseCount() {
        ApiClient.send(ApiUrls.pregnantCirclePostBrowseCountUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable e, String s) {
            }

            @Override
            public void onSuccess(String s) {
            }
        }, new RequestParams(mModel.getId(), true).toString(), true);
    }

    /**
     * Builds a model from one post object. Absent flag fields default so that they read as false,
     * and status defaults to 1. source_post is parsed by calling this method again, so a forward
     * nests its original, and the nesting continues as deep as the JSON goes.
     */
    private MomentDetailModel parseJson(JSONObject dataObj) {
        MomentDetailModel m = new MomentDetailModel();
        m.setId(dataObj.optString("post_id"));
        m.setUserId(dataObj.optString("post_user_id"));
        m.setUserAvatar(dataObj.optString("user_icon"));
        m.setUserName(dataObj.optString("user_nick"));
        m.setCreateTime(dataObj.optLong("post_create_time"));
        m.setTitle(dataObj.optString("post_title"));
        m.setContent(dataObj.optString("post_content"));
        // Follow and like are true whenever the field is present with any value other than −1;
        // when absent they default to −1 and read as false.
        m.setFollow(dataObj.optInt("is_Follow", -1) != -1);
        m.setLike(dataObj.optInt("post_like_id", -1) != -1);
        m.setLikeCount(dataObj.optInt("like_count"));
        m.setCategory(dataObj.optString("circle_category_name"));
        m.setCommentCount(dataObj.optInt("post_comment_count"));
        m.setBrowseCount(dataObj.optInt("post_browse_count"));
        m.setTop(dataObj.optInt("top_status") == 1);
        m.setType(dataObj.optInt("post_type"));
        m.setHot(dataObj.optInt("hot_flag") == 1);
        m.setVideoUrl(dataObj.optString("video_url"));
        m.setVideoDuration(dataObj.optLong("video_duration"));
        m.setVideoImage(dataObj.optString("video_cover_image"));
        m.setCircleName(dataObj.optString("circle_name"));
        m.setCircleId(dataObj.optInt("circle_id"));
        m.setArticleSummary(dataObj.optString("article_summary"));
        m.setSelfView(dataObj.optInt("is_myself") == 1);
        m.setTimeText(dataObj.optString("time_text"));
        m.setUserType(dataObj.optInt("user_type"));
        // status defaults to 1 when absent, so only an explicit 0 marks a post as deleted.
        m.setStatus(dataObj.optInt("status", 1));
        m.setSelf(m.getUserId().equals(UserInfo.getInstance().userId));
        // optDouble returns NaN for a missing key, and refreshView's ratio check then skips
        // resizing the video.
        m.setWidth((float) dataObj.optDouble("video_width"));
        m.setHeight((float) dataObj.optDouble("video_height"));

        JSONArray imageArray = dataObj.optJSONArray("pic_url_list");
        if (imageArray != null) {
            ArrayList<String> photos = new ArrayList<>();
            for (int j = 0; j < imageArray.length(); j++) {
                photos.add(imageArray.optString(j));
            }
            m.setImages(photos);
        }

        // Article content arrives in parts and replaces the plain post content
        JSONArray contentArray = dataObj.optJSONArray("article_content_list");
        // The parts are joined in order with no separator, so parts "<p>a</p>" and "<p>b</p>"
        // become "<p>a</p><p>b</p>".
        if (contentArray != null && contentArray.length() > 0) {
            String content = "";
            for (int position = 0; position < contentArray.length(); position++) {
                JSONObject contentObj = contentArray.optJSONObject(position);
                content = TextBuilder.newStringBuilder(content).append(contentObj.optString("content")).toString();
            }
            m.setContent(content);
        }

        JSONObject originalObj = dataObj.optJSONObject("source_post");
        if (originalObj != null) {
            MomentDetailModel originalModel = parseJson(originalObj);
            m.setOriginalModel(originalModel);
        }
        return m;
    }

    // Called after each request; finishes loading once no request is pending
    private void requestFinish() {
        // Acts only when no request is pending. In onCreate, if comments answer first the count
        // drops to 1 and nothing happens; when the detail then answers, the count reaches 0 and
        // the dialog closes.
        if (requestCount == 0) {
            DialogUtils.cancelLoadingDialog();

            if (AppUtils.isEmptyOrNull(errMessage)) {
                // A successful finish ends both the refresh and the load-more animation; the error
                // branch ends both as failed after the toast.
                if (refreshLayout != null) {
                    refreshLayout.finishRefresh();
                    refreshLayout.finishLoadMore();
                }
            } else {
                DialogUtils.showToast(this, errMessage, Toast.LENGTH_SHORT);

                if (refreshLayout != null) {
                    refreshLayout.finishRefresh(false);
                    refreshLayout.finishLoadMore(false);
                }
            }

        }
    }

    /**
     * Returns mModel to the caller, so like, follow and visibility changes made here reach the
     * previous screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra(MomentDetailModel.INTENT_MOMENT_DETAIL, mModel);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id-only model must exist before initView, which reads its id.
        mModel = new MomentDetailModel();
        mModel.setId(getIntent().getStringExtra(INTENT_POST_ID));
        initView();

        // The browse-count request is outside requestCount, so its result never delays closing the
        // loading dialog.
        requestIncrBrowseCount();

        // The value 2 matches the two requests started below; each decrements the count once when
        // it answers.
        requestCount = 2;
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        requestDetail();
        requestComment(false);
    }

    // Wraps the article body in a page that scales images to the view width
    private String getHtmlData(String bodyHTML) {
        // The CSS caps images at the view width and lets their height follow; the body gets no
        // margin or padding.
        String head = "<html><header><style> img{max-width:100%;width:auto !important;height:auto !important;min-height:10px;}</style></header>";
        return head + "<body style='margin:0;padding:0'>" + bodyHTML + "</body></html>";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the progress loop so no pending message runs after the activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }
}
