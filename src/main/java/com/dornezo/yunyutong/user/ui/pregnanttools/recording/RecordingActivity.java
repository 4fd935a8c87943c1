/*
 * Shows the recording entry screen: a header image sized to the screen width, HTML content in a
 * web view, and a button that opens hospital selection in recording mode. onCreate builds the
 * views, then requestConfig fetches configuration from recordingConfigUrl. On success, the
 * response fills three public static string arrays, loads the image through a Fresco controller
 * that resizes the view when the final image arrives, and loads the HTML. Any failure shows a
 * toast, and both callbacks return early once the activity is finishing.
 */
package com.dornezo.yunyutong.user.ui.pregnanttools.recording;

import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.hospital.SelectHospitalActivity;
import com.dornezo.yunyutong.user.widget.CustomWebView;
import com.dornezo.yunyutong.user.widget.TitleBar;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.HttpCallback;
import app.net.LenientJsonObject;
import app.net.RequestParams;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordingActivity extends BaseActivity {

    private SimpleDraweeView ivImage;
    private CustomWebView wvContent;
    private TextView tvEnter;
    /**
     * These arrays are static and public, so they are shared across instances and outlive this
     * activity. This class assigns them only in requestConfig, replacing each with a fresh array
     * sized to the response.
     */
    public static String[] recordingCondition;
    public static String[] recordingCycle;
    public static String[] hospitalRoom;

    private void initView(){
        setContentView(R.layout.activity_recording);
        TitleBar titleBar=findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ivImage=findViewById(R.id.ivImage);
        wvContent=findViewById(R.id.wvContent);
        tvEnter=findViewById(R.id.tvEnter);

        tvEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectHospitalActivity.launch(RecordingActivity.this,SelectHospitalActivity.HOSPITAL_TYPE_RECORDING,0);
            }
        });
    }

    private void requestConfig(){
        ApiClient.send(ApiUrls.recordingConfigUrl, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                // The response can arrive after the user has left, so all work is skipped once the
                // activity is finishing.
                if (isFinishing()) {
                    return;
                }
                try {
                    LenientJsonObject jsonObject=new LenientJsonObject(result);
                    // When the success flag is false, the server's msg is shown as a toast,
                    // falling back to the time_out string when msg is empty. When success is true
                    // but data is missing, nothing is updated.
                    if (jsonObject.optBoolean("success")){
                        JSONObject dataJson=jsonObject.optJSONObject("data");
                        if (dataJson!=null){
                            // Each list field is read as text and parsed into a JSONArray. If that
                            // text does not parse as an array, the constructor throws and the
                            // catch block shows the time_out toast.
                            JSONArray recordingConditionArray=new JSONArray(dataJson.optString("visit_condition"));
                            recordingCondition=new String[recordingConditionArray.length()];
                            // optString(i) turns each element into text, so non-string elements
                            // are stored in their text form instead of failing.
                            for (int i=0;i<recordingCondition.length;i++){
                                recordingCondition[i]=recordingConditionArray.optString(i);
                            }
                            // The arrays are assigned one after another. If a later field fails to
                            // parse, the earlier arrays already hold the new values, while the
                            // image and HTML are not loaded.
                            JSONArray recordingCycleArray=new JSONArray(dataJson.optString("recording_cycle"));
                            recordingCycle=new String[recordingCycleArray.length()];
                            for (int i=0;i<recordingCycle.length;i++){
                                recordingCycle[i]=recordingCycleArray.optString(i);
                            }
                            JSONArray hospitalRoomArray=new JSONArray(dataJson.optString("room"));
                            hospitalRoom=new String[hospitalRoomArray.length()];
                            for (int i=0;i<hospitalRoom.length;i++){
                                hospitalRoom[i]=hospitalRoomArray.optString(i);
                            }

                            // A controller is built instead of calling setImageURI so that a
                            // listener can read the decoded image size.
                            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                                    .setUri(dataJson.optString("index_image_url"));
                            controllerBuilder.setControllerListener(new ControllerListener<ImageInfo>() {
                                // Only onFinalImageSet does work; the other callbacks are left
                                // empty. A failed image therefore leaves ivImage at its layout
                                // height.
                                @Override
                                public void onFailure(String id, Throwable throwable) {

                                }

                                @Override
                                public void onRelease(String id) {

                                }

                                @Override
                                public void onSubmit(String id, Object callerContext) {

                                }

                                @Override
                                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                                    // Scale the image height to the screen width, keeping its aspect ratio
                                    ViewGroup.LayoutParams layoutParams=ivImage.getLayoutParams();
                                    // Multiplying before dividing keeps integer precision. With
                                    // height 600, width 1200 and a 1080 px wide screen, the height
                                    // becomes 540. Dividing first would truncate 600/1200 to 0.
                                    layoutParams.height=getResources().getDisplayMetrics().widthPixels*imageInfo.getHeight()/imageInfo.getWidth();
                                    // Setting the params again makes the view request a layout
                                    // pass with the new height.
                                    ivImage.setLayoutParams(layoutParams);
                                }

                                @Override
                                public void onIntermediateImageSet(String id, ImageInfo imageInfo) {

                                }

                                @Override
                                public void onIntermediateImageFailed(String id, Throwable throwable) {

                                }
                            });
                            AbstractDraweeController draweeController = controllerBuilder.build();
                            ivImage.setController(draweeController);
                            // The HTML body comes from index_content and is passed to the custom
                            // web view's loader.
                            wvContent.loadHtmlData(dataJson.optString("index_content"));
                        }
                    }else {
                        if (!TextUtils.isEmpty(jsonObject.optString("msg"))){
                            DialogUtils.showToast(RecordingActivity.this,jsonObject.optString("msg"), Toast.LENGTH_SHORT);
                        }else {
                            DialogUtils.showToast(RecordingActivity.this,R.string.time_out, Toast.LENGTH_SHORT);
                        }

                    }
                } catch (JSONException e) {
                    // A parse failure anywhere in the block ends with the same time_out toast as a
                    // network failure.
                    DialogUtils.showToast(RecordingActivity.this,R.string.time_out, Toast.LENGTH_SHORT);
                }finally {
                    // The loading dialog is hidden after a success, a server error or a parse
                    // error alike.
                    DialogUtils.cancelLoadingDialog();
                }
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
                if (isFinishing()) {
                    return;
                }
                // On a network failure, the loading dialog is closed and the time_out toast is
                // shown, unless the activity is already finishing.
                DialogUtils.cancelLoadingDialog();
                DialogUtils.showToast(RecordingActivity.this,R.string.time_out, Toast.LENGTH_SHORT);
            }
        },new RequestParams().toString(),true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run first, because the response callback writes to ivImage and wvContent,
        // which are only assigned there.
        initView();
        requestConfig();
    }
}
