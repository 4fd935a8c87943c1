/*
 * Handles Baidu push callbacks for the app. On a successful bind for a logged-in user, onBind
 * looks for a last known device location when location permission is granted. It then passes the
 * bind identifiers and any coordinates to reportBindInfo, which posts them to the server with
 * ResponseCallback as the handler. A notification click reads action_type from the custom content
 * JSON. When the main activity is on top, it opens the matching screen; otherwise it hands the raw
 * content to FirstActivity. In both cases type 28 can also open a WeChat mini program. The tag,
 * unbind, message and arrival callbacks mostly log what they receive.
 */
package com.dornezo.yunyutong.user.receiver;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.FirstActivity;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.BloodRecordActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.GuideTodayActivity;
import com.dornezo.yunyutong.user.ui.bloodsugar.service.ConsultActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.ui.inquiry.InquiryChatActivity;
import com.dornezo.yunyutong.user.ui.report.PlayReportActivity;
import com.dornezo.yunyutong.user.utils.AppUtils;

import util.TextBuilder;

import api.ApiUrls;
import app.model.ScheduleItem;
import app.net.ApiClient;
import app.net.HttpParam;
import app.net.LenientJsonObject;
import app.net.RequestParams;
import app.user.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends PushMessageReceiver {
    /**
     * Does nothing unless errorCode is 0 and a user is logged in. Without the location
     * permissions, control skips to the final report with null coordinates.
     */
    @Override
    public final void onBind(Context context, int errorCode, String appId, String userId, String channelId, String requestId) {
        Log.e("PushMessageReceiver", "onBind errorCode=" + errorCode + " appid=" + appId + " userId=" + userId + " channelId=" + channelId + " requestId=" + requestId);
        if (errorCode == 0 && UserInfo.isLoggedIn()) {
            boolean hasPermissions = AppUtils.hasPermissions(context, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
            if (hasPermissions) {
                // "location" is the string value of Context.LOCATION_SERVICE. The application
                // context is used so the lookup does not depend on the receiver's short-lived
                // context.
                LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService("location");
                Location location = null;
                // keep the most accurate last known location among enabled providers
                for (String provider : locationManager.getProviders(true)) {
                    Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
                    // A smaller getAccuracy value is a tighter radius in meters. For example, a
                    // gps fix at 8 m replaces a network fix at 30 m, whatever order the providers
                    // are listed in.
                    if (lastKnownLocation != null && (location == null || lastKnownLocation.getAccuracy() < location.getAccuracy())) {
                        location = lastKnownLocation;
                    }
                }
                // Fallback for when no enabled provider had a cached fix: ask for the best enabled
                // provider matching coarse accuracy (2) and low power (1), and take its last known
                // location.
                if (location == null) {
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(2);
                    criteria.setAltitudeRequired(false);
                    criteria.setBearingRequired(false);
                    criteria.setCostAllowed(true);
                    criteria.setPowerRequirement(1);
                    String bestProvider = locationManager.getBestProvider(criteria, true);
                    // getBestProvider returns null when no enabled provider matches, and
                    // TextUtils.isEmpty covers that null as well as an empty name.
                    if (!TextUtils.isEmpty(bestProvider)) {
                        location = locationManager.getLastKnownLocation(bestProvider);
                    }
                }
                if (location != null) {
                    // The latitude and longitude doubles are turned into strings through
                    // TextBuilder before sending. Both branches return, so the report after this
                    // block runs only when permission is missing.
                    reportBindInfo(appId, userId, channelId, requestId, TextBuilder.newStringBuilder("").append(location.getLatitude()).toString(), TextBuilder.newStringBuilder("").append(location.getLongitude()).toString());
                    return;
                } else {
                    reportBindInfo(appId, userId, channelId, requestId, null, null);
                    return;
                }
            }
            // Reached only without location permission. The bind is still reported, just with no
            // coordinates.
            reportBindInfo(appId, userId, channelId, requestId, null, null);
        }
    }

    /**
     * Builds the form parameters in a fixed order: the four Baidu bind identifiers, then
     * device_type 1, then the optional coordinates. It sends them to channelBindingUrl, and the
     * response goes to a new ResponseCallback. It can also be called directly, without onBind.
     */
    public final void reportBindInfo(String baiduAppId, String userId, String channelId, String requestId, String latitude, String longitude) {
        List<HttpParam> params = new ArrayList<>();
        params.add(new HttpParam("app_id", baiduAppId));
        params.add(new HttpParam("baidu_user_id", userId));
        params.add(new HttpParam("channel_id", channelId));
        params.add(new HttpParam("request_id", requestId));
        params.add(new HttpParam("device_type", 1));
        // Coordinates are sent as a pair or not at all. For example, latitude "31.2" with a null
        // longitude adds neither parameter.
        if (!AppUtils.isEmptyOrNull(latitude) && !AppUtils.isEmptyOrNull(longitude)) {
            params.add(new HttpParam("latitude", latitude));
            params.add(new HttpParam("longitude", longitude));
        }
        ApiClient.send(ApiUrls.channelBindingUrl, new ResponseCallback(), new RequestParams(params).toString(), true);
    }

    /**
     * Only logs the outcome; tag results are not stored anywhere in this class.
     */
    @Override
    public final void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId) {
        Log.e("PushMessageReceiver", "onDelTags errorCode=" + errorCode + " successTags=" + successTags + " failTags=" + failTags + " requestId=" + requestId);
    }

    /**
     * Only logs the listed tags, without keeping them.
     */
    @Override
    public final void onListTags(Context context, int errorCode, List<String> tags, String requestId) {
        Log.e("PushMessageReceiver", "onListTags errorCode=" + errorCode + " tags=" + tags);
    }

    /**
     * Handles a pass-through message. It logs the text and shows it as a long toast through
     * DialogUtils, along with the custom content string, before any parsing.
     */
    @Override
    public final void onMessage(Context context, String message, String customContentString) {
        String logText = "透传消息 onMessage=\"" + message + "\" customContentString=" + customContentString;
        Log.e("PushMessageReceiver", logText);
        DialogUtils.showToast(context, logText, customContentString, Toast.LENGTH_LONG);
        if (!TextUtils.isEmpty(customContentString)) {
            try {
                JSONObject jsonObject = new JSONObject(customContentString);
                // isNull is true for a missing key as well as a JSON null, which keeps getString
                // from throwing for a missing key.
                if (!jsonObject.isNull("mykey")) {
                    jsonObject.getString("mykey");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A notification reaching the tray is logged and its custom content parsed the same way as
     * onMessage, but nothing is shown to the user.
     */
    @Override
    public final void onNotificationArrived(Context context, String title, String description, String customContentString) {
        Log.e("PushMessageReceiver", TextBuilder.newStringBuilder("通知到达 onNotificationArrived  title=\"", title, "\" description=\"", description, "\" customContent=").append(customContentString).toString());
        if (!TextUtils.isEmpty(customContentString)) {
            try {
                JSONObject jsonObject = new JSONObject(customContentString);
                if (!jsonObject.isNull("mykey")) {
                    jsonObject.getString("mykey");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onNotificationClicked(Context context, String title, String description, String customContentString) {
        Log.e("PushMessageReceiver", TextBuilder.newStringBuilder("通知点击 onNotificationClicked title=\"", title, "\" description=\"", description, "\" customContent=").append(customContentString).toString());
        // The route depends on whether the main activity is on top. If it is, the action type
        // opens a screen directly; if not, FirstActivity receives the raw content, after the
        // optional WeChat launch.
        if (AppUtils.isMainActivityTop(context)) {
            if (!AppUtils.isEmptyOrNull(customContentString)) {
                try {
                    JSONObject customContent = new JSONObject(customContentString);
                    // optInt yields 0 when action_type is missing or not numeric. For example,
                    // {"action_id":"a1"} gives 0, which matches no branch, so nothing opens.
                    int actionType = customContent.optInt("action_type");
                    if (actionType == 15) {
                        ConsultActivity.launch(context.getApplicationContext(), customContent.optString("action_id"));
                    } else if (actionType == 14) {
                        Intent intent = new Intent();
                        // NEW_TASK is set because the launch uses the application context, and a
                        // non-Activity context needs a new task to start an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        BaseActivity.launch(context.getApplicationContext(), intent, GuideTodayActivity.class);
                    } else if (actionType != 8) {
                        if (actionType == 20) {
                            InquiryChatActivity.launch(context.getApplicationContext(), customContent.optString("action_id"), false);
                        } else if (actionType == 3) {
                            // Type 3 takes the subtitle from action_id and the report id from the
                            // nested action_param string. For example, action_param
                            // "{\"report_id\":\"r1\"}" gives reportId "r1".
                            ScheduleItem scheduleEntry = new ScheduleItem();
                            scheduleEntry.subtitle = customContent.optString("action_id");
                            LenientJsonObject actionParam = new LenientJsonObject(customContent.optString("action_param"));
                            scheduleEntry.reportId = actionParam.optString("report_id");
                            PlayReportActivity.launch(context.getApplicationContext(), scheduleEntry, true, false);
                        } else if (actionType == 9) {
                            // Type 9 carries the report id directly in action_id, with no subtitle
                            // set.
                            ScheduleItem scheduleEntry = new ScheduleItem();
                            scheduleEntry.reportId = customContent.optString("action_id");
                            PlayReportActivity.launch(context.getApplicationContext(), scheduleEntry, true, false);
                        } else if (actionType == 11) {
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            BaseActivity.launch(context.getApplicationContext(), intent, BloodRecordActivity.class);
                        } else if (actionType == 28 && AppUtils.isPackageInstalled(context, context.getString(R.string.wechat_package))) {
                            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                            req.userName = customContent.optString("miniOriginId");
                            req.path = customContent.optString("path");
                            req.miniprogramType = 0;
                            IWXAPI iwxapi = WXAPIFactory.createWXAPI(context, null);
                            // The app id is registered on the IWXAPI before sendReq. The boolean
                            // result is only logged, so a failed launch is silent to the user.
                            iwxapi.registerApp("YOUR_WECHAT_APP_ID");
                            boolean sendReq = iwxapi.sendReq(req);
                            Log.e("PushMessageReceiver", "拉起微信返回结果：" + sendReq);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (!AppUtils.isEmptyOrNull(customContentString)) {
                try {
                    JSONObject customContent = new JSONObject(customContentString);
                    int actionType = customContent.optInt("action_type");
                    // Same WeChat mini program launch as the branch above, repeated because this
                    // path does not route by any other action type.
                    if (actionType == 28 && AppUtils.isPackageInstalled(context, context.getString(R.string.wechat_package))) {
                        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                        req.userName = customContent.optString("miniOriginId");
                        req.path = customContent.optString("path");
                        req.miniprogramType = 0;
                        IWXAPI iwxapi = WXAPIFactory.createWXAPI(context, null);
                        iwxapi.registerApp("YOUR_WECHAT_APP_ID");
                        boolean sendReq = iwxapi.sendReq(req);
                        Log.e("PushMessageReceiver", "拉起微信返回结果：" + sendReq);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // FirstActivity is launched in every case on this path, with the raw custom content
            // string. That includes null or empty content, and a click that already opened WeChat
            // for type 28.
            FirstActivity.launch(context.getApplicationContext(), customContentString);
        }
    }

    /**
     * Only logs the per-tag success and failure lists.
     */
    @Override
    public final void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId) {
        Log.e("PushMessageReceiver", "onSetTags errorCode=" + errorCode + " successTags=" + successTags + " failTags=" + failTags + " requestId=" + requestId);
    }

    /**
     * Logs the unbind and confirms success when errorCode is 0. No local state is cleared on
     * either outcome.
     */
    @Override
    public final void onUnbind(Context context, int errorCode, String requestId) {
        Log.e("PushMessageReceiver", "onUnbind errorCode=" + errorCode + " requestId = " + requestId);
        if (errorCode == 0) {
            Log.e("PushMessageReceiver", "解绑成功");
        }
    }
}
