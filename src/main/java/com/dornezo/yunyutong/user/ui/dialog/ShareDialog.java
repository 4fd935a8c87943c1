/*
 * Bottom-anchored dialog that offers WeChat friend and Moments share buttons, plus optional
 * refresh and floating actions, and runs the share through OnekeyShare. The share text is kept in
 * four fields. They are filled either by setMomentInfo/setWechatInfo or by a request to the
 * platform config endpoint, which the constructor starts at once when it gets no menu items. A
 * share tap goes to checkShare. If a title is known it shares directly; if not, it starts the
 * request and shares from the success callback; if a request is already running, it waits behind a
 * loading dialog. The isLoading flag ties these paths together and is cleared in both request
 * callbacks.
 */
package com.dornezo.yunyutong.user.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.mob.MobSDK;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.utils.AppUtils;

import api.ApiUrls;
import app.net.ApiClient;
import app.net.LenientJsonObject;
import app.net.MainLooperHandler;
import app.net.RequestParams;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The four share fields start null unless a setter or a successful request fills them, and share
 * passes them to OnekeyShare as they are.
 */
public class ShareDialog extends Dialog {
  private String title;
  private String url;
  private String image;
  private String desc;

  /**
   * Chains to the full constructor with null menu items, so every button keeps its layout
   * visibility and share info is requested immediately.
   */
  public ShareDialog(@NonNull Context context) {
    this(context, null, null, null);
  }

  /**
   * True while a share-info request is in flight. It is set before sending and cleared on success,
   * parse error or failure, so a later tap can retry.
   */
  private boolean isLoading = false;

  /**
   * Example: a first tap with no title sets isLoading and sends the request, sharing to the tapped
   * platform on success. A second tap during that request shows a cancelable wait dialog instead
   * of sending another request.
   */
  private void checkShare(String platform) {
    if (isLoading) {
      // Share once the pending request has filled in the share info
      DialogUtils.showLoadingDialog(getContext(), R.string.waiting, true, new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // The title is checked again because the request may have failed or returned no data,
          // leaving it empty, in which case nothing is shared.
          if (!TextUtils.isEmpty(title)) {
            share(platform);
          }
        }
      });
    } else {
      if (AppUtils.isEmptyOrNull(title)) {
        isLoading = true;
        DialogUtils.showLoadingDialog(getContext(), R.string.waiting, true);
        requestShareInfo(getContext(), platform);
      } else {
        share(platform);
      }
    }
  }

  /**
   * Posts empty RequestParams to the config endpoint. A response whose success flag is false, or
   * whose data is missing, leaves the fields unchanged and shares nothing. A null platform, as
   * passed from the constructor, only stores the fields.
   */
  private void requestShareInfo(Context context, String platform) {
    isLoading = true;
    ApiClient.send(ApiUrls.platConfigUrl, new MainLooperHandler() {
      @Override
      public void onSuccess(String content) {
        try {
          JSONObject object = new LenientJsonObject(content);
          if (object.optBoolean("success")) {
            JSONObject data = object.optJSONObject("data");
            if (data != null) {
              title = data.optString("share_title");
              desc = data.optString("share_desc");
              image = data.optString("share_img_url");
              url = data.optString("share_url");
              if (platform != null) {
                share(platform);
              }
            }
          }
        } catch (JSONException e) {
          DialogUtils.showToast(context, R.string.time_out, Toast.LENGTH_SHORT);
          e.printStackTrace();
        } finally {
          // Runs after share has been started, so on every success-callback path, including an
          // unsuccessful or data-less response, the loading dialog is dismissed and the flag is
          // cleared.
          DialogUtils.cancelLoadingDialog();
          isLoading = false;
        }
      }

      @Override
      public void onFailure(Throwable error, String content) {
        DialogUtils.cancelLoadingDialog();
        DialogUtils.showToast(context, R.string.time_out, Toast.LENGTH_SHORT);
        isLoading = false;
      }
    }, new RequestParams().toString(), true);
  }

  /**
   * Builds a fresh OnekeyShare on each call, and sets no platform on it when platform is null.
   * Only a completed share closes this dialog; error and cancel show a toast and leave the buttons
   * available to try again.
   */
  private void share(String platform) {
    OnekeyShare oks = new OnekeyShare();
    if (platform != null) {
      oks.setPlatform(platform);
    }
    oks.setCallback(new PlatformActionListener() {
      @Override
      public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        DialogUtils.showToast(getContext(), R.string.share_success, Toast.LENGTH_SHORT);
        cancel();
      }

      @Override
      public void onError(Platform platform, int i, Throwable throwable) {
        DialogUtils.showToast(getContext(), R.string.share_fail, Toast.LENGTH_SHORT);
      }

      @Override
      public void onCancel(Platform platform, int i) {
        DialogUtils.showToast(getContext(), R.string.share_cancel, Toast.LENGTH_SHORT);
      }
    });
    oks.setTitle(title);
    oks.setText(desc);
    oks.setImageUrl(image);
    oks.setUrl(url);
    // Shown with the MobSDK context rather than the dialog's own context.
    oks.show(MobSDK.getContext());
  }

  /**
   * Sets the Moments fields but leaves desc as it was, so a value from an earlier setWechatInfo
   * call or request stays in use.
   */
  public void setMomentInfo(String title, String url, String image) {
    this.title = title;
    this.image = image;
    this.url = url;
  }

  public void setWechatInfo(String title, String desc, String url, String image) {
    this.title = title;
    this.desc = desc;
    this.image = image;
    this.url = url;
  }

  /**
   * Non-null menuItems hides all four action buttons and then shows only those whose identifiers
   * appear, ignoring unknown ones. Null keeps the layout's visibility and fetches share info up
   * front.
   */
  public ShareDialog(@NonNull Context context, String[] menuItems, DialogInterface.OnClickListener refreshClickListener, DialogInterface.OnClickListener floatingClickListener) {
    super(context, R.style.share_dialog_style);
    View root = LayoutInflater.from(context).inflate(R.layout.dialog_share, null, false);
    setContentView(root);
    // Bottom gravity, full-width attributes and a minimum width equal to the screen's pixel width
    // make the dialog span the display.
    Window window = getWindow();
    window.setGravity(Gravity.BOTTOM);
    WindowManager.LayoutParams lp = window.getAttributes();
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    window.setAttributes(lp);
    window.getDecorView().setMinimumWidth(context.getResources().getDisplayMetrics().widthPixels);

    TextView tvShareWeChat = root.findViewById(R.id.tvShareWeChat);
    TextView tvMoment = root.findViewById(R.id.tvMoment);
    TextView tvRefresh = root.findViewById(R.id.tvRefresh);
    TextView tvFloating = root.findViewById(R.id.tvFloating);
    if (menuItems != null) {
      tvShareWeChat.setVisibility(View.GONE);
      tvMoment.setVisibility(View.GONE);
      tvRefresh.setVisibility(View.GONE);
      tvFloating.setVisibility(View.GONE);
      // Each item is matched with equals called on the item, so a null entry in the array throws.
      for (String item : menuItems) {
        if (item.equals("menuItem:share:appMessage")) {
          tvShareWeChat.setVisibility(View.VISIBLE);
        } else if (item.equals("menuItem:share:timeline")) {
          tvMoment.setVisibility(View.VISIBLE);
        } else if (item.equals("menuItem:refresh")) {
          tvRefresh.setVisibility(View.VISIBLE);
        } else if (item.equals("menuItem:floating")) {
          tvFloating.setVisibility(View.VISIBLE);
        }
      }
    } else {
      requestShareInfo(context, null);
    }
    tvShareWeChat.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        checkShare(Wechat.NAME);
      }
    });
    tvMoment.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        checkShare(WechatMoments.NAME);
      }
    });
    // Refresh and floating taps pass this dialog and 0 as which to the given listener without
    // closing the dialog. A null listener makes the tap do nothing.
    tvRefresh.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (refreshClickListener != null) {
          refreshClickListener.onClick(ShareDialog.this, 0);
        }
      }
    });
    tvFloating.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (floatingClickListener != null) {
          floatingClickListener.onClick(ShareDialog.this, 0);
        }
      }
    });
    root.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        cancel();
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
}
