/*
 * A dialog that draws the caller-supplied datas into an FhrDetailView and lets the user share or
 * save the bitmap that view produces. On OPPO or VIVO devices, sharing compresses the bitmap to a
 * JPEG of at most 400000 bytes and sends it to a WeChat chat through the WeChat SDK. On other
 * devices it writes the bitmap to a file with AppUtils and opens a chooser aimed at WeChat's share
 * activity. Saving first checks storage permission, then writes to the MediaStore in one of two
 * ways depending on the API level. datas must be assigned before the view is created, because
 * onCreateView reads it once.
 */
package com.dornezo.yunyutong.user.ui.report;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import device.DeviceBrandUtils;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.dashboard.Listener;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.FhrDetailView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 播放图片分享弹窗片段
 */
public class PlayReportPicDtFragment extends androidx.fragment.app.DialogFragment {
    // 时间数据数组
    public Listener.TimeData[] datas;

    /**
     * 创建视图
     * @param inflater 布局加载器
     * @param container 视图组
     * @param savedInstanceState 保存的实例状态
     * @return 根视图
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 加载布局文件
        View rootView = inflater.inflate(R.layout.dialog_fhr_detail, null);
        // 从布局中查找胎儿心率详情视图
        final FhrDetailView fhrDetailView = rootView.findViewById(R.id.fhrDetail);
        // 设置数据
        fhrDetailView.setDatas(datas);
        // 从布局中查找分享按钮
        View shareView = rootView.findViewById(R.id.tvShare);
        // 设置分享按钮的点击监听器
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OPPO或VIVO设备通过微信SDK分享，其他设备通过系统分享界面
                if (DeviceBrandUtils.isBrand("OPPO") || DeviceBrandUtils.isBrand("VIVO")) {
                    // The context is taken at click time, so every toast and resource lookup in
                    // this branch uses the activity that hosts the dialog at that moment.
                    Context mContext = getActivity();
                    // 获取胎儿心率详情视图的位图
                    Bitmap bitmap = fhrDetailView.getBitmap();
                    try {
                        // 创建微信API实例
                        IWXAPI api = WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID");
                        // 注册应用
                        api.registerApp("YOUR_WECHAT_APP_ID");
                        // 检查微信是否已安装
                        if (api.isWXAppInstalled()) {
                            // 将位图转换为字节数组
                            byte[] bmpByte = null;
                            // When the view yields no bitmap, bmpByte stays null and is passed to
                            // WXImageObject unchanged.
                            if (bitmap != null) {
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                                // 逐步降低质量压缩，直到不超过400000字节
                                int index = 90;
                                // Each pass throws away the previous bytes and recompresses the
                                // original bitmap at the next lower quality: 90, then 80, then 70.
                                // A first result at 95 of 520000 bytes followed by 380000 bytes at
                                // 90 ends after one retry and keeps the quality-90 output.
                                while (out.toByteArray().length > 400000) {
                                    out.reset();
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, index, out);
                                    index -= 10;
                                }

                                // The bytes left in the stream after the loop become the image
                                // payload.
                                bmpByte = out.toByteArray();
                            }

                            // 初始化 WXImageObject 和 WXMediaMessage 对象
                            WXImageObject imgObj = new WXImageObject(bmpByte);

                            WXMediaMessage msg = new WXMediaMessage();
                            msg.mediaObject = imgObj;
                            // 设置图片的标题
                            msg.title = "胎心监护报告分享";
                            // 填充缩略图数据
                            Bitmap thumbBmp = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_report_share);

                            // The thumbnail is the app's share icon resource, compressed
                            // separately at quality 85 and kept apart from the report image.
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            thumbBmp.compress(Bitmap.CompressFormat.JPEG, 85, out);

                            // Recycling is done only after compress has copied the pixels into the
                            // stream, because only the thumbnail's bytes are needed from here on.
                            if (!thumbBmp.isRecycled()) {
                                thumbBmp.recycle();
                            }

                            byte[] tmpBytes = out.toByteArray();
                            try {
                                out.close();
                            } catch (Exception e) {

                            }
                            // 设置消息的缩略图数据
                            msg.thumbData = tmpBytes;

                            // 构造分享请求
                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            // The current time in milliseconds makes the transaction tag differ
                            // between successive share requests.
                            req.transaction = "img" + System.currentTimeMillis();
                            req.message = msg;
                            // 设置发送消息的场景为聊天界面
                            req.scene = 0;
                            // Only a false return from sendReq raises a toast. A true return means
                            // the request was handed to WeChat, and nothing more is checked.
                            boolean sendReq = api.sendReq(req);
                            if (!sendReq) {
                                // 发送请求失败，弹出提示信息
                                Toast.makeText(mContext, "分享失败", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // 微信不存在，弹出提示信息
                            Toast.makeText(mContext, R.string.wechat_not_install, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // Exceptions from SDK setup, compression or sending end here, and the
                        // message is shown to the user.
                        Toast.makeText(mContext, "分享时出现异常：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // 通过系统分享界面分享到微信
                    Context mContext = getActivity();

                    // 保存位图文件
                    File file = AppUtils.saveBitmap(fhrDetailView.getBitmap());
                    // 检查微信是否已安装
                    if (AppUtils.isPackageInstalled(mContext, mContext.getString(R.string.wechat_package))) {
                        // The explicit component sends the intent straight to WeChat's image share
                        // screen. The chooser below still wraps it.
                        Intent intent = new Intent();
                        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                        intent.setComponent(comp);
                        intent.setAction("android.intent.action.SEND");
                        intent.setType("image/*");
                        // 检查文件有效性并设置为分享内容
                        if (file != null && file.isFile() && file.exists()) {
                            Uri uri;
                            if (Build.VERSION.SDK_INT >= 24) {
                                // Android 7.0及以上版本需要通过FileProvider获取URI
                                uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", file);
                            } else {
                                // Android 7.0以下版本直接使用文件URI
                                uri = Uri.fromFile(file);
                            }
                            // EXTRA_STREAM is the extra that ACTION_SEND receivers read the shared
                            // image from.
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                        }
                        // 添加FLAG_ACTIVITY_NEW_TASK标志位
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // 启动分享界面
                        mContext.startActivity(Intent.createChooser(intent, "Share"));
                    } else {
                        // 微信不存在，弹出提示信息
                        DialogUtils.showToast(mContext, R.string.wechat_not_install, Toast.LENGTH_SHORT);
                    }
                }

            }
        });
        // 从布局中查找保存按钮
        View saveView = rootView.findViewById(R.id.tvSave);
        // 设置保存按钮的点击监听器
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A runtime exception from saveToAlbum, for example from MediaStore or
                // compression, becomes a toast instead of a crash.
                try {
                    // 调用保存图片方法
                    saveToAlbum(fhrDetailView.getBitmap());
                } catch (Exception ex) {
                    // 弹出异常信息提示
                    Toast.makeText(getActivity(), "保存到相册异常：" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 设置对话框可取消
        setCancelable(true);
        // The dialog can be dismissed by back press or an outside touch, because it was set
        // cancelable just above.
        return rootView;
    }

    /**
     * 保存图片到相册
     * @param bitmap 要保存的位图
     */
    private void saveToAlbum(Bitmap bitmap) {
        // The checks run in a fixed order: missing bitmap, then a detached fragment, then
        // permission. Only the missing bitmap produces a message.
        if (bitmap == null) {
            // 位图为空，弹出提示信息
            Toast.makeText(getActivity(), "无胎监报告数据", Toast.LENGTH_SHORT).show();
            return;
        }
        // A fragment with no host activity has no content resolver or context for toasts, so it
        // returns without a message.
        if (getActivity() == null) {
            return;
        }
        // Android 6.0及以上版本需要检查权限
        if (Build.VERSION.SDK_INT >= 23) {
            // WRITE_EXTERNAL_STORAGE is the only permission checked. The loop stops at the first
            // one that is not granted.
            String[] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

            for (String str : permissions) {
                // A value of 0 equals PackageManager.PERMISSION_GRANTED. If the permission is
                // denied, it requests it with code 101 and returns, so this call saves nothing.
                // The toast asks the user to tap save again.
                if (getActivity().checkSelfPermission(str) != 0) {
                    // 权限未授予，请求权限
                    Toast.makeText(getActivity(), "请开启本地存储权限后，再次点击保存按钮！", Toast.LENGTH_SHORT)
                            .show();
                    getActivity().requestPermissions(permissions, 101);
                    return;
                }
            }
        }
        // Below API 29, insertImage stores the bitmap and returns its content URI string, or null
        // on failure. Only a non-empty result gets a success toast.
        if (Build.VERSION.SDK_INT < 29) {
            // Android 10以下版本直接保存到相册
            String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(),
                    bitmap, "胎心监护报告", "胎心监护报告图片");
            if (!TextUtils.isEmpty(path)) {
                // 弹出保存成功提示信息
                Toast.makeText(getActivity(), "图片保存成功!路径：" + path, Toast.LENGTH_SHORT).show();
            }
        } else {
            // From API 29 on, an empty ContentValues row is inserted into the external images
            // collection first, and its URI is the target for the bytes written below.
            Uri insertUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new ContentValues());
            try {
                // 获取输出流并压缩位图后写入
                boolean isSuccess;
                // try-with-resources closes the stream before the result is reported, so the image
                // is fully written by the time the toast appears.
                try (OutputStream out = getActivity().getContentResolver().openOutputStream(insertUri, "rw")) {
                    // The JPEG is written at quality 90. compress returns false if encoding fails,
                    // which selects the failure toast.
                    isSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                if (isSuccess) {
                    Toast.makeText(getActivity(), "图片保存成功!路径：" + insertUri.getPath(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "图片保存失败!", Toast.LENGTH_SHORT).show();
                }
            } catch (IOException e) {
                // An IOException from opening or writing the stream is only logged, and no toast
                // is shown.
                e.printStackTrace();
            }
        }
    }
}
