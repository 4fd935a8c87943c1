/*
 * Collects a feedback category, up to 200 characters of text and up to five gallery images, then
 * submits them. The image list ends with a non-Uri placeholder item, so every image count is the
 * adapter count minus one. On submit, a background task compresses and uploads each image, and
 * each upload callback adds to listUrl and dealCount. Only when every image has returned a URL
 * does requestSubmit post the feedback. Cancelling the loading dialog sets isCloseSubmit and
 * cancels requests, so a late requestSubmit does not post.
 */
package com.dornezo.yunyutong.user.ui.feedback;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.AutoLineLayoutManager;
import com.dornezo.yunyutong.user.widget.TitleBar;

import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;
import api.ApiUrls;


import util.ThreadHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import util.ViewUtils;

public class FeedbackActivity extends BaseActivity {

    private RecyclerView rvFeedbackStyle;
    private RecyclerView rvImage;
    private FeedbackStyleAdapter feedbackStyleAdapter;
    private FeedbackImageAdapter feedbackImageAdapter;
    private TextView tvWordLimit;
    private TextView tvImageLimit;
    private EditText etFeedbackContent;
    private TextView tvHistory;

    private final int REQUEST_CODE_ADD_IMAGE = 301;
    /**
     * Shared by the permission check in the placeholder click and by onRequestPermissionsResult,
     * which opens the picker when this request comes back granted.
     */
    private final int PERMISSION_CODE_WRITE = 310;
    /**
     * URLs returned by successful uploads for the current submission, appended in the order
     * responses arrive; cleared at each submit.
     */
    private List<String> listUrl = new ArrayList<>();
    /**
     * Number of upload callbacks, success or failure, seen for the current submission; compared
     * with the image count to detect when the last one has come back.
     */
    private int dealCount = 0;
    /**
     * Set when the user cancels the loading dialog; requestSubmit returns early while it is true,
     * and submitFeedback clears it.
     */
    private boolean isCloseSubmit = false;


    /**
     * Order matters: submitFeedback treats index 4, the fifth entry added here (R.string.others),
     * as the category that needs text, so reordering these lines changes that rule.
     */
    private void initFeedbackStyle() {
        List<String> dataList = new ArrayList<>();
        dataList.add(getString(R.string.not_able_to_use_device));
        dataList.add(getString(R.string.change_phone_num));
        dataList.add(getString(R.string.system_bug));
        dataList.add(getString(R.string.system_not_useful));
        dataList.add(getString(R.string.others));
        feedbackStyleAdapter.addAll(dataList);
    }

    private void initView() {
        setContentView(R.layout.activity_feedback);
        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rvFeedbackStyle = findViewById(R.id.rvFeedbackStyle);
        rvImage = findViewById(R.id.rvImage);
        tvWordLimit = findViewById(R.id.tvWordLimit);
        tvImageLimit = findViewById(R.id.tvImageLimit);
        etFeedbackContent = findViewById(R.id.etFeedbackContent);
        tvHistory = findViewById(R.id.tvHistory);

        tvHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.launch(FeedbackActivity.this, FeedbackHistoryActivity.class);
            }
        });

        feedbackStyleAdapter = new FeedbackStyleAdapter(this);
        rvFeedbackStyle.setAdapter(feedbackStyleAdapter);

        RecyclerView.LayoutManager styleLayoutManager = new AutoLineLayoutManager();
        styleLayoutManager.setAutoMeasureEnabled(true);
        rvFeedbackStyle.setLayoutManager(styleLayoutManager);

        rvFeedbackStyle.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect rect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(rect, view, parent, state);
                rect.left = AppUtils.dpToPx(FeedbackActivity.this, 5.0f);
                rect.right = AppUtils.dpToPx(FeedbackActivity.this, 5.0f);
                rect.top = AppUtils.dpToPx(FeedbackActivity.this, 7.5f);
                rect.bottom = AppUtils.dpToPx(FeedbackActivity.this, 7.5f);
            }
        });

        feedbackImageAdapter = new FeedbackImageAdapter(this);
        rvImage.setAdapter(feedbackImageAdapter);
        ViewUtils.setupLinearLayoutManager(0, false, rvImage);
        // The last item is the "add image" placeholder
        feedbackImageAdapter.add(0);
        // The adapter reports -1 for the placeholder and the item's position for a delete tap, so
        // this listener either opens the picker or removes that image.
        feedbackImageAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position) {
                if (position == -1) {
                    // The count includes the placeholder, so a count above 5 means five images are
                    // already attached; for example, 5 images plus the placeholder gives 6 and
                    // shows the limit toast.
                    if(feedbackImageAdapter.getItemCount() > 5) {
                        DialogUtils.showToast(FeedbackActivity.this, R.string.submit_image_limit, Toast.LENGTH_SHORT);
                    } else {
                        // If the check returns false, no picker opens here;
                        // onRequestPermissionsResult opens it once every result in the request is
                        // granted.
                        if (AppUtils.checkOrRequestPermissions(FeedbackActivity.this, new String[]{}, PERMISSION_CODE_WRITE)) {
                            Intent intent = new Intent(Intent.ACTION_PICK, null);
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            startActivityForResult(intent, REQUEST_CODE_ADD_IMAGE);
                        }
                    }
                } else {
                    feedbackImageAdapter.remove(position);
                    refreshImageCount();
                }
            }
        });

        rvImage.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect rect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(rect, view, parent, state);
                // Only the first item gets an 18dp left inset, while every item gets 5dp on the
                // right.
                if (parent.getChildAdapterPosition(view) == 0) {
                    rect.left = AppUtils.dpToPx(FeedbackActivity.this, 18.0f);
                }
                rect.right = AppUtils.dpToPx(FeedbackActivity.this, 5.0f);
            }
        });

        etFeedbackContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = s.toString();
                // The counter is set before truncation, and deleting the excess edits s, which
                // runs this callback again. For example, text grown to 230 characters first shows
                // 230/200; the delete then trims characters 200 to 229, and the second pass shows
                // 200/200.
                tvWordLimit.setText(content.length() + "/" + 200);
                if (content.length() > 200) {
                    s.delete(200, content.length());
                }
            }
        });

        findViewById(R.id.tvSubmitFeedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });
    }

    /**
     * Posts the feedback. fileList is null when no images were attached, and image_list is then
     * left out of the request.
     */
    private void requestSubmit(List<String> fileList) {
        // Set by a cancelled loading dialog, so an upload that finishes after the cancel does not
        // post the feedback.
        if(isCloseSubmit) return;
        JSONArray jsoArray = new JSONArray();
        List<HttpParam> list = new ArrayList<>();
        if (fileList != null) {
            for (String item : fileList) {
                jsoArray.put(item);
            }
            list.add(new HttpParam("image_list", jsoArray));
        }
        // Content is sent only when the field is not empty, while feedback_type is always sent.
        if (!ViewUtils.isEmpty(etFeedbackContent)) {
            list.add(new HttpParam("content", etFeedbackContent.getText().toString()));
        }
        list.add(new HttpParam("feedback_type", feedbackStyleAdapter.getCurCheckedIndex()));
        // Both callbacks dismiss the loading dialog. Only a response whose success flag is true
        // closes the screen; otherwise the server's msg or the time-out text is shown and the
        // screen stays open for another try.
        ApiClient.send(ApiUrls.feedbackCreateUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.showToast(FeedbackActivity.this, Gravity.NO_GRAVITY, R.string.time_out, Toast.LENGTH_SHORT);
                DialogUtils.cancelLoadingDialog();
            }

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject resJso = new LenientJsonObject(content);
                    if (resJso.optBoolean("success")) {
                        DialogUtils.showToast(FeedbackActivity.this, R.string.submit_success, Toast.LENGTH_SHORT);
                        FeedbackActivity.this.finish();
                    } else {
                        if (!TextUtils.isEmpty(resJso.optString("msg"))) {
                            DialogUtils.showToast(FeedbackActivity.this, resJso.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(FeedbackActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(FeedbackActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(list).toString(), true);
        jsoArray = new JSONArray();
    }

    private void submitFeedback() {
        // Index 4 is the R.string.others category, which requires text; the field's hint is shown
        // as the prompt.
        if(feedbackStyleAdapter.getCurCheckedIndex() == 4) {
            if(ViewUtils.isEmpty(etFeedbackContent)) {
                DialogUtils.showToast(this, etFeedbackContent.getHint().toString(), Toast.LENGTH_SHORT);
                return;
            }
        }
        // Per-submission state is reset before any upload starts, so URLs from an earlier attempt
        // are not counted toward this one.
        listUrl.clear();
        isCloseSubmit = false;
        // The dialog is cancelable; cancelling it marks the submission closed and cancels every
        // ApiClient request in flight.
        DialogUtils.showLoadingDialog(FeedbackActivity.this, R.string.waiting, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isCloseSubmit = true;
                ApiClient.cancelAll();
            }
        });
        ThreadHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                // More than one item means at least one image besides the placeholder.
                if (feedbackImageAdapter.getItemCount() > 1) {
                    dealCount = 0;
                    // The loop stops before the placeholder. Each image is resolved to a file
                    // path, compressed and uploaded, and the results come back asynchronously in
                    // uploadFile.
                    for (int i = 0; i < feedbackImageAdapter.getItemCount() - 1; i++) {
                        Uri uri = (Uri) (feedbackImageAdapter.getItem(i));
                        File file = AppUtils.getCompressedImageFile(AppUtils.getFilePathFromUri(FeedbackActivity.this, uri));
                        uploadFile(file);
                    }
                } else {
                    // With no images, the feedback is posted straight away without an image list.
                    requestSubmit(null);
                }
            }
        });
    }

    /**
     * Uploads one compressed image; both callbacks delete the file and count themselves in
     * dealCount. With three images where the first fails, dealCount reaches 3 on the last callback
     * while listUrl holds only 2 URLs, so the error path runs instead of requestSubmit.
     */
    private void uploadFile(final File file) {
        ApiClient.uploadFile(ApiUrls.fileUploadUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                file.delete();
                dealCount++;
                // Only the last outstanding callback reports the error, so a failure that comes
                // back early stays silent until the rest finish.
                if (dealCount == feedbackImageAdapter.getItemCount() - 1) {
                    DialogUtils.cancelLoadingDialog();
                    DialogUtils.showToast(FeedbackActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onSuccess(String content) {
                file.delete();
                dealCount++;
                try {
                    JSONObject resJso = new LenientJsonObject(content);
                    if (resJso.optBoolean("success")) {
                        listUrl.add(resJso.optString("data"));
                        // When all URLs are in, the feedback is posted; when this is neither
                        // complete nor the last callback, nothing happens and the method waits for
                        // more responses.
                        if (listUrl.size() == feedbackImageAdapter.getItemCount() - 1) {
                            requestSubmit(listUrl);
                        } else if (dealCount == feedbackImageAdapter.getItemCount() - 1) {
                            DialogUtils.cancelLoadingDialog();
                            DialogUtils.showToast(FeedbackActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    } else {
                        if (dealCount == feedbackImageAdapter.getItemCount() - 1) {
                            DialogUtils.cancelLoadingDialog();
                            if (!TextUtils.isEmpty(resJso.optString("msg"))) {
                                DialogUtils.showToast(FeedbackActivity.this, resJso.optString("msg"), Toast.LENGTH_SHORT);
                            } else {
                                DialogUtils.showToast(FeedbackActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                            }
                        }
                    }
                } catch (JSONException e) {
                    if (dealCount == feedbackImageAdapter.getItemCount() - 1) {
                        DialogUtils.cancelLoadingDialog();
                        DialogUtils.showToast(FeedbackActivity.this, Gravity.NO_GRAVITY, R.string.time_out, Toast.LENGTH_SHORT);
                    }
                }
            }
        }, file.getAbsolutePath());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_CODE_ADD_IMAGE == requestCode) {
            if (resultCode == RESULT_OK) {
                Uri originalUri = data.getData();
                // Inserting at position 0 keeps the placeholder last; the list then scrolls to
                // show the new image.
                feedbackImageAdapter.add(0, originalUri);
                refreshImageCount();
                rvImage.scrollToPosition(0);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run first because it creates feedbackStyleAdapter, which initFeedbackStyle
        // fills.
        initView();
        initFeedbackStyle();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_CODE_WRITE) {
            // A single denied result blocks the picker, while an empty grantResults array leaves
            // isGranted true.
            boolean isGranted = true;
            for (int item : grantResults) {
                if (item != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                }
            }
            if (isGranted) {
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, REQUEST_CODE_ADD_IMAGE);
            }
        }
    }

    private void refreshImageCount() {
        // Shows the image count without the placeholder; three items, for example, show "2/5".
        tvImageLimit.setText((feedbackImageAdapter.getItemCount() - 1) + "/5");
    }
}
