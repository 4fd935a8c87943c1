/*
 * Binds a list of blood sugar meter and test paper orders into RecyclerView rows, one
 * item_blood_order layout per order. Each bind takes the order from the base adapter's getItem,
 * fills in the text, picks the status label and action button, and wires two click handlers. Taps
 * on the action button go to the OnMoreItemClickListener set through setMoreItemClickListener.
 * Taps on the whole row go to the listener held by the base adapter. Both handlers receive the
 * position from the bind that created them.
 */
package com.dornezo.yunyutong.user.ui.order.blood;

import util.ViewUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.BloodOrder;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.utils.AppUtils;

import java.text.DecimalFormat;

import util.DateUtils;

/**
 * 血糖仪 试纸 耗材订单 adapter
 */
public class BloodOrderAdapter extends BaseAdapter<BloodOrderAdapter.holder> {
    /**
     * Used both to inflate rows and to resolve strings and colors, so it is set in the constructor
     * before any row is created.
     */
    private Context mContext;
    /**
     * Receives delete, pay and receipt taps; it must be set through setMoreItemClickListener
     * before a user can tap a visible action button.
     */
    private OnMoreItemClickListener moreItemClickListener;

    public BloodOrderAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing attachToRoot as false lets RecyclerView add the row itself, while the parent
        // still supplies the layout params.
        return new holder(LayoutInflater.from(mContext).inflate(R.layout.item_blood_order, parent, false));
    }

    @Override
    public void onBindViewHolder(final holder holder, int position) {
        final BloodOrder model = (BloodOrder) getItem(position);
        holder.tvOrderTitle.setText(model.orderTitle);
        holder.tvOrderCreateTime.setText(DateUtils.formatDateTime(model.createTime, "yyyy-MM-dd  HH:mm"));
        //花费金额
        String money = new DecimalFormat("0.##").format(model.totalMoney);
        holder.tvMoney.setText("\uffe5" + money);
        holder.tvTotalMoney.setText(mContext.getString(R.string.total_) + money);
        //订单状态处理
        if (model.orderStatus == -3) {
            holder.tvStatus.setText(mContext.getString(R.string.order_status_refund));
            holder.tvOrderDetail.setVisibility(View.VISIBLE);
            holder.tvAction.setVisibility(View.GONE);
        } else if (model.orderStatus == -2) {
            holder.tvStatus.setText(mContext.getString(R.string.order_status_refunding));
            holder.tvOrderDetail.setVisibility(View.VISIBLE);
            holder.tvAction.setVisibility(View.GONE);
        } else if (model.orderStatus == -1) {
            holder.tvStatus.setText(mContext.getString(R.string.canceled));
            holder.tvOrderDetail.setVisibility(View.GONE);
            holder.tvAction.setVisibility(View.VISIBLE);
            holder.tvAction.setText(mContext.getString(R.string.delete_order));
            ViewUtils.setTextColorRes(mContext, R.color.uncheck_text_gray, holder.tvAction);
            holder.tvAction.setBackgroundResource(R.drawable.stroke_gray_corner);
        } else if (model.orderStatus == 0) {
            holder.tvStatus.setText(mContext.getString(R.string.order_status_unpaid));
            holder.tvOrderDetail.setVisibility(View.VISIBLE);
            holder.tvAction.setVisibility(View.VISIBLE);
            holder.tvAction.setText(mContext.getString(R.string.go_pay));
            ViewUtils.setTextColorRes(mContext, R.color.pink, holder.tvAction);
            holder.tvAction.setBackgroundResource(R.drawable.stroke_pink_corner);
        } else if (model.orderStatus == 1) {
            holder.tvStatus.setText(mContext.getString(R.string.wait_to_delivery));
            holder.tvOrderDetail.setVisibility(View.VISIBLE);
            holder.tvAction.setVisibility(View.GONE);
        } else if (model.orderStatus == 2) {
            holder.tvStatus.setText(mContext.getString(R.string.shipped_by_seller));
            holder.tvOrderDetail.setVisibility(View.VISIBLE);
            holder.tvAction.setVisibility(View.VISIBLE);
            holder.tvAction.setText(mContext.getString(R.string.confirm_receipt));
            ViewUtils.setTextColorRes(mContext, R.color.pink, holder.tvAction);
            holder.tvAction.setBackgroundResource(R.drawable.stroke_pink_corner);
        } else if (model.orderStatus == 3) {
            holder.tvStatus.setText(mContext.getString(R.string.completed));
            holder.tvOrderDetail.setVisibility(View.GONE);
            holder.tvAction.setVisibility(View.VISIBLE);
            holder.tvAction.setText(mContext.getString(R.string.delete_order));
            ViewUtils.setTextColorRes(mContext, R.color.uncheck_text_gray, holder.tvAction);
            holder.tvAction.setBackgroundResource(R.drawable.stroke_gray_corner);
        }

        // Dispatch mirrors the labels set above: -1 and 3 go to onDelete, 0 to onRepay and 2 to
        // onReceipt; the other statuses hide the button, so they need no branch. The handler
        // captures this bind's model and position.
        holder.tvAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (model.orderStatus == -1 ||
                        model.orderStatus == 3) {
                    moreItemClickListener.onDelete(position);
                } else if (model.orderStatus == 0) {
                    //支付
                    moreItemClickListener.onRepay(position);
                } else if (model.orderStatus == 2) {
                    //确认收货
                    moreItemClickListener.onReceipt(position);
                }
            }
        });
        // Whether the meter image is shown depends on its title, not its image field, and GONE
        // collapses its space in the row.
        if (AppUtils.isEmptyOrNull(model.bloodSugarMeterTitle)) {
            holder.ivMeter.setVisibility(View.GONE);
        } else {
            holder.ivMeter.setVisibility(View.VISIBLE);
            holder.ivMeter.setImageURI(model.bloodSugarMeterImage);
        }
        if (AppUtils.isEmptyOrNull(model.testPaperTitle)) {
            //没有血糖试纸 保持占位 不可见
            holder.ivPaper.setVisibility(View.INVISIBLE);
        } else {
            holder.ivPaper.setVisibility(View.VISIBLE);
            holder.ivPaper.setImageURI(model.testPaperImage);
        }

        // Row taps are forwarded only when the base adapter's listener has been set, passing the
        // position from this bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.OnClick(position);
            }
        });
    }

    public void setMoreItemClickListener(OnMoreItemClickListener moreItemClickListener) {
        this.moreItemClickListener = moreItemClickListener;
    }

    /**
     * Looks up every view once per inflated row, so binding does not repeat the findViewById
     * calls.
     */
    public class holder extends RecyclerView.ViewHolder {
        public TextView tvOrderCreateTime;//订单时间
        public TextView tvStatus;//订单状态
        public SimpleDraweeView ivMeter;//血糖仪图片
        public SimpleDraweeView ivPaper;//血糖试纸图片
        public TextView tvOrderTitle;//商品标题
        public TextView tvMoney;//金额
        public TextView tvTotalMoney;//总金额
        public TextView tvAction;//删除订单/去支付/确认收货
        public TextView tvOrderDetail;//订单详情

        public holder(View itemView) {
            super(itemView);
            tvOrderCreateTime = itemView.findViewById(R.id.tvOrderCreateTime);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            ivMeter = itemView.findViewById(R.id.ivMeter);
            ivPaper = itemView.findViewById(R.id.ivPaper);
            tvOrderTitle = itemView.findViewById(R.id.tvOrderTitle);
            tvMoney = itemView.findViewById(R.id.tvMoney);
            tvTotalMoney = itemView.findViewById(R.id.tvTotalMoney);
            tvAction = itemView.findViewById(R.id.tvAction);
            tvOrderDetail = itemView.findViewById(R.id.tvOrderDetail);
        }
    }

    /**
     * Callbacks for the action button; the adapter chooses which one to call from the order status
     * and passes the row position.
     */
    public interface OnMoreItemClickListener {
        void onDelete(int position);

        void onReceipt(int position);

        void onRepay(int position);
    }
}
