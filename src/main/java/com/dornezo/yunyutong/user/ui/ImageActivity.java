package com.dornezo.yunyutong.user.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;

public class ImageActivity extends BaseActivity {

    /**
     * The URI string is read back and parsed in initView, so every launch must put this extra.
     */
    private static String INTENT_IMAGE_URI = "intent_image_uri";
    private SimpleDraweeView ivImage;
    private TextView tvBack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTrans();
        initView();
    }

    private void initView() {
        setContentView(R.layout.activity_image);
        ivImage = findViewById(R.id.ivImage);
        tvBack = findViewById(R.id.tvBack);

        ivImage.setImageURI(Uri.parse(getIntent().getStringExtra(INTENT_IMAGE_URI)));

        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    public static void launch(Context context, String uri) {
        Intent mIntent = new Intent();
        mIntent.putExtra(INTENT_IMAGE_URI, uri);
        launch(context, mIntent, ImageActivity.class);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This runs after super.onBackPressed, and tvBack also ends up here, so both exits restore
        // the status bar.
        setStatusBarColor(false);
    }
}
