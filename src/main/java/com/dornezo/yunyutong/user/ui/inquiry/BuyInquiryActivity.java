/*
 * Runs the screen for buying a picture-and-text or telephone inquiry with a doctor whose model
 * arrives in the launching intent. onCreate reads the inquiry type and doctor, builds and fills
 * the form in initView, then asks the server whether the user already follows the doctor. On
 * submit the form is checked, picked images are compressed and uploaded, and once all uploads have
 * returned URLs, requestSubmit either creates the inquiry at once or hands a cart to the payment
 * screen. Upload progress is shared through dealCount, listUrl, listTemp and cancelByUser, and the
 * code treats the last adapter item as the add tile.
 */
package com.dornezo.yunyutong.user.ui.inquiry;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.ImageActivity;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.ui.dialog.CustomDialog;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.guardservice.PayActivity;
import com.dornezo.yunyutong.user.ui.moment.SelectMediaAdapter;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.model.DoctorModel;
import app.model.InquiryCart;
import app.model.NameValue;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import util.TextBuilder;

import com.dornezo.yunyutong.user.imagepicker.AlbumConfig;
import com.dornezo.yunyutong.user.imagepicker.ImagePickerBuilder;
import com.dornezo.yunyutong.user.imagepicker.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import util.ViewUtils;

public class BuyInquiryActivity extends BaseActivity {

    /**
     * Inquiry type values passed in through launch and later sent to the server unchanged as
     * inquiry_type.
     */
    public static int INQUIRY_TYPE_PIC = 0;
    public static int INQUIRY_TYPE_TEL = 1;
    private static String INTENT_INQUIRY_TYPE = "intent_inquiry_type";

    /**
     * Separate request codes so onActivityResult and onRequestPermissionsResult can tell the
     * album, payment and permission replies apart.
     */
    private final int REQUEST_CODE_ADD_IMAGE = 3301;
    private final int REQUEST_CODE_PAY = 3302;
    private final int PERMISSION_CODE_WRITE = 3310;

    private TitleBar titleBar;
    private ImageView ivInquiryType;
    private TextView tvInquiryType;
    private TextView tvInquiryDesc;
    private TextView tvCanAskDesc;
    private CheckBox cbAgreement;
    private TextView tvViewDetail;
    private RecyclerView rvImage;
    private SelectMediaAdapter selectMediaAdapter;
    private TextView tvAddPic, tvAddPicDesc;
    private TextView tvSubmit;

    /**
     * Read from the intent in onCreate and dereferenced in initView straight away, so the
     * launching screen must supply it.
     */
    private DoctorModel doctorModel;
    private int inquiryType;


    private SimpleDraweeView ivAvatar;
    private TextView tvName, tvDept, tvDoctorLabel, tvHospital, tvSkills, tvFollow;
    private EditText etDesc;
    private TextView tvTextLimit;
    private ConstraintLayout layoutPhone;
    private EditText etPhoneNum;
    private TextView tvPhone;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra falls back to 0, which is the picture inquiry type.
        inquiryType = getIntent().getIntExtra(INTENT_INQUIRY_TYPE, 0);
        doctorModel = getIntent().getParcelableExtra("intent_doctor_model");
        initView();
        // Called after initView because its callback calls refreshFollow, which needs tvFollow to
        // be bound.
        requestIsFollow();
    }


    private void initView() {
        setContentView(R.layout.activity_buy_inquiry);
        tvAddPic = findViewById(R.id.tvAddPic);
        tvAddPicDesc = findViewById(R.id.tvAddPicDesc);
        titleBar = findViewById(R.id.title_bar);
        ivAvatar = findViewById(R.id.ivAvatar);
        tvName = findViewById(R.id.tvName);
        tvDept = findViewById(R.id.tvDept);
        tvDoctorLabel = findViewById(R.id.tvDoctorLabel);
        tvHospital = findViewById(R.id.tvHospital);
        tvSkills = findViewById(R.id.tvSkills);
        tvFollow = findViewById(R.id.tvFollow);
        layoutPhone = findViewById(R.id.layoutPhone);
        tvPhone = findViewById(R.id.tvPhone);
        etPhoneNum = findViewById(R.id.etPhoneNum);
        etDesc = findViewById(R.id.etDesc);
        tvTextLimit = findViewById(R.id.tvTextLimit);
        ivInquiryType = findViewById(R.id.ivInquiryType);
        tvInquiryType = findViewById(R.id.tvInquiryType);
        tvInquiryDesc = findViewById(R.id.tvInquiryDesc);
        tvCanAskDesc = findViewById(R.id.tvCanAskDesc);
        cbAgreement = findViewById(R.id.cbAgreement);
        tvViewDetail = findViewById(R.id.tvViewDetail);
        rvImage = findViewById(R.id.rvImage);
        tvSubmit = findViewById(R.id.tvSubmit);
        // Only the two known types set the title and price; any other value leaves them at the
        // layout defaults and keeps the phone section as inflated.
        if (inquiryType == INQUIRY_TYPE_PIC) {
            titleBar.setTitleText(R.string.pic_inquiry);
            ivInquiryType.setImageResource(R.drawable.svg_pic_inquiry);
            tvInquiryType.setText(R.string.pic_inquiry);
            // Price text: exactly 0f shows the free label; otherwise remaining free uses are shown
            // as freeTimes - freeCount (freeTimes 3, freeCount 1 shows 2); otherwise the bare
            // price number is shown.
            if (doctorModel.textInquiryPrice == 0f) {
                tvInquiryDesc.setText(R.string.free);
            } else {
                if (doctorModel.hasRestFreeTime()) {
                    tvInquiryDesc.setText(getString(R.string.rest_free_inquiry_time, doctorModel.freeTimes - doctorModel.freeCount));
                } else {
                    tvInquiryDesc.setText(TextBuilder.newStringBuilder("").append(doctorModel.textInquiryPrice).toString());
                }
            }
            layoutPhone.setVisibility(View.GONE);
            // Without the phone row the description box gets a fixed 155dp height.
            etDesc.getLayoutParams().height = AppUtils.dpToPx(this, 155);
        } else if (inquiryType == INQUIRY_TYPE_TEL) {
            titleBar.setTitleText(R.string.tel_inquiry);
            ivInquiryType.setImageResource(R.drawable.svg_tel_inquiry);
            tvInquiryType.setText(R.string.tel_inquiry);
            if (doctorModel.telInquiryPrice == 0f) {
                tvInquiryDesc.setText(R.string.free);
            } else {
                if (doctorModel.hasRestFreeTime()) {
                    tvInquiryDesc.setText(getString(R.string.rest_free_inquiry_time, doctorModel.freeTimes - doctorModel.freeCount));
                } else {
                    tvInquiryDesc.setText(TextBuilder.newStringBuilder("").append(doctorModel.telInquiryPrice).toString());
                }
            }
            // Telephone inquiries show the phone row, whose field is required on submit.
            layoutPhone.setVisibility(View.VISIBLE);
        }

        // Opens the consultation details dialog with its three headings drawn in fake bold.
        tvViewDetail.setOnClickListener(v -> {
            View dialogView = LayoutInflater.from(BuyInquiryActivity.this).inflate(R.layout.dialog_online_consultation, null, false);
            TextView tvFirst = dialogView.findViewById(R.id.tvFirst);
            tvFirst.getPaint().setFakeBoldText(true);
            TextView tvSecond = dialogView.findViewById(R.id.tvSecond);
            tvSecond.getPaint().setFakeBoldText(true);
            TextView tvThird = dialogView.findViewById(R.id.tvThird);
            tvThird.getPaint().setFakeBoldText(true);
            CustomDialog dialog = new CustomDialog(BuyInquiryActivity.this, dialogView);
            dialog.show();
            // A view inflated with a null parent has no layout params of its own, so the 440dp
            // height is applied only after show() has placed the view.
            dialogView.getLayoutParams().height = AppUtils.dpToPx(BuyInquiryActivity.this, 440);
            View ivClose = dialogView.findViewById(R.id.ivClose);
            ivClose.setOnClickListener(v1 -> dialog.cancel());
        });
        // Keeps the description at no more than 500 characters and updates the counter.
        etDesc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Pasting 520 characters first shows 520/500, then the delete below fires this
                // watcher again with 500 characters, leaving 500/500.
                String str = s.toString();
                tvTextLimit.setText(str.length() + "/500");
                if (str.length() > 500) {
                    s.delete(500, str.length());
                }
            }
        });
        // Asks for the opposite of the current state; doctorModel.subscribed changes only after
        // the server confirms.
        tvFollow.setOnClickListener(v -> {
            requestFollow(!doctorModel.subscribed);
        });
        titleBar.setLeftClickListener(v -> onBackPressed());
        // The avatar is decoded at 60dp square through Fresco resize options rather than at the
        // source size.
        int len = AppUtils.dpToPx(this, 60);
        ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(doctorModel.userIcon));
        requestBuilder.setResizeOptions(new ResizeOptions(len, len));
        ImageRequest request = requestBuilder.build();
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        controllerBuilder.setImageRequest(request);
        DraweeController controller = controllerBuilder.build();
        ivAvatar.setController(controller);
        tvAddPicDesc.setText(getString(R.string.add_pic_desc, doctorModel.imageLimit));
        tvName.getPaint().setFakeBoldText(true);
        tvName.setText(doctorModel.userName);
        tvDept.setText(doctorModel.deptName);
        tvDoctorLabel.setText(doctorModel.labelNames);
        tvHospital.setText(doctorModel.hospitalName);
        tvSkills.setText(doctorModel.skills);
        tvCanAskDesc.setText(getString(R.string.can_ask_count, doctorModel.canAskTimes));

        // Image cells are 80dp square.
        selectMediaAdapter = new SelectMediaAdapter(this);
        rvImage.setAdapter(selectMediaAdapter);
        selectMediaAdapter.setSize(AppUtils.dpToPx(this, 80), AppUtils.dpToPx(this, 80));
        selectMediaAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void OnClick(int position) {
                // The last position is the add tile and opens the album; any other position opens
                // the viewer over every picked path, leaving out the add tile, starting at the
                // tapped image.
                if (position == selectMediaAdapter.getItemCount() - 1) {
                    if (AppUtils.checkOrRequestPermissions(BuyInquiryActivity.this, new String[]{}, PERMISSION_CODE_WRITE)) {
                        goAlbum();
                    }
                } else {
                    ArrayList<ImageItem> items = new ArrayList<>();
                    for (int i = 0; i < selectMediaAdapter.getItemCount() - 1; i++) {
                        ImageItem item = new ImageItem();
                        item.path = (String) selectMediaAdapter.getItem(i);
                        items.add(item);
                    }
                    ImageActivity.launch(BuyInquiryActivity.this, items, position);
                }
            }
        });
        selectMediaAdapter.setOnMoreItemClickListener(new SelectMediaAdapter.OnMoreItemClickListener() {
            @Override
            public void onDelete(int position) {
                // Refreshing afterwards can show the add tile again and switch back to the
                // single-tile layout when no image is left.
                selectMediaAdapter.remove(position);
                refreshAdapter();
            }

        });
        // Adds a 10dp gap above every grid row except the first; spanCount must match the four
        // columns set in refreshAdapter, so position 5 is in row 1 and gets the gap while position
        // 3 in row 0 does not.
        rvImage.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position = rvImage.getChildAdapterPosition(view);// item position
                int spanCount = 4;// 每行显示的个数
                int line = position / spanCount;// 行
                if (line != 0) {
                    outRect.top = AppUtils.dpToPx(BuyInquiryActivity.this, 10);//每个选项顶部的间隔
                }
            }
        });
        // Seeds the single trailing item that the click handler treats as the add tile; picked
        // paths are inserted in front of it.
        selectMediaAdapter.add(0);

        // Checks run in order: agreement box, then the phone number for telephone inquiries, then
        // the description; the first failure shows a toast and stops.
        tvSubmit.setOnClickListener(v -> {
            if (!cbAgreement.isChecked()) {
                DialogUtils.showToast(BuyInquiryActivity.this, R.string.please_agree_user_protocol_first, Toast.LENGTH_SHORT);
                return;
            }
            if (inquiryType == INQUIRY_TYPE_TEL) {
                if (TextUtils.isEmpty(etPhoneNum.getText().toString())) {
                    // The phone field's hint text doubles as the error message.
                    DialogUtils.showToast(BuyInquiryActivity.this, etPhoneNum.getHint().toString(), Toast.LENGTH_SHORT);
                    return;
                }
            }
            if (TextUtils.isEmpty(etDesc.getText().toString())) {
                DialogUtils.showToast(BuyInquiryActivity.this, R.string.please_enter_inquiry_content, Toast.LENGTH_SHORT);
                return;
            }
            // Cleared so a repeated submit does not carry URLs or pending paths from an earlier
            // attempt.
            listUrl.clear();
            listTemp.clear();
            // A count of one means only the add tile is present, so there are no images to upload.
            if (selectMediaAdapter.getItemCount() <= 1) {//直接提交
                requestSubmit();
            } else {//显示进度条，提交图片
                // The loading dialog can be cancelled; cancelling marks the batch as
                // user-cancelled and cancels each upload whose path is still pending.
                DialogUtils.showLoadingDialog(BuyInquiryActivity.this, R.string.waiting, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelByUser = true;
                        if (listTemp.size() > 0)
                            for (String path :
                                    listTemp) {
                                ApiClient.cancelByUrl(path);
                            }
                    }
                });
                // dealCount is reset before the batch; each picked path is compressed into a file
                // and uploaded, and the callbacks count up towards getItemCount() - 1.
                dealCount = 0;
                for (int i = 0; i < selectMediaAdapter.getItemCount() - 1; i++) {
                    File file = AppUtils.getCompressedImageFile((String) selectMediaAdapter.getItem(i));
                    uploadFile(file);
                }
            }
        });
        refreshAdapter();
    }

    /**
     * Packs the type and doctor under the keys read back in onCreate; the caller receives
     * RESULT_OK through requestCode after a successful purchase.
     */
    public static void launch(Activity act, int inquiryType, DoctorModel doctorModel, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_INQUIRY_TYPE, inquiryType);
        intent.putExtra("intent_doctor_model", doctorModel);
        launch(act, intent, BuyInquiryActivity.class, requestCode);
    }

    /**
     * Opens the image picker with camera and images but no video or GIF, capped at the free slots:
     * imageLimit + 1 - itemCount, so a limit of 9 with 3 picked (count 4) allows 6 more.
     */
    private void goAlbum() {
        ImagePickerBuilder.getInstance()
                .setTitle("")
                .setShowCamera(true, false)
                .setShowImage(true)
                .setShowVideo(false)
                .filterGif()
                .setMaxCount(doctorModel.imageLimit + 1 - selectMediaAdapter.getItemCount())
                .setAlbumConfig(new AlbumConfig())
                .start(this, REQUEST_CODE_ADD_IMAGE);
    }

    /**
     * Number of upload callbacks received in the current batch, success or failure.
     */
    private int dealCount = 0;
    /**
     * Server URLs of uploaded images, later sent as images in the inquiry or the buy model.
     */
    private List<String> listUrl = new ArrayList<>();
    /**
     * Local paths of uploads still in flight, the same strings the cancel listener passes to
     * ApiClient.cancelByUrl.
     */
    private List<String> listTemp = new ArrayList<>();
    /**
     * Set when the user cancels the loading dialog, so the final failure callback stays silent.
     */
    private boolean cancelByUser = false;

    private void uploadFile(final File file) {
        // Cleared at the start of each upload; the loading dialog's cancel listener sets it again.
        cancelByUser = false;
        final String path = file.getAbsolutePath();
        listTemp.add(path);
        ApiClient.uploadFile(ApiUrls.fileUploadUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable err, String content) {
                // Drops this path from the pending list under the activity lock.
                synchronized (BuyInquiryActivity.this) {
                    for (int i = 0; i < listTemp.size(); i++) {
                        if (listTemp.get(i).equals(path)) {
                            listTemp.remove(i);
                        }
                    }
                }
                // The compressed copy is deleted after its upload ends, whatever the outcome.
                file.delete();
                dealCount++;
                // Only the last callback of the batch reports failure, and not when the user
                // cancelled; with 3 images the report comes when dealCount reaches 3.
                if (cancelByUser || dealCount != selectMediaAdapter.getItemCount() - 1)
                    return;
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(BuyInquiryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String content) {
                synchronized (BuyInquiryActivity.this) {
                    for (int i = 0; i < listTemp.size(); i++) {
                        if (listTemp.get(i).equals(path)) {
                            listTemp.remove(i);
                        }
                    }
                }
                file.delete();
                dealCount++;
                try {
                    JSONObject json = new LenientJsonObject(content);
                    // Each success adds its URL; when the URL count equals the number of picked
                    // images, every upload succeeded and submission starts.
                    if (json.optBoolean("success")) {
                        listUrl.add(json.optString("data"));
                        if (listUrl.size() == selectMediaAdapter.getItemCount() - 1) {//全部处理完成;
                            requestSubmit();
                        } else {
                            // Some upload failed: with 3 images where 2 succeed, the final
                            // callback sees dealCount 3 but only 2 URLs and shows the timeout
                            // toast.
                            if (dealCount != selectMediaAdapter.getItemCount() - 1)
                                return;
                            DialogUtils.cancelLoadingDialog();
                            DialogUtils.showToast(BuyInquiryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    } else {
                        // A server-side rejection is reported only on the last callback, using the
                        // server message when present.
                        if (dealCount != selectMediaAdapter.getItemCount() - 1)
                            return;
                        DialogUtils.cancelLoadingDialog();
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(BuyInquiryActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(BuyInquiryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException exception) {
                    if (dealCount != selectMediaAdapter.getItemCount() - 1)
                        return;
                    DialogUtils.cancelLoadingDialog();
                    DialogUtils.showToast(BuyInquiryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                }
            }
        }, path);
    }

    /**
     * Free inquiries (price exactly 0f or free uses left) are created directly; the rest go
     * through the payment screen.
     */
    private void requestSubmit() {
        if (inquiryType == INQUIRY_TYPE_PIC) {//如果是图文咨询
            if (doctorModel.textInquiryPrice == 0f || doctorModel.hasRestFreeTime()) {
                createInquiry();
                return;
            }
        }
        if (inquiryType == INQUIRY_TYPE_TEL) {//如果是电话咨询
            if (doctorModel.telInquiryPrice == 0f || doctorModel.hasRestFreeTime()) {
                createInquiry();
                return;
            }
        }
        // The cart carries the order line, the price for the chosen type and a buy model holding
        // the form text, phone, type and uploaded URLs.
        InquiryCart cart = new InquiryCart(3);
        ArrayList<NameValue> items = new ArrayList<>();
        items.add(new NameValue(getString(R.string.order_data), tvInquiryType.getText().toString()));
        cart.items = items;
        if (inquiryType == INQUIRY_TYPE_PIC) {
            cart.price = doctorModel.textInquiryPrice;
        } else if (inquiryType == INQUIRY_TYPE_TEL) {
            cart.price = doctorModel.telInquiryPrice;
        }
        InquiryBuyModel inquiryBuyModel = new InquiryBuyModel();
        inquiryBuyModel.setContent(etDesc.getText().toString());
        inquiryBuyModel.setDoctorId(doctorModel.id);
        inquiryBuyModel.setPhone(etPhoneNum.getText().toString());
        inquiryBuyModel.setInquiryType(inquiryType);
        inquiryBuyModel.setListImage(listUrl);
        cart.buyModel = inquiryBuyModel;
        // The payment result comes back in onActivityResult under REQUEST_CODE_PAY.
        PayActivity.launch(this, cart, REQUEST_CODE_PAY);
    }

    /**
     * Posts the inquiry straight to the server with the form fields, fixed pay_plat and pay_method
     * values and the uploaded URLs, which is an empty list when no image was picked.
     */
    private void createInquiry() {
        List<HttpParam> params = new ArrayList<>();
        params.add(new HttpParam("content", etDesc.getText().toString()));
        params.add(new HttpParam("doctor_id", doctorModel.id));
        params.add(new HttpParam("inquiry_type", inquiryType));
        params.add(new HttpParam("mobile_no", etPhoneNum.getText().toString()));
        params.add(new HttpParam("pay_plat", 1));
        params.add(new HttpParam("images", listUrl));
        params.add(new HttpParam("pay_method", 2));
        ApiClient.send(ApiUrls.inquiryCreateUrl, new MainLooperHandler() {
                    @Override
                    public void onFailure(Throwable err, String content) {
                        // Skips the error UI when the screen is already closing.
                        if (isFinishing())
                            return;
                        DialogUtils.cancelLoadingDialog();
                        DialogUtils.showToast(BuyInquiryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onSuccess(String content) {
                        try {
                            JSONObject json = new LenientJsonObject(content);
                            if (json.optBoolean("success")) {
                                // Shows the doctor's own success tips when set, else the default
                                // tip for the inquiry type; cancelling the dialog returns
                                // RESULT_OK and leaves the screen.
                                Dialog dialog;
                                if (AppUtils.isEmptyOrNull(doctorModel.paySuccessTips)) {
                                    dialog = DialogUtils.showAlertDialog(BuyInquiryActivity.this,
                                            inquiryType == INQUIRY_TYPE_PIC ? getString(R.string.buy_pic_inquiry_success_tips) : getString(R.string.buy_tel_inquiry_success_tips),
                                            getString(R.string.pay_success));
                                } else {
                                    dialog = DialogUtils.showAlertDialog(BuyInquiryActivity.this, doctorModel.paySuccessTips,
                                            getString(R.string.pay_success));
                                }
                                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        setResult(BaseActivity.RESULT_OK);
                                        onBackPressed();
                                    }
                                });
                            } else {
                                if (!AppUtils.isEmptyOrNull(json.optString("msg"))) {
                                    DialogUtils.showToast(BuyInquiryActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                                } else {
                                    DialogUtils.showToast(BuyInquiryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                                }
                            }
                        } catch (JSONException exception) {
                            DialogUtils.showToast(BuyInquiryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        } finally {
                            // The loading dialog is closed on every success path, including parse
                            // errors and server rejections.
                            DialogUtils.cancelLoadingDialog();
                        }
                    }
                }, new RequestParams(params).toString(),
                true);
    }

    /**
     * Switches between a 4-column full-width grid once images exist and a lone add tile with its
     * labels when none do.
     */
    private void refreshAdapter() {
        if (selectMediaAdapter.getItemCount() > 1) {
            // The add tile is hidden once imageLimit images are picked: with a limit of 9, nine
            // images give a count of 10.
            if (selectMediaAdapter.getItemCount() == doctorModel.imageLimit + 1) {
                selectMediaAdapter.hideAdd(true);
            } else {
                selectMediaAdapter.hideAdd(false);
            }
            rvImage.setLayoutManager(new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false));
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) rvImage.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.leftMargin = 0;
            rvImage.setLayoutParams(layoutParams);
            tvAddPic.setVisibility(View.GONE);
            tvAddPicDesc.setVisibility(View.GONE);
        } else {
            // No images: only the add tile remains, so the list wraps its content with a 10dp left
            // margin and the add labels show again.
            ViewUtils.setupLinearLayoutManager(0, false, rvImage);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) rvImage.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.leftMargin = AppUtils.dpToPx(BuyInquiryActivity.this, 10);
            rvImage.setLayoutParams(layoutParams);
            tvAddPic.setVisibility(View.VISIBLE);
            tvAddPicDesc.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the followed or follow style from doctorModel.subscribed, which both follow requests
     * update before calling this.
     */
    private void refreshFollow() {
        if (doctorModel.subscribed) {
            tvFollow.setText(getString(R.string.followed));
            tvFollow.setTextColor(getResources().getColor(R.color.colorSecondTitle));
            tvFollow.setBackgroundResource(R.drawable.shape_bg_corner);
        } else {
            tvFollow.setText(TextBuilder.newStringBuilder("+ ").append(getString(R.string.follow)).toString());
            tvFollow.setTextColor(getResources().getColor(R.color.pink));
            tvFollow.setBackgroundResource(R.drawable.stroke_pink_corner);
        }
    }

    /**
     * Sends the wanted follow state; the local flag and button change only after a success reply,
     * so a failure leaves them as they were.
     */
    private void requestFollow(final boolean follow) {
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.doctorSubscribeUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable err, String content) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(BuyInquiryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject json = new LenientJsonObject(content);
                    if (json.optBoolean("success")) {
                        doctorModel.subscribed = follow;
                        refreshFollow();
                    } else {
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(BuyInquiryActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(BuyInquiryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException exception) {
                    DialogUtils.showToast(BuyInquiryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(new HttpParam[]{new HttpParam("doctorId", doctorModel.id),
                        new HttpParam("subscribe", follow)}).toString(),
                true);
    }

    /**
     * Loads the current follow state for the doctor; a success reply without a boolean data field
     * reads as not followed.
     */
    private void requestIsFollow() {
        DialogUtils.showLoadingDialog(this, R.string.waiting);
        ApiClient.send(ApiUrls.doctorSubscribeStatusUrl, new MainLooperHandler() {
            @Override
            public void onFailure(Throwable err, String content) {
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(BuyInquiryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject json = new LenientJsonObject(content);
                    if (json.optBoolean("success")) {
                        doctorModel.subscribed = json.optBoolean("data");
                        refreshFollow();
                    } else {
                        if (!TextUtils.isEmpty(json.optString("msg"))) {
                            DialogUtils.showToast(BuyInquiryActivity.this, json.optString("msg"), Toast.LENGTH_SHORT);
                        } else {
                            DialogUtils.showToast(BuyInquiryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException exception) {
                    DialogUtils.showToast(BuyInquiryActivity.this, R.string.time_out, Toast.LENGTH_SHORT);
                } finally {
                    DialogUtils.cancelLoadingDialog();
                }
            }
        }, new RequestParams(doctorModel.id, true).toString(),
                true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The album opens only when no permission result in the reply is a denial.
        if (requestCode == PERMISSION_CODE_WRITE) {
            boolean granted = true;
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (granted)
                goAlbum();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picked paths are inserted at index 0, so they sit ahead of earlier picks and the add
        // tile stays last.
        if (requestCode == REQUEST_CODE_ADD_IMAGE) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> modelList = data.getStringArrayListExtra("selectItems");
                selectMediaAdapter.addAll(0, modelList);
                refreshAdapter();
            }
        } else if (requestCode == REQUEST_CODE_PAY && resultCode == BaseActivity.RESULT_OK) {
            Dialog dialog;
            if (AppUtils.isEmptyOrNull(doctorModel.paySuccessTips)) {
                dialog = DialogUtils.showAlertDialog(this,
                        inquiryType == INQUIRY_TYPE_PIC ? getString(R.string.buy_pic_inquiry_success_tips) : getString(R.string.buy_tel_inquiry_success_tips),
                        getString(R.string.pay_success));
            } else {
                dialog = DialogUtils.showAlertDialog(this, doctorModel.paySuccessTips,
                        getString(R.string.pay_success));
            }
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    setResult(BaseActivity.RESULT_OK);
                    onBackPressed();
                }
            });
        }
    }
}
