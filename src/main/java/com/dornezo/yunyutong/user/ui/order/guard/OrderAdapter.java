/*
 * Binds each Measurement to an order card, in one of two layouts. Records with a pay_status
 * (startIndex not -1) show the total money, creation and payment times and a paid or unpaid label.
 * Other records show the refund amount, reback and refund times and a refund-status label. The
 * detail lines go into a nested list backed by a fresh OrderDataAdapter on each bind. A tap on a
 * card passes its position to the listener set through BaseAdapter.
 */
package com.dornezo.yunyutong.user.ui.order.guard;

import util.ViewUtils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;
import com.dornezo.yunyutong.user.utils.AppUtils;
import com.dornezo.yunyutong.user.widget.NoScrollRecyclerView;

import app.model.Measurement;

import util.DateUtils;
import util.TextBuilder;

public class OrderAdapter extends BaseAdapter<OrderAdapter.holder> {
    private Context mContext;

    public OrderAdapter(Context context) {
        this.mContext = context;
    }

    @NonNull
    @Override
    public holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new holder(LayoutInflater.from(mContext).inflate(R.layout.item_order, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final holder holder, final int position) {
        // Items must be Measurement objects, as OrderActivity's request methods supply.
        final Measurement item = (Measurement) getItem(position);

        // serviceItem selects the card title, using values 0 to 5.
        if (item.serviceItem == 0) {
            holder.tvOrderName.setText(R.string.guard_service);
        } else if (item.serviceItem == 1) {
            holder.tvOrderName.setText(R.string.service_interpret);
        } else if (item.serviceItem == 2) {
            holder.tvOrderName.setText(R.string.service_renew);
        } else if (item.serviceItem == 3) {
            holder.tvOrderName.setText(R.string.service_material);
        } else if (item.serviceItem == 4) {
            holder.tvOrderName.setText(R.string.guard_medical_cummerbund);
        } else if (item.serviceItem == 5) {
            holder.tvOrderName.setText(R.string.guard_medical_combo);
        }
        holder.tvOrderNumber.setText(mContext.getString(R.string.order_code) + item.orderNo);

        // The Boolean tag marks the nested list as configured. A recycled holder then keeps its
        // layout manager and decoration, and the decoration is not added again, which would stack
        // the 7 dp gaps.
        if (holder.rvOrderData.getTag() == null || !(Boolean) holder.rvOrderData.getTag()) {
            holder.rvOrderData.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
            holder.rvOrderData.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    // Puts a 7 dp gap above every detail line except the first.
                    if (parent.getChildAdapterPosition(view) > 0) {
                        outRect.top = AppUtils.dpToPx(mContext, 7F);
                    }
                }
            });
        }
        holder.rvOrderData.setTag(true);

        // A new adapter is built on every bind, so the detail lines are rebuilt from the item and
        // nothing carries over from the holder's previous item.
        BaseAdapter adapter = new OrderDataAdapter(mContext);
        // Skips the service-code line when it is empty or the literal text "null", which
        // org.json's optString returns for a JSON null value.
        if (!TextUtils.isEmpty(item.serviceCode) && !item.serviceCode.equals("null")) {
            adapter.add(mContext.getString(R.string.service_code_) + item.serviceCode);
        }

        boolean clickable = false;
        Resources resources = mContext.getResources();
        if (item.startIndex != -1) {
            // 0 - 未支付，1 - 已支付
            holder.tvPayAmount.setText(TextBuilder.newStringBuilder("￥").append(item.totalMoney).toString());
            // A timestamp of 0, the optLong default for a missing field, leaves out that time
            // line.
            if (item.createTime != 0L) {
                adapter.add(mContext.getString(R.string.create_order_time_) + DateUtils.formatDateTime(item.createTime, "yyyy-MM-dd HH:mm"));
            }
            if (item.payTime != 0L) {
                adapter.add(mContext.getString(R.string.order_pay_time) + DateUtils.formatDateTime(item.payTime, "yyyy-MM-dd HH:mm"));
            }

            if (item.startIndex == 1) {
                holder.tvPayStatus.setText(resources.getString(R.string.order_status_paid));
                holder.tvPayStatus.setTextColor(resources.getColor(R.color.colorFirstTitle));
                clickable = false;
            } else if (item.startIndex == 0) {
                holder.tvPayStatus.setText(resources.getString(R.string.order_status_unpaid));
                holder.tvPayStatus.setTextColor(resources.getColor(R.color.pink));
                // Only unpaid orders are clickable, which shows the pay button and its divider.
                clickable = true;
            } else {
                clickable = false;
            }
        } else {
            holder.tvPayAmount.setText(TextBuilder.newStringBuilder("￥").append(item.refundMoney).toString());
            if (item.rebackTime != 0L) {
                adapter.add(mContext.getString(R.string.reback_time) + DateUtils.formatDateTime(item.rebackTime, "yyyy-MM-dd HH:mm"));
            }
            if (item.refundTime != 0L) {
                adapter.add(mContext.getString(R.string.refund_time) + DateUtils.formatDateTime(item.refundTime, "yyyy-MM-dd HH:mm"));
            }

            // 0 - 未退款，1 - 部分退款，2 - 已退款
            if (item.refundStatus == 2) {
                holder.tvPayStatus.setText(resources.getString(R.string.order_status_refund));
                holder.tvPayStatus.setTextColor(resources.getColor(R.color.colorFirstTitle));
            } else if (item.refundStatus == 0) {
                holder.tvPayStatus.setText(resources.getString(R.string.order_status_unrefund));
                holder.tvPayStatus.setTextColor(resources.getColor(R.color.colorFirstTitle));
            } else if (item.refundStatus == 1) {
                holder.tvPayStatus.setText(resources.getString(R.string.order_status_part_refund));
                holder.tvPayStatus.setTextColor(resources.getColor(R.color.colorFirstTitle));
            }

            clickable = false;
        }

        holder.rvOrderData.setAdapter(adapter);
        // The divider is made INVISIBLE rather than GONE, so it keeps its space in the layout,
        // while the pay button is removed from the layout entirely.
        if (clickable) {
            holder.viewDivider.setVisibility(View.VISIBLE);
            holder.tvPay.setVisibility(View.VISIBLE);
        } else {
            holder.viewDivider.setVisibility(View.INVISIBLE);
            holder.tvPay.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener is the BaseAdapter click listener; OrderActivity uses it to open the
                // order detail screen for this position.
                if (listener != null) {
                    listener.OnClick(position);
                }
            }
        });
    }

    /**
     * Holds the card's views, looked up once per inflated item_order layout.
     */
    public class holder extends RecyclerView.ViewHolder {
        public TextView tvOrderNumber, tvPayStatus;
        public TextView tvOrderName, tvPayAmount;
        public NoScrollRecyclerView rvOrderData;
        public TextView tvPay;
        public View viewDivider;

        public holder(@NonNull View itemView) {
            super(itemView);
            tvOrderNumber = (TextView) itemView.findViewById(R.id.tvOrderNumber);
            tvPayStatus = (TextView) itemView.findViewById(R.id.tvPayStatus);
            tvOrderName = (TextView) itemView.findViewById(R.id.tvOrderName);
            tvPayAmount = (TextView) ViewUtils.boldAndFindView(tvOrderName, true, itemView, R.id.tvPayAmount);
            rvOrderData = (NoScrollRecyclerView) ViewUtils.boldAndFindView(tvPayAmount, true, itemView, R.id.rvOrderData);
            rvOrderData.setTouchEnable(false);
            tvPay = (TextView) itemView.findViewById(R.id.tvPay);
            viewDivider = itemView.findViewById(R.id.viewDivider2);
        }
    }
}
