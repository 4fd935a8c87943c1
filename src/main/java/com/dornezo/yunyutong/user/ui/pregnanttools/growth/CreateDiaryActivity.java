/*
 * Screen for writing a growth diary entry of up to 500 characters with attached images, then
 * submitting it. The image grid adapter holds the picked paths followed by one trailing add slot,
 * inserted as item 0 at setup, so real images sit at positions 0 to count-2 and the last position
 * opens the album. On submit, each image is compressed and uploaded in the background. The
 * returned URLs are gathered in listUrl, and once every image has a URL, requestSave posts the
 * text and URLs. Cancelling the loading dialog sets isCloseSubmit so later upload callbacks are
 * ignored, and it cancels the uploads keyed by their local paths.
 */
package com.dornezo.yunyutong.user.ui.pregnanttools.growth;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.ImageActivity;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.moment.SelectMediaAdapter;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import api.ApiUrls;

import com.dornezo.yunyutong.user.imagepicker.AlbumConfig;
import com.dornezo.yunyutong.user.imagepicker.ImagePickerBuilder;

import com.dornezo.yunyutong.user.imagepicker.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import util.DateUtils;
import util.ThreadHelper;

public class CreateDiaryActivity extends BaseActivity {

    private TitleBar titleBar;
    private TextView tvRecordTime;
    private EditText etContent;
    private TextView tvWordLimit;
    private RecyclerView rvImage;
    private SelectMediaAdapter selectMediaAdapter;

    /**
     * Request code that onActivityResult matches to the album picker's result.
     */
    private int REQUEST_CODE_ADD_IMAGE = 4351;
    /**
     * Request code that onRequestPermissionsResult matches before reopening the album.
     */
    private int PERMISSION_CODE_WRITE = 4451;

    /**
     * The item count includes the add slot, so the cap works out to nine images in total: with no
     * images the count is 1 and the limit is 9, and with 4 images the count is 5 and the limit is
     * 5.
     */
    private void goAlbum() {
        ImagePickerBuilder.getInstance()
                .setTitle("")
                .setShowCamera(true, false)
                .setShowImage(true)
                .setShowVideo(false)
                .filterGif()
                .setMaxCount(10 - selectMediaAdapter.getItemCount())
                .enableMultiSelect()
                .setAlbumConfig(new AlbumConfig())
                .start(this, REQUEST_CODE_ADD_IMAGE);
    }

    private void initView() {
        setContentView(R.layout.activity_create_diary);
        titleBar = findViewById(R.id.title_bar);
        tvRecordTime = findViewById(R.id.tvRecordTime);
        etContent = findViewById(R.id.etContent);
        tvWordLimit = findViewById(R.id.tvWordLimit);
        rvImage = findViewById(R.id.rvImage);

        tvRecordTime.setText(DateUtils.formatDateTime(System.currentTimeMillis(), ""));
        selectMediaAdapter = new SelectMediaAdapter(this);
        selectMediaAdapter.setSize(AppUtils.dpToPx(this, 80), AppUtils.dpToPx(this, 80));
        selectMediaAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position) {
                // The last adapter position is always the add slot, not an image.
                if (position == selectMediaAdapter.getItemCount() - 1) {
                    if (!AppUtils.checkOrRequestPermissions(CreateDiaryActivity.this, new String[]{}, PERMISSION_CODE_WRITE)) {
                        return;
                    }

                    goAlbum();
                } else {
                    // Builds viewer items from every real image, excluding the add slot, so the
                    // tapped position lines up with the same index in the viewer list.
                    ArrayList<ImageItem> images = new ArrayList<>();
                    for (int i = 0; i < selectMediaAdapter.getItemCount() - 1; i++) {
                        ImageItem imageItem = new ImageItem();
                        imageItem.path = (String) selectMediaAdapter.getItem(i);
                        images.add(imageItem);
                    }
                    ImageActivity.launch(CreateDiaryActivity.this, images, position);
                }
            }
        });
        selectMediaAdapter.setOnMoreItemClickListener(new SelectMediaAdapter.OnMoreItemClickListener() {
            @Override
            public void onDelete(int position) {
                selectMediaAdapter.remove(position);
            }
        });
        rvImage.setAdapter(selectMediaAdapter);
        rvImage.setLayoutManager(new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false));
        // Adds a 10dp top gap only from the second grid row down. With 4 columns, index 5 gives
        // 5/4 = 1 and gets the gap, while indexes 0 to 3 give 0 and get none.
        rvImage.addItemDecoration(new RecyclerView.ItemDecoration() {
            /**
             * @param outRect 边界
             * @param view    recyclerView ItemView
             * @param parent  recyclerView
             * @param state   recycler 内部数据管理
             */
            @Override
            public void getItemOffsets(Rect outRect, View view,
                                       RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int index = rvImage.getChildAdapterPosition(view);
                //这里是指顶部的值应该多少
                if (index / 4 > 0) {
                    outRect.top = AppUtils.dpToPx(CreateDiaryActivity.this, 10);
                }
            }
        });
        // Adds the trailing add-slot item that the click, count and upload logic all assume is
        // present.
        selectMediaAdapter.add(0);

        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleBar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submitting with empty text shows a toast and stops before any upload starts.
                if (TextUtils.isEmpty(etContent.getText().toString())) {
                    DialogUtils.showToast(CreateDiaryActivity.this, R.string.please_enter_comment_content, Toast.LENGTH_SHORT);
                    return;
                }

                // Clears the cancel flag and the path list left over from any earlier submit
                // attempt, so stale paths are not cancelled and callbacks are not ignored.
                isCloseSubmit = false;
                listLocalPath.clear();
                DialogUtils.showLoadingDialog(CreateDiaryActivity.this, R.string.waiting, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Once this flag is set, upload callbacks that arrive later return early
                        // and do not continue to requestSave.
                        isCloseSubmit = true;
                        if (listLocalPath.size() > 0) {
                            for (String path : listLocalPath) {
                                ApiClient.cancelByUrl(path);
                            }
                        }
                    }
                });
                ThreadHelper.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // A count above 1 means at least one real image besides the add slot. With
                        // no images, the diary is saved straight away with text only.
                        if (selectMediaAdapter.getItemCount() > 1) {
                            // Resets the counters that the upload callbacks compare against the
                            // image count to decide when all uploads are done.
                            dealCount = 0;
                            listUrl.clear();
                            for (int i = 0; i < selectMediaAdapter.getItemCount() - 1; i++) {
                                uploadFile(AppUtils.getCompressedImageFile((String) selectMediaAdapter.getItem(i)));
                            }
                        } else {
                            requestSave();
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
                String string = s.toString();
                // The counter shows the length before truncation. Pasting 520 characters first
                // shows 520/500, then the delete changes the Editable again, this watcher runs
                // once more, and the counter ends at 500/500.
                tvWordLimit.setText(string.length() + "/500");
                if (string.length() > 500) {
                    s.delete(500, string.length());
                }
            }
        });
    }


    /**
     * Sends the diary content and, when any uploads succeeded, the list of uploaded URLs. It is
     * reached either from the background thread when there are no images, or from the last
     * successful upload callback.
     */
    private void requestSave() {
        List<HttpParam> data = new ArrayList<>();
        data.add(new HttpParam("content", etContent.getText().toString()));
        if (listUrl != null && listUrl.size() > 0) {
            data.add(new HttpParam("images", listUrl));
        }
        ApiClient.send(ApiUrls.growthDiaryCreateUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(CreateDiaryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject response = new LenientJsonObject(content);
                    // On success, the result is set before leaving so the caller can see a diary
                    // was created.
                    if (response.optBoolean("success")) {
                        setResult(RESULT_OK);
                        onBackPressed();
                    } else {
                        if (AppUtils.isEmptyOrNull(response.optString("msg"))) {
                            DialogUtils.showToast(CreateDiaryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(CreateDiaryActivity.this, response.optString("msg"), Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(CreateDiaryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    // Closes the loading dialog on every onSuccess path, including a server error
                    // or unparsable JSON.
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(data).toString(), true);
    }

    /**
     * Number of upload callbacks counted so far, both failures and successes, while isCloseSubmit
     * is false.
     */
    private int dealCount = 0;
    /**
     * Server URLs of the uploaded images, added in the order their uploads complete.
     */
    private List<String> listUrl = new ArrayList<>();
    private boolean isCloseSubmit = false;
    /**
     * Local paths of the uploads started in this submit, used as the keys passed to
     * ApiClient.cancelByUrl on cancel.
     */
    private List<String> listLocalPath = new ArrayList<>();

    private void uploadFile(final File path) {
        // The path is recorded before the request starts so a cancel can reach this upload.
        listLocalPath.add(path.getAbsolutePath());
        ApiClient.uploadFile(ApiUrls.fileUploadUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                // The compressed file is deleted whether the upload succeeds or fails, and before
                // the cancel check, so it is removed even after the user cancels.
                path.delete();
                if (isCloseSubmit) {
                    return;
                }
                // A single failure closes the dialog and shows a toast at once, while the other
                // uploads keep running.
                dealCount++;
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(CreateDiaryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String content) {
                path.delete();
                if (isCloseSubmit) {
                    return;
                }
                dealCount++;
                try {
                    JSONObject response = new LenientJsonObject(content);
                    if (response.optBoolean("success")) {
                        listUrl.add(response.optString("data"));
                        // Saves only once every image has a URL. With 3 images, the third success
                        // brings listUrl to 3 and triggers the save.
                        if (listUrl.size() == selectMediaAdapter.getItemCount() - 1) {
                            //开始提交
                            requestSave();
                        } else if (dealCount == selectMediaAdapter.getItemCount() - 1) {
                            DialogUtils.cancelLoadingDialog();
                            DialogUtils.showToast(CreateDiaryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    } else {
                        DialogUtils.cancelLoadingDialog();
                        if (!TextUtils.isEmpty(response.optString("msg"))) {
                            DialogUtils.showToast(CreateDiaryActivity.this, response.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(CreateDiaryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.cancelLoadingDialog();
                    DialogUtils.showToast(CreateDiaryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                }
            }
        }, path.getAbsolutePath());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only handles results from the album picker that were confirmed.
        if (requestCode == REQUEST_CODE_ADD_IMAGE && resultCode == RESULT_OK) {
            ArrayList<String> images = data.getStringArrayListExtra("selectItems");
            // The picked paths are inserted at position 0, so they go ahead of the existing
            // entries and the add slot stays last.
            selectMediaAdapter.addAll(0, images);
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

        // Starts as true, so an empty grantResults array also counts as granted and opens the
        // album.
        boolean isGrantedAll = true;
        if (requestCode == PERMISSION_CODE_WRITE) {
            for (int grantResult : grantResults) {
                // One denied permission makes the whole request fail, and in that case the album
                // is not opened.
                isGrantedAll = isGrantedAll && grantResult == PackageManager.PERMISSION_GRANTED;
            }
            if (isGrantedAll) {
                goAlbum();
            }
        }
    }
}
