/*
 * Full-screen image viewer. The launch overloads put a start URI, and optionally the full list of
 * URIs plus a start index, into the intent; initView shows the start image and keeps the list and
 * index as fields. A horizontal fling on the image steps the index through that list and swaps the
 * image, and the back label closes the screen.
 */
package com.dornezo.yunyutong.user.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.imagepicker.ImageItem;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageActivity extends BaseActivity {

    private static String INTENT_IMAGE_URI = "intent_image_uri";
    /**
     * Optional: the whole set the image belongs to, and its index in it; a fling moves through it.
     */
    private static String INTENT_IMAGE_URIS = "intent_image_uris";
    private static String INTENT_IMAGE_INDEX = "intent_image_index";
    /**
     * Null when started with a single URI, which turns flings off.
     */
    private ArrayList<String> uris;
    /**
     * Position of the shown image in uris; changed only by a fling that stays in range.
     */
    private int index;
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
        uris = getIntent().getStringArrayListExtra(INTENT_IMAGE_URIS);
        index = getIntent().getIntExtra(INTENT_IMAGE_INDEX, 0);
        final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Consuming the down event is what lets the detector receive the rest of the
                // gesture, so onFling can fire.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling to the left shows the next image, to the right the previous one.
                int next = velocityX < 0 ? index + 1 : index - 1;
                // An out-of-range index or a missing list leaves the image as it is; e.g. with
                // three images at index 2, a left fling gives 3 and is ignored.
                if (uris == null || next < 0 || next >= uris.size()) {
                    return false;
                }
                index = next;
                ivImage.setImageURI(Uri.parse(uris.get(index)));
                return true;
            }
        });
        ivImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The touch is consumed only when the detector handled it.
                return detector.onTouchEvent(event);
            }
        });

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

    /**
     * Shows items[position]. Each item is a local path (path) or a web address (url); a path that
     * has no scheme is a file.
     */
    public static void launch(Context context, List<ImageItem> items, int position) {
        ArrayList<String> list = new ArrayList<>();
        for (ImageItem item : items) {
            // A non-empty path wins over url.
            String uri = TextUtils.isEmpty(item.path) ? item.url : item.path;
            list.add(uri.contains("://") ? uri : Uri.fromFile(new File(uri)).toString());
        }
        Intent mIntent = new Intent();
        // position must be a valid index into items, or list.get throws.
        mIntent.putExtra(INTENT_IMAGE_URI, list.get(position));
        mIntent.putStringArrayListExtra(INTENT_IMAGE_URIS, list);
        mIntent.putExtra(INTENT_IMAGE_INDEX, position);
        launch(context, mIntent, ImageActivity.class);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setStatusBarColor(false);
    }
}
