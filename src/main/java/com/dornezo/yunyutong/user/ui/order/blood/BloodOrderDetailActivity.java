/*
 * Shows the full details of one meter and test paper order passed in through the launching Intent.
 * launch packs the order as a Parcelable extra, and onCreate unpacks it before initView so the
 * view code can read it. initView fills the receiver, item, price, payment and shipping fields
 * once from that object. An item block with no title is hidden along with the divider. A copy
 * control puts the order number on the clipboard.
 */
package com.dornezo.yunyutong.user.ui.order.blood;

import util.TextBuilder;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.model.BloodOrder;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DialogUtils;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.TitleBar;

import java.text.DecimalFormat;

import util.DateUtils;

/**
 * 血糖仪 耗材 试纸订单 详情
 */
public class BloodOrderDetailActivity extends BaseActivity {
    /**
     * Set in onCreate from the Intent extra; if the extra is absent it is null, and the order
     * fields keep whatever text the layout defines.
     */
    private BloodOrder orderModel;
    private TextView tvUserInfo;//收货人信息
    private TextView tvReceiveAddress;//收货地址
    private SimpleDraweeView ivMeter;//血糖仪图片
    private SimpleDraweeView ivPaper;//血糖试纸图片
    private TextView tvMeterTitle;//血糖仪标题
    private TextView tvMeterMoney;//血糖仪价格
    private TextView tvPaperTitle;//血糖试纸标题
    private TextView tvPaperMoney;//血糖试纸价格
    private TextView tvActuallyPaid;//实付款
    private TextView tvActuallyMoney;//实付款金额
    private TextView tvGoodsTotalMoney;//商品合计
    private TextView tvFareValue;//运费（免运费）
    private View viewDivider;
    private TextView tvOrderData;//订单数据
    private TextView tvPayMethod;//支付方式
    private TextView tvOrderNo;//订单编号
    private TextView tvCreateTime;//下单时间
    private TextView tvExpressNo;//快递单号（若已发货）

    /**
     * The extra key must match the one read in onCreate; the request code is handed on to
     * BaseActivity.launch unchanged.
     */
    public static void launch(Activity activity, BloodOrder order, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra("intent_blood_order_model", order);
        BaseActivity.launch(activity, intent, BloodOrderDetailActivity.class, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initView, which reads orderModel to fill the views.
        orderModel = (BloodOrder) getIntent().getParcelableExtra("intent_blood_order_model");
        initView();
        requestOrderDetail();
    }

    private void initView() {
        setContentView(R.layout.activity_blood_order_detail);
        ((TitleBar) findViewById(R.id.title_bar)).setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tvUserInfo = findViewById(R.id.tvUserInfo);
        tvReceiveAddress = findViewById(R.id.tvReceiveAddress);
        ivMeter = findViewById(R.id.ivMeter);
        ivPaper = findViewById(R.id.ivPaper);
        tvMeterTitle = findViewById(R.id.tvMeterTitle);
        tvMeterMoney = findViewById(R.id.tvMeterMoney);
        tvPaperTitle = findViewById(R.id.tvPaperTitle);
        tvPaperMoney = findViewById(R.id.tvPaperMoney);
        tvActuallyPaid = findViewById(R.id.tvActuallyPaid);
        tvActuallyMoney = findViewById(R.id.tvActuallyMoney);
        tvGoodsTotalMoney = findViewById(R.id.tvGoodsTotalMoney);
        tvFareValue = findViewById(R.id.tvFareValue);
        tvOrderData = findViewById(R.id.tvOrderData);
        tvPayMethod = findViewById(R.id.tvPayMethod);
        tvOrderNo = findViewById(R.id.tvOrderNo);
        tvCreateTime = findViewById(R.id.tvCreateTime);
        tvExpressNo = findViewById(R.id.tvExpressNo);
        viewDivider = findViewById(R.id.viewDivider);

        // Fake bold draws a thicker stroke on the current font, so no bold typeface is needed.
        tvOrderData.getPaint().setFakeBoldText(true);
        tvActuallyPaid.getPaint().setFakeBoldText(true);
        tvActuallyMoney.getPaint().setFakeBoldText(true);
        if (orderModel != null) {
            DecimalFormat df = new DecimalFormat("0.##");
            // append keeps any label text the layout already holds and adds the value after it.
            // Payment method, order number, time and express number follow the same pattern.
            tvUserInfo.append(orderModel.name + " " + orderModel.mobile);
            tvReceiveAddress.append(orderModel.address);
            // A missing title hides the whole item block and the divider. If either the meter or
            // the paper is missing the divider goes, so it shows only when both items are present.
            if (AppUtils.isEmptyOrNull(orderModel.bloodSugarMeterTitle)) {
                findViewById(R.id.layoutMeter).setVisibility(View.GONE);
                viewDivider.setVisibility(View.GONE);
            } else {
                ivMeter.setImageURI(orderModel.bloodSugarMeterImage);
                tvMeterTitle.setText(orderModel.bloodSugarMeterTitle);
                // The meter price comes from depositMoney and is formatted like the other amounts,
                // so 99.0 becomes 99.
                tvMeterMoney.setText(TextBuilder.newStringBuilder("\uffe5").append(df.format(orderModel.depositMoney)).toString());
            }
            if (AppUtils.isEmptyOrNull(orderModel.testPaperTitle)) {
                findViewById(R.id.layoutPaper).setVisibility(View.GONE);
                viewDivider.setVisibility(View.GONE);
            } else {
                ivPaper.setImageURI(orderModel.testPaperImage);
                tvPaperTitle.setText(orderModel.testPaperTitle);
                tvPaperMoney.setText(TextBuilder.newStringBuilder("\uffe5").append(df.format(orderModel.testPaperMoney)).toString());
            }
            // Both the paid amount and the goods total show totalMoney, and the fare line is a
            // fixed zero.
            tvActuallyMoney.setText(TextBuilder.newStringBuilder("\uffe5").append(df.format(orderModel.totalMoney)).toString());
            tvGoodsTotalMoney.setText(TextBuilder.newStringBuilder("\uffe5").append(df.format(orderModel.totalMoney)).toString());
            tvFareValue.setText("\uffe50");
            tvPayMethod.append(
                    TextBuilder.newStringBuilder("\u3000").append(orderModel.payMethod == 0 ? getString(R.string.wechat_pay) : getString(R.string.alipay_pay)).toString());
            tvOrderNo.append(TextBuilder.newStringBuilder("\u3000").append(orderModel.orderNo).toString());
            tvCreateTime.append(TextBuilder.newStringBuilder("\u3000").append(DateUtils.formatDateTime(orderModel.createTime, "yyyy-MM-dd  HH:mm:ss")).toString());
            // An order without an express number hides that line entirely instead of showing an
            // empty label.
            if (AppUtils.isEmptyOrNull(orderModel.expressNo)) {
                tvExpressNo.setVisibility(View.GONE);
            } else {
                tvExpressNo.append(orderModel.expressNo);
            }
        }

        findViewById(R.id.tvCopy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the raw order number as plain text; this reads orderModel, so it relies
                // on the order having been passed in.
                ClipData clipData = ClipData.newPlainText("Label", orderModel.orderNo);
                cm.setPrimaryClip(clipData);
                DialogUtils.showToast(BloodOrderDetailActivity.this, R.string.copy_success, Toast.LENGTH_SHORT);
            }
        });
    }

    private void requestOrderDetail() {

    }

    /**
     * Only delegates to the base class; the title bar's back arrow also calls this.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
