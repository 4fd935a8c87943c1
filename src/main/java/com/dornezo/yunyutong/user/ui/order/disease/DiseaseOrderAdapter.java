/*
 * Binds order rows, each carried in a Profile, into item_disease_order views and passes button
 * taps to an OnMoreItemClickListener. level sets the status label and button text, with 1 meaning
 * processing and any other value meaning completed, while a count of zero or less forces the
 * completed look and hides the days and expiry lines. The tap handler follows the same rules, so
 * only the button labelled contact-doctor calls onContactDoctor, and every other case calls onBuy.
 */
package com.dornezo.yunyutong.user.ui.order.disease;

import util.ViewUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseAdapter;

import java.text.DecimalFormat;

import app.model.Profile;

import util.DateUtils;

/**
 * Binds order records stored in Profile: orderTitle = order_title, createTime = create_time, money =
 * money, level = order_status, count = buy_days, expireTime = expire_time, orderIcon = order_icon,
 * doctorName = doctor_name.
 */
public class DiseaseOrderAdapter extends BaseAdapter<DiseaseOrderAdapter.holder> {

    /**
     * Used for inflating rows and for reading string and color resources.
     */
    private Context mContext;
    /**
     * Must be set before any button is tapped, because the click handlers call it without a check;
     * the activity sets one per adapter right after creating it.
     */
    private OnMoreItemClickListener mMoreItemClickListener;

    public void setOnMoreItemClickListener(OnMoreItemClickListener mMoreItemClickListener) {
        this.mMoreItemClickListener = mMoreItemClickListener;
    }

    public DiseaseOrderAdapter(Context context) {
        mContext = context;
    }

    @Override
    public void onBindViewHolder(@NonNull DiseaseOrderAdapter.holder hd, int position) {
        Profile model = (Profile) getItem(position);
        hd.tvOrderTitle.setText(model.orderTitle);
        hd.tvOrderCreateTime.setText(DateUtils.formatDateTime(model.createTime, "yyyy-MM-dd" + "  " + "HH:mm"));
        // The pattern "0.##" drops trailing zeros and keeps at most two decimals: 200.0 shows as
        // 200 and 99.90 as 99.9.
        String price = new DecimalFormat("0.##").format(model.money);
        hd.tvMoney.setText("￥" + price);
        // Status 1 shows processing in pink with the contact-doctor label; any other status shows
        // completed with the buy-again label.
        if (model.level == 1) {
            hd.tvStatus.setText(mContext.getString(R.string.processing));
            ViewUtils.setTextColorRes(mContext, R.color.pink, hd.tvStatus);
            hd.tvContactDoctor.setText(mContext.getString(R.string.contact_doctor));
        } else {
            hd.tvStatus.setText(mContext.getString(R.string.completed));
            ViewUtils.setTextColorRes(mContext, R.color.colorFirstTitle, hd.tvStatus);

            hd.tvContactDoctor.setText(mContext.getString(R.string.buy_again));
        }
        hd.ivOrderIcon.setImageURI(model.orderIcon);
        hd.tvDoctorName.setText(mContext.getString(R.string.service_doctor) + model.doctorName);

        // A count of zero or less overrides the status branch above, so even a level 1 order shows
        // as completed with buy-again. INVISIBLE keeps the space of the days and expiry lines, so
        // row height does not change.
        if (model.count <= 0) {
            hd.tvStatus.setText(mContext.getString(R.string.completed));
            ViewUtils.setTextColorRes(mContext, R.color.colorFirstTitle, hd.tvStatus);
            hd.tvContactDoctor.setText(mContext.getString(R.string.buy_again));
            hd.tvDays.setVisibility(View.INVISIBLE);
            hd.tvExpireTime.setVisibility(View.INVISIBLE);
        } else {
            hd.tvDays.setVisibility(View.VISIBLE);
            hd.tvExpireTime.setVisibility(View.VISIBLE);
        }
        // Text is set even when the views are hidden, so a recycled holder never keeps another
        // order's values.
        hd.tvDays.setText(mContext.getString(R.string.service_time) + model.count + "天");
        hd.tvExpireTime.setText(mContext.getString(R.string.expire_time) + DateUtils.formatDateTime(model.expireTime,  "yyyy/MM/dd HH:mm"));
        hd.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Listeners are set again on every bind because holders are recycled, and each one
        // captures the model for this position. Example: level 1 with count 5 goes to
        // onContactDoctor; level 1 with count 0, or level 2, goes to onBuy.
        hd.tvContactDoctor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (model.level == 1) {
                    if (model.count <= 0) {
                        mMoreItemClickListener.onBuy(model);
                    } else {
                        mMoreItemClickListener.onContactDoctor(model);
                    }
                } else {
                    mMoreItemClickListener.onBuy(model);
                }
            }
        });
        hd.tvContactService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMoreItemClickListener.onContactService();
            }
        });
    }

    @NonNull
    @Override
    public holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new holder(LayoutInflater.from(mContext).inflate(R.layout.item_disease_order, parent, false));
    }

    /**
     * Caches the row's views once per inflated layout, so binding needs no further findViewById
     * lookups.
     */
    public class holder extends RecyclerView.ViewHolder {
        public TextView tvOrderCreateTime;
        public TextView tvMoney;
        public TextView tvDoctorName;
        public SimpleDraweeView ivOrderIcon;
        public TextView tvOrderTitle;
        public TextView tvDays;
        public TextView tvExpireTime;
        public TextView tvContactDoctor;
        public TextView tvContactService;
        public TextView tvStatus;

        public holder(@NonNull View itemView) {
            super(itemView);
            tvOrderCreateTime = itemView.findViewById(R.id.tvOrderCreateTime);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            ivOrderIcon = itemView.findViewById(R.id.ivOrderIcon);
            tvOrderTitle = itemView.findViewById(R.id.tvOrderTitle);
            tvMoney = itemView.findViewById(R.id.tvMoney);
            tvDoctorName = itemView.findViewById(R.id.tvDoctorName);
            tvDays = itemView.findViewById(R.id.tvDays);
            tvExpireTime = itemView.findViewById(R.id.tvExpireTime);
            tvContactDoctor = itemView.findViewById(R.id.tvContactDoctor);
            tvContactService = itemView.findViewById(R.id.tvContactService);
            // Set once at creation; it applies to the paint of this title view for every order
            // later bound into the holder.
            tvOrderTitle.getPaint().setFakeBoldText(true);
        }
    }

    /**
     * onBuy and onContactDoctor receive the tapped row's Profile; onContactService takes no
     * argument.
     */
    public interface OnMoreItemClickListener {
        void onBuy(Profile model);

        void onContactDoctor(Profile model);

        void onContactService();
    }
}
