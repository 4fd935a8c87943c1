/*
 * Collects a review of one merchant: a star rating, text capped at 500 characters, picked images
 * and an anonymous flag. Submitting compresses each image and uploads it on a background thread.
 * Each upload's returned URL is collected, and the last successful upload sends the review with
 * all URLs through requestSendComment. With no images, the review is sent at once. Cancelling the
 * loading dialog sets isCloseSubmit and cancels the uploads listed in listLocalPath, and later
 * upload callbacks then do nothing. On success the activity returns RESULT_OK to its caller and
 * closes.
 */
package com.dornezo.yunyutong.user.ui.merchant;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xingliuhua.xlhratingbar.XLHRatingBar;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.ImageActivity;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.host.MerchantModel;
import com.dornezo.yunyutong.user.ui.moment.SelectMediaAdapter;
import com.dornezo.yunyutong.user.utils.AppUtils;

import api.ApiUrls;

import app.net.ApiClient;
import app.net.HttpCallback;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.RequestParams;

import com.dornezo.yunyutong.user.imagepicker.AlbumConfig;
import com.dornezo.yunyutong.user.imagepicker.ImagePickerBuilder;

import com.dornezo.yunyutong.user.imagepicker.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import util.ThreadHelper;

public class MerchantCommentActivity extends BaseActivity {

    private TextView tvMerchantName;
    private XLHRatingBar ratingBar;
    private EditText etContent;
    private TextView tvWordLimit;
    private RecyclerView rvImage;
    private CheckBox cbAnonymous;
    private TextView tvSubmit;

    /**
     * Request codes that match the album picker result and the permission result back to this
     * screen.
     */
    private int REQUEST_CODE_ADD_IMAGE = 4351;
    private int PERMISSION_CODE_WRITE = 4451;

    private SelectMediaAdapter selectMediaAdapter;

    /**
     * Counts upload callbacks that arrived before any cancel, whether success or failure. It is
     * compared with the image count to tell when every upload has answered.
     */
    private int dealCount = 0;

    /**
     * Remote URLs from successful uploads, in completion order. They are sent with the review.
     */
    private List<String> listUrl = new ArrayList<>();

    /**
     * True once the user cancels the loading dialog. Upload callbacks then only delete their temp
     * file.
     */
    private boolean isCloseSubmit = false;

    private MerchantModel mModel;

    /**
     * Passes the merchant as a parcelable extra and starts this screen for a result under the
     * caller's requestCode.
     */
    public static void launch(Activity a, MerchantModel model, int requestCode){
        Intent intent = new Intent();
        intent.putExtra(MerchantModel.INTENT_MERCHANT_MODEL,model);
        BaseActivity.launch(a,intent,MerchantCommentActivity.class,requestCode);
    }

    private void initView(){
        setContentView(R.layout.activity_merchant_comment);
        tvMerchantName = (TextView) findViewById(R.id.tvMerchantName);
        ratingBar = (XLHRatingBar) findViewById(R.id.ratingBar);
        etContent = (EditText) findViewById(R.id.etContent);
        tvWordLimit = (TextView) findViewById(R.id.tvWordLimit);
        rvImage = (RecyclerView) findViewById(R.id.rvImage);
        cbAnonymous = (CheckBox) findViewById(R.id.cbAnonymous);
        tvSubmit = (TextView) findViewById(R.id.tvSubmit);

        // Fake bold thickens the name's strokes without needing a bold typeface.
        tvMerchantName.getPaint().setFakeBoldText(true);

        tvMerchantName.setText(mModel.getName());

        selectMediaAdapter = new SelectMediaAdapter(this);
        selectMediaAdapter.setSize(AppUtils.dpToPx(this,80),AppUtils.dpToPx(this,80));
        selectMediaAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position) {
                // The last cell is the add slot. Tapping it opens the album only when
                // checkOrRequestPermissions returns true; otherwise the album opens later from
                // onRequestPermissionsResult.
                if (position == selectMediaAdapter.getItemCount() - 1) {
                    if (AppUtils.checkOrRequestPermissions(MerchantCommentActivity.this, new String[]{
                    }, PERMISSION_CODE_WRITE)) {
                        goAlbum();
                    }
                } else {
                    // Builds the paths of all real images, leaving out the add slot, and opens the
                    // viewer at the tapped index.
                    ArrayList<ImageItem> temp = new ArrayList<>();
                    for (int i = 0; i < selectMediaAdapter.getItemCount() - 1; i++) {
                        ImageItem item = new ImageItem();
                        item.path = (String) selectMediaAdapter.getItem(i);
                        temp.add(item);
                    }
                    ImageActivity.launch(MerchantCommentActivity.this, temp, position);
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
        rvImage.setLayoutManager(new GridLayoutManager(this,4,GridLayoutManager.VERTICAL,false));
        rvImage.addItemDecoration(new RecyclerView.ItemDecoration(){
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // With 4 columns, position / 4 is the row. Position 5 is row 1 and gets 10 dp
                // above it, while the first row gets none.
                int position = rvImage.getChildAdapterPosition(view);
                int line = position/4;
                if(line>0){
                    outRect.top = AppUtils.dpToPx(MerchantCommentActivity.this,10);
                }
            }
        });

        // the last item acts as the add button
        selectMediaAdapter.add(0);

        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(TextUtils.isEmpty(etContent.getText().toString())){
                    DialogUtils.showToast(MerchantCommentActivity.this,R.string.please_enter_comment_content,Toast.LENGTH_SHORT);
                    return;
                }

                // Each submit clears the cancel flag and the list of paths in flight, so a cancel
                // from an earlier attempt has no effect on this one.
                isCloseSubmit = false;
                listLocalPath.clear();
                // Cancelling the dialog cancels every upload started so far, keyed by the
                // compressed file path that uploadFile recorded.
                DialogUtils.showLoadingDialog(MerchantCommentActivity.this, R.string.waiting, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        isCloseSubmit = true;
                        if(listLocalPath.size()>0){
                            for(String url : listLocalPath){
                                ApiClient.cancelByUrl(url);
                            }
                        }
                    }
                });

                // Compression works on files, so it runs here instead of on the UI thread.
                ThreadHelper.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // A count above 1 means at least one image besides the add slot. Uploads
                        // are asynchronous, so the loop does not wait for them; requestSendComment
                        // is triggered later from the upload callbacks.
                        if(selectMediaAdapter.getItemCount() > 1){
                            dealCount = 0;
                            listUrl.clear();
                            for(int i = 0 ; i < selectMediaAdapter.getItemCount() - 1 ; i++){
                                String path = (String) selectMediaAdapter.getItem(i);
                                File compressFile = AppUtils.getCompressedImageFile(path);
                                uploadFile(compressFile);
                            }

                        }else{
                            requestSendComment();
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
                String content = s.toString();
                // Typing past 500 first shows, say, 503/500. The delete then runs afterTextChanged
                // again, which shows 500/500.
                tvWordLimit.setText(content.length() + "/" + 500);

                if(content.length() > 500){
                    s.delete(500, content.length());
                }
            }
        });

    }

    private void goAlbum(){
        // The item count includes the add slot. With no images the picker allows 3, and with two
        // images it allows 1.
        ImagePickerBuilder.getInstance().setTitle("")
                .setShowCamera(true, false)
                .setShowImage(true)
                .setShowVideo(false)
                .filterGif()
                .setMaxCount(4 - selectMediaAdapter.getItemCount())
                .enableMultiSelect()
                .setAlbumConfig(new AlbumConfig())
                .start(this, REQUEST_CODE_ADD_IMAGE);

    }

    private void requestSendComment(){
        List<HttpParam> list = new ArrayList<>();
        list.add(new HttpParam("content", etContent.getText().toString()));
        list.add(new HttpParam("is_anonymous", cbAnonymous.isChecked() ? 1 : 0));
        list.add(new HttpParam("merchant_id", mModel.getId()));
        // The score sent is the bar's rating plus 0.5, so a rating of 4 is sent as 4.5.
        list.add(new HttpParam("score", ratingBar.getRating() + 0.5f));
        // The URL list is added only when uploads produced at least one URL.
        if (listUrl != null && listUrl.size() > 0) {
            list.add(new HttpParam("", listUrl));
        }

        // On failure, or when the reply lacks success, the user sees the server's msg or time_out.
        // On success the caller gets RESULT_OK before the screen closes. The finally block
        // dismisses the dialog even when parsing throws.
        ApiClient.send(ApiUrls.merchantCommentCreateUrl, new HttpCallback() {
            @Override
            public void onFailure(Throwable t, String strMsg) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(MerchantCommentActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String t) {
                try {
                    LenientJsonObject jo = new LenientJsonObject(t);
                    boolean success = jo.optBoolean("success");
                    if (success) {
                        DialogUtils.showToast(MerchantCommentActivity.this, R.string.comment_success, Toast.LENGTH_SHORT);
                        setResult(RESULT_OK);
                        onBackPressed();
                    } else {
                        if (AppUtils.isEmptyOrNull(jo.optString("msg"))) {
                            DialogUtils.showToast(MerchantCommentActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(MerchantCommentActivity.this, jo.optString("msg"), Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.showToast(MerchantCommentActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(list).toString(), true);
    }

    /**
     * Compressed file paths for uploads started in the current submit. The cancel listener reads
     * this list.
     */
    private List<String> listLocalPath = new ArrayList<>();

    private void uploadFile(final File path){

        // The path is recorded before the upload starts, so a cancel that arrives during the
        // upload can still reach it.
        listLocalPath.add(path.getAbsolutePath());

        ApiClient.uploadFile(ApiUrls.fileUploadUrl, new HttpCallback() {
            @Override
            public void onFailure(Throwable t, String strMsg) {
                // The compressed temp file is deleted on every outcome, even after a cancel.
                path.delete();
                if(isCloseSubmit){
                    return;
                }
                // A failure dismisses the dialog right away. Any other uploads still in flight go
                // on, but they can no longer reach the all-succeeded count.
                dealCount++;
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(MerchantCommentActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String t) {
                path.delete();
                if(isCloseSubmit){
                    return;
                }
                dealCount++;
                try {
                    LenientJsonObject jo = new LenientJsonObject(t);
                    boolean success = jo.optBoolean("success");
                    if(success){
                        listUrl.add(jo.optString("data"));
                        // The review is sent only when every image produced a URL. With 3 images
                        // and one failure, the last success sees 2 URLs and a dealCount of 3, so
                        // it reports time_out instead.
                        if(listUrl.size() == selectMediaAdapter.getItemCount() - 1){
                            requestSendComment();
                        }else{
                            if(dealCount == selectMediaAdapter.getItemCount() - 1){
                                DialogUtils.cancelLoadingDialog();
                                DialogUtils.showToast(MerchantCommentActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                            }
                        }
                    }else{
                        // The server rejected this upload. The dialog is closed and its msg is
                        // shown, or time_out if there is none.
                        DialogUtils.cancelLoadingDialog();
                        if(!TextUtils.isEmpty(jo.optString("msg"))){
                            DialogUtils.showToast(MerchantCommentActivity.this, jo.optString("msg"), Toast.LENGTH_SHORT);
                        }else{
                            DialogUtils.showToast(MerchantCommentActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    DialogUtils.cancelLoadingDialog();
                    DialogUtils.showToast(MerchantCommentActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                }
            }
        },path.getAbsolutePath());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns paths under "selectItems". Adding them at index 0 keeps the add slot
        // last.
        if (requestCode == REQUEST_CODE_ADD_IMAGE && resultCode == RESULT_OK) {
            ArrayList<String> media;
            media = data.getStringArrayListExtra("selectItems");
            selectMediaAdapter.addAll(0, media);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The model must be read before initView, which sets the merchant name from it.
        mModel = getIntent().getParcelableExtra(MerchantModel.INTENT_MERCHANT_MODEL);

        initView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The album opens only if no entry in grantResults is a denial. An empty grantResults
        // array also leaves granted true.
        if (requestCode == PERMISSION_CODE_WRITE){
            boolean granted = true;
            for (int e : grantResults) {
                if(e != PackageManager.PERMISSION_GRANTED){
                    granted = false;
                }
            }
            if(granted){
                goAlbum();
            }
        }
    }
}
