/*
 * Plays one video full screen. onCreate leaves at once with a toast if the intent carries no
 * source; otherwise it reads the given pixel size, and initView attaches the URI, a media
 * controller and a listener that starts playback once prepared. When both sizes are positive,
 * initView then sizes the view to fill the screen width at the video's aspect ratio, shrinking to
 * the screen height if that is too tall.
 */
package com.dornezo.yunyutong.user.ui;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;

public class VideoActivity extends BaseActivity {

    private static String INTENT_VIDEO_SRC = "intent_video_src";
    private static String INTENT_VIDEO_WIDTH = "intent_video_width";
    private static String INTENT_VIDEO_HEIGHT = "intent_video_height";
    private int videoWidth, videoHeight;
    private VideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stopping here keeps initView from parsing a null or empty source.
        if (AppUtils.isEmptyOrNull(getIntent().getStringExtra(INTENT_VIDEO_SRC))) {
            DialogUtils.showToast(this, R.string.video_can_not_play, Toast.LENGTH_SHORT);
            onBackPressed();
            return;
        }
        setStatusBarTrans();
        // A missing size extra reads as 0, which later skips the resizing.
        videoWidth = getIntent().getIntExtra(INTENT_VIDEO_WIDTH, 0);
        videoHeight = getIntent().getIntExtra(INTENT_VIDEO_HEIGHT, 0);
        initView();
    }

    private void initView() {
        setContentView(R.layout.activity_video);

        findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        videoView = findViewById(R.id.videoView);

        Uri videoUri = Uri.parse(getIntent().getStringExtra(INTENT_VIDEO_SRC));
        videoView.setVideoURI(videoUri);

        // 以下代码设置了VideoView的控制条组件
        MediaController localMediaController = new MediaController(this);
        // Gives the control bar 10 dp of bottom padding.
        localMediaController.setPadding(0, 0, 0, AppUtils.dpToPx(this, 10.0f));
        videoView.setMediaController(localMediaController);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback begins automatically once the player has prepared the source.
                videoView.start();
            }
        });

        // 计算-设置视频布局
        // Unknown sizes keep the layout's own dimensions.
        if (videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        // Width over height, e.g. 1920x1080 gives about 1.78.
        float ratio = (float) videoWidth / videoHeight;

        int deviceWidth = getResources().getDisplayMetrics().widthPixels;
        int deviceHeight = getResources().getDisplayMetrics().heightPixels;

        int videoViewRealWidth = deviceWidth; // 根据屏幕宽度，计算得到视频宽度
        // With that ratio on a 1080-pixel-wide screen, height is (int)(1080 / 1.78) = 607.
        int videoViewRealHeight = (int) (videoViewRealWidth / ratio); // 根据视频比例计算视频高度
        if (videoViewRealHeight > deviceHeight) { // 视频高度比屏幕高度还高， 用屏幕高度反算视频宽度
            videoViewRealHeight = deviceHeight;
            // e.g. a 1080x1920 video (ratio 0.5625) on a 1080x1800 screen first gets height 1920;
            // clamped to 1800, width becomes (int)(1800 * 0.5625) = 1012.
            videoViewRealWidth = (int) (videoViewRealHeight * ratio);
        }

        // The view must sit in a ConstraintLayout, or this cast throws ClassCastException.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) videoView.getLayoutParams();
        layoutParams.width = videoViewRealWidth;
        layoutParams.height = videoViewRealHeight;
    }

    public static void launch(Context context, String src, int width, int height) {
        Intent mIntent = new Intent();
        mIntent.putExtra(INTENT_VIDEO_SRC, src);
        mIntent.putExtra(INTENT_VIDEO_WIDTH, width);
        mIntent.putExtra(INTENT_VIDEO_HEIGHT, height);
        launch(context, mIntent, VideoActivity.class);
    }
}
